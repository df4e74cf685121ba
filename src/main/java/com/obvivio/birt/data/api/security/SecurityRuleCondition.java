package com.obvivio.birt.data.api.security;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * A condition given by the expression of a security rule.
 */
public class SecurityRuleCondition implements ISecurityCondition
{

	private IScriptExpression expression;

	public SecurityRuleCondition( IScriptExpression expression )
	{
		this.expression = expression;
	}

	public IScriptExpression getExpression( )
	{
		return expression;
	}
}
