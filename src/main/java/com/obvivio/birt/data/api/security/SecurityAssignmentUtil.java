package com.obvivio.birt.data.api.security;

import com.obvivio.birt.data.api.security.SecurityAssignment.SecurityScope;

/**
 * Utilities of security assignments.
 */
public class SecurityAssignmentUtil
{

	private SecurityAssignmentUtil( )
	{
	}

	/**
	 * @return the key shared by the assignments of the same category, column
	 *         and scope
	 */
	public static String getKey( String category, String column,
			SecurityScope scope )
	{
		return category + "\u0000" + column + "\u0000" + scope; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
