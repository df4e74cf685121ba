package com.obvivio.birt.data.api.datamart;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * The data sources, data sets and hidden parameters of a data mart, adapted
 * to the data engine.
 */
public interface IDataMartDesign
{

	IBaseDataSetDesign getDataSet( String dataSetName ) throws BirtException;

	IBaseDataSourceDesign getDataSource( String dataSourceName )
			throws BirtException;

	/**
	 * @return the default values of the hidden parameters, by name
	 */
	Map<String, List<IScriptExpression>> getHidenParameterIterator( );
}
