package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A column of a data set, or a composite of several (a multi-key link).
 */
public interface IColumnDefinition
{

	String getName( );

	IDataSetDefinition getDataSet( );

	/**
	 * @return the columns of a composite column; empty for a single column
	 */
	List<IColumnDefinition> getCompositeColumns( );
}
