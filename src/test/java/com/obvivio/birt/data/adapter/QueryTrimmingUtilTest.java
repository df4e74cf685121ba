/*
 * Tests how QueryTrimmingUtil finds the dataSetRow columns, the alias data sets and the column
 * names that a query needs from the linked data model. The map from category column to alias data
 * set is built from LinkedModelFixture's categories. One test follows references through bindings,
 * a filter and a sort. The other removes a link and expects the lookup to fail.
 */
package com.obvivio.birt.data.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.junit.Test;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.test.LinkedModelFixture;

public class QueryTrimmingUtilTest
{

	/**
	 * The category columns, as the join push-down maps them.
	 */
	private static Map<String, CategoryColumnStructure> aliasNameMap(
			ILinkedDataSetDesign design )
	{
		// One CategoryColumnStructure per entry, filled from the alias column definition: its
		// original data set's name, its alias data set's name and its original column's name.
		Map<String, CategoryColumnStructure> aliasNameMap = new HashMap<String, CategoryColumnStructure>( );
		for ( Map.Entry<String, IAliasColumnDefinition> e : design.getCategoryToAliasColumMap( )
				.entrySet( ) )
		{
			CategoryColumnStructure structure = new CategoryColumnStructure( );
			structure.originalDataSetName = e.getValue( ).getDataSet( ).getOriginal( ).getName( );
			structure.aliasDataSetName = e.getValue( ).getDataSet( ).getName( );
			structure.originalColumnName = e.getValue( ).getOriginal( ).getName( );
			aliasNameMap.put( e.getKey( ), structure );
		}
		return aliasNameMap;
	}

	@Test
	public void queryUsesTheDataSetsOnTheLinkPath( ) throws Exception
	{
		LinkedModelFixture fixture = new LinkedModelFixture( "trim" );
		ILinkedDataSetDesign design = fixture.adapt( fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
		Map<String, CategoryColumnStructure> aliasNameMap = aliasNameMap( design );

		QueryDefinition query = new QueryDefinition( );
		// References are chained: the filter reads label, label reads customer, and customer reads
		// dataSetRow NAME. The sort reads PNAME directly.
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		query.addBinding( new Binding( "label", new ScriptExpression( "row[\"customer\"] + '!'" ) ) );
		query.addFilter( new FilterDefinition( new ScriptExpression( "row[\"label\"] != null" ) ) );
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( new ScriptExpression( "dataSetRow[\"PNAME\"]" ) );
		query.addSort( sort );

		// Only the two dataSetRow columns come back, NAME and PNAME, even though four expressions
		// are involved.
		Set<DataSetRow> rows = QueryTrimmingUtil.findDataSetColumnInQuery( query );
		assertEquals( "[NAME, PNAME]", new TreeSet<String>( names( rows ) ).toString( ) );
		TreeSet<String> dataSets = new TreeSet<String>( );
		// NAME comes from customers and PNAME from products. orders is added because it is the
		// data set on the link path between them.
		for ( IAliasDataSetDefinition dataSet : QueryTrimmingUtil.findDataSetInQuery( query,
				design,
				aliasNameMap ) )
			dataSets.add( dataSet.getName( ) );
		assertEquals( "[customers, orders, products]", dataSets.toString( ) );
		assertEquals( "[NAME, PNAME]",
				new TreeSet<String>( QueryTrimmingUtil.findQueryReferredColumsName( query,
						design,
						rows,
						aliasNameMap ) ).toString( ) );
	}

	@Test
	public void dataSetsThatNoLinksJoinAreRefused( ) throws Exception
	{
		LinkedModelFixture fixture = new LinkedModelFixture( "unlinked" );
		// Removing the third link, orders–products, leaves products joined to nothing. A query
		// over NAME and PNAME then cannot be resolved, and a LinkedDataModelException is expected.
		fixture.model.getColumnLinks( ).remove( 2 );
		ILinkedDataSetDesign design = fixture.adapt( fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
		QueryDefinition query = new QueryDefinition( );
		query.addBinding( new Binding( "customer", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		query.addBinding( new Binding( "product", new ScriptExpression( "dataSetRow[\"PNAME\"]" ) ) );
		try
		{
			QueryTrimmingUtil.findDataSetInQuery( query, design, aliasNameMap( design ) );
			fail( );
		}
		catch ( LinkedDataModelException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).startsWith( "No links join the data sets" ) );
		}
	}

	private static Set<String> names( Set<DataSetRow> rows )
	{
		Set<String> names = new TreeSet<String>( );
		for ( DataSetRow row : rows )
			names.add( row.getColumnName( ) );
		return names;
	}
}
