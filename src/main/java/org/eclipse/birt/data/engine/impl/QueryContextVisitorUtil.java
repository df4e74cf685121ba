/*
 * Converts data engine bindings, filters and computed columns into query plan model objects whose
 * expressions are plain text. Each model builder passes its expression to getText. getText handles
 * script, conditional and collection expressions recursively, and it names conditional operators
 * by looking them up reflectively among IConditionalExpression's OP_ constants. The visitor hooks
 * return null or do nothing, so callers get no visitor and no visitor query.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.Filter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Builds the pieces of a query plan model. The first five methods are the
 * data engine's own hooks (DataSourceQuery, PreparedQueryUtil and
 * NoRecalculateQueryUtil call them); like the runtime's, they visit nothing.
 */
public class QueryContextVisitorUtil
{

	/**
	 * No visitor is created here, and the other four hooks ignore whatever visitor they are given.
	 */
	public static IQueryContextVisitor createQueryContextVisitor(
			IQueryDefinition queryDefn, Map appContext )
	{
		return null;
	}

	public static Object getVisitorQuery( IQueryContextVisitor visitor )
	{
		return null;
	}

	public static void populateEffectiveQueryText(
			IQueryContextVisitor visitor, String queryText )
			throws DataException
	{
	}

	public static void populateDataSet( IQueryContextVisitor visitor,
			IBaseDataSetDesign dataSet, Map appContext ) throws DataException
	{
	}

	public static void populateOriginalQueryText(
			IQueryContextVisitor visitor, String queryText )
			throws DataException
	{
	}

	/**
	 * @return the binding as a name and its expression
	 */
	public static ComputedColumn createOrdinaryBindingModel( IBinding binding )
			throws DataException
	{
		ComputedColumn model = new ComputedColumn( );
		model.setName( binding.getBindingName( ) );
		// An expression of any kind other than script, conditional or collection leaves the model
		// with a null expression text rather than raising an error.
		model.setExpression( getText( binding.getExpression( ) ) );
		return model;
	}

	public static Filter createOrdinaryFilterModel( IFilterDefinition filter )
	{
		// For a conditional filter, the text comes out like row["a"] GT 5 when the operator equals
		// the OP_GT constant.
		return new Filter( getText( filter.getExpression( ) ) );
	}

	public static ComputedColumn createOrdinaryComputedColumnModel(
			IComputedColumn column )
	{
		ComputedColumn model = new ComputedColumn( );
		model.setName( column.getName( ) );
		model.setExpression( getText( column.getExpression( ) ) );
		return model;
	}

	/**
	 * @return the text of the expression
	 */
	public static String getExpression( IScriptExpression expr )
	{
		return getText( expr );
	}

	/**
	 * Writes a script expression as its text, a conditional one as its
	 * expression, operator name and operands, a collection as its items.
	 */
	private static String getText( IBaseExpression expr )
	{
		if ( expr instanceof IScriptExpression )
			return ( (IScriptExpression) expr ).getText( );
		if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression ce = (IConditionalExpression) expr;
			// Worked trace: with expression row["a"], an operator matching OP_BETWEEN and operands
			// 1 and 5, the text is row["a"] BETWEEN 1, 5; with only operand 1 it ends after the 1.
			StringBuilder text = new StringBuilder( getText( ce.getExpression( ) ) ).append( ' ' )
					.append( operatorName( ce.getOperator( ) ) );
			if ( ce.getOperand1( ) != null )
				text.append( ' ' ).append( getText( ce.getOperand1( ) ) );
			if ( ce.getOperand2( ) != null )
				text.append( ", " ).append( getText( ce.getOperand2( ) ) ); //$NON-NLS-1$
			return text.toString( );
		}
		if ( expr instanceof IExpressionCollection )
		{
			List<String> items = new ArrayList<String>( );
			for ( Object item : ( (IExpressionCollection) expr ).getExpressions( ) )
				items.add( getText( (IBaseExpression) item ) );
			// List.toString gives bracketed, comma-separated items, such as [1, 2]; an item with
			// no text shows as null.
			return items.toString( );
		}
		// A null expression or any other kind gives null, since instanceof is false for both.
		return null;
	}

	private static String operatorName( int operator )
	{
		// Scans the public fields on every call, and the first OP_ field with a matching value
		// wins. Reflection returns fields in no particular order, so if two constants share a
		// value, the name chosen is not fixed.
		for ( Field field : IConditionalExpression.class.getFields( ) )
		{
			try
			{
				if ( field.getName( ).startsWith( "OP_" ) //$NON-NLS-1$
						&& field.getInt( null ) == operator )
					return field.getName( ).substring( 3 );
			}
			catch ( IllegalAccessException e )
			{
				// the constants are public
			}
		}
		// When no OP_ constant matches, the number itself is returned, for example "42".
		return String.valueOf( operator );
	}
}
