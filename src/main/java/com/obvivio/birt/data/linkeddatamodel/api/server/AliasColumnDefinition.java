/*
 * Ties a column of a data set to the alias data set it appears in; the name starts as the original
 * column's name and can be changed without touching the original.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A column of an alias data set over a column of its data set.
 */
public class AliasColumnDefinition implements IAliasColumnDefinition
{

	private IAliasDataSetDefinition dataSet;
	private IColumnDefinition original;
	private String name;

	public AliasColumnDefinition( IAliasDataSetDefinition dataSet,
			IColumnDefinition original )
	{
		this.dataSet = dataSet;
		this.original = original;
		// Copied once here, so a later rename of the original column does not reach this name; a
		// null original throws NullPointerException.
		this.name = original.getName( );
	}

	public IAliasDataSetDefinition getDataSet( )
	{
		return dataSet;
	}

	public void setDataSet( IAliasDataSetDefinition dataSet )
	{
		this.dataSet = dataSet;
	}

	public IColumnDefinition getOriginal( )
	{
		return original;
	}

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}
}
