/*
 * Holds the security assignments of a linked data model.
 */
package com.obvivio.birt.data.api.security;

import java.util.ArrayList;
import java.util.List;

/**
 * The security assignments of a linked data model.
 */
public class SecurityModel
{

	private List<SecurityAssignment> assignments;

	public SecurityModel( List<SecurityAssignment> assignments )
	{
		// A null list becomes an empty one, so getAssignments never returns null; a given list is
		// kept, not copied, so later changes to it show here.
		this.assignments = assignments == null ? new ArrayList<SecurityAssignment>( )
				: assignments;
	}

	public List<SecurityAssignment> getAssignments( )
	{
		return assignments;
	}
}
