/*
 * Keeps explicit parentheses as a node so that toString and the JavaScript conversion write them
 * back around the inner expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * An expression in parentheses.
 */
public class ParenthesisExpr implements IBreExpression
{

	private IBreExpression quoted;

	public ParenthesisExpr( IBreExpression quoted )
	{
		this.quoted = quoted;
	}

	public IBreExpression getQuoted( )
	{
		return quoted;
	}

	public String toString( )
	{
		return "(" + quoted + ")";
	}
}
