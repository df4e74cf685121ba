/*
 * Tests the join push-down over the linked data model "sales" from LinkedModelFixture, where
 * customers, orders and products form a chain. Each test builds a query whose bindings name
 * columns, some qualified by alias data set, and runs optimizeJoinPushDown. It then reads either
 * the trimmed model and query plan from the design, or the combined ODA queries from the optimize
 * hints the call leaves in appContext and in the session's app context. Tests that edit the
 * fixture's links or data sets adapt the design again so the edit is seen.
 */
package com.obvivio.birt.data.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataSetInterceptorContext;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.impl.QueryOptimizeHints;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.test.LinkedModelFixture;
import com.obvivio.birt.report.model.api.AliasDataSetHandle;

public class LinkedDataSetJoinPushDownUtilTest
{

	/**
	 * Static and incremented by every setUp, so each test gets its own in-memory database name and
	 * its CREATE TABLE statements run on an empty database.
	 */
	private static int count;
	private LinkedModelFixture fixture;
	private LinkedDataSetDesign design;
	private DataSessionContext context;
	/**
	 * Filled by optimizeJoinPushDown with the data sets that remain after optimizing.
	 */
	private List<String> finalDataSets = new ArrayList<String>( );
	/**
	 * Receives the optimize hints under the key org.eclipse.birt.data.internal.optimize.hints;
	 * each test instance has its own map.
	 */
	private Map appContext = new HashMap( );

