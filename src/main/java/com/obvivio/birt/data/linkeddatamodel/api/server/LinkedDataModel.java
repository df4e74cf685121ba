/*
 * Holds a linked data model: an id and name fixed at construction, the sets of alias data sets and
 * links as given, and drill paths that start as an empty set.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.HashSet;
import java.util.Set;

/**
 * A linked data model: its id, name, alias data sets, links and drill paths.
 */
public class LinkedDataModel implements ILinkedDataModelDefinition
{

	private String id;
	private String name;
	/**
	 * Kept as given, not copied, so a caller's later changes to the set show here.
	 */
	private Set<IAliasDataSetDefinition> dataSets;
	private Set<ILinkDefinition> links;
	private Set<IDrillPathDefinition> drillPaths = new HashSet<IDrillPathDefinition>( );

	public LinkedDataModel( String id, String name,
			Set<IAliasDataSetDefinition> dataSets, Set<ILinkDefinition> links )
	{
		this.id = id;
		this.name = name;
		this.dataSets = dataSets;
		this.links = links;
	}

	public String getId( )
	{
		return id;
	}

	public String getName( )
	{
		return name;
	}

	public Set<IAliasDataSetDefinition> getDataSets( )
	{
		return dataSets;
	}

	public Set<ILinkDefinition> getLinks( )
	{
		return links;
	}

	/**
	 * Replaces the whole link set; the links are not checked against the alias data sets.
	 */
	public void setLinks( Set<ILinkDefinition> links )
	{
		this.links = links;
	}

	/**
	 * Never null unless setDrillPath was given null, since the field starts as an empty HashSet.
	 */
	public Set<IDrillPathDefinition> getDrillPath( )
	{
		return drillPaths;
	}

	public void setDrillPath( Set<IDrillPathDefinition> drillPaths )
	{
		this.drillPaths = drillPaths;
	}
}
