package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.Set;

/**
 * Alias data sets joined by links.
 */
public interface ILinkedDataModelDefinition
{

	String getId( );

	String getName( );

	Set<IAliasDataSetDefinition> getDataSets( );

	Set<ILinkDefinition> getLinks( );
}