	@Before
	public void setUp( ) throws Exception
	{
		fixture = new LinkedModelFixture( "ldsj" + count++ );
		// The design is adapted once here. Tests that change the model must call fixture.adapt
		// again before optimizing.
		context = fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION );
		design = fixture.adapt( context );
	}

	/**
	 * Each column becomes a binding of the same name over dataSetRow, so "orders.QTY" binds
	 * dataSetRow["orders.QTY"]. pushDown sets the execution hint that the combining tests turn on.
	 */
	private QueryDefinition query( boolean pushDown, String... columns )
			throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setName( "q" );
		query.getQueryExecutionHints( ).setEnablePushDown( pushDown );
		for ( String column : columns )
			query.addBinding( new Binding( column, new ScriptExpression( "dataSetRow[\"" + column + "\"]" ) ) );
		return query;
	}

	private boolean optimize( QueryDefinition query ) throws Exception
	{
		// Every call gets a fresh data mart design and a new util object; the returned flag is
		// what most tests assert.
		return new LinkedDataSetJoinPushDownUtil( ).optimizeJoinPushDown( DataMartUtil.createDataMartDesign( fixture.dataMart ),
				fixture.dataMart,
				context,
				design,
				appContext,
				query,
				design.getDataMartParameters( ),
				true,
				true,
				finalDataSets,
				new ArrayList<String>( ),
				new DataSetInterceptorContext( ) );
	}

	@Test
	public void neighbouringDataSetsTrimTheModel( ) throws Exception
	{
		// NAME lives in customers and QTY in orders, so products is dropped. Two data sets and one
		// link remain, even though customers and orders are joined by two column links.
		assertTrue( optimize( query( false, "NAME", "orders.QTY" ) ) );
		LinkedDataModel model = design.getOptimizedDataModel( "q" );
		TreeSet<String> dataSets = new TreeSet<String>( );
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
			dataSets.add( dataSet.getName( ) );
		assertEquals( "[customers, orders]", dataSets.toString( ) );
		assertEquals( 1, model.getLinks( ).size( ) );
		// Trimming builds a separate model, and the design's full definition still holds all three
		// data sets.
		assertEquals( 3, design.getLinkedDataModelDefinition( ).getDataSets( ).size( ) );
		assertEquals( "[customers, orders]", new TreeSet<String>( finalDataSets ).toString( ) );

		// The plan names the query and the model, and carries the category column BIG's expression
		// as a computed column, along with both bindings.
		Query plan = design.getQueryPlanModel( );
		assertEquals( "q", plan.getName( ) );
		assertEquals( "sales", plan.getDataModel( ).getName( ) );
		assertEquals( "dataSetRow[\"QTY\"] > 5",
				plan.getDataModel( ).getComputedColumns( ).get( 0 ).getExpression( ) );
		assertEquals( 2, plan.getBindings( ).size( ) );
	}

	@Test
	public void pushDownCombinesTheQueriesOfLinkedDataSets( ) throws Exception
	{
		// With push-down on, the same two data sets merge into one CombinedQuery stored under
		// "orders", with orders on the left and customers on the right.
		assertTrue( optimize( query( true, "NAME", "orders.QTY" ) ) );
		QueryOptimizeHints hints = (QueryOptimizeHints) appContext.get( "org.eclipse.birt.data.internal.optimize.hints" );
		CombinedQuery combined = (CombinedQuery) hints.getOptimizedCombinedQuerySpec( )
				.get( "orders" )
				.getBaseQuery( );
		assertEquals( "select OID, CID, REGION, PID, QTY from ORDERS",
				( (AtomicQuery) combined.getLeftQuery( ).getBaseQuery( ) ).getQueryText( ) );
		assertEquals( "select CID, NAME, REGION from CUSTOMER",
				( (AtomicQuery) combined.getRightQuery( ).getBaseQuery( ) ).getQueryText( ) );
		// the multi-key link joins on both keys
		assertEquals( 2,
				( (AndExpression) combined.getCombinedCondition( )
						.getCombiningExpression( ) ).getChildren( ).length );
		// The session's app context records which data sets query q combined, orders then
		// customers. The optimized model then holds a single data set.
		QueryOptimizeHints sessionHints = (QueryOptimizeHints) context.getAppContext( )
				.get( "org.eclipse.birt.data.internal.optimize.hints" );
		assertEquals( "[orders, customers]", sessionHints.getCombinedDataSets( ).get( "q" ).toString( ) );
		assertEquals( 1, design.getOptimizedDataModel( "q" ).getDataSets( ).size( ) );
	}

	@Test
	public void joinConditionQualifiesEachColumnByItsDataSet( ) throws Exception
	{
		// the walk starts from orders, the right side of its link to products
		fixture.model.getColumnLinks( ).set( 2, LinkedModelFixture.link( fixture.products, "PRICE", fixture.orders, "QTY" ) );
		// Adapting again picks up the replaced third link. The join keeps products' PRICE as its
		// variable and orders' QTY as its argument, each qualified by its own data set's query.
		design = fixture.adapt( context );
		assertTrue( optimize( query( true, "PNAME", "orders.OID" ) ) );
		QueryOptimizeHints hints = (QueryOptimizeHints) appContext.get( "org.eclipse.birt.data.internal.optimize.hints" );
		CombinedQuery combined = (CombinedQuery) hints.getOptimizedCombinedQuerySpec( )
				.get( "orders" )
				.getBaseQuery( );
		// A link with a single key gives a bare CustomExpression rather than an AndExpression.
		CustomExpression join = (CustomExpression) combined.getCombinedCondition( )
				.getCombiningExpression( );
		assertEquals( "PRODUCT.PRICE = ORDERS.QTY",
				column( join.getVariable( ).getValueExpression( ) )
						+ " = "
						+ column( join.getArguments( ).getValueExpression( 0 ) ) );
	}

	private static String column( ValueExpression value )
	{
		// Takes the last word of the qualifying query's text, the table after FROM, as the prefix.
		// For example, "select PID, PNAME, PRICE from PRODUCT" with column PRICE gives
		// "PRODUCT.PRICE".
		ColumnIdentifier column = ( (ColumnValueExpression) value ).getColumnReference( );
		String query = ( (AtomicQuery) column.getQueryQualifier( ).getBaseQuery( ) ).getQueryText( );
		return query.substring( query.lastIndexOf( ' ' ) + 1 ) + "." + column.getNameExpression( );
	}

	@Test
	public void linksInACycleAreNotCombined( ) throws Exception
	{
		// The extra products–customers link closes the chain into the cycle
		// customers–orders–products–customers. With all three data sets used, optimize returns
		// false and stores no combined query.
		fixture.model.getColumnLinks( ).add( LinkedModelFixture.link( fixture.products, "PID", fixture.customers, "CID" ) );
		design = fixture.adapt( context );
		assertFalse( optimize( query( true, "NAME", "orders.QTY", "PNAME" ) ) );
		QueryOptimizeHints hints = (QueryOptimizeHints) appContext.get( "org.eclipse.birt.data.internal.optimize.hints" );
		assertTrue( hints.getOptimizedCombinedQuerySpec( ).isEmpty( ) );
	}

	@Test
	public void aliasDataSetUsedByQueryAndLinksIsCombined( ) throws Exception
	{
		// The alias "ord" over the orders data set replaces the second alias, and all three links
		// are rewritten to use it. The combined query is still found under the data set's own name
		// "orders".
		AliasDataSetHandle ord = new AliasDataSetHandle( "ord", fixture.dataMart.findDataSet( "orders" ) );
		fixture.model.getAliasDataSets( ).set( 1, ord );
		fixture.model.getColumnLinks( ).set( 0, LinkedModelFixture.link( fixture.customers, "CID", ord, "CID" ) );
		fixture.model.getColumnLinks( ).set( 1, LinkedModelFixture.link( fixture.customers, "REGION", ord, "REGION" ) );
		fixture.model.getColumnLinks( ).set( 2, LinkedModelFixture.link( ord, "PID", fixture.products, "PID" ) );
		design = fixture.adapt( context );
		assertTrue( optimize( query( true, "NAME", "ord.QTY" ) ) );
		QueryOptimizeHints hints = (QueryOptimizeHints) appContext.get( "org.eclipse.birt.data.internal.optimize.hints" );
		assertTrue( hints.getOptimizedCombinedQuerySpec( ).get( "orders" ).getBaseQuery( ) instanceof CombinedQuery );
	}

	@Test
	public void computedColumnsOfLaterDataSetsKeepTheJoin( ) throws Exception
	{
		// customers, where the walk starts, has no computed column
		String[][] computed = {{"orders", "QTY"}, {"products", "PRICE"}};
		// Adds DOUBLE_QTY to orders and DOUBLE_PRICE to products, each doubling its column. This
		// happens before adapting, so the design sees them.
		for ( String[] each : computed )
		{
			ComputedColumn column = new ComputedColumn( );
			column.setName( "DOUBLE_" + each[1] );
			column.setExpression( "dataSetRow[\"" + each[1] + "\"] * 2" );
			column.setDataType( "integer" );
			fixture.dataMart.findDataSet( each[0] )
					.getPropertyHandle( DataSetHandle.COMPUTED_COLUMNS_PROP )
					.addItem( column );
		}
		design = fixture.adapt( context );
		// The return value is not checked. The test only requires nesting: the combined query
		// under "customers" has another CombinedQuery as its left side.
		optimize( query( true, "NAME", "orders.QTY", "PNAME" ) );
		QueryOptimizeHints hints = (QueryOptimizeHints) appContext.get( "org.eclipse.birt.data.internal.optimize.hints" );
		CombinedQuery combined = (CombinedQuery) hints.getOptimizedCombinedQuerySpec( )
				.get( "customers" )
				.getBaseQuery( );
		assertTrue( combined.getLeftQuery( ).getBaseQuery( ) instanceof CombinedQuery );
	}

	@Test
	public void singleValueFilterRefusesSeveralValues( ) throws Exception
	{
		ScriptContext cx = new ScriptContext( );
		// An equality against a two-value list cannot be converted, so the result is null. The
		// same list under OP_IN converts, keeping the column expression and taking 5, the first
		// value, as the first operand.
		FilterDefinition filter = new FilterDefinition( new ConditionalExpression( "row[\"PRICE\"]",
				IConditionalExpression.OP_EQ,
				"[5, 7]" ) );
		assertNull( LinkedDataSetJoinPushDownUtil.getConvertedSimpleFilter( filter, null, null, cx, "PRICE", false ) );
		filter = new FilterDefinition( new ConditionalExpression( "row[\"PRICE\"]",
				IConditionalExpression.OP_IN,
				"[5, 7]" ) );
		IConditionalExpression converted = LinkedDataSetJoinPushDownUtil.getConvertedSimpleFilter( filter,
				null,
				null,
				cx,
				"PRICE",
				false );
		assertEquals( "row[\"PRICE\"]", converted.getExpression( ).getText( ) );
		assertEquals( "5", ( (IScriptExpression) converted.getOperand1( ) ).getText( ) );
	}

	@Test
	public void queryOverAllDataSetsIsNotTrimmed( ) throws Exception
	{
		// When the query needs every data set, nothing is trimmed: optimize returns false and no
		// optimized model is kept for q.
		assertFalse( optimize( query( false, "NAME", "orders.QTY", "PNAME" ) ) );
		assertNull( design.getOptimizedDataModel( "q" ) );
	}
}
