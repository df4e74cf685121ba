/*
 * Stand-in for the product's security rule: a named expression.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.Expression;

public class SecurityRuleHandle
{

	private String name;
	private Expression expression;

	public SecurityRuleHandle( String name, Expression expression )
	{
		this.name = name;
		this.expression = expression;
	}

	public String getName( )
	{
		return name;
	}

	public Expression getExpression( )
	{
		return expression;
	}
}
