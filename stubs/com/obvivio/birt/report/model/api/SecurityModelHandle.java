/*
 * Stand-in for the product's security model of a linked data model: its
 * rules and assignments.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.List;

public class SecurityModelHandle
{

	private List<SecurityRuleHandle> rules = new ArrayList<SecurityRuleHandle>( );
	private List<SecurityAssignmentHandle> assignments = new ArrayList<SecurityAssignmentHandle>( );

	public List<SecurityRuleHandle> getRules( )
	{
		return rules;
	}

	public List<SecurityAssignmentHandle> getAssignments( )
	{
		return assignments;
	}
}
