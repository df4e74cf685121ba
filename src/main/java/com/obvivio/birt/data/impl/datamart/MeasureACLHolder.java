package com.obvivio.birt.data.impl.datamart;

import java.util.List;
import java.util.Map;

/**
 * The ACLs of a cube measure.
 */
public class MeasureACLHolder extends ACLHolder
{

	public MeasureACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		super( name, aclNames, allACLs );
	}
}
