package com.obvivio.birt.data.api.queryplan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of a query: its data model, the data sets it runs, its bindings
 * and filters.
 */
public class Query
{

	private String name;
	private DataModel dataModel;
	private List<DataSet> dataSets = new ArrayList<DataSet>( );
	private List<Object> bindings = new ArrayList<Object>( );
	private List<Filter> filters = new ArrayList<Filter>( );

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public DataModel getDataModel( )
	{
		return dataModel;
	}

	public void setDataModel( DataModel dataModel )
	{
		this.dataModel = dataModel;
	}

	public List<DataSet> getDataSet( )
	{
		return dataSets;
	}

	public void setDataSet( List<DataSet> dataSets )
	{
		this.dataSets = dataSets;
	}

	public List<Object> getBindings( )
	{
		return bindings;
	}

	public void addBinding( Object binding )
	{
		bindings.add( binding );
	}

	public List<Filter> getFilters( )
	{
		return filters;
	}

	public void addFilter( Filter filter )
	{
		filters.add( filter );
	}
}
