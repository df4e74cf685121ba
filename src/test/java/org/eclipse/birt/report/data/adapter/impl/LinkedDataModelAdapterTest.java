/*
 * Checks how LinkedDataModelAdapter turns the linked data model built by LinkedModelFixture into a
 * LinkedDataSetDesign, and when it refuses. setUp gives each test a fresh fixture. The adapt
 * helper converts it through a new DataRequestSession, and assertRefused expects a DataException
 * carrying a given message instead. Data sets, links and column maps are compared as sorted text,
 * so the order in which the adapter returns them does not matter.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.adapter.TransientDataMartRepository;
import com.obvivio.birt.data.derivedDataSet.UnionCalculatorFactory;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.test.LinkedModelFixture;
import com.obvivio.birt.report.model.api.AliasDataSetHandle;
import com.obvivio.birt.report.model.api.ColumnLinkHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;

public class LinkedDataModelAdapterTest
{

	/**
	 * The counter is shared across test instances and bumped once per test, naming fixtures
	 * "ldma0", "ldma1" and so on, so no two tests build theirs under the same name.
	 */
	private static int count;
	private LinkedModelFixture fixture;

	@Before
	public void setUp( ) throws Exception
	{
		fixture = new LinkedModelFixture( "ldma" + count++ );
	}

	private LinkedDataSetDesign adapt( DataSessionContext context )
			throws Exception
	{
		// Each call opens its own session on the given context and hands its model adaptor to the
		// adapter together with the fixture's source and model.
		DataRequestSession session = DataRequestSession.newSession( context );
		return (LinkedDataSetDesign) LinkedDataModelAdapter.adaptLinkedDataSetDesign( fixture.source,
				fixture.model,
				context,
				(ModelAdapter) session.getModelAdaptor( ) );
	}

	private void assertRefused( DataSessionContext context, String message )
			throws Exception
	{
		try
		{
			adapt( context );
			// fail throws an AssertionError, which the DataException catch does not take, so a
			// model that is accepted fails the test.
			fail( );
		}
		catch ( DataException e )
		{
			// Only part of the message has to match, and the full message is shown if it doesn't.
			assertTrue( e.getMessage( ), e.getMessage( ).contains( message ) );
		}
	}

	private static String columns( IColumnDefinition column )
	{
		// A plain column gives its name, e.g. "PID". A composite gives its part names sorted and
		// bracketed, e.g. "[CID, REGION]", so the part order does not matter.
		if ( column.getCompositeColumns( ).isEmpty( ) )
			return column.getName( );
		List<String> names = new ArrayList<String>( );
		for ( IColumnDefinition c : column.getCompositeColumns( ) )
			names.add( c.getName( ) );
		Collections.sort( names );
		return names.toString( );
	}

	@Test
	public void linkedDataModelIsAdapted( ) throws Exception
	{
		LinkedDataSetDesign design = adapt( fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
		LinkedDataModel model = (LinkedDataModel) design.getLinkedDataModelDefinition( );
		assertEquals( "sales", model.getName( ) );
		// The model id must equal the unique id of the data mart storage registered as "mart" in
		// the fixture's data context.
		assertEquals( fixture.dataContext.getDataMartRepository( )
				.getDatamartStorage( "mart" )
				.getUniqueId( ), model.getId( ) );
		TreeSet<String> dataSets = new TreeSet<String>( );
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
			dataSets.add( dataSet.getName( ) + ":" + dataSet.getOriginal( ).getName( ) + ":" + dataSet.getColumns( ).size( ) );
		assertEquals( "[customers:customers:3, orders:orders:5, products:products:3]", dataSets.toString( ) );

		TreeSet<String> links = new TreeSet<String>( );
		for ( ILinkDefinition link : model.getLinks( ) )
		{
			String left = link.getLeft( ).getDataSet( ).getName( ) + columns( link.getLeft( ).getOriginal( ) );
			String right = link.getRight( ).getDataSet( ).getName( ) + columns( link.getRight( ).getOriginal( ) );
			// Each link is written with its lesser side first, so "productsPID" and "ordersPID"
			// always give "ordersPID=productsPID", whichever side the adapter puts each on.
			links.add( left.compareTo( right ) < 0 ? left + "=" + right : right + "=" + left );
		}
		assertEquals( "[customers[CID, REGION]=orders[CID, REGION], ordersPID=productsPID]", links.toString( ) );
		assertEquals( 1, model.getDrillPath( ).size( ) );

		// The keys are the plain category names plus the alias-qualified column names, and the
		// TreeSets make the check ignore order.
		assertEquals( new TreeSet<String>( java.util.Arrays.asList( "NAME", "PNAME", "customers.CID", "customers.NAME", "customers.REGION", "orders.OID", "orders.CID", "orders.REGION", "orders.PID", "orders.QTY", "products.PID", "products.PNAME", "products.PRICE" ) ),
				new TreeSet<String>( design.getCategoryToAliasColumMap( ).keySet( ) ) );
		assertEquals( "products", design.getCategoryToAliasColumMap( ).get( "PNAME" ).getDataSet( ).getName( ) );
		assertEquals( "dataSetRow[\"QTY\"] > 5",
				design.getCategoryToComputedColumnMap( ).get( "BIG" ).getText( ) );
		assertEquals( "Customer", design.getColumnToCategoryMap( ).get( "BIG" ) );
		assertEquals( ".securityCategory", design.getColumnToCategoryMap( ).get( "orders.QTY" ) );
		// Six values joined by "|": data object, access type, data mart URL, data mart version,
		// data source and number of security assignments.
		assertEquals( "sales|shared|mart.data|2|mart|1",
				design.getDataObject( ) + "|" + design.getAccessType( ) + "|" + design.getDataMartUrl( ) + "|"
						+ design.getDataMartVersion( ) + "|" + design.getDataSource( ) + "|"
						+ design.getSecurityModel( ).getAssignments( ).size( ) );
	}

	@Test
	public void uniqueIdNeedsDataContextOutsidePresentation( ) throws Exception
	{
		// An empty report document archive is written so that presentation mode has a document
		// reader, and in that mode the model gets no unique id.
		File document = File.createTempFile( "ldma", ".rptdocument" );
		document.deleteOnExit( );
		new ArchiveWriter( document.getPath( ) ).finish( );
		DataSessionContext presentation = fixture.context( DataSessionContext.MODE_PRESENTATION );
		presentation.setDocumentReader( new ArchiveReader( document.getPath( ) ) );
		assertNull( adapt( presentation ).getLinkedDataModelDefinition( ).getId( ) );
		DataSessionContext context = fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION );
		// Clearing the application context drops what the fixture put there, and direct
		// presentation then refuses the model.
		context.getAppContext( ).clear( );
		assertRefused( context, "DataContext not found." );
	}

	@Test
	public void invalidLinkIsRefused( ) throws Exception
	{
		// The new link joins the customers alias through a column taken from products, so the
		// adapter reports it as customers.PRICE = products.PID.
		fixture.model.getColumnLinks( ).add( new ColumnLinkHandle( fixture.customers,
						LinkedModelFixture.column( fixture.products, "PRICE" ),
						fixture.products,
						LinkedModelFixture.column( fixture.products, "PID" ) ) );
		assertRefused( fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION ),
				"Invalid link : customers.PRICE = products.PID" );
		// a derived data set has no column aliases to fall back on
		DerivedDataSetHandle union = fixture.dataMart.getElementFactory( )
				.newDerivedDataSet( "both", UnionCalculatorFactory.EXTENSION_ID );
		union.addInputDataSets( "customers" );
		union.addInputDataSets( "orders" );
		fixture.dataMart.getDataSets( ).add( union );
		AliasDataSetHandle both = new AliasDataSetHandle( "both", union );
		fixture.model.getAliasDataSets( ).add( both );
		// The column link at index 3 is replaced by one from the union alias with the same foreign
		// column, and the message then names "both".
		fixture.model.getColumnLinks( ).set( 3, new ColumnLinkHandle( both,
				LinkedModelFixture.column( fixture.products, "PRICE" ),
				fixture.products,
				LinkedModelFixture.column( fixture.products, "PID" ) ) );
		assertRefused( fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION ),
				"Invalid link : both.PRICE = products.PID" );
	}

	@Test
	public void linkedDataModelDataSetGetsATransientDataMart( )
			throws Exception
	{
		DataSessionContext context = fixture.context( DataSessionContext.MODE_DIRECT_PRESENTATION );
		DataRequestSession session = DataRequestSession.newSession( context );
		LinkedDataModelDataSetHandle dataSet = (LinkedDataModelDataSetHandle) DataMartUtil.findDataSet( "sales",
				fixture.dataMart );
		// Unlike adapt, this starts from the data set handle found by name in the data mart, not
		// from the fixture's source and model.
		LinkedDataSetDesign design = (LinkedDataSetDesign) LinkedDataModelAdapter.adaptDataSetDesign( dataSet,
				context,
				(ModelAdapter) session.getModelAdaptor( ) );
		// Adapting the data set gives it a transient data mart. The source name gets a generated
		// suffix, the access type is "transient", and the data context now holds a
		// TransientDataMartRepository whose storage under that name carries the model id.
		assertTrue( design.getDataSource( ).startsWith( "transientDataMartDS_" ) );
		assertEquals( "transient", design.getAccessType( ) );
		assertTrue( fixture.dataContext.getDataMartRepository( ) instanceof TransientDataMartRepository );
		assertEquals( fixture.dataContext.getDataMartRepository( )
				.getDatamartStorage( design.getDataSource( ) )
				.getUniqueId( ), design.getLinkedDataModelDefinition( ).getId( ) );
		assertEquals( 3, design.getLinkedDataModelDefinition( ).getDataSets( ).size( ) );
	}
}
