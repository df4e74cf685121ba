package com.obvivio.birt.data.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataSetInterceptorContext;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.test.LinkedModelFixture;

public class LinkedDataSetJoinPushDownUtilTest
{

	private static int count;
	private LinkedModelFixture fixture;
	private LinkedDataSetDesign design;
	private DataSessionContext context;
	private List<String> finalDataSets = new ArrayList<String>( );

	@Before
	public void setUp( ) throws Exception
	{
		fixture = new LinkedModelFixture( "ldsj" + count++ );
		context = fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION );
		design = fixture.adapt( context );
	}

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
		return new LinkedDataSetJoinPushDownUtil( ).optimizeJoinPushDown( DataMartUtil.createDataMartDesign( fixture.dataMart ),
				fixture.dataMart,
				context,
				design,
				new HashMap( ),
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
		assertTrue( optimize( query( false, "NAME", "O.QTY" ) ) );
		LinkedDataModel model = design.getOptimizedDataModel( "q" );
		TreeSet<String> dataSets = new TreeSet<String>( );
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
			dataSets.add( dataSet.getName( ) );
		assertEquals( "[C, O]", dataSets.toString( ) );
		assertEquals( 1, model.getLinks( ).size( ) );
		assertEquals( 3, design.getLinkedDataModelDefinition( ).getDataSets( ).size( ) );
		assertEquals( "[customers, orders]", new TreeSet<String>( finalDataSets ).toString( ) );

		Query plan = design.getQueryPlanModel( );
		assertEquals( "q", plan.getName( ) );
		assertEquals( "sales", plan.getDataModel( ).getName( ) );
		assertEquals( "dataSetRow[\"QTY\"] > 5",
				plan.getDataModel( ).getComputedColumns( ).get( 0 ).getExpression( ) );
		assertEquals( 2, plan.getBindings( ).size( ) );
	}

	@Test
	public void queryOverAllDataSetsIsNotTrimmed( ) throws Exception
	{
		assertFalse( optimize( query( false, "NAME", "O.QTY", "PNAME" ) ) );
		assertNull( design.getOptimizedDataModel( "q" ) );
	}
}
