/*
 * Holds the name read from [name]. toString writes the same bracketed form, and
 * BirtExpressionParser turns it into row[...] or data[...].
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A reference to a binding: [name].
 */
public class RegularBindingExpr implements IBreExpression
{

	private String bindingName;

	public RegularBindingExpr( String bindingName )
	{
		this.bindingName = bindingName;
	}

	public String getBindingName( )
	{
		return bindingName;
	}

	public String toString( )
	{
		return "[" + bindingName + "]";
	}
}
