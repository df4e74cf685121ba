/*
 * Function call node holding the upper-cased name and its parameter expressions. toString writes
 * NAME(p1, p2) from each parameter's own toString, so a call prints back as BRE text. getParams
 * returns the array itself.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A function call such as NOT([A]), IN([A], 1, 2) or BETWEEN([A], 1, 9).
 */
public class FunctionExpr implements IBreExpression
{

	private String funcName;
	private IBreExpression[] params;

	public FunctionExpr( String funcName, IBreExpression[] params )
	{
		this.funcName = funcName;
		this.params = params;
	}

	public String getFuncName( )
	{
		return funcName;
	}

	public IBreExpression[] getParams( )
	{
		return params;
	}

	public String toString( )
	{
		StringBuilder text = new StringBuilder( funcName ).append( '(' );
		for ( int i = 0; i < params.length; i++ )
		{
			text.append( i > 0 ? ", " : "" ).append( params[i] );
		}
		return text.append( ')' ).toString( );
	}
}
