package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A column of an alias data set.
 */
public interface IAliasColumnDefinition
{

	IAliasDataSetDefinition getDataSet( );

	IColumnDefinition getOriginal( );
}
