/*
 * Checks which filters OptimizableFilterDefinition can push down into the Derby data set as ODA
 * filter expressions. setUp creates a design with one products data set, a session, and a column
 * map for ID, CATEGORY and PRICE. The filter helper adds a model filter, wraps it and prepares it
 * through QueryAdapter. pushDown then asks for the ODA expression, and text renders that tree as a
 * string so each test compares it in one assertion. A null from pushDown means BIRT applies the
 * filter itself.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.data.host.PushDownFilterDeclarations;
import com.obvivio.birt.data.test.DerbyFixture;
import com.obvivio.birt.data.test.ReportFixture;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;

public class OptimizableFilterDefinitionTest
{

	/**
	 * Expected ODA expressions name this extension as their declaring extension.
	 */
	private static final String CONTRIBUTOR = PushDownFilterDeclarations.EXTENSION_ID;

	private OdaDataSetHandle set;
	private DataRequestSession session;
	private DataEngineContext engineContext;
	/**
	 * The map goes from column name to variable, and pushDown passes the same map for both of its
	 * column arguments.
	 */
	private Map<String, ColumnOrExpressionVariable> columns = new HashMap<String, ColumnOrExpressionVariable>( );

	@Before
	public void setUp( ) throws Exception
	{
		ReportDesignHandle design = ReportFixture.newDesign( );
		set = ReportFixture.addDataSet( design,
				"pushdown",
				"products",
				"select ID, CATEGORY, PRICE from PRODUCT" );
		DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				design );
		session = DataRequestSession.newSession( context );
		engineContext = context.getDataEngineContext( );
		String[] names = {"ID", "CATEGORY", "PRICE"};
		// Types and positions line up with the query's select list: ID and PRICE are integers and
		// CATEGORY a string, at positions 1 to 3.
		int[] types = {DataType.INTEGER_TYPE, DataType.STRING_TYPE, DataType.INTEGER_TYPE};
		for ( int i = 0; i < names.length; i++ )
		{
			ColumnDefinition column = new ColumnDefinition( names[i] );
			column.setDataType( types[i] );
			column.setColumnPosition( i + 1 );
			columns.put( names[i], new ColumnOrExpressionVariable( column ) );
		}
	}

	private OptimizableFilterDefinition filter( Expression expr,
			String operator, String value1 ) throws Exception
	{
		FilterConditionHandle handle = ReportFixture.addFilter( set,
				expr,
				operator,
				value1 );
		// When there is a value, the operator also serves as the extension expression id, and
		// unary filters such as is-true are left without one.
		if ( value1 != null )
			handle.setExtensionExprId( operator );
		OptimizableFilterDefinition filter = new OptimizableFilterDefinition( session.getModelAdaptor( ),
				handle,
				true );
		if ( "bre".equals( expr.getType( ) ) )
		{
			// the product's model adapter keeps BRE as script id "bre"
			ScriptExpression bre = new ScriptExpression( expr.getStringExpression( ) );
			bre.setScriptId( "bre" );
			filter.setExpression( new ConditionalExpression( bre,
					IConditionalExpression.OP_TRUE,
					null,
					null ) );
		}
		// the host converts BRE when it prepares the query
		QueryDefinition query = new QueryDefinition( );
		query.addFilter( filter );
		// The query only carries the filter through adaptQuery and is never run.
		QueryAdapter.adaptQuery( query );
		return filter;
	}

	private FilterExpression pushDown( OptimizableFilterDefinition filter )
	{
		return filter.getOptimizedFilterExpression( DerbyFixture.SOURCE_EXT,
				DerbyFixture.SET_EXT,
				CONTRIBUTOR,
				columns,
				columns,
				null,
				engineContext,
				true );
	}

	/**
	 * Writes an ODA filter tree as text.
	 */
	private static String text( FilterExpression expr )
	{
		// Rendering is recursive. NOT wraps its operand, and a composite becomes its class name
		// without "Expression" in upper case with its children separated by spaces, so
		// AndExpression gives "AND(...)". Any other node is read as a custom expression on a
		// column.
		if ( expr instanceof NotExpression )
			return "NOT(" + text( ( (NotExpression) expr ).getNegatingExpression( ) ) + ")";
		if ( expr instanceof CompositeExpression )
		{
			StringBuilder text = new StringBuilder( expr.getClass( )
					.getSimpleName( )
					.replace( "Expression", "" )
					.toUpperCase( ) ).append( '(' );
			for ( FilterExpression child : ( (CompositeExpression) expr ).getChildren( ) )
				text.append( text( child ) ).append( ' ' );
			return text.toString( ).trim( ) + ")";
		}
		CustomExpression custom = (CustomExpression) expr;
		// A custom node prints as extension id, operator id and column name, then each argument
		// with its Java class, so a PRICE value of "10" shows as "10:Integer".
		StringBuilder text = new StringBuilder( custom.getDeclaringExtensionId( ) + ":"
				+ custom.getId( ) + "("
				+ ( (ColumnValueExpression) custom.getVariable( )
						.getValueExpression( ) ).getColumnReference( ).getNameExpression( ) );
		ExpressionArguments args = custom.getArguments( );
		// A null argument list prints the column alone.
		for ( int i = 0; args != null && i < args.valueCount( ); i++ )
		{
			ValueExpression value = args.getValueExpression( i );
			Object v = ( (SimpleValueExpression) value ).getValue( );
			text.append( ", " ).append( v ).append( ':' ).append( v.getClass( ).getSimpleName( ) );
		}
		return text.append( ')' ).toString( );
	}

	@Test
	public void comparisonIsPushedDown( ) throws Exception
	{
		OptimizableFilterDefinition filter = filter( new Expression( "row[\"PRICE\"]", "javascript" ),
				"gt",
				"10" );
		// The string value "10" comes out as an Integer to match PRICE's type, and gt stays the
		// operator id.
		assertEquals( "com.obvivio.birt.data.host.pushdown:gt(PRICE, 10:Integer)", text( pushDown( filter ) ) );
		assertEquals( FilterDefinitionType.EXPR_MAPPING_SUPPORTED,
				filter.getFilterType( DerbyFixture.SET_EXT, DerbyFixture.SOURCE_EXT ) );
	}

	@Test
	public void breLogicIsPushedDown( ) throws Exception
	{
		// The expected tree shows the BRE text rewritten: 5 + 5 is folded to 10, >= becomes ge and
		// = becomes eq. IN becomes in with one integer argument per value, and the AND, OR and NOT
		// nesting is kept.
		OptimizableFilterDefinition filter = filter( new Expression( "[PRICE] >= 5 + 5 AND ([CATEGORY] = \"a\" OR NOT(IN([ID], 1, 2)))",
				"bre" ),
				"is-true",
				null );
		assertEquals( "AND(com.obvivio.birt.data.host.pushdown:ge(PRICE, 10:Integer) OR(com.obvivio.birt.data.host.pushdown:eq(CATEGORY, a:String) NOT(com.obvivio.birt.data.host.pushdown:in(ID, 1:Integer, 2:Integer))))",
				text( pushDown( filter ) ) );
	}

	@Test
	public void nothingIsPushedDownWhenOffOrUnmapped( ) throws Exception
	{
		OptimizableFilterDefinition filter = filter( new Expression( "row[\"PRICE\"]", "javascript" ),
				"gt",
				"10" );
		// Turning pushdown off makes the same filter, which is mapped in comparisonIsPushedDown,
		// give null.
		filter.setNeedPushDown( false );
		assertNull( pushDown( filter ) );
		// An is-true filter, which sets no extension expression id, is typed as one only BIRT can
		// apply.
		assertEquals( FilterDefinitionType.BIRT_SUPPORT_ONLY,
				filter( new Expression( "row[\"ID\"]", "javascript" ), "is-true", null ).getFilterType( DerbyFixture.SET_EXT,
						DerbyFixture.SOURCE_EXT ) );

		filter = filter( new Expression( "row[\"PRICE\"]", "javascript" ), "gt", "10" );
		// With empty column maps the PRICE column cannot be found, so nothing is pushed down.
		assertNull( filter.getOptimizedFilterExpression( DerbyFixture.SOURCE_EXT,
				DerbyFixture.SET_EXT,
				CONTRIBUTOR,
				new HashMap<String, ColumnOrExpressionVariable>( ),
				new HashMap<String, ColumnOrExpressionVariable>( ),
				null,
				engineContext,
				true ) );

		// NAME is not one of the mapped columns, so this BRE filter yields no ODA expression.
		filter = filter( new Expression( "[NAME] & \"x\" = \"ax\"", "bre" ),
				"is-true",
				null );
		assertNull( pushDown( filter ) );
	}
}
