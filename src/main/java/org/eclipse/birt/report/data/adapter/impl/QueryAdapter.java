/*
 * Rewrites, in place, each expression of a data engine query whose script id is "bre" into
 * JavaScript, and leaves other expressions untouched. adaptQuery chooses a path by query kind.
 * Table queries walk bindings, filters, sorts, groups and subqueries recursively with the TABLE
 * binding type. Cube queries walk bindings, filters, sorts and the new bindings of
 * nested-aggregation operations with the CUBE type. Every path ends in adaptExpr, which converts
 * through the shared static parser and recurses into conditional expressions and expression
 * collections; the returned objects are stored back through each definition's setters.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.adapter.nls.Messages;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ExpressionCollection;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeOperation;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.AddingNestAggregations;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;

/**
 * This class converts BRE expressions in DataEngine query definitions to
 * JavaScript.
 */

public class QueryAdapter {

	/**
	 * Built once when the class loads, using the default locale in effect at that moment, and
	 * shared by every call; adaptExpr uses it for each BRE-to-JavaScript conversion.
	 */
	public static BirtExpressionParser parser = (BirtExpressionParser) BirtExpressionParserFactory.getFactoryInstance( Locale.getDefault( ) )
			.getParserInstance( null );

	
	/**
	 * Convert BRE expressions contained by the query definition to JavaScript.
	 * 
	 * @param query
	 * @throws AdapterException
	 */
	@SuppressWarnings( "deprecation" )
	public static void adaptQuery( IDataQueryDefinition query ) throws AdapterException
	{
		// Query kinds other than table and cube queries pass through without any change.
		if ( query instanceof IQueryDefinition )
		{
			IBaseQueryDefinition queryDefn = (IBaseQueryDefinition) query;
			adaptBaseQuery( queryDefn );
		}
		else if ( query instanceof ICubeQueryDefinition )
		{
			ICubeQueryDefinition cubeQuery = (CubeQueryDefinition) query;
			// Everything in a cube query is converted with the CUBE binding type, unlike the TABLE
			// type used for table queries and their subqueries.
			IBirtExpressionParser.BindingType type = IBirtExpressionParser.BindingType.CUBE;
			adaptBindings( type, cubeQuery.getBindings( ) );
			adaptFilters( type, cubeQuery.getFilters( ) );
			adaptSorts( type, cubeQuery.getSorts( ) );
			ICubeOperation[] cubeOperations = cubeQuery.getCubeOperations( );
			for ( ICubeOperation operation : cubeOperations )
			{
				// Only nested-aggregation operations contribute bindings here; other cube
				// operations are skipped.
				if ( operation instanceof AddingNestAggregations )
				{
					IBinding[] bindings = ( (AddingNestAggregations) operation ).getNewBindings( );
					for ( IBinding binding : bindings )
						adaptBinding( type, (Binding) binding );
				}
			}
		}
	}

	/**
	 * Adapts one table query and, through adaptSubqueries, each subquery beneath it, including
	 * those attached to groups, so this mutual recursion reaches subqueries at any depth.
	 */
	private static void adaptBaseQuery( IBaseQueryDefinition queryDefn )
			throws AdapterException
	{
		IBirtExpressionParser.BindingType type = IBirtExpressionParser.BindingType.TABLE;
		Collection<Binding> bindings = ( queryDefn.getBindings( ) ).values( );
		Collection<FilterDefinition> filters = queryDefn.getFilters( );
		Collection<SortDefinition> sorts = queryDefn.getSorts( );
		Collection<GroupDefinition> groups = queryDefn.getGroups( );
		Collection<SubqueryDefinition> subqueries = queryDefn.getSubqueries( );
			adaptBindings(type,bindings);
			adaptFilters( type, filters );
			adaptSorts( type, sorts );
		for ( GroupDefinition group : groups )
		{
			if ( group.getKeyExpression( ) != null )
			{
				// The group key is held as text, so it is wrapped as a script expression for
				// adaptExpr and the result is stored back; a null key is left alone.
				group.setKeyExpression( (IScriptExpression) adaptExpr( new ScriptExpression( group.getKeyExpression( ) ), type ) );
			}
			adaptSorts( type, group.getSorts( ) );
			adaptFilters( type, group.getFilters( ) );
			adaptSubqueries(group.getSubqueries( ));
		}
		// Query-level subqueries are adapted after every group's own subqueries.
		adaptSubqueries( subqueries );
	}

