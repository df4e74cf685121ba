package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A data set of a linked data model.
 */
public interface IDataSetDefinition
{

	String getName( );
}
