package com.obvivio.birt.data.api.security;

import java.util.List;

/**
 * The conditions of a security assignment, taken together.
 */
public class SecurityLogicCondition implements ISecurityCondition
{

	private List<ISecurityCondition> conditions;

	public SecurityLogicCondition( List<ISecurityCondition> conditions )
	{
		this.conditions = conditions;
	}

	public List<ISecurityCondition> getConditions( )
	{
		return conditions;
	}
}
