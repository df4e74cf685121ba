/*
 * Stand-in for the product's alias data set of a linked data model: a name
 * for one of the data mart's data sets.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSetHandle;

public class AliasDataSetHandle
{

	private String name;
	private DataSetHandle originDataSet;

	public AliasDataSetHandle( String name, DataSetHandle originDataSet )
	{
		this.name = name;
		this.originDataSet = originDataSet;
	}

	public String getName( )
	{
		return name;
	}

	public String getQualifiedName( )
	{
		return name;
	}

	public DataSetHandle getOriginDataSet( )
	{
		return originDataSet;
	}
}
