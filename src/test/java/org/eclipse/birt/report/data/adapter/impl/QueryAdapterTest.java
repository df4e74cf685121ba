/*
 * Tests how BRE expressions, marked by the script id "bre", are adapted into BIRT JavaScript in
 * bindings, filters, sort keys, conditional operands and cube bindings. Two tests run queries end
 * to end through a DataRequestSession over Derby product data created once for the class. The
 * other two call QueryAdapter.adaptQuery directly and check the rewritten text or the
 * AdapterException. After adaptation a binding holds an AdaptedBreScriptExpression that still
 * keeps the BRE source text.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivio.birt.data.test.DerbyFixture;

public class QueryAdapterTest
{

	@BeforeClass
	public static void setUp( ) throws Exception
	{
		DerbyFixture.createProducts( "qa" );
	}

	/**
	 * The script id "bre" marks the text as BRE; the dataSetRow bindings in these tests carry no
	 * id and are given as JavaScript.
	 */
	private static ScriptExpression bre( String text )
	{
		ScriptExpression expr = new ScriptExpression( text );
		expr.setScriptId( "bre" );
		return expr;
	}

	/**
	 * A session with the data set "products".
	 */
	private static DataRequestSession session( ) throws Exception
	{
		// Called once per test, so each query runs against its own data source and data set
		// definitions.
		DataRequestSession session = DerbyFixture.presentationSession( );
		session.defineDataSource( DerbyFixture.dataSource( "src", "qa" ) );
		session.defineDataSet( DerbyFixture.dataSet( "products", "src",
				"select ID, NAME, CATEGORY, PRICE from PRODUCT" ) );
		return session;
	}

	@Test
	public void breQueryRunsThroughDataRequestSession( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "products" );
		query.addBinding( new Binding( "NAME", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		query.addBinding( new Binding( "PRICE", new ScriptExpression( "dataSetRow[\"PRICE\"]" ) ) );
		// & joins text and * is applied first, so the plum row with price 25 yields "plum-50".
		query.addBinding( new Binding( "LABEL", bre( "[NAME] & \"-\" & [PRICE] * 2" ) ) );
		// The null-price row fails NOTNULL; pear (15) and plum (25) pass the price test and apple
		// passes by name, leaving three rows.
		query.addFilter( new FilterDefinition( bre( "NOTNULL([PRICE]) AND [PRICE] > 10 OR [NAME] = \"apple\"" ) ) );
		SortDefinition sort = new SortDefinition( );
		// A BRE sort key, descending by price: 25, 15, 5 gives plum, pear, apple.
		sort.setExpression( bre( "[PRICE]" ) );
		sort.setSortDirection( SortDefinition.SORT_DESC );
		query.addSort( sort );

		assertEquals( "[plum-50, pear-30, apple-10]",
				DerbyFixture.rows( session( ), query, "LABEL" ).toString( ) );
		// Running the query has replaced the binding's expression with the adapted form, which
		// keeps the original BRE text.
		Object adapted = ( (Binding) query.getBindings( ).get( "LABEL" ) ).getExpression( );
		assertTrue( adapted instanceof AdaptedBreScriptExpression );
		assertEquals( "[NAME] & \"-\" & [PRICE] * 2",
				( (AdaptedBreScriptExpression) adapted ).getOriginalText( ) );
	}

	@Test
	public void functionsAndConditionalFilters( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "products" );
		query.addBinding( new Binding( "ID", new ScriptExpression( "dataSetRow[\"ID\"]" ) ) );
		// [DATASET].[col] is a qualified column reference; row 4 has a null PRICE and so gets
		// "none", while row 1 gets its CATEGORY "a".
		query.addBinding( new Binding( "CAT", bre( "IF(ISNULL([DATASET].[PRICE]), \"none\", [DATASET].[CATEGORY])" ) ) );
		// The addition happens before the concatenation: ID 1 gives "2 pcs".
		query.addBinding( new Binding( "PCS", bre( "[ID] + 1 & \" pcs\"" ) ) );
		// The subtraction also happens before the concatenation: ID 1 gives "q=0", not "q=1"
		// followed by a minus.
		query.addBinding( new Binding( "Q", bre( "\"q=\" & [ID] - 1" ) ) );
		// Both operands of a conditional expression may be BRE; -1 + 2 evaluates to 1, so the
		// filter is ID >= 1.
		query.addFilter( new FilterDefinition( new ConditionalExpression( bre( "[ID]" ),
				IConditionalExpression.OP_GE,
				bre( "-1 + 2" ), null ) ) );
		// Excluding IDs 2, 3 and 5 to 9 leaves rows 1 and 4 in the expected output.
		query.addFilter( new FilterDefinition( bre( "NOT(IN([ID], 2, 3)) AND NOT(BETWEEN([ID], 5, 9))" ) ) );

		assertEquals( "[1:a:2 pcs:q=0, 4:none:5 pcs:q=3]",
				DerbyFixture.rows( session( ), query, "ID", "CAT", "PCS", "Q" ).toString( ) );
	}

	@Test
	public void cubeBindingUsesDataForm( ) throws Exception
	{
		CubeQueryDefinition cubeQuery = new CubeQueryDefinition( "cube" );
		Binding binding = new Binding( "total", bre( "[amount] * 2" ) );
		cubeQuery.addBinding( binding );
		// In a cube query a column reference adapts to data["..."] instead of row["..."].
		QueryAdapter.adaptQuery( cubeQuery );
		assertEquals( "data[\"amount\"] * 2",
				( (IScriptExpression) binding.getExpression( ) ).getText( ) );
	}

	@Test
	public void malformedBreRaisesAdapterException( ) throws Exception
	{
		QueryDefinition query = new QueryDefinition( );
		// No data set is needed, because adaptation fails before anything runs.
		query.addBinding( new Binding( "bad", bre( "[PRICE] > " ) ) );
		try
		{
			QueryAdapter.adaptQuery( query );
			fail( );
		}
		catch ( AdapterException e )
		{
			assertTrue( e.getMessage( ),
					e.getMessage( ).contains( "Cannot convert the BRE expression \"[PRICE] > \"" ) );
		}
	}
}
