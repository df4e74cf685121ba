package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A data set of a linked data model, by its qualified name.
 */
public class DataSetDefinition implements IDataSetDefinition
{

	private String name;
	private boolean visible;

	public DataSetDefinition( String name, boolean visible )
	{
		this.name = name;
		this.visible = visible;
	}

	public String getName( )
	{
		return name;
	}

	public boolean isVisible( )
	{
		return visible;
	}
}
