/*
 * Defines a filter whose condition comes from a dynamic filter parameter and is supplied only at
 * run time. populate must run before the condition is used. It evaluates the parameter's value in
 * the script context and marks the filter inactive when that value is null or blank. Otherwise it
 * checks that the value is a valid parser expression. When the parsed tree is a single leaf, or an
 * operator or function whose operands are all leaves (optionally wrapped in one NOT), the tree is
 * mapped to an IConditionalExpression by the nested handler classes. Any other shape is rewritten
 * as text, converted to JavaScript and set as an AdaptedBreScriptExpression. For filters owned by
 * a cube, regular binding references are prefixed with "[DATASET]." before conversion.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.adapter.nls.Messages;
import com.obvivio.birt.data.api.IOptionalFilterDefinition;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser.BindingType;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public class OptionalFilterDefinition extends OptimizableFilterDefinition
		implements
			IOptionalFilterDefinition
{

	// Parameter associated with filter if has
	public String parameterName;

	/**
	 * False until populate finds a non-blank value; a later blank value resets it to false.
	 * Exceptions thrown by populate leave it as it was.
	 */
	public boolean active;

	/**
	 * Kept so the cube check can reach the element that owns the filter.
	 */
	private FilterConditionHandle modelFilter;

	public OptionalFilterDefinition( IModelAdapter adapter,
			FilterConditionHandle filterHandle, DynamicFilterParameterHandle param,
			DataSessionContext context, boolean needPushDown )
			throws AdapterException
	{
		super( adapter, filterHandle, needPushDown );

		// param must be non-null; only its name is kept, and its value is read later in populate.
		parameterName = param.getName( );
		modelFilter = filterHandle;
	}

	public void populate( ScriptContext cx ) throws DataException
	{
		// Reads the current value of the named report parameter through the script engine.
		Object o = ScriptEvalUtil.evalExpr( new ScriptExpression(
				ExpressionUtil.createJSParameterValueExpression( parameterName ) ), 
				cx, org.eclipse.birt.core.script.ScriptExpression.defaultID, 0 );

		/*
		 * If the filter parameter provides null or zero length string as value,
		 * then the filter condition acts as a tautology,thus it does not nead
		 * to be active.
		 */

		if ( o == null || o.toString( ).trim( ).length( ) == 0 )
			active = false;
		else
		{
			if ( o != null )
			{
				// The parser is chosen by the context's locale; the cast to the concrete class is
				// needed for the tree and conversion methods used below.
				BirtExpressionParser parser = (BirtExpressionParser) BirtExpressionParserFactory.getFactoryInstance( cx.getLocale( ) )
						.getParserInstance( null );
				try
				{
					// Rejects malformed input early, reporting the parameter name and the raw
					// value in the DataException.
					parser.isValidBrd( o.toString( ) );
				}
				catch ( BirtExpressionParseException e1 )
				{
					throw new DataException( Messages.getFormattedString( "FilterDefn.error.wrongDynamicParam", //$NON-NLS-1$
							new String[]{
									parameterName, o.toString( )
							} ),
							e1 );
				}
				// The structured form is tried first; null means the tree shape or its operands
				// are not supported, and the JavaScript path is taken instead.
				IConditionalExpression ce = convertToConditionalExpression( o.toString( ),
						parser );
				if ( ce != null )
				{
					setExpression( ce );
				}
				else
				{
					// The rebuilt text carries the cube prefixes; when rebuilding fails it returns
					// null and the original value is converted unchanged.
					String brdExpr = convertToExpressionForJs( o.toString( ),
							parser );
					o = brdExpr != null ? brdExpr : o;
					String jsExpr = null;
					try
					{
						jsExpr = parser.convertBrdToJS( o.toString( ),
								BindingType.TABLE );
					}
					catch ( BirtExpressionParseException e )
					{
						throw new DataException( e.getLocalizedMessage( ), e );
					}

					setExpression( new AdaptedBreScriptExpression( jsExpr,
							o.toString( ) ) );
				}
				// Reached only after an expression has been set, so active being true implies the
				// condition is in place.
				active = true;
			}
		}
	}
	

	/**
	 * Returns null for unsupported shapes. For example, "[Amount] > 5" parses to a
	 * ComparisonOperator node with value ">" and two leaf children, which becomes OP_GT. A lone
	 * leaf becomes an OP_TRUE test on that leaf.
	 */
	public IConditionalExpression convertToConditionalExpression( String brdExpr,
			BirtExpressionParser parser )
	{
		IExpressionTreeNode node = parser.getBrdTree( brdExpr );
		if ( node == null )
			return null;
		else if ( "leaf".equalsIgnoreCase( node.getNodeType( ) ) )
		{
			List<IExpressionTreeNode> nodeList = new ArrayList<IExpressionTreeNode>( );
			changeBindingExprStringForCube( node );
			nodeList.add( node );
			return new OneUnitHandler( IConditionalExpression.OP_TRUE,
					parser,
					nodeList ).getExpr( );
		}
		else if ( "ComparisonOperator".equalsIgnoreCase( node.getNodeType( ) )
				|| "function".equalsIgnoreCase( node.getNodeType( ) ) )
		{
			boolean isNegate = false;
			if ( "function".equalsIgnoreCase( node.getNodeType( ) )
					&& "NOT".equalsIgnoreCase( node.getNodeValue( ) ) )
			{
				// NOT with exactly one child descends into that child and flips its operator; NOT
				// around "[A] > 5" therefore yields OP_LE. Any other number of children gives
				// null.
				if ( node.getChildren( ).size( ) == 1 )
					node = node.getChildren( ).get( 0 );
				else
					return null;
				changeBindingExprStringForCube( node );
				isNegate = true;
			}

			// Any non-leaf operand, such as a nested function call, abandons the structured form
			// and returns null.
			for ( IExpressionTreeNode child : node.getChildren( ) )
			{
				if ( "leaf".equalsIgnoreCase( child.getNodeType( ) ) )
					changeBindingExprStringForCube( child );
				else
					return null;
			}
			return getConditionalExpression( node.getNodeValue( ),
					parser,
					node.getChildren( ),
					isNegate );

		}
		return null;
	}

	private void changeNodeForCube( IExpressionTreeNode node )
	{
		for ( IExpressionTreeNode child : node.getChildren( ) )
		{
			if ( child.getChildren( ).size( ) > 0 )
				changeNodeForCube( child );
			changeBindingExprStringForCube( child );
		}

	}

	/**
	 * Rebuilds the tree as "root(child,child,...)", with nested children in their own parentheses
	 * and cube prefixes on the leaves. A null tree, or a root without children, throws inside the
	 * try and gives null.
	 */
	public String convertToExpressionForJs( String brdExpr,
			BirtExpressionParser parser )
	{
		IExpressionTreeNode node = null;
		try
		{
			node = parser.getBrdTree( brdExpr );
			brdExpr = node.getNodeValue( );
			brdExpr += "(" + changeBindingExprTreeForCube( "", node ) + ")";
			return brdExpr;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Each child adds its text plus a comma, and the last comma is stripped at the end. Only
	 * leaves get the cube prefix, because a non-leaf's value is used as a function name. With no
	 * children the string is empty, and substring(0, -1) throws to the caller.
	 */
	private String changeBindingExprTreeForCube( String brdExpr,
			IExpressionTreeNode node )
	{

		for ( IExpressionTreeNode child : node.getChildren( ) )
		{
			if ( child.getChildren( ).size( ) > 0 )
				brdExpr += child.getNodeValue( ) + "("
						+ changeBindingExprTreeForCube( "", child ) + ")"
						+ ",";
			else
			{
				changeBindingExprStringForCube( child );
				brdExpr += child.getNodeValue( ) + ",";
			}

		}
		brdExpr = brdExpr.trim( );
		brdExpr = brdExpr.substring( 0, brdExpr.length( ) - 1 );
		return brdExpr;
	}

	/**
	 * Prefixes regular binding references with the data set qualifier when
	 * the filter belongs to a cube.
	 * 
	 * @param node
	 */
	private void changeBindingExprStringForCube( IExpressionTreeNode node )
	{
		// Mutates the node in place, so a node passed through twice would gain the prefix twice;
		// each path here visits a node once.
		if ( modelFilter.getElementHandle( ) instanceof CubeHandle
				&& node.getBreExpression( ) instanceof RegularBindingExpr )
		{
			node.setNodeValue( "[DATASET]." + node.getNodeValue( ) );
		}
	}

	/**
	 * Symbols are matched exactly and words without regard to case; an unknown operator gives
	 * null. isNegate picks the complementary operator, so "between" becomes OP_NOT_BETWEEN and
	 * "isnull" becomes OP_NOT_NULL.
	 */
	private static IConditionalExpression getConditionalExpression( String expr,
			BirtExpressionParser parser, List<IExpressionTreeNode> children,
			boolean isNegate )
	{
		if ( ">".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_LE
					: IConditionalExpression.OP_GT,
					parser,
					children ).getExpr( );
		else if ( "<".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_GE
					: IConditionalExpression.OP_LT,
					parser,
					children ).getExpr( );
		else if ( ">=".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_LT
					: IConditionalExpression.OP_GE,
					parser,
					children ).getExpr( );
		else if ( "<=".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_GT
					: IConditionalExpression.OP_LE,
					parser,
					children ).getExpr( );
		else if ( "=".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_NE
					: IConditionalExpression.OP_EQ,
					parser,
					children ).getExpr( );
		else if ( "<>".equals( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_EQ
					: IConditionalExpression.OP_NE,
					parser,
					children ).getExpr( );
		else if ( "between".equalsIgnoreCase( expr ) )
			return new ThreeUnitHandler( isNegate
					? IConditionalExpression.OP_NOT_BETWEEN
					: IConditionalExpression.OP_BETWEEN,
					parser,
					children ).getExpr( );
		else if ( "not".equalsIgnoreCase( expr ) )
			return new OneUnitHandler( isNegate
					? IConditionalExpression.OP_TRUE
					: IConditionalExpression.OP_FALSE,
					parser,
					children ).getExpr( );
		else if ( "isnull".equalsIgnoreCase( expr ) )
			return new OneUnitHandler( isNegate
					? IConditionalExpression.OP_NOT_NULL
					: IConditionalExpression.OP_NULL,
					parser,
					children ).getExpr( );
		else if ( "notnull".equalsIgnoreCase( expr ) )
			return new OneUnitHandler( isNegate
					? IConditionalExpression.OP_NULL
					: IConditionalExpression.OP_NOT_NULL,
					parser,
					children ).getExpr( );
		else if ( "like".equalsIgnoreCase( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_NOT_LIKE
					: IConditionalExpression.OP_LIKE,
					parser,
					children ).getExpr( );
		else if ( "match".equalsIgnoreCase( expr ) )
			return new TwoUnitHandler( isNegate
					? IConditionalExpression.OP_NOT_MATCH
					: IConditionalExpression.OP_MATCH,
					parser,
					children ).getExpr( );
		else if ( "in".equalsIgnoreCase( expr ) )
			return new MultiUnitHandler( isNegate
					? IConditionalExpression.OP_NOT_IN
					: IConditionalExpression.OP_IN,
					parser,
					children ).getExpr( );
		return null;
	}

	/**
	 * Base for the handlers below: each constructor either fills condExpr or leaves it null. A
	 * null result makes convertToConditionalExpression return null, and populate then takes the
	 * JavaScript path.
	 */
	private static abstract class ConditionalExpressionHandler
	{

		/*
		 * ConditionalExpression instance that organized by this class.
		 */
		protected IConditionalExpression condExpr = null;

		public IConditionalExpression getExpr( )
		{
			return condExpr;
		}
	}

	/**
	 * Needs exactly two nodes, the tested expression and one operand, each converted to JavaScript
	 * with table bindings; any other count or a conversion error leaves condExpr null.
	 */
	private static class TwoUnitHandler extends ConditionalExpressionHandler
	{

		public TwoUnitHandler( int operator, BirtExpressionParser parser,
				List<IExpressionTreeNode> nodes )
		{
			String expr, operand1;
			try
			{
				if ( nodes.size( ) != 2 )
					return;

				expr = parser.convertBrdToJS( nodes.get( 0 ).getNodeValue( ),
						BindingType.TABLE );
				operand1 = parser.convertBrdToJS( nodes.get( 1 ).getNodeValue( ),
						BindingType.TABLE );

				condExpr = new ConditionalExpression( expr, operator, operand1 );

			}
			catch ( Exception e )
			{
				return;
			}

		}
	}

	/**
	 * The first node is the tested expression and every later node becomes an operand, so "in"
	 * with [x], 1, 2, 3 gives three operands; fewer than two nodes leaves condExpr null.
	 */
	private static class MultiUnitHandler extends ConditionalExpressionHandler
	{

		public MultiUnitHandler( int operator, BirtExpressionParser parser,
				List<IExpressionTreeNode> nodes )
		{
			String expr;
			List<IScriptExpression> operands;
			try
			{
				if ( nodes.size( ) < 2 )
					return;

				expr = parser.convertBrdToJS( nodes.get( 0 ).getNodeValue( ),
						BindingType.TABLE );
				operands = new ArrayList<IScriptExpression>( );
				for ( int i = 1; i < nodes.size( ); i++ )
				{
					operands.add( new ScriptExpression( parser.convertBrdToJS( nodes.get( i )
							.getNodeValue( ), BindingType.TABLE ) ) );
				}

				condExpr = new ConditionalExpression( expr, operator, operands );

			}
			catch ( Exception e )
			{
				return;
			}

		}
	}

	/**
	 * Needs exactly one node, which is the tested expression; the operator alone carries the
	 * condition.
	 */
	private static class OneUnitHandler extends ConditionalExpressionHandler
	{

		public OneUnitHandler( int operator, BirtExpressionParser parser,
				List<IExpressionTreeNode> nodes )
		{
			String expr;
			try
			{
				if ( nodes.size( ) != 1 )
					return;

				expr = parser.convertBrdToJS( nodes.get( 0 ).getNodeValue( ),
						BindingType.TABLE );

				condExpr = new ConditionalExpression( expr, operator );

			}
			catch ( Exception e )
			{
				return;
			}

		}
	}

	/**
	 * Needs exactly three nodes, for example the expression, the lower bound and the upper bound
	 * of a between test.
	 */
	private static class ThreeUnitHandler extends ConditionalExpressionHandler
	{

		public ThreeUnitHandler( int operator, BirtExpressionParser parser,
				List<IExpressionTreeNode> nodes )
		{
			String expr, operand1, operand2;
			try
			{
				if ( nodes.size( ) != 3 )
					return;

				expr = parser.convertBrdToJS( nodes.get( 0 ).getNodeValue( ),
						BindingType.TABLE );
				operand1 = parser.convertBrdToJS( nodes.get( 1 ).getNodeValue( ),
						BindingType.TABLE );
				operand2 = parser.convertBrdToJS( nodes.get( 2 ).getNodeValue( ),
						BindingType.TABLE );

				condExpr = new ConditionalExpression( expr,
						operator,
						operand1,
						operand2 );

			}
			catch ( Exception e )
			{
				return;
			}

		}
	}

	/**
	 * Reports the state left by the latest populate call.
	 */
	public boolean active( )
	{
		return active;
	}

}
