package com.obvivio.birt.data.impl.datamart;

import java.util.List;
import java.util.Map;

/**
 * The ACLs of a cube member (a level value).
 */
public class MemberACLHolder extends ACLHolder
{

	public MemberACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		super( name, aclNames, allACLs );
	}
}
