package com.obvivio.common.breparser.engine.expr;

/**
 * A literal: a number, a "string", TRUE, FALSE or NULL.
 */
public class ConstantExpr implements IBreExpression
{

	private String text;
	private Object value;

	public ConstantExpr( String text, Object value )
	{
		this.text = text;
		this.value = value;
	}

	public Object getValue( )
	{
		return value;
	}

	public String toString( )
	{
		return text;
	}
}
