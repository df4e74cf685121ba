package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a data set, or a composite of columns of one data set.
 */
public class ColumnDefinition implements IColumnDefinition
{

	private String name;
	private IDataSetDefinition dataSet;
	private int dataType;
	private List<IColumnDefinition> compositeColumns = new ArrayList<IColumnDefinition>( );

	public ColumnDefinition( String name, IDataSetDefinition dataSet,
			int dataType )
	{
		this.name = name;
		this.dataSet = dataSet;
		this.dataType = dataType;
	}

	/**
	 * A composite column; its name joins the names of its columns.
	 */
	public ColumnDefinition( List<IColumnDefinition> columns )
	{
		List<String> names = new ArrayList<String>( );
		for ( IColumnDefinition column : columns )
			names.add( column.getName( ) );
		this.name = String.join( ",", names ); //$NON-NLS-1$
		this.dataSet = columns.get( 0 ).getDataSet( );
		this.compositeColumns.addAll( columns );
	}

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public IDataSetDefinition getDataSet( )
	{
		return dataSet;
	}

	public void setDataSet( IDataSetDefinition dataSet )
	{
		this.dataSet = dataSet;
	}

	public int getDataType( )
	{
		return dataType;
	}

	public List<IColumnDefinition> getCompositeColumns( )
	{
		return compositeColumns;
	}
}
