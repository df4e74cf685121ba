/*
 * Recursive-descent parser. parse builds one parser over the text, reads a single expression from
 * level 0, and fails if anything but whitespace remains. parseLevel climbs the LEVELS table from
 * OR down to * and /. parseUnary then handles minus, and parsePrimary reads parentheses, bracketed
 * bindings, strings, numbers, function calls and TRUE, FALSE or NULL. All steps share the cursor
 * pos, which moves forward except when a bare word is rejected. Errors report pos and the whole
 * text.
 */
package com.obvivio.common.breparser.engine;

import com.obvivio.common.breparser.engine.expr.ConstantExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses BRE text into an expression tree. Operators from the lowest
 * precedence: OR, AND, comparisons (= &lt;&gt; &lt; &gt; &lt;= &gt;=), &amp;,
 * + -, * /, unary -.
 */
public class BreParser
{

	/**
	 * The row index is the precedence, and level 0 binds loosest. Within the comparison row the
	 * two-character operators come first: if "<" were tried first, "a <= b" would take "<" and
	 * then fail at "=" with "Operand expected".
	 */
	private static final String[][] LEVELS = {
			{"OR"}, {"AND"}, {"<=", ">=", "<>", "=", "<", ">"}, {"&"},
			{"+", "-"}, {"*", "/"}
	};

	private String text;
	private int pos;

	private BreParser( String text )
	{
		this.text = text;
	}

	public static IBreExpression parse( String text )
			throws BirtExpressionParseException
	{
		// Only null is rejected here. An empty or blank text reaches parsePrimary, which sees the
		// end marker 0 and fails with "Operand expected at 0".
		if ( text == null )
			throw new BirtExpressionParseException( "Empty BRE expression" ); //$NON-NLS-1$
		BreParser parser = new BreParser( text );
		IBreExpression expr = parser.parseLevel( 0 );
		parser.skipSpaces( );
		if ( parser.pos < text.length( ) )
			throw parser.error( "Unexpected text" ); //$NON-NLS-1$
		return expr;
	}

	/**
	 * @return the operands of an operator, the parameters of a function, the
	 *         expression in parentheses; none for a leaf
	 */
	public static IBreExpression[] getOperands( IBreExpression expr )
	{
		// Operator and function cases return the node's own array, not a copy. Constants and
		// bindings have no operands and yield an empty array.
		if ( expr instanceof OperatorExpr )
			return ( (OperatorExpr) expr ).getOperands( );
		if ( expr instanceof FunctionExpr )
			return ( (FunctionExpr) expr ).getParams( );
		if ( expr instanceof ParenthesisExpr )
			return new IBreExpression[]{( (ParenthesisExpr) expr ).getQuoted( )};
		return new IBreExpression[0];
	}

	private IBreExpression parseLevel( int level )
			throws BirtExpressionParseException
	{
		if ( level == LEVELS.length )
			return parseUnary( );
		// Operators within one level are left-associative: "1 - 2 - 3" becomes ((1 - 2) - 3),
		// because each new operator wraps the tree built so far.
		IBreExpression left = parseLevel( level + 1 );
		String op;
		while ( ( op = nextOperator( LEVELS[level] ) ) != null )
		{
			left = new OperatorExpr( op, left, parseLevel( level + 1 ) );
			// A comparison takes only one operator. In "a = b = c" the loop stops after "a = b",
			// and parse then fails on "= c" with "Unexpected text".
			if ( level == 2 )
				break;
		}
		return left;
	}

	private String nextOperator( String[] ops )
	{
		skipSpaces( );
		for ( String op : ops )
		{
			// Matching ignores case, so "and" and "And" both read as AND. The operator is returned
			// upper-cased.
			if ( text.regionMatches( true, pos, op, 0, op.length( ) ) )
			{
				int end = pos + op.length( );
				// A word operator must not run on into a letter or digit, so the OR at the start
				// of "ORDER" is not taken as an operator. The loop then tries the remaining
				// operators of the row.
				if ( Character.isLetter( op.charAt( 0 ) )
						&& end < text.length( )
						&& Character.isLetterOrDigit( text.charAt( end ) ) )
					continue;
				pos = end;
				return op.toUpperCase( );
			}
		}
		return null;
	}

	private IBreExpression parseUnary( ) throws BirtExpressionParseException
	{
		skipSpaces( );
		if ( peek( ) == '-' )
		{
			pos++;
			IBreExpression operand = parseUnary( );
			// A minus before a numeric literal folds into a negative constant: "-3" becomes the
			// constant -3 with text "-3". Before any other operand it stays a one-operand
			// OperatorExpr.
			if ( operand instanceof ConstantExpr
					&& ( (ConstantExpr) operand ).getValue( ) instanceof Number )
				return new ConstantExpr( "-" + operand, negate( (Number) ( (ConstantExpr) operand ).getValue( ) ) ); //$NON-NLS-1$
			return new OperatorExpr( "-", operand ); //$NON-NLS-1$
		}
		return parsePrimary( );
	}

	private static Number negate( Number n )
	{
		return n instanceof Integer ? (Number) Integer.valueOf( -n.intValue( ) )
				: (Number) Double.valueOf( -n.doubleValue( ) );
	}

