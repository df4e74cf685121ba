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
	private List<ComputedColumn> bindings = new ArrayList<ComputedColumn>( );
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

	/**
	 * @return the bindings, each as a name and its expression
	 */
	public List<ComputedColumn> getBindings( )
	{
		return bindings;
	}

	public void addBinding( ComputedColumn binding )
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
