package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named element of a cube and its ACL names. The names are resolved to
 * their indexes in the shared map of all ACLs when the ACLs are saved, since
 * the map is filled while the cube is processed.
 */
public abstract class ACLHolder
{

	private String name;
	private List<String> aclNames;
	private Map<String, Integer> allACLs;

	protected ACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		this.name = name;
		this.aclNames = aclNames;
		this.allACLs = allACLs;
	}

	public String getName( )
	{
		return name;
	}

	/**
	 * @return the indexes of the ACLs in the shared map
	 */
	public List<Integer> getACLIndexes( )
	{
		List<Integer> indexes = new ArrayList<Integer>( );
		for ( String acl : aclNames )
			indexes.add( allACLs.get( acl ) );
		return indexes;
	}
}
