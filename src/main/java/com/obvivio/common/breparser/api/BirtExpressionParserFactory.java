/*
 * Hands out a new BirtExpressionParser on each call, and each getFactoryInstance call makes a new
 * factory; the locale and context arguments are never read.
 */
package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.Locale;

/**
 * Gives the BRE parser.
 */
public class BirtExpressionParserFactory
{

	private BirtExpressionParserFactory( )
	{
	}

	public static BirtExpressionParserFactory getFactoryInstance( Locale locale )
	{
		return new BirtExpressionParserFactory( );
	}

	public IBirtExpressionParser getParserInstance( Object context )
	{
		return new BirtExpressionParser( );
	}
}
