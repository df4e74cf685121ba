/*
 * Wraps a parsed BRE expression in a tree of typed nodes and collects the binding names it refers
 * to. The constructor strips enclosing parentheses and classifies the expression as a comparison,
 * operator, function or leaf. It builds child nodes recursively, but only for comparisons and
 * functions. getAllColumnNames walks the stored expression itself, not the child nodes, so it
 * still finds bindings under an "operator" node, which has no children.
 */
package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tree node over a parsed BRE expression; parentheses are left out.
 * Comparisons and functions have their operands as children; a logical or
 * arithmetic operator is one node of type "operator" whose value is its whole
 * BRE text.
 */
class ExpressionTreeNode implements IExpressionTreeNode
{

	/**
	 * These operator strings make an OperatorExpr a comparison node; any other operator falls
	 * through to the "operator" branch.
	 */
	private static final List<String> COMPARISONS = Arrays.asList( "=", "<>", "<", ">", "<=", ">=" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private IBreExpression expr;
	private String type;
	private String value;
	private List<IExpressionTreeNode> children = new ArrayList<IExpressionTreeNode>( );

	ExpressionTreeNode( IBreExpression expr )
	{
		// Unwraps nested parentheses, so ((a = 1)) gives the same node as a = 1, and the unwrapped
		// expression is the one stored.
		while ( expr instanceof ParenthesisExpr )
			expr = ( (ParenthesisExpr) expr ).getQuoted( );
		this.expr = expr;
		// Starts empty, so operator and leaf nodes end up with no children.
		IBreExpression[] operands = new IBreExpression[0];
		if ( expr instanceof OperatorExpr
				&& COMPARISONS.contains( ( (OperatorExpr) expr ).getOperator( ) ) )
		{
			value = ( (OperatorExpr) expr ).getOperator( );
			type = "ComparisonOperator"; //$NON-NLS-1$
			operands = BreParser.getOperands( expr );
		}
		else if ( expr instanceof OperatorExpr )
		{
			value = expr.toString( );
			type = "operator"; //$NON-NLS-1$
		}
		else if ( expr instanceof FunctionExpr )
		{
			value = ( (FunctionExpr) expr ).getFuncName( );
			type = "function"; //$NON-NLS-1$
			operands = BreParser.getOperands( expr );
		}
		else
		{
			value = expr.toString( );
			type = "leaf"; //$NON-NLS-1$
		}
		// Each child constructor again strips parentheses and classifies its operand, so a
		// comparison with a function call as an operand gets a function child, which has children
		// of its own.
		for ( IBreExpression operand : operands )
			children.add( new ExpressionTreeNode( operand ) );
	}

	public String getNodeType( )
	{
		return type;
	}

	public String getNodeValue( )
	{
		return value;
	}

	/**
	 * Changes only the value string; the type, the children and the stored expression that
	 * getAllColumnNames reads stay as built.
	 */
	public void setNodeValue( String value )
	{
		this.value = value;
	}

	public List<IExpressionTreeNode> getChildren( )
	{
		return children;
	}

	public IBreExpression getBreExpression( )
	{
		return expr;
	}

	public List<String> getAllColumnNames( )
	{
		List<String> names = new ArrayList<String>( );
		addColumnNames( expr, names );
		return names;
	}

	/**
	 * Depth-first and pre-order: a binding name is added before any names found in its operands.
	 * Duplicates are kept, so a binding referred to twice is listed twice.
	 */
	private static void addColumnNames( IBreExpression expr, List<String> names )
	{
		if ( expr instanceof RegularBindingExpr )
			names.add( ( (RegularBindingExpr) expr ).getBindingName( ) );
		for ( IBreExpression operand : BreParser.getOperands( expr ) )
			addColumnNames( operand, names );
	}
}
