package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set of a linked data model under its alias name, with its columns.
 * Two are equal when they have the same alias name and data set, so that a
 * copy of a model matches the original.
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

	public boolean equals( Object o )
	{
		return o instanceof IAliasDataSetDefinition
				&& name.equals( ( (IAliasDataSetDefinition) o ).getName( ) )
				&& original.getName( ).equals( ( (IAliasDataSetDefinition) o ).getOriginal( ).getName( ) );
	}

	public int hashCode( )
	{
		return name.hashCode( );
	}
}