	private static void adaptSubqueries( Collection<SubqueryDefinition> groupSubqueries ) throws AdapterException
	{
		for ( SubqueryDefinition subQuery : groupSubqueries )
		{
			adaptBaseQuery( subQuery );
		}
	}

	private static void adaptSorts( IBirtExpressionParser.BindingType type,
			Collection<SortDefinition> sorts ) throws AdapterException
	{
		for ( SortDefinition sort : sorts )
		{
			// Sorts without an expression are skipped and keep their null expression.
			if ( sort.getExpression( ) != null )
				sort.setExpression( (IScriptExpression) adaptExpr( sort.getExpression( ), type ) );
		}
	}


	private static void adaptFilters( IBirtExpressionParser.BindingType type,
			Collection<FilterDefinition> filters ) throws AdapterException
	{
		for ( FilterDefinition filter : filters )
		{
			// No null check is needed here because adaptExpr returns null for a null expression.
			filter.setExpression( adaptExpr( filter.getExpression( ), type ) );
		}
	}
	
	private static void adaptBindings( IBirtExpressionParser.BindingType type,
			Collection<Binding> bindings ) throws AdapterException
	{
		for ( Binding binding : bindings )
		{
			adaptBinding( type, binding );
		}
	}

	private static void adaptBinding( IBirtExpressionParser.BindingType type,
			Binding binding ) throws AdapterException
	{
		// Both the value expression and the optional binding filter are converted; a null filter
		// stays null.
		binding.setExpression( adaptExpr( binding.getExpression( ), type ) );
		binding.setFilter( adaptExpr( binding.getFilter( ), type ) );
	}
	
	
	/**
	 * Returns the same object when nothing needs converting and a new object otherwise, so callers
	 * must store the result. For example, a script expression with id "bre" becomes an
	 * AdaptedBreScriptExpression holding both the JavaScript text and the source text, while a
	 * script expression with any other id is returned unchanged.
	 */
	private static IBaseExpression adaptExpr( IBaseExpression original,
			IBirtExpressionParser.BindingType type ) throws AdapterException
	{
		// Set before conversion so the error message can name the failing text; it stays null for
		// collections, and for a conditional it holds the main expression even when an operand
		// fails.
		IScriptExpression expr = null;
		try
		{
			if ( original == null )
				return null;
			if ( original instanceof IScriptExpression )
			{
				expr = (IScriptExpression) original;
				if ( "bre".equals( expr.getScriptId( ) ) ) //$NON-NLS-1$
				{
					String jsExpr = parser.convertBrdToJS( expr.getText( ),
							type );
					return new AdaptedBreScriptExpression( jsExpr,
							expr.getText( ) );
				}
				else
				{
					return original;
				}
			}
			else if ( original instanceof IConditionalExpression )
			{
				IConditionalExpression conditionalExpr = (IConditionalExpression) original;
				expr = conditionalExpr.getExpression( );
				// Each part is adapted on its own, so in a conditional that mixes BRE and
				// JavaScript only the BRE parts change.
				return new ConditionalExpression( (IScriptExpression) adaptExpr( conditionalExpr.getExpression( ), type ),
						conditionalExpr.getOperator( ),
						adaptExpr( conditionalExpr.getOperand1( ), type ),
						adaptExpr( conditionalExpr.getOperand2( ), type ) );
			}
			else if ( original instanceof IExpressionCollection )
			{
				Iterator exprs = ( (IExpressionCollection) original ).getExpressions( )
						.iterator( );
				List<IBaseExpression> adaptedExprs = new ArrayList<IBaseExpression>( );
				while ( exprs.hasNext( ) )
				{
					IBaseExpression bexpr = (IBaseExpression) exprs.next( );
					adaptedExprs.add( adaptExpr( bexpr, type ) );
				}
				// Element order is kept, and nested collections or conditionals are handled by the
				// recursive call.
				return new ExpressionCollection( adaptedExprs );
			}
			else
				return original;
		}
		catch ( Exception e )
		{
			// Any failure, including an AdapterException from a nested call, is wrapped in a new
			// AdapterException; when no expression text is known, the message gets no arguments.
			Object[] args = expr == null ? new Object[0]
					: new Object[]{expr.getText( )};
			throw new AdapterException( Messages.getFormattedString( "QueryAdapter.error.adapterExpression", //$NON-NLS-1$
					args ), e );
		}
	}
}
