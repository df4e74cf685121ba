package com.obvivio.common.breparser.impl;

/**
 * Raised when a text is not a valid BRE expression.
 */
public class BirtExpressionParseException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException( String message )
	{
		super( message );
	}
}
