package org.eclipse.birt.report.data.adapter.impl;

/**
 * A result column of a data set: its name, alias and model data type.
 */
public class DataSetColumnInfo
{

	private String name;
	private String alias;
	private String dataTypeName;

	public DataSetColumnInfo( String name, String alias, String dataTypeName )
	{
		this.name = name;
		this.alias = alias;
		this.dataTypeName = dataTypeName;
	}

	public String getName( )
	{
		return name;
	}

	public String getAlias( )
	{
		return alias;
	}

	public String getDataTypeName( )
	{
		return dataTypeName;
	}
}