	private IBreExpression parsePrimary( ) throws BirtExpressionParseException
	{
		char c = peek( );
		int start = pos;
		if ( c == '(' )
		{
			pos++;
			IBreExpression quoted = parseLevel( 0 );
			expect( ')' );
			return new ParenthesisExpr( quoted );
		}
		if ( c == '[' )
		{
			String name = readBracket( );
			// peek skips spaces, so "[DS] . [col]" is accepted. After the dot a second bracket is
			// required.
			if ( peek( ) == '.' )
			{
				pos++;
				skipSpaces( );
				if ( peek( ) != '[' )
					throw error( "Column name expected" ); //$NON-NLS-1$
				return new DataSetRowBindingExpr( name, readBracket( ) );
			}
			return new RegularBindingExpr( name );
		}
		if ( c == '"' )
		{
			StringBuilder value = new StringBuilder( );
			pos++;
			while ( true )
			{
				if ( pos >= text.length( ) )
					throw error( "Unterminated string" ); //$NON-NLS-1$
				char ch = text.charAt( pos++ );
				// Inside a string a doubled quote stands for one quote, so "a""b" yields a"b.
				// peekRaw, not peek, is used so that a quote followed by spaces and another quote
				// is not taken as an escape. The constant keeps the raw text including its quotes.
				if ( ch == '"' )
				{
					if ( peekRaw( ) != '"' )
						break;
					pos++;
				}
				value.append( ch );
			}
			return new ConstantExpr( text.substring( start, pos ),
					value.toString( ) );
		}
		// A leading dot starts a number, so ".5" reads as 0.5.
		if ( Character.isDigit( c ) || c == '.' )
		{
			while ( pos < text.length( )
					&& ( Character.isDigit( text.charAt( pos ) ) || text.charAt( pos ) == '.' ) )
				pos++;
			String number = text.substring( start, pos );
			try
			{
				// Without a dot the digits must fit an int, otherwise the result is "Bad number".
				// With a dot Double parses them, and a second dot, as in 1.2.3, also gives "Bad
				// number".
				return new ConstantExpr( number, number.indexOf( '.' ) < 0
						? (Number) Integer.valueOf( number )
						: (Number) Double.valueOf( number ) );
			}
			catch ( NumberFormatException e )
			{
				throw error( "Bad number " + number ); //$NON-NLS-1$
			}
		}
		if ( Character.isLetter( c ) )
		{
			while ( pos < text.length( )
					&& ( Character.isLetterOrDigit( text.charAt( pos ) ) || text.charAt( pos ) == '_' ) )
				pos++;
			String name = text.substring( start, pos );
			// peek skips spaces, so "f ()" is also a call. "f()" gets an empty parameter list, and
			// each parameter is a full expression read from level 0.
			if ( peek( ) == '(' )
			{
				pos++;
				List<IBreExpression> params = new ArrayList<IBreExpression>( );
				if ( peek( ) != ')' )
				{
					do
					{
						params.add( parseLevel( 0 ) );
					} while ( accept( ',' ) );
				}
				expect( ')' );
				return new FunctionExpr( name.toUpperCase( ),
						params.toArray( new IBreExpression[params.size( )] ) );
			}
			// Boolean.valueOf ignores case, so "True" gives true.
			if ( "TRUE".equalsIgnoreCase( name ) || "FALSE".equalsIgnoreCase( name ) ) //$NON-NLS-1$ //$NON-NLS-2$
				return new ConstantExpr( name.toUpperCase( ),
						Boolean.valueOf( name ) );
			if ( "NULL".equalsIgnoreCase( name ) ) //$NON-NLS-1$
				return new ConstantExpr( "NULL", null ); //$NON-NLS-1$
			// Any other bare word is not an operand. pos goes back to the word's start so the
			// error points at the word.
			pos = start;
		}
		throw error( "Operand expected" ); //$NON-NLS-1$
	}

	private String readBracket( ) throws BirtExpressionParseException
	{
		int end = text.indexOf( ']', pos );
		if ( end < 0 )
			throw error( "Missing ]" ); //$NON-NLS-1$
		// The name is everything between the '[' at pos and the first ']'. A name can therefore
		// hold spaces or '[', but never ']'.
		String name = text.substring( pos + 1, end );
		pos = end + 1;
		return name;
	}

	private boolean accept( char c )
	{
		if ( peek( ) != c )
			return false;
		pos++;
		return true;
	}

	private void expect( char c ) throws BirtExpressionParseException
	{
		if ( !accept( c ) )
			throw error( "'" + c + "' expected" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private char peek( )
	{
		skipSpaces( );
		return peekRaw( );
	}

	private char peekRaw( )
	{
		return pos < text.length( ) ? text.charAt( pos ) : 0;
	}

	private void skipSpaces( )
	{
		while ( pos < text.length( ) && Character.isWhitespace( text.charAt( pos ) ) )
			pos++;
	}

	private BirtExpressionParseException error( String message )
	{
		// The message carries the cursor position and the whole text, for example "Missing ] at 4
		// in BRE expression: [abc".
		return new BirtExpressionParseException( message + " at " + pos //$NON-NLS-1$
				+ " in BRE expression: " + text ); //$NON-NLS-1$
	}
}
