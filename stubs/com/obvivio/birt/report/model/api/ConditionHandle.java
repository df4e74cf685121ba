/*
 * Stand-in for the product's condition of a security assignment; one with
 * its own expression (property "expression").
 */
package com.obvivio.birt.report.model.api;

public class ConditionHandle
{

	private String expression;

	public ConditionHandle( String expression )
	{
		this.expression = expression;
	}

	public String getStringProperty( String propName )
	{
		return "expression".equals( propName ) ? expression : null; //$NON-NLS-1$
	}
}
