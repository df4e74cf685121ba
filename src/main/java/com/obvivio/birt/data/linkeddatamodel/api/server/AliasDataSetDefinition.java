package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set of a linked data model under its alias name, with its columns.
 */
public class AliasDataSetDefinition implements IAliasDataSetDefinition
{

	private String name;
	private IDataSetDefinition original;
	private List<IAliasColumnDefinition> columns = new ArrayList<IAliasColumnDefinition>( );

	public AliasDataSetDefinition( String name, IDataSetDefinition original )
	{
		this.name = name;
		this.original = original;
	}

	public String getName( )
	{
		return name;
	}

	public IDataSetDefinition getOriginal( )
	{
		return original;
	}

	public List<IAliasColumnDefinition> getColumns( )
	{
		return columns;
	}

	public void addColumn( IAliasColumnDefinition column )
	{
		columns.add( column );
	}
}
