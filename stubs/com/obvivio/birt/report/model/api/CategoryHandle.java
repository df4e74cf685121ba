/*
 * Stand-in for the product's category of a linked data model: a named group
 * of category columns.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.List;

public class CategoryHandle
{

	private String name;
	private List<CategoryColumnHandle> categoryColumns = new ArrayList<CategoryColumnHandle>( );

	public CategoryHandle( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public List<CategoryColumnHandle> getCategoryColumns( )
	{
		return categoryColumns;
	}
}
