/*
 * Holds the ACL names of a dimension and its levels in insertion order; ACLUtil writes the level
 * count, then each level with its members, into the dimension's stream.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ACLs of a dimension and of its levels.
 */
public class DimensionACLHolder extends ACLHolder
{

	private List<LevelACLHolder> levels = new ArrayList<LevelACLHolder>( );

	public DimensionACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		super( name, aclNames, allACLs );
	}

	public void addLevel( LevelACLHolder level )
	{
		levels.add( level );
	}

	public List<LevelACLHolder> getLevels( )
	{
		return levels;
	}
}
