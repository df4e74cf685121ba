/*
 * Tests OptionalFilterDefinition, a filter that wraps a model filter condition and takes its
 * actual condition from the value of the dynamic filter parameter "pf". That value is BRE
 * condition text, read at populate time from the "params" attribute of a ScriptContext. setUpClass
 * creates the Derby product data once for the class, while setUp rebuilds the design, parameter,
 * session and filter before every test, so a populate call never carries over between tests. The
 * tests cover filtering real rows, the translation of the text into a conditional or script
 * expression, and blank or malformed values.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivio.birt.data.test.DerbyFixture;
import com.obvivio.birt.data.test.ReportFixture;

public class OptionalFilterDefinitionTest
{

	private DataSessionContext context;
	private DataRequestSession session;
	/**
	 * Rebuilt by setUp for each test; each test then calls populate on it, and each call replaces
	 * the condition that getExpression returns.
	 */
	private OptionalFilterDefinition filter;

	@BeforeClass
	public static void setUpClass( ) throws Exception
	{
		// Creates the PRODUCT table in the Derby database "optional", shared by all tests of this
		// class.
		DerbyFixture.createProducts( "optional" );
	}

	@Before
	public void setUp( ) throws Exception
	{
		ReportDesignHandle design = ReportFixture.newDesign( );
		OdaDataSetHandle set = ReportFixture.addDataSet( design,
				"optional",
				"products",
				"select ID, NAME, CATEGORY, PRICE from PRODUCT" );
		// The dynamic filter parameter whose value withParameter supplies under the same name
		// "pf".
		DynamicFilterParameterHandle param = design.getElementFactory( )
				.newDynamicFilterParameter( "pf" );
		design.getParameters( ).add( param );
		// After populate, the tests below see the condition parsed from the parameter value
		// through getExpression, not this row["PRICE"] is-true expression.
		FilterConditionHandle filterHandle = ReportFixture.addFilter( set,
				new Expression( "row[\"PRICE\"]", "javascript" ),
				"is-true",
				null );
		context = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				design );
		session = DataRequestSession.newSession( context );
		filter = new OptionalFilterDefinition( session.getModelAdaptor( ),
				filterHandle,
				param,
				context,
				false );
	}

	/**
	 * Builds the context that populate reads: a "params" map from "pf" to a ParameterAttribute
	 * holding the given value.
	 */
	private ScriptContext withParameter( Object value ) throws Exception
	{
		ScriptContext cx = new ScriptContext( );
		Map<String, ParameterAttribute> params = new HashMap<String, ParameterAttribute>( );
		params.put( "pf", new ParameterAttribute( value, null ) );
		cx.setAttribute( "params", params );
		return cx;
	}

	@Test
	public void populatedFilterFiltersRows( ) throws Exception
	{
		// The filter counts as active only once populated with non-blank text.
		filter.populate( withParameter( "[PRICE] > 10" ) );
		assertTrue( filter.active( ) );

		// The query runs through the session, so the data source and the "products" data set are
		// defined on it at runtime against the same Derby database.
		session.defineDataSource( DerbyFixture.dataSource( "src", "optional" ) );
		session.defineDataSet( DerbyFixture.dataSet( "products", "src",
				"select ID, NAME, CATEGORY, PRICE from PRODUCT" ) );
		QueryDefinition query = new QueryDefinition( );
		query.setDataSetName( "products" );
		query.addBinding( new Binding( "NAME", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		query.addBinding( new Binding( "PRICE", new ScriptExpression( "dataSetRow[\"PRICE\"]" ) ) );
		// PRICE > 10 keeps pear (15) and plum (25) and drops apple (5); the prices follow from the
		// doubled labels that QueryAdapterTest expects.
		query.addFilter( filter );
		assertEquals( "[pear, plum]",
				DerbyFixture.rows( session, query, "NAME" ).toString( ) );
	}

	@Test
	public void conditionsBecomeConditionalOrScriptExpressions( )
			throws Exception
	{
		filter.populate( withParameter( "BETWEEN([PRICE], 10, 20)" ) );
		// A single BETWEEN maps to one conditional expression, with the BRE column [PRICE]
		// rewritten as row["PRICE"].
		IConditionalExpression ce = (IConditionalExpression) filter.getExpression( );
		assertEquals( IConditionalExpression.OP_BETWEEN, ce.getOperator( ) );
		assertEquals( "row[\"PRICE\"]", ce.getExpression( ).getText( ) );

		filter.populate( withParameter( "IN([CATEGORY], \"a\", \"b\")" ) );
		ce = (IConditionalExpression) filter.getExpression( );
		assertEquals( IConditionalExpression.OP_IN, ce.getOperator( ) );
		// The two IN values become an expression collection in operand1.
		assertEquals( 2, ( (IExpressionCollection) ce.getOperand1( ) ).getExpressions( ).size( ) );

		filter.populate( withParameter( "NOT(ISNULL([PRICE]))" ) );
		ce = (IConditionalExpression) filter.getExpression( );
		// NOT(ISNULL(x)) folds into the single operator OP_NOT_NULL.
		assertEquals( IConditionalExpression.OP_NOT_NULL, ce.getOperator( ) );

		filter.populate( withParameter( "NOT(ISNULL([PRICE])) AND [ID] < 3" ) );
		// A conjunction has no single operator, so the result is a script expression: ISNULL
		// becomes (x == null), NOT becomes !( ) and AND becomes &&.
		AdaptedBreScriptExpression script = (AdaptedBreScriptExpression) filter.getExpression( );
		assertEquals( "!((row[\"PRICE\"] == null)) && row[\"ID\"] < 3",
				script.getText( ) );

		// a function over a column and two computed bounds is rebuilt whole
		filter.populate( withParameter( "BETWEEN([PRICE], IF(ISNULL([ID]), 0, 10), IF(ISNULL([ID]), 0, 20))" ) );
		script = (AdaptedBreScriptExpression) filter.getExpression( );
		// Each IF(c, a, b) turns into ((c) ? (a) : (b)), so the BETWEEN becomes a BirtComp.between
		// call instead of OP_BETWEEN.
		assertEquals( "BirtComp.between(row[\"PRICE\"], (((row[\"ID\"] == null)) ? (0) : (10)), (((row[\"ID\"] == null)) ? (0) : (20)))",
				script.getText( ) );
		assertTrue( filter.active( ) );
	}

	@Test
	public void emptyOrInvalidValues( ) throws Exception
	{
		// Whitespace-only text deactivates the filter without throwing.
		filter.populate( withParameter( " " ) );
		assertFalse( filter.active( ) );
		try
		{
			// A comparison with no right operand is not valid BRE; populate throws a DataException
			// that names both the value and the parameter.
			filter.populate( withParameter( "[PRICE] >" ) );
			fail( );
		}
		catch ( DataException e )
		{
			assertTrue( e.getMessage( ),
					e.getMessage( ).contains( "The value \"[PRICE] >\" of the dynamic filter parameter \"pf\" is not a valid BRE condition." ) );
		}
	}
}
