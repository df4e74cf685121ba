package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * The data marts a report can use.
 */
public interface IDataMartRepository
{

	IDataMartStorage getDatamartStorage( String dataMartName )
			throws DataException;
}
