/*
 * Collects the data set columns that an expression reads. It walks through conditional expressions
 * and expression collections, and follows each row["name"] reference into the expression of the
 * binding with that name. Each public call keeps its own set of visited binding names, so bindings
 * that refer to each other cannot loop. getReferencedDataSetRow gathers every column it reaches,
 * while getDirectReferencedDataSetRow only follows a chain of bindings that each hold a single
 * reference. Parse errors come back as DataException.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Finds the data set columns (dataSetRow["..."]) an expression refers to,
 * following row["..."] references through the query's bindings.
 */
public class DataSetRowExprUtil
{

	private DataSetRowExprUtil( )
	{
	}

	/**
	 * @return every data set column the expression refers to
	 */
	public static Set<DataSetRow> getReferencedDataSetRow( IBaseExpression expr,
			Map<String, IBinding> bindings ) throws DataException
	{
		Set<DataSetRow> rows = new HashSet<DataSetRow>( );
		// The visited set expands each binding at most once per call; with row["a"] bound to
		// row["b"] and row["b"] bound to row["a"], the walk stops once both names are in the set.
		addReferencedRows( expr, bindings, rows, new HashSet<String>( ) );
		return rows;
	}

	/**
	 * @return the data set column when the expression is a reference to it,
	 *         directly or through a binding that is one; else null
	 */
	public static DataSetRow getDirectReferencedDataSetRow(
			IBaseExpression expr, Map<String, IBinding> bindings )
			throws DataException
	{
		Set<String> visited = new HashSet<String>( );
		try
		{
			// A non-script expression, such as a conditional, ends the loop and yields null at the
			// return below.
			while ( expr instanceof IScriptExpression )
			{
				String text = ( (IScriptExpression) expr ).getText( );
				String column = ExpressionUtil.getColumnName( text );
				if ( column != null )
					return new DataSetRow( column, null );
				String binding = ExpressionUtil.getColumnBindingName( text );
				// Stops with null when the text is not a single binding reference, when no binding
				// has that name, or when the name was already followed.
				if ( binding == null || bindings.get( binding ) == null
						|| !visited.add( binding ) )
					return null;
				expr = bindings.get( binding ).getExpression( );
			}
			return null;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

	private static void addReferencedRows( IBaseExpression expr,
			Map<String, IBinding> bindings, Set<DataSetRow> rows,
			Set<String> visited ) throws DataException
	{
		// Null operands add nothing, since instanceof fails on null and none of the branches runs.
		if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression ce = (IConditionalExpression) expr;
			addReferencedRows( ce.getExpression( ), bindings, rows, visited );
			addReferencedRows( ce.getOperand1( ), bindings, rows, visited );
			addReferencedRows( ce.getOperand2( ), bindings, rows, visited );
		}
		else if ( expr instanceof IExpressionCollection )
		{
			for ( Object o : ( (IExpressionCollection) expr ).getExpressions( ) )
				addReferencedRows( (IBaseExpression) o, bindings, rows, visited );
		}
		else if ( expr instanceof IScriptExpression
				&& ( (IScriptExpression) expr ).getText( ) != null )
		{
			String text = ( (IScriptExpression) expr ).getText( );
			try
			{
				for ( IColumnBinding column : ExpressionUtil.extractColumnExpressions( text,
						ExpressionUtil.DATASET_ROW_INDICATOR ) )
					rows.add( new DataSetRow( column.getResultSetColumnName( ), null ) );
				for ( IColumnBinding column : ExpressionUtil.extractColumnExpressions( text,
						ExpressionUtil.ROW_INDICATOR ) )
				{
					// A row reference whose name has no binding in the map is skipped.
					String name = column.getResultSetColumnName( );
					if ( bindings.get( name ) != null && visited.add( name ) )
						addReferencedRows( bindings.get( name ).getExpression( ),
								bindings,
								rows,
								visited );
				}
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}
		}
	}
}
