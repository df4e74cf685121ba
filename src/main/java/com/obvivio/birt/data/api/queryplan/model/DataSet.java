/*
 * Holds one data set of a query plan as mutable state: a name, its query text, and lists of
 * filters and computed columns that the add methods fill in call order.
 */
package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set a query plan runs: its query text, filters and computed
 * columns.
 */
public class DataSet
{

	private String name;
	private QueryText queryText;
	/**
	 * Both lists start empty, never null, so callers can iterate them without a check.
	 */
	private List<Filter> filters = new ArrayList<Filter>( );
	private List<ComputedColumn> computedColumns = new ArrayList<ComputedColumn>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public QueryText getQueryText( )
	{
		return queryText;
	}

	public void setQueryText( QueryText queryText )
	{
		this.queryText = queryText;
	}

	/**
	 * Returns the live list, so a caller's changes to it show in this data set.
	 */
	public List<Filter> getFilters( )
	{
		return filters;
	}

	public void addFilter( Filter filter )
	{
		filters.add( filter );
	}

	public List<ComputedColumn> getComputedColumns( )
	{
		return computedColumns;
	}

	public void addComputedColumn( ComputedColumn column )
	{
		computedColumns.add( column );
	}
}
