/*
 * Turns one operand of a BRE filter into an ODA ValueExpression. createValueExpression unwraps
 * parentheses and maps binding and data set row references to columns through the two maps. It
 * wraps constants, and it evaluates any other expression that refers to no column by converting it
 * to JavaScript and running it in the given script context. A null result means the operand has no
 * value expression: either a referenced name is missing from the maps, or the expression combines
 * computation with column references.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.IBirtExpressionParser.BindingType;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.ConstantExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

/**
 * Creates the ODA value expression of an operand of a BRE filter.
 */
public class ExpressionCreator
{

	private ExpressionCreator( )
	{
	}

	/**
	 * @return a column value for a binding or a data set column the maps
	 *         know, a simple value for a constant or an expression that
	 *         refers to no column (evaluated here), else null
	 */
	public static ValueExpression createValueExpression( String dataSourceId,
			IBreExpression expr,
			Map<String, ColumnOrExpressionVariable> dataSetColumnMap,
			Map<String, ColumnOrExpressionVariable> bindingColumnMap,
			String filterContributorExtensionId, ScriptContext cx,
			boolean isRowMode ) throws BirtException
	{
		// Each recursive call peels one layer of parentheses, so ((c)) takes two calls before c is
		// handled.
		if ( expr instanceof ParenthesisExpr )
			return createValueExpression( dataSourceId,
					( (ParenthesisExpr) expr ).getQuoted( ),
					dataSetColumnMap,
					bindingColumnMap,
					filterContributorExtensionId,
					cx,
					isRowMode );
		if ( expr instanceof RegularBindingExpr )
		{
			String name = ( (RegularBindingExpr) expr ).getBindingName( );
			// The binding map is checked first. Only in row mode does a name missing from it fall
			// back to the data set column of the same name: with binding "X" absent and column "X"
			// present, row mode gives the column and other modes give null.
			ColumnOrExpressionVariable column = bindingColumnMap.get( name );
			if ( column == null && isRowMode )
				column = dataSetColumnMap.get( name );
			return createColumnExpression( column );
		}
		if ( expr instanceof DataSetRowBindingExpr )
			return createColumnExpression( dataSetColumnMap.get( ( (DataSetRowBindingExpr) expr ).getDataSetColumnName( ) ) );
		if ( expr instanceof ConstantExpr )
			return new SimpleValueExpression( ( (ConstantExpr) expr ).getValue( ) );
		// An expression such as a + 1 that contains any binding or data set column reference, at
		// any depth, gives null rather than being evaluated.
		if ( refersToColumns( expr ) )
			return null;
		try
		{
			// The BRE text is converted to JavaScript with the table binding type, then evaluated
			// once with cx; the resulting value is wrapped as a constant.
			String js = new BirtExpressionParser( ).convertBrdToJS( expr.toString( ),
					BindingType.TABLE );
			return new SimpleValueExpression( ScriptEvalUtil.evalExpr( new ScriptExpression( js ),
					cx,
					org.eclipse.birt.core.script.ScriptExpression.defaultID,
					0 ) );
		}
		catch ( Exception e )
		{
			// Any failure in conversion or evaluation, checked or unchecked, is rethrown as a
			// BirtException with the same message and cause.
			throw new BirtException( e.getLocalizedMessage( ), e );
		}
	}

	private static ValueExpression createColumnExpression(
			ColumnOrExpressionVariable column )
	{
		// A name missing from the maps arrives here as null and is returned unchanged as null.
		if ( column == null )
			return null;
		// A plain column becomes a column reference by its qualified name; otherwise the entry's
		// expression variable supplies its own value expression.
		if ( column.isColumnIdentifier( ) )
			return new ColumnValueExpression( new ColumnIdentifier( column.getColumnQualifiedName( ) ) );
		return column.getExpressionVariable( ).getValueExpression( );
	}

	private static boolean refersToColumns( IBreExpression expr )
	{
		// Returns true if the expression, or any operand at any depth, is a binding or data set
		// row reference; for example, f(1, a) gives true and f(1, 2) gives false.
		if ( expr instanceof RegularBindingExpr
				|| expr instanceof DataSetRowBindingExpr )
			return true;
		return Arrays.stream( BreParser.getOperands( expr ) )
				.anyMatch( ExpressionCreator::refersToColumns );
	}
}
