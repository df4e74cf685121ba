/*
 * Stand-in for the product's condition that applies a security rule, by
 * the rule's name.
 */
package com.obvivio.birt.report.model.api;

public class RuleConditionHandle extends ConditionHandle
{

	private String ruleName;

	public RuleConditionHandle( String ruleName )
	{
		super( null );
		this.ruleName = ruleName;
	}

	public String getRuleName( )
	{
		return ruleName;
	}
}
