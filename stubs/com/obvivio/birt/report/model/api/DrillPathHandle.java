/*
 * Stand-in for the product's drill path of a linked data model: a name and
 * its columns (property "drillPathColumns").
 */
package com.obvivio.birt.report.model.api;

import java.util.List;

public class DrillPathHandle
{

	private String name;
	private List<String> columns;

	public DrillPathHandle( String name, List<String> columns )
	{
		this.name = name;
		this.columns = columns;
	}

	public String getName( )
	{
		return name;
	}

	public Object getProperty( String propName )
	{
		return "drillPathColumns".equals( propName ) ? columns : null; //$NON-NLS-1$
	}
}
