package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A data set of a linked data model under its alias name.
 */
public interface IAliasDataSetDefinition
{

	String getName( );

	IDataSetDefinition getOriginal( );

	List<IAliasColumnDefinition> getColumns( );

	void addColumn( IAliasColumnDefinition column );
}
