package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data model a query plan runs on: its computed columns, and the plans
 * of the queries it combines.
 */
public class DataModel
{

	private String name;
	private List<ComputedColumn> computedColumns = new ArrayList<ComputedColumn>( );
	private List<Query> queries = new ArrayList<Query>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public List<ComputedColumn> getComputedColumns( )
	{
		return computedColumns;
	}

	public void addComputedColumn( ComputedColumn column )
	{
		computedColumns.add( column );
	}

	public List<Query> getQueries( )
	{
		return queries;
	}

	public void addQuery( Query query )
	{
		queries.add( query );
	}
}
