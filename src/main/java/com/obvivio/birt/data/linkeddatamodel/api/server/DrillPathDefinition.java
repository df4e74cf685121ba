/*
 * Pairs the name of a drill path with its list of columns.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A named drill path and its columns.
 */
public class DrillPathDefinition implements IDrillPathDefinition
{

	private String name;
	/**
	 * A raw list, kept as given and not copied; its element type is not fixed here.
	 */
	private List columns;

	public DrillPathDefinition( String name, List columns )
	{
		this.name = name;
		this.columns = columns;
	}

	public String getName( )
	{
		return name;
	}

	public List getColumns( )
	{
		return columns;
	}
}
