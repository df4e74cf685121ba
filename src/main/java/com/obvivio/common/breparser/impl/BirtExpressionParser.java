/*
 * Wraps BreParser. getBrdTree turns a successful parse into an ExpressionTreeNode and answers null
 * on any parse error. isValidBrd only parses, so its exception carries the reason. convertBrdToJS
 * parses and then walks the tree with toJs to build JavaScript text: bindings become row[...] for
 * tables or data[...] for cubes, and data set columns become dataSetRow[...]. A fixed set of
 * functions maps to JavaScript operators or BirtComp calls, and any other function fails.
 */
package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.ConstantExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;

/**
 * Parses BRE expressions and converts them to JavaScript.
 */
public class BirtExpressionParser implements IBirtExpressionParser
{

	public IExpressionTreeNode getBrdTree( String brdExpr )
	{
		try
		{
			return new ExpressionTreeNode( BreParser.parse( brdExpr ) );
		}
		catch ( BirtExpressionParseException e )
		{
			// The exception and its message are dropped here; a caller that needs the reason can
			// use isValidBrd.
			return null;
		}
	}

	public void isValidBrd( String brdExpr ) throws BirtExpressionParseException
	{
		BreParser.parse( brdExpr );
	}

	public String convertBrdToJS( String brdExpr, BindingType type )
			throws BirtExpressionParseException
	{
		return toJs( BreParser.parse( brdExpr ), type );
	}

	private static String toJs( IBreExpression expr, BindingType type )
			throws BirtExpressionParseException
	{
		if ( expr instanceof ConstantExpr )
		{
			Object value = ( (ConstantExpr) expr ).getValue( );
			// Strings are quoted again rather than copied from the BRE text, because BRE doubles
			// quotes while JavaScript escapes them: "a""b" becomes "a\"b".
			if ( value instanceof String )
				return quote( (String) value );
			// Numbers, booleans and null print through String.valueOf: 2.5 gives 2.5, TRUE gives
			// true, NULL gives null.
			return String.valueOf( value );
		}
		if ( expr instanceof RegularBindingExpr )
			return ( type == BindingType.CUBE ? "data[" : "row[" ) //$NON-NLS-1$ //$NON-NLS-2$
					+ quote( ( (RegularBindingExpr) expr ).getBindingName( ) ) + "]"; //$NON-NLS-1$
		if ( expr instanceof DataSetRowBindingExpr )
			return "dataSetRow[" //$NON-NLS-1$
					+ quote( ( (DataSetRowBindingExpr) expr ).getDataSetColumnName( ) ) + "]"; //$NON-NLS-1$
		if ( expr instanceof ParenthesisExpr )
			return "(" + toJs( ( (ParenthesisExpr) expr ).getQuoted( ), type ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		if ( expr instanceof OperatorExpr )
		{
			OperatorExpr op = (OperatorExpr) expr;
			IBreExpression[] operands = op.getOperands( );
			if ( operands.length == 1 )
				return op.getOperator( ) + toJs( operands[0], type );
			String left = toJs( operands[0], type );
			String right = toJs( operands[1], type );
			String operator = op.getOperator( );
			// The leading empty string forces string concatenation even for numbers: 1 & 2 becomes
			// ("" + (1) + (2)), which gives "12" rather than 3.
			if ( "&".equals( operator ) ) //$NON-NLS-1$
				return "(\"\" + (" + left + ") + (" + right + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// AND, OR, = and <> are renamed to &&, ||, == and !=. The arithmetic operators and <,
			// >, <=, >= pass through unchanged.
			if ( "AND".equals( operator ) ) //$NON-NLS-1$
				operator = "&&"; //$NON-NLS-1$
			else if ( "OR".equals( operator ) ) //$NON-NLS-1$
				operator = "||"; //$NON-NLS-1$
			else if ( "=".equals( operator ) ) //$NON-NLS-1$
				operator = "=="; //$NON-NLS-1$
			else if ( "<>".equals( operator ) ) //$NON-NLS-1$
				operator = "!="; //$NON-NLS-1$
			return left + " " + operator + " " + right; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Any node not matched above is cast to FunctionExpr, the only other node type BreParser
		// builds.
		FunctionExpr function = (FunctionExpr) expr;
		IBreExpression[] params = function.getParams( );
		String[] args = new String[params.length];
		// All arguments are converted first, so an error inside a nested argument surfaces before
		// this function's name and count are checked.
		for ( int i = 0; i < params.length; i++ )
			args[i] = toJs( params[i], type );
		String name = function.getFuncName( );
		// Names arrive upper-cased from the parser, so not(...) matches NOT. Each function needs
		// an exact argument count: one for NOT, ISNULL and NOTNULL, and three for IF.
		if ( "NOT".equals( name ) && args.length == 1 ) //$NON-NLS-1$
			return "!(" + args[0] + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		if ( "ISNULL".equals( name ) && args.length == 1 ) //$NON-NLS-1$
			return "(" + args[0] + " == null)"; //$NON-NLS-1$ //$NON-NLS-2$
		if ( "NOTNULL".equals( name ) && args.length == 1 ) //$NON-NLS-1$
			return "(" + args[0] + " != null)"; //$NON-NLS-1$ //$NON-NLS-2$
		if ( "IF".equals( name ) && args.length == 3 ) //$NON-NLS-1$
			return "((" + args[0] + ") ? (" + args[1] + ") : (" + args[2] + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// IN needs at least two arguments: IN([A], 1, 2) becomes BirtComp.anyOf(row["A"], 1, 2).
		// BETWEEN needs exactly three.
		if ( "IN".equals( name ) && args.length >= 2 ) //$NON-NLS-1$
			return "BirtComp.anyOf(" + String.join( ", ", args ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if ( "BETWEEN".equals( name ) && args.length == 3 ) //$NON-NLS-1$
			return "BirtComp.between(" + String.join( ", ", args ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The BirtComp method name is the lower-cased function name, so LIKE calls BirtComp.like
		// and MATCH calls BirtComp.match, each with two arguments.
		if ( ( "LIKE".equals( name ) || "MATCH".equals( name ) ) && args.length == 2 ) //$NON-NLS-1$ //$NON-NLS-2$
			return "BirtComp." + name.toLowerCase( ) + "(" + args[0] + ", " + args[1] + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Any other name or argument count fails, and the message holds the call's BRE text from
		// FunctionExpr.toString.
		throw new BirtExpressionParseException( "Unknown function or wrong argument count: " //$NON-NLS-1$
				+ function );
	}

	private static String quote( String text )
	{
		// Backslashes are doubled first so that the backslashes added for quotes and newlines are
		// not doubled again: a"b\ becomes "a\"b\\". Other characters pass through unchanged.
		return "\"" + text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" ) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
