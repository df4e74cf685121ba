/*
 * Adapts a report filter condition into a BIRT filter and, when push-down is enabled, tries to
 * turn it into an ODA filter expression that the data source evaluates itself.
 * getOptimizedFilterExpression either maps a plain conditional filter straight through
 * populateSimpleFilter, or parses the script of an always-true condition and walks its tree:
 * createFilterExpr sends nodes to handleOperatorExpr, for AND/OR and comparisons, or to
 * handleFunctionExpr, for NOT, IN, BETWEEN, ISNULL, NOTNULL and LIKE. Each leaf condition is
 * matched against the mapped filter definitions and built as an ODA custom expression whose
 * arguments come from getExpression and evaluateExpr. A non-null result is cached, and any failure
 * yields null, meaning the filter stays in BIRT.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.api.IAdaptedBreScriptExpression;
import com.obvivio.birt.data.api.IOptimizableFilterDefinition;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptExpression;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ExpressionCollection;
import org.eclipse.birt.data.engine.impl.ExpressionCreator;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.data.adapter.internal.adapter.FilterAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.filterExtension.OdaFilterExprHelper;
import org.eclipse.birt.report.model.api.filterExtension.interfaces.IFilterExprDefinition;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.OrExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ExpressionFactory;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

public class OptimizableFilterDefinition extends FilterAdapter
		implements
			IOptimizableFilterDefinition
{

	/**
	 * Design-time handle; supplies the extension expression ID, the operator and the owning
	 * element used during matching and type lookup.
	 */
	private FilterConditionHandle modelFilter;
	/**
	 * Cached push-down result; only a non-null value short-circuits later calls to
	 * getOptimizedFilterExpression.
	 */
	private FilterExpression optimizedExpression;
	/**
	 * Created lazily by getBreParser with the locale of the first context passed in, then reused
	 * for every later call.
	 */
	private IBirtExpressionParser parser;
	/**
	 * Gate checked on each uncached call; when false no ODA expression is built.
	 */
	private boolean needPushDown;
	private QuerySpecification querySpec;

	/**
	 * The filter definition is resolved by a static helper because it must be handed to the
	 * superclass constructor before any instance field exists.
	 */
	public OptimizableFilterDefinition( IModelAdapter modelAdapter,
			FilterConditionHandle modelFilter, boolean needPushDown )
			throws AdapterException {
		super( modelAdapter, modelFilter,
				findFilterDefinition( modelFilter ) );
		this.modelFilter = modelFilter;
		this.needPushDown = needPushDown;
	}

	/**
	 * @return the modelFilter
	 */
	public FilterConditionHandle getModelFilter( )
	{
		return modelFilter;
	}

	/**
	 * Finds the extension filter definition for the element owning the filter: an ODA data set
	 * directly, or the data set bound to a report item when that is an ODA data set. Returns null
	 * for any other owner. When the model filter names an extension expression ID, the definitions
	 * are matched on that ID; otherwise they are matched on the BIRT operator name. The first
	 * match in list order wins.
	 */
	private static IFilterExprDefinition findFilterDefinition(
			FilterConditionHandle modelFilter )
	{
		String dataSetExtId = null;
		String dataSourceExtId = null;
		if ( modelFilter.getElementHandle( ) instanceof OdaDataSetHandle )
		{
			OdaDataSetHandle setHandle = (OdaDataSetHandle) modelFilter.getElementHandle( );
			dataSetExtId = setHandle.getExtensionID( );
			// Casting the data source assumes an ODA data set is bound to an ODA data source.
			dataSourceExtId = ( (OdaDataSourceHandle) setHandle.getDataSource( ) ).getExtensionID( );
		}

		if ( modelFilter.getElementHandle( ) instanceof ReportItemHandle )
		{
			DataSetHandle dataSet = ( (ReportItemHandle) modelFilter.getElementHandle( ) ).getDataSet( );
			if ( dataSet instanceof OdaDataSetHandle )
			{
				dataSetExtId = ( (OdaDataSetHandle) dataSet ).getExtensionID( );
				dataSourceExtId = ( (OdaDataSourceHandle) dataSet.getDataSource( ) ).getExtensionID( );
			}
		}

		// Only an ODA owner sets the data set ID, so all other owners skip the lookup and get
		// null.
		if ( dataSetExtId != null )
		{
			List<IFilterExprDefinition> filterExprDefns = OdaFilterExprHelper.getMappedFilterExprDefinitions( dataSetExtId,
					dataSourceExtId,
					OdaFilterExprHelper.STATIC_FILTER );
			for ( int i = 0; i < filterExprDefns.size( ); i++ )
			{
				IFilterExprDefinition filter = filterExprDefns.get( i );
				if ( modelFilter.getExtensionExprId( ) != null )
				{
					if ( modelFilter.getExtensionExprId( )
							.equals( filter.getExtFilterExprId( ) ) )
						return filter;
				}
				else
				{
					if ( modelFilter.getOperator( )
							.equals( filter.getBirtFilterExprId( ) ) )
						return filter;
				}
			}
		}
		return null;
	}

	/**
	 * Checks run in a fixed order: cache, empty column maps, the push-down flag, then the
	 * expression kind. A non-conditional expression is never pushed down. Any exception thrown
	 * while building is swallowed and reported as null.
	 */
	public FilterExpression getOptimizedFilterExpression(
			String dataSourceId, String dataSetId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode )
	{
		try
		{
			// Returned before the push-down flag is read, so a cached result survives a later
			// setNeedPushDown(false).
			if ( this.optimizedExpression != null )
				return this.optimizedExpression;

			// With no data set columns and no bindings there is nothing an ODA column reference
			// could point at.
			if ( dataSetColumnNameMap.isEmpty( )
					&& validBindingColumnMap.isEmpty( ) )
				return null;

			if ( !needPushDown )
				return null;

			if ( !( this.getExpression( ) instanceof IConditionalExpression ) )
				return null;

			String extensionExprId = this.modelFilter.getExtensionExprId( );

			// Data set ID comes first and data source ID second, the same order
			// findFilterDefinition passes its extension IDs.
			List<IFilterExprDefinition> filterExprDefns = OdaFilterExprHelper.getMappedFilterExprDefinitions( dataSetId,
					dataSourceId,
					OdaFilterExprHelper.STATIC_FILTER );

			int operator = ( (IConditionalExpression) getExpression( ) ).getOperator( );
			// Any operator other than OP_TRUE is a ready-made condition; OP_TRUE means the whole
			// predicate lives in the wrapped script and must be parsed.
			if ( operator != IConditionalExpression.OP_TRUE )
			{
				this.optimizedExpression = populateSimpleFilter( dataSourceId,
						filterContributorExtensionId,
						dataSetColumnNameMap,
						validBindingColumnMap,
						validationContext,
						dataEngineContext,
						isRowMode,
						extensionExprId,
						filterExprDefns,
						( (IConditionalExpression) getExpression( ) ) );
			}
			else
			{

				IScriptExpression expr = ( (IConditionalExpression) getExpression( ) ).getExpression( );
				
				// Only adapted BRE scripts are parsed; any other script leaves the result null.
				if ( expr instanceof AdaptedBreScriptExpression )
				{
					IBreExpression breExpr = BreParser.parse( ( (AdaptedBreScriptExpression) expr ).getOriginalText( ) );

					optimizedExpression = createFilterExpr( breExpr,
							dataSourceId,
							filterContributorExtensionId,
							dataSetColumnNameMap,
							validBindingColumnMap,
							validationContext,
							dataEngineContext,
							isRowMode,
							extensionExprId,
							filterExprDefns );
				}
			}

			return this.optimizedExpression;
		}
		catch ( Exception e )
		{
			return null;
		}

	}

	/**
	 * Recursive dispatcher over the parsed tree. Parentheses are unwrapped and their inner
	 * expression is converted. Operators and functions go to their handlers, and every other node
	 * kind, such as a bare binding or literal, yields null.
	 */
	private FilterExpression createFilterExpr(
			IBreExpression breExpr,
			String dataSourceId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode,
			String extensionExprId,
			List<IFilterExprDefinition> filterExprDefns )
			throws BirtExpressionParseException, OdaException, BirtException {
		if ( breExpr instanceof OperatorExpr)
		{
			return handleOperatorExpr( breExpr,
					dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns );
		}
		else if ( breExpr instanceof ParenthesisExpr )
		{
			return createFilterExpr( ( (ParenthesisExpr) breExpr ).getQuoted( ),
					dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns );
		}
		else if ( breExpr instanceof FunctionExpr )
		{
			FunctionExpr fexpr = (FunctionExpr) breExpr;
			return handleFunctionExpr( dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns,
					fexpr );

		}
		else
		{
			return null;
		}
	}

	/**
	 * Maps a function call to an ODA expression, with function names compared case-insensitively.
	 * NOT wraps the conversion of its first parameter. IN keeps its first parameter as the tested
	 * value and collects the remaining ones into an ExpressionCollection, so IN(a, 1, 2, 3)
	 * becomes tested a with a three-item operand. BETWEEN, ISNULL, NOTNULL and LIKE pass their
	 * parameters positionally, for example BETWEEN(a, 1, 10) gives tested a, operand1 1 and
	 * operand2 10. Unknown names return null.
	 */
	private FilterExpression handleFunctionExpr(
			String dataSourceId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode,
			String extensionExprId,
			List<IFilterExprDefinition> filterExprDefns, FunctionExpr fexpr )
			throws BirtExpressionParseException, OdaException, BirtException {
		int operator = -1;
		if("NOT".equalsIgnoreCase( fexpr.getFuncName( ) ))
		{
			return new NotExpression( createFilterExpr( fexpr.getParams( )[0],
					dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns ) );
		}
		else if ( "IN".equalsIgnoreCase( fexpr.getFuncName( ) ) )
		{
			operator = IConditionalExpression.OP_IN;

			// Parameters are re-wrapped as BRE script text so the later BRE path parses them again
			// into value expressions.
			IScriptExpression expr1 = new AdaptedBreScriptExpression( null,
					fexpr.getParams( )[0].toString( ) );

			IBaseExpression[] expr2 = new IBaseExpression[fexpr.getParams( ).length - 1];

			for ( int i = 0; i < expr2.length; i++ )
			{
				expr2[i] = new AdaptedBreScriptExpression( null,
						fexpr.getParams( )[i + 1].toString( ) );
			}

			// A collection operand makes evaluateExpr return a List, which the argument builders
			// then spread into separate ODA arguments.
			ExpressionCollection exprCollection = new ExpressionCollection( expr2 );
			ConditionalExpression ce1 = new ConditionalExpression( expr1,
					operator,
					exprCollection,
					null );

			return populateSimpleFilter( dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns,
					ce1 );
		}
		else if ( "BETWEEN".equalsIgnoreCase( fexpr.getFuncName( ) ) )
		{
			operator = IConditionalExpression.OP_BETWEEN;
		}
		else if ( "ISNULL".equalsIgnoreCase( fexpr.getFuncName( ) ) )
		{
			operator = IConditionalExpression.OP_NULL;
		}
		else if ( "NOTNULL".equalsIgnoreCase( fexpr.getFuncName( ) ) )
		{
			operator = IConditionalExpression.OP_NOT_NULL;
		}
		else if ( "LIKE".equalsIgnoreCase( fexpr.getFuncName( ) ) )
		{
			operator = IConditionalExpression.OP_LIKE;
		}

		if ( operator != -1 )
		{
			return populateSimpleFilter( dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns,
					fexpr.getParams( ),
					operator );
		}
		else
		{
			return null;
		}
	}

	/**
	 * AND and OR become composite ODA expressions holding the converted operands in source order.
	 * The six comparison operators map to BIRT conditional operators, so a >= 5 becomes OP_GE with
	 * operands [a, 5]. Any other operator returns null.
	 */
	private FilterExpression handleOperatorExpr(
			IBreExpression breExpr,
			String dataSourceId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode,
			String extensionExprId,
			List<IFilterExprDefinition> filterExprDefns )
			throws BirtExpressionParseException, OdaException, BirtException {
		OperatorExpr opExpr = (OperatorExpr) breExpr;

		Object o = null;

		if ( "OR".equalsIgnoreCase( ( opExpr ).getOperator( ) ) )
		{
			o = new OrExpression( );
		}
		else if ( "AND".equalsIgnoreCase( ( opExpr ).getOperator( ) ) )
		{
			o = new AndExpression( );
		}

		if ( o != null )
		{
			for ( IBreExpression expr : opExpr.getOperands( ) )
			{
				( (CompositeExpression) o ).add( createFilterExpr( expr,
						dataSourceId,
						filterContributorExtensionId,
						dataSetColumnNameMap,
						validBindingColumnMap,
						validationContext,
						dataEngineContext,
						isRowMode,
						extensionExprId,
						filterExprDefns ) );
			}
			
			return (FilterExpression) o;
		}

		int operator = -1;

		// Single-character operators are compared as strings; both the = and <> spellings are
		// handled, and other spellings fall through to null.
		if ( String.valueOf( '=' ).equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_EQ;
		}
		else if ( String.valueOf( '>' )
				.equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_GT;
		}
		else if ( String.valueOf( '<' )
				.equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_LT;
		}
		else if ( ">=".equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_GE;
		}
		else if ( "<=".equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_LE;
		}
		else if ( "<>".equalsIgnoreCase( opExpr.getOperator( ) ) )
		{
			operator = IConditionalExpression.OP_NE;
		}

		if ( operator != -1 )
		{
			return populateSimpleFilter( dataSourceId,
					filterContributorExtensionId,
					dataSetColumnNameMap,
					validBindingColumnMap,
					validationContext,
					dataEngineContext,
					isRowMode,
					extensionExprId,
					filterExprDefns,
					opExpr.getOperands( ),
					operator );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Positional overload: builds a conditional expression from the operand nodes, then delegates
	 * to the definition-matching overload.
	 */
	private FilterExpression populateSimpleFilter(
			String dataSourceId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode,
			String extensionExprId,
			List<IFilterExprDefinition> filterExprDefns,
			IBreExpression[] exprs, int operator )
			throws BirtExpressionParseException, OdaException, BirtException {
		
		ConditionalExpression ce1 = createConditionalExpression( operator, exprs );

		return populateSimpleFilter( dataSourceId,
				filterContributorExtensionId,
				dataSetColumnNameMap,
				validBindingColumnMap,
				validationContext,
				dataEngineContext,
				isRowMode,
				extensionExprId,
				filterExprDefns,
				ce1 );
	}

	/**
	 * Takes at most the first three nodes as tested value, operand1 and operand2; extra nodes are
	 * ignored and missing ones stay null. For example, ISNULL(a) fills only the tested value. Each
	 * slot holds the node's text as a BRE script, so the BRE route handles it later.
	 */
	private ConditionalExpression createConditionalExpression( int operator,
			IBreExpression[] baseExpr )
	{
		IScriptExpression expr1 = null;
		IBaseExpression expr2 = null, expr3 = null;

		if ( baseExpr.length >= 1 )
			expr1 = new AdaptedBreScriptExpression( null, baseExpr[0].toString( ) );
		if ( baseExpr.length >= 2 )
			expr2 = new AdaptedBreScriptExpression( null, baseExpr[1].toString( ) );
		if ( baseExpr.length >= 3 )
			expr3 = new AdaptedBreScriptExpression( null, baseExpr[2].toString( ) );

		return new ConditionalExpression( expr1, operator, expr2, expr3 );
	}

	/**
	 * Picks the first filter definition whose BIRT operator, adapted to a conditional-expression
	 * constant, equals the condition's operator and whose extension ID matches the given one, or
	 * any ID when none is given. It adopts that definition's extension ID and negation flag.
	 * BRE-tested conditions go to createBreValueExpression, and all others go to
	 * createJSCustomExpression.
	 */
	private FilterExpression populateSimpleFilter(
			String dataSourceId,
			String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode,
			String extensionExprId,
			List<IFilterExprDefinition> filterExprDefns,
			IConditionalExpression ce ) throws BirtExpressionParseException,
			OdaException, BirtException {
		FilterExpression optimizedExpr = null;
		boolean isNegate = false;

		IFilterExprDefinition odaFilterDefn = null;
		for ( IFilterExprDefinition fExpr : filterExprDefns )
		{
			// When an ID is given but no definition matches, the given ID is kept and
			// odaFilterDefn stays null.
			if ( ( extensionExprId == null || extensionExprId.equals( fExpr.getExtFilterExprId( ) ) )
					&& ce.getOperator( ) == DataAdapterUtil.adaptModelFilterOperator( fExpr.getBirtFilterExprId( ) ) )
			{
				extensionExprId = fExpr.getExtFilterExprId( );
				isNegate = fExpr.isNegatedExtExprId( );

				odaFilterDefn = fExpr;
				break;
			}
		}

		// Without a contributing extension or an extension expression ID there is nothing to name
		// the custom expression after.
		if ( filterContributorExtensionId == null || extensionExprId == null )
			return null;

		if ( ce.getExpression( ) instanceof IAdaptedBreScriptExpression )
		{
			optimizedExpr = createBreValueExpression( ce,
					dataSetColumnNameMap,
					validBindingColumnMap,
					odaFilterDefn,
					extensionExprId,
					isNegate,
					dataSourceId,
					filterContributorExtensionId,
					dataEngineContext,
					isRowMode,
					validationContext );
		}
		else
		{
			optimizedExpr = createJSCustomExpression( ce,
					dataSetColumnNameMap,
					validBindingColumnMap,
					odaFilterDefn,
					filterContributorExtensionId,
					extensionExprId,
					dataSourceId,
					dataEngineContext,
					isNegate,
					isRowMode,
					validationContext );
		}

		return optimizedExpr;
	}

	/**
	 * Picks the data type that argument values are converted to. Top/bottom-N counts are integers,
	 * and like/match patterns are strings. Otherwise a binding is looked up in the binding map
	 * first, and then in the data set columns only when the filter sits on a data set. A
	 * dataSetRow reference is looked up by column name. Anything unresolved is UNKNOWN_TYPE.
	 */
	private int getOperandDataType(
			IBreExpression bre,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			int operator ) throws BirtExpressionParseException
	{
		if ( operator == IConditionalExpression.OP_TOP_N
				|| operator == IConditionalExpression.OP_BOTTOM_N )
		{
			return DataType.INTEGER_TYPE;
		}
		else if ( operator == IConditionalExpression.OP_LIKE
				|| operator == IConditionalExpression.OP_NOT_LIKE
				|| operator == IConditionalExpression.OP_MATCH
				|| operator == IConditionalExpression.OP_NOT_MATCH )
		{
			return DataType.STRING_TYPE;
		}
		else if ( bre instanceof RegularBindingExpr )
		{
			RegularBindingExpr expr = (RegularBindingExpr) bre;
			ColumnOrExpressionVariable coev = validBindingColumnMap.get( expr.getBindingName( ) );
			if ( coev == null
					&& this.modelFilter.getElementHandle( ) instanceof DataSetHandle )
				coev = dataSetColumnNameMap.get( expr.getBindingName( ) );

			if ( coev != null )
				return coev.getDataType( );
		}

		if ( bre instanceof DataSetRowBindingExpr )
		{
			DataSetRowBindingExpr expr = (DataSetRowBindingExpr) bre;
			ColumnOrExpressionVariable coev = dataSetColumnNameMap.get( expr.getDataSetColumnName( ) );
			if ( coev != null )
				return coev.getDataType( );

		}

		return DataType.UNKNOWN_TYPE;
	}

	/**
	 * Builds a custom expression whose variable is the parsed tested expression as an ODA value
	 * expression. Arguments come from the operands. A List result, produced for IN, is spread
	 * element by element: Object[] items and array-valued simple values each add one argument per
	 * element. An empty array adds a single null-valued argument. A null operand or list element
	 * abandons push-down. Negated definitions are wrapped in NotExpression.
	 */
	private FilterExpression createBreValueExpression(
			IConditionalExpression ce,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			IFilterExprDefinition odaFilterDefn, String extensionExprId,
			boolean isNegate, String dataSourceId,
			String filterContributorExtensionId,
			DataEngineContext dataEngineContext, boolean isRowMode,
			ValidationContext validationContext )
			throws BirtExpressionParseException, OdaException,
			IllegalArgumentException, BirtException {
		String adaptedBreExpression = ( (IAdaptedBreScriptExpression) ce.getExpression( ) ).getOriginalText( );
		IBreExpression breExpression = BreParser.parse( adaptedBreExpression );
		ValueExpression valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
				breExpression,
				dataSetColumnNameMap,
				validBindingColumnMap,
				filterContributorExtensionId,
				dataEngineContext.getScriptContext( ),
				isRowMode );
		
		if ( valueExpression == null )
			return null;

		// Stays -1 for extension-only definitions, so operand types are not derived from the
		// tested column.
		int targetDataType = -1;

		if ( IFilterExprDefinition.EXTENSION_SUPPORT_ONLY != odaFilterDefn.expressionSupportedType( ) )
			targetDataType = getOperandDataType( breExpression,
					dataSetColumnNameMap,
					validBindingColumnMap,
					ce.getOperator( ) );

		CustomExpression customExpr = ExpressionFactory.createCustomExpression( filterContributorExtensionId,
				extensionExprId );

		ExpressionVariable var = new ExpressionVariable( valueExpression);
		customExpr.setVariable( var );

		ExpressionArguments args = new ExpressionArguments( );
		if ( ce.getOperand1( ) != null )
		{
			Object value1 = getExpression( ce.getOperand1( ),
					dataSetColumnNameMap,
					validBindingColumnMap,
					dataSourceId,
					filterContributorExtensionId,
					isRowMode,
					targetDataType,
					validationContext,
					dataEngineContext);

			if ( value1 == null )
				return null;

			if ( value1 instanceof List )
			{
				if ( ((List) value1).contains( null ) )
					return null;
				
				List values = (List) value1;
				for ( int i = 0; i < values.size( ); i++ )
				{
					if( values.get( i ) instanceof Object[])
					{
						Object[] objs = (Object[])values.get( i );
						for( int j = 0; j < objs.length; j++ )
						{
							args.addValue( objs[j] );
						}
					}
					else if( values.get( i ) instanceof SimpleValueExpression )
					{
						SimpleValueExpression sve = (SimpleValueExpression)values.get( i);
						if( isArray( sve.getValue( ) ) )
						{
							int count = Array.getLength( sve.getValue( ) );
							if( count == 0 )
							{
								// An empty array still contributes one argument, so the custom
								// expression never ends up without values for this operand.
								args.addValue( new SimpleValueExpression( (Object)null ) );
							}
							else
							{
								for( int j = 0; j < count; j++ )
								{
									args.addValue( new SimpleValueExpression( Array.get( sve.getValue( ), j ) ) );
								}
							}
						}
						else
							args.addValue( values.get( i ) );
					}
					else
					{
						args.addValue( values.get( i ) );
					}
				}
			}
			else
			{
				args.addValue( value1 );

				// The second operand is only used in the non-list case; for example, BETWEEN
				// contributes its low and high bounds as two arguments.
				if ( ce.getOperand2( ) != null )
				{
					Object value2 = getExpression( ce.getOperand2( ),
							dataSetColumnNameMap,
							validBindingColumnMap,
							dataSourceId,
							filterContributorExtensionId,
							isRowMode,
							targetDataType,
							validationContext,
							dataEngineContext  );
					
					if ( value2 == null )
						return null;
					
					args.addValue( value2 );
				}
			}
		}

		customExpr.setArguments( args );

		if ( isNegate )
			return new NotExpression( customExpr );
		else
			return customExpr;
	}

	/**
	 * Lazy and cached, so a later context with a different locale still gets the parser built for
	 * the first one.
	 */
	private IBirtExpressionParser getBreParser(
			DataEngineContext dataEngineContext ) throws BirtException
	{
		if ( this.parser == null )
		{
			this.parser = BirtExpressionParserFactory.getFactoryInstance( dataEngineContext.getLocale( )
					.toLocale( ) )
					.getParserInstance( null );
		}
		return this.parser;
	}

	/**
	 * Resolves the name to a qualified native column name, then counts map entries carrying that
	 * qualified name. A count above one means the name alone is ambiguous, which tells callers to
	 * add the column position to the identifier. For example, two entries qualified as ID give a
	 * count of 2 and return true.
	 */
	private boolean existsInMultipleColumns(
			Map<String, ColumnOrExpressionVariable> map,
			String referenceColumnName )
	{
		referenceColumnName = transferToNativeName( map, referenceColumnName );
		
		boolean find = false;
		Iterator iter = map.values( ).iterator( );

		int i = 0;
		while ( iter.hasNext( ) )
		{
			ColumnOrExpressionVariable variable = (ColumnOrExpressionVariable) iter.next( );
			if (  referenceColumnName.equals( variable.getColumnQualifiedName( ) ) )
			{
				i++;
			}
		}

		if ( i > 1 )
		{
			find = true;
		}
		
		return find;
	}
	
	/**
	 * Returns the qualified name of the first entry, in the map's iteration order, whose alias or
	 * column name equals the reference.
	 */
	private String transferToNativeName( Map<String, ColumnOrExpressionVariable> map,
			String referenceColumnName )
	{
		Iterator iter = map.values( ).iterator( );
		String nativeName = "";
		while ( iter.hasNext( ) )
		{
			ColumnOrExpressionVariable variable = (ColumnOrExpressionVariable) iter.next( );
			if (  referenceColumnName.equals( variable.getAliasName( )  )
					||  referenceColumnName.equals( variable.getColumnName( )  ) )
			{
				nativeName = variable.getColumnQualifiedName( );
				break;
			}
		}
		return nativeName;
	}

	/**
	 * Handles a tested expression that is not BRE. The referenced column is looked up in the
	 * bindings first and then in the data set columns; if no binding name can be extracted, the
	 * dataSetRow column name is tried. A missing column, or a data type the definition rejects,
	 * returns null. The variable is a column identifier or the column's own value expression.
	 * Operands are converted to the column's type unless the definition is extension-only.
	 */
	private FilterExpression createJSCustomExpression( IConditionalExpression expr,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			IFilterExprDefinition odaFilterDefn, String extensionId,
			String extensionExprId, String dataSourceId,
			DataEngineContext dataEngineContext, boolean isNegate,
			boolean isRowMode, ValidationContext validationContext )
			throws BirtException, IllegalArgumentException, OdaException {
		String referenceColumnName = extractColumnName( expr.getExpression( ),
				dataEngineContext );

		boolean dup = false;
		ColumnOrExpressionVariable columnDefn = null;

		if ( referenceColumnName != null )
		{
			columnDefn = validBindingColumnMap.get( referenceColumnName );
			if ( columnDefn == null )
			{
				columnDefn = dataSetColumnNameMap.get( referenceColumnName );
				
				if( columnDefn != null )
				{
					dup = existsInMultipleColumns( dataSetColumnNameMap,
							referenceColumnName );
				}
			}
			else
			{
				dup = existsInMultipleColumns( validBindingColumnMap,
						referenceColumnName );
			}
		}
		else
		{
			referenceColumnName = extractDataSetColumnName( expr.getExpression( ) );
			columnDefn = dataSetColumnNameMap.get( referenceColumnName );	
			
			if( columnDefn != null )
			{
				dup = existsInMultipleColumns( dataSetColumnNameMap,
						referenceColumnName );
			}
		}

		if ( columnDefn == null )
			return null;

		if ( odaFilterDefn != null
				&& !odaFilterDefn.supportsAPIDataType( columnDefn.getDataType( ) ) )
			return null;


		CustomExpression ce = ExpressionFactory.createCustomExpression( extensionId,
				extensionExprId );

		ColumnIdentifier identifier = null;
		ExpressionVariable var = null;
		// The position is added only when the name is ambiguous and the position is positive, so
		// ColumnIdentifier(3, "ID") tells two ID columns apart.
		if ( columnDefn.isColumnIdentifier( ) )
		{
			if( columnDefn.getPosition( ) > 0 && dup )
			{
				identifier = new ColumnIdentifier( columnDefn.getPosition( ), columnDefn.getColumnQualifiedName( ) );
			}
			else
			{
				identifier = new ColumnIdentifier( columnDefn.getColumnQualifiedName( ) );
			}
			var = new ExpressionVariable( identifier );
		}
		else if ( columnDefn.getExpressionVariable( ) != null )
		{
			var = new ExpressionVariable( columnDefn.getExpressionVariable( )
					.getValueExpression( ) );
		}

		ExpressionArguments args = new ExpressionArguments( );
		if ( expr.getOperand1( ) != null )
		{
			int targetDataType = columnDefn.getDataType( );
			// Extension-only definitions receive argument values unconverted.
			if ( odaFilterDefn != null && IFilterExprDefinition.EXTENSION_SUPPORT_ONLY == odaFilterDefn.expressionSupportedType( ) )
				targetDataType = DataType.UNKNOWN_TYPE;

			Object result = getExpression( expr.getOperand1( ),
					dataSetColumnNameMap,
					validBindingColumnMap,
					dataSourceId,
					extensionId,
					isRowMode,
					targetDataType,
					validationContext,
					dataEngineContext );
		
			if ( result == null )
				return null;
			
			if ( result instanceof List )
			{
				if ( ((List) result).contains( null ) )
					return null;
				
				List values = (List) result;
				for ( int i = 0; i < values.size( ); i++ )
				{
					if( values.get( i ) instanceof Object[])
					{
						Object[] objs = (Object[])values.get( i );
						for( int j = 0; j < objs.length; j++ )
						{
							args.addValue( objs[j] );
						}
					}
					else
					{
						args.addValue( values.get( i ) );
					}
				}
			}
			else
			{
				args.addValue( result );

				if ( expr.getOperand2( ) != null )
				{
					Object value2 = getExpression( expr.getOperand2( ),
							dataSetColumnNameMap,
							validBindingColumnMap,
							dataSourceId,
							extensionId,
							isRowMode,
							targetDataType,
							validationContext,
							dataEngineContext );
					
					if ( value2 == null )
						return null;
					
					args.addValue( value2 );
				}
			}
		}

		ce.setVariable( var );
		ce.setArguments( args );

		if ( isNegate )
			return new NotExpression( ce );
		else
			return ce;
	}

	/**
	 * Produces one argument: an ODA value expression, a converted plain value, or a List for
	 * collections. BRE text is parsed, turned into a value expression, validated against the
	 * context, and its simple value is converted to the target type. Other expressions go through
	 * evaluateExpr. Any failure returns null, which callers treat as abandoning push-down.
	 */
	private Object getExpression( IBaseExpression baseExpr,
			Map dataSetColumnNameMap, Map bindingColumnsMap,
			String dataSourceId, String filterContributorExtensionId,
			boolean isRowMode, int targetDataType,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext )
	{
		try
		{
			Object valueExpression = null;

			if ( baseExpr instanceof IAdaptedBreScriptExpression )
			{
				String adaptedBreExpression = ( (IAdaptedBreScriptExpression) baseExpr ).getOriginalText( );
				IBreExpression breExpression = BreParser.parse( adaptedBreExpression );
				
				valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
						breExpression,
						dataSetColumnNameMap,
						bindingColumnsMap,
						filterContributorExtensionId,
						dataEngineContext.getScriptContext( ),
						isRowMode );
				
				( (ValueExpression) valueExpression ).validate( validationContext );

				if ( valueExpression instanceof SimpleValueExpression )
				{
					SimpleValueExpression sve = (SimpleValueExpression) valueExpression;
					Object value = toDataType( sve.getValue( ), targetDataType );
					valueExpression = new SimpleValueExpression( value );
				}
			}
			else
			{
				valueExpression = evaluateExpr( dataSourceId,
						dataEngineContext,
						baseExpr,
						targetDataType,
						dataSetColumnNameMap,
						bindingColumnsMap,
						filterContributorExtensionId,
						isRowMode,
						validationContext );
			}

			return valueExpression;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * For a script whose ID is "bre", the parser tree must be a single-column leaf; other scripts
	 * are read as a row binding reference. Returns null when neither form yields a name.
	 */
	private String extractColumnName( IScriptExpression expr,
			DataEngineContext dataEngineContext ) throws BirtException {
		String columnName = null;
		
		if ( "bre".equals( expr.getScriptId( ) ) )
		{
			IExpressionTreeNode node = this.getBreParser( dataEngineContext )
					.getBrdTree( expr.getText( ) );
			columnName = getDirectColumnRef( node );
		}
		else
		{
			columnName = ExpressionUtil.getColumnBindingName( expr.getText( ) );
		}
		
		return columnName;
	}
	
	/**
	 * Reads a dataSetRow-style column reference from the script text.
	 */
	private String extractDataSetColumnName( IScriptExpression expr )
			throws BirtException {
		return ExpressionUtil.getColumnName( expr.getText( ) );
	}

	/**
	 * Only a leaf node referring to exactly one column counts as a direct reference; a leaf
	 * mentioning two columns, or any composite node, gives null.
	 */
	private String getDirectColumnRef( IExpressionTreeNode node )
	{
		String result = null;

		if ( node != null
				&& "leaf".equals( node.getNodeType( ) )
				&& node.getAllColumnNames( ).size( ) == 1 )
		{
			result = node.getAllColumnNames( ).get( 0 );
		}

		return result;
	}

	private static boolean isArray( Object value )
	{
		return value != null && value.getClass( ).isArray( );
	}

	/**
	 * Evaluates an operand into argument form. BRE text becomes a validated value expression, with
	 * scalar simple values converted and array values left for the caller to spread; any failure
	 * is rethrown as a BirtException carrying the cause. A script referring to a known column
	 * becomes a ColumnValueExpression. Other scripts are evaluated directly, and array results are
	 * flattened and converted element by element. A collection becomes one flat List.
	 */
	private Object evaluateExpr( String dataSourceId,
			DataEngineContext dataEngineContext, IBaseExpression expr,
			int targetDataType, Map dataSetColumnNameMap, Map bindingColumnsMap,
			String filterContributorExtensionId, boolean isRowMode,
			ValidationContext validationContext )
			throws BirtException {
		Object o = null;
		
		if ( expr instanceof IAdaptedBreScriptExpression )
		{
			try
			{
				ValueExpression valueExpression = null;

				String adaptedBreExpression = ( (IAdaptedBreScriptExpression) expr ).getOriginalText( );
				IBreExpression breExpression = BreParser.parse( adaptedBreExpression );
				valueExpression = ExpressionCreator.createValueExpression( dataSourceId,
						breExpression,
						dataSetColumnNameMap,
						bindingColumnsMap,
						filterContributorExtensionId,
						dataEngineContext.getScriptContext( ),
						isRowMode );

				valueExpression.validate( validationContext );

				if ( valueExpression instanceof SimpleValueExpression )
				{
					SimpleValueExpression sve = (SimpleValueExpression) valueExpression;
					if ( !isArray( sve.getValue( ) ) )
					{
						Object value = toDataType( sve.getValue( ), targetDataType );

						valueExpression = new SimpleValueExpression( value );
					}
				}

				return valueExpression;
			}
			catch ( Exception ex )
			{
				BirtException be = new BirtException( ex.getLocalizedMessage( ) );
				be.initCause( ex );
				throw be;
			}

		}
		
		if ( expr instanceof IScriptExpression)
		{
			String referenceColumnName = extractColumnName(
					(IScriptExpression) expr, dataEngineContext );
			boolean dup = false;
			ColumnOrExpressionVariable columnDefn = null;

			if ( referenceColumnName != null )
			{
				columnDefn = (ColumnOrExpressionVariable) bindingColumnsMap.get( referenceColumnName );
				if ( columnDefn == null )
				{
					columnDefn = (ColumnOrExpressionVariable) dataSetColumnNameMap.get( referenceColumnName );
					if ( columnDefn != null )
					{
						dup = existsInMultipleColumns( dataSetColumnNameMap,
								referenceColumnName );
					}
				}
				else
				{
					dup = existsInMultipleColumns( bindingColumnsMap,
							referenceColumnName );
				}
			}
			else
			{
				referenceColumnName = extractDataSetColumnName( (IScriptExpression) expr );
				columnDefn = (ColumnOrExpressionVariable) dataSetColumnNameMap.get( referenceColumnName );

				if ( columnDefn != null )
				{
					dup = existsInMultipleColumns( dataSetColumnNameMap,
							referenceColumnName );
				}
			}

			if ( columnDefn == null )
			{
				o = ScriptEvalUtil.evalExpr( expr,
						dataEngineContext.getScriptContext( ),
						ScriptExpression.defaultID,
						0 );
				if ( isArray( o ) )
				{
					List flattenedArray = flattenArrays( o );
					for ( int i = 0; i < flattenedArray.size( ); i++ )
					{
						flattenedArray.set( i,
								toDataType( flattenedArray.get( i ), targetDataType ) );
					}
					return flattenedArray;
				}
				else
				{
					return toDataType( o, targetDataType );
				}
			}
			else
			{
				ColumnIdentifier identifier = null;
				if ( columnDefn.isColumnIdentifier( ) )
				{
					if ( columnDefn.getPosition( ) > 0 && dup )
					{
						identifier = new ColumnIdentifier( columnDefn.getPosition( ), columnDefn.getColumnQualifiedName( ) );
					}
					else
					{
						identifier = new ColumnIdentifier( columnDefn.getColumnQualifiedName( ) );
					}
				}

				return new ColumnValueExpression( identifier );
			}
		}
		else if ( expr instanceof IExpressionCollection)
		{
			// Nested collections and collection-valued items are spliced in, so IN(a, 1, (2, 3))
			// would yield a three-item list, not a nested one.
			List result = new ArrayList( );

			Iterator it = ( (IExpressionCollection) expr ).getExpressions( )
					.iterator( );
			while ( it.hasNext( ) )
			{
				o = it.next( );

				if ( o instanceof IExpressionCollection )
				{
					result.addAll( (List) evaluateExpr( dataSourceId,
							dataEngineContext,
							(IExpressionCollection) o,
							targetDataType,
							dataSetColumnNameMap,
							bindingColumnsMap,
							filterContributorExtensionId,
							isRowMode,
							validationContext ) );
				}
				else
				{
					Object value = evaluateExpr( dataSourceId,
							dataEngineContext,
							(IBaseExpression) o,
							targetDataType,
							dataSetColumnNameMap,
							bindingColumnsMap,
							filterContributorExtensionId,
							isRowMode,
							validationContext );

					if ( value instanceof Collection )
						result.addAll( (Collection<Object>) value );
					else
						result.add( value );
				}

			}

			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Depth-first flattening: a nested array such as {1, {2, 3}} becomes [1, 2, 3], and a
	 * non-array value becomes a one-item list.
	 */
	private static List<Object> flattenArrays( Object obj )
	{
		List<Object> result = new ArrayList<Object>( );

		if ( isArray( obj ) )
		{
			int length = Array.getLength( obj );
			for ( int i = 0; i < length; i++ )
			{
				Object o = Array.get( obj, i );

				if ( isArray( o ) )
				{
					result.addAll( flattenArrays( o ) );
				}
				else
				{
					result.add( o );
				}
			}
		}
		else
		{
			result.add( obj );
		}

		return result;
	}

	/**
	 * Affects only calls made before a result is cached; a cached expression is still returned
	 * afterwards.
	 */
	public void setNeedPushDown( boolean needPushDown )
	{
		this.needPushDown = needPushDown;
	}

	/**
	 * Date targets are converted to java.sql.Timestamp so time-of-day is kept; other types use the
	 * type-code conversion.
	 */
	private static Object toDataType( Object o, int targetDataType )
			throws BirtException {
		if ( targetDataType == DataType.DATE_TYPE )
		{	
			return DataTypeUtil.convert( o, Timestamp.class );
		}
		else
		{			
			return DataTypeUtil.convert( o, targetDataType );
		}
	}

	/**
	 * Reports how the mapped definitions can handle this filter. Only definitions whose extension
	 * expression ID equals the model filter's are considered, with no operator fallback, and the
	 * first match decides. No match, or an unrecognized support type, means BIRT_SUPPORT_ONLY.
	 */
	public FilterDefinitionType getFilterType( String dataSetExtId,
			String dataSourceExtId )
	{
		List<IFilterExprDefinition> filterDefns = OdaFilterExprHelper.getMappedFilterExprDefinitions( dataSetExtId,
				dataSourceExtId,
				OdaFilterExprHelper.STATIC_FILTER );

		for ( int i = 0; i < filterDefns.size( ); i++ )
		{
			IFilterExprDefinition filter = filterDefns.get( i );

			int type = 0;
			if ( filter.getExtFilterExprId( ) != null
					&& filter.getExtFilterExprId( )
							.equals( this.modelFilter.getExtensionExprId( ) ) )
			{
				type = filter.expressionSupportedType( );

				switch ( type )
				{
					case IFilterExprDefinition.EXTENSION_SUPPORT_ONLY :
					{
						return FilterDefinitionType.EXTENSION_SUPPORT_ONLY;
					}
					case IFilterExprDefinition.EXPR_MAPPING_SUPPORTED :
					{
						return FilterDefinitionType.EXPR_MAPPING_SUPPORTED;
					}
					default :
					{
						return FilterDefinitionType.BIRT_SUPPORT_ONLY;
					}
				}

			}
		}
		
		return FilterDefinitionType.BIRT_SUPPORT_ONLY;
		
	}

	/**
	 * Stores the query specification on this instance.
	 */
	public void setQuerySpecification( QuerySpecification querySpec )
	{
		this.querySpec = querySpec;
	}

}
