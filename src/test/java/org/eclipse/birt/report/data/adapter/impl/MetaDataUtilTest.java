/*
 * Checks how MetaDataPopulator works out result columns for derived and data mart data sets, and
 * how DerivedDataSetAdapter carries a derived data set's settings into the data engine. setUp
 * builds a design with two JDBC data sets, east and west, whose declared columns feed the union
 * calculator, and derived adds a union over them. The columns helper turns metadata into
 * "NAME:Type" text, so each test compares a single string.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.elements.structures.CachedMetaData;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;
import org.junit.Before;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.data.adapter.DerivedDataSetAdapter;
import com.obvivio.birt.data.derivedDataSet.UnionCalculatorFactory;
import com.obvivio.birt.data.test.DataMartFixture;
import com.obvivio.birt.data.test.ReportFixture;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataObjectElementFactory;

public class MetaDataUtilTest
{

	private ReportDesignHandle design;

	@Before
	public void setUp( ) throws Exception
	{
		design = ReportFixture.newDesign( );
		// Both data sets use the database "meta", so they share the one "src" data source.
		OdaDataSetHandle east = ReportFixture.addDataSet( design, "meta", "east", "select 1 from X" );
		// East declares AMOUNT twice, integer then float, to show how the union names a duplicate
		// column.
		ReportFixture.addResultSetColumns( east, "REGION", "string", "AMOUNT", "integer", "AMOUNT", "float" );
		OdaDataSetHandle west = ReportFixture.addDataSet( design, "meta", "west", "select 1 from X" );
		ReportFixture.addResultSetColumns( west, "REGION", "string", "TOTAL", "float" );
	}

	private DerivedDataSetHandle derived( String extensionId ) throws Exception
	{
		DerivedDataSetHandle handle = design.getElementFactory( )
				.newDerivedDataSet( "all", extensionId );
		handle.addInputDataSets( "east" );
		handle.addInputDataSets( "west" );
		// The query text "union" is expected back unchanged from the adapter in
		// derivedDataSetIsAdapted.
		handle.setQueryText( "union" );
		design.getDataSets( ).add( handle );
		return handle;
	}

	private static String columns( IResultMetaData meta ) throws Exception
	{
		StringBuilder text = new StringBuilder( );
		// Metadata columns are numbered from 1, and the space after the last column is trimmed
		// off.
		for ( int i = 1; i <= meta.getColumnCount( ); i++ )
			text.append( meta.getColumnName( i ) )
					.append( ':' )
					.append( meta.getColumnTypeName( i ) )
					.append( ' ' );
		return text.toString( ).trim( );
	}

	@Test
	public void derivedDataSetColumnsComeFromItsCalculator( ) throws Exception
	{
		IResultMetaData meta = MetaDataPopulator.retrieveResultMetaData( derived( UnionCalculatorFactory.EXTENSION_ID ) );
		// The expected columns follow east's layout: the duplicate AMOUNT at position 3 is
		// reported as AMOUNT_3, and west's TOTAL does not appear.
		assertEquals( "REGION:String AMOUNT:Integer AMOUNT_3:Float", columns( meta ) );
	}

	@Test
	public void derivedDataSetOverLibraryDataSets( ) throws Exception
	{
		LibraryHandle library = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createLibrary( );
		for ( String name : new String[]{"lq1", "lq2"} )
			ReportFixture.addResultSetColumns( ReportFixture.addDataSet( library, "meta", name, "select 1 from X" ),
					"REGION", "string", "AMOUNT", "integer" );
		// The library is saved to a temporary file and included under the namespace "shared", so
		// its data sets are given as inputs by the names "shared.lq1" and "shared.lq2".
		File file = File.createTempFile( "shared", ".rptlibrary" );
		file.deleteOnExit( );
		library.saveAs( file.getAbsolutePath( ) );
		design.includeLibrary( file.getAbsolutePath( ), "shared" );

		DerivedDataSetHandle handle = design.getElementFactory( )
				.newDerivedDataSet( "shared union", UnionCalculatorFactory.EXTENSION_ID );
		handle.addInputDataSets( "shared.lq1" );
		handle.addInputDataSets( "shared.lq2" );
		design.getDataSets( ).add( handle );
		// Both library data sets declare the same two columns, so the union reports just those.
		assertEquals( "REGION:String AMOUNT:Integer",
				columns( MetaDataPopulator.retrieveResultMetaData( handle ) ) );
	}

	@Test
	public void unknownExtensionGivesNoColumns( ) throws Exception
	{
		// With no calculator for this extension id, null comes back instead of metadata.
		assertNull( MetaDataPopulator.retrieveResultMetaData( derived( "no.such.extension" ) ) );
	}

	@Test
	public void dataMartDataSetColumns( ) throws Exception
	{
		DataMartHandle dataMart = DataMartFixture.dataMart( "meta" );
		DataMartDataSetHandle selected = new DataObjectElementFactory( dataMart ).newDataMartDataSet( "selected" );
		dataMart.getDataSets( ).add( selected );
		// A data mart data set gets its columns from its own result set property.
		ReportFixture.addResultSetColumns( selected, "REGION", "string" );
		assertEquals( "REGION:String",
				columns( MetaDataPopulator.retrieveResultMetaData( selected ) ) );

		DataMartDataSetHandle cached = new DataObjectElementFactory( design ).newDataMartDataSet( "cached" );
		design.getDataSets( ).add( cached );
		// An empty cached metadata structure is set first, so that there is a result set list to
		// add the column to.
		cached.setCachedMetaData( new CachedMetaData( ) );
		ResultSetColumn column = new ResultSetColumn( );
		column.setColumnName( "TOTAL" );
		column.setDataType( "decimal" );
		column.setPosition( 1 );
		cached.getCachedMetaDataHandle( ).getResultSet( ).addItem( column );
		// A data mart data set in the report design is read from its cached metadata, and
		// "decimal" comes out as Decimal.
		assertEquals( "TOTAL:Decimal",
				columns( MetaDataPopulator.retrieveResultMetaData( cached ) ) );
	}

	@Test
	public void derivedDataSetIsAdapted( ) throws Exception
	{
		DerivedDataSetHandle handle = derived( UnionCalculatorFactory.EXTENSION_ID );
		FilterCondition filter = new FilterCondition( );
		filter.setExpr( "row[\"TOTAL\"]" );
		filter.setOperator( "gt" );
		filter.setValue1( "10" );
		handle.addFilter( filter );
		ComputedColumn computed = new ComputedColumn( );
		computed.setName( "DOUBLE" );
		computed.setExpression( "row[\"TOTAL\"] * 2" );
		computed.setDataType( "float" );
		handle.getPropertyHandle( DerivedDataSetHandle.COMPUTED_COLUMNS_PROP ).addItem( computed );

		DataRequestSession session = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				design ) );
		// From here on, design names the adapter and hides the field of the same name.
		DerivedDataSetAdapter design = new DerivedDataSetAdapter( handle,
				(ModelAdapter) session.getModelAdaptor( ) );
		assertEquals( UnionCalculatorFactory.EXTENSION_ID, design.getExtensionID( ) );
		assertEquals( "union", design.getQueryText( ) );
		assertArrayEquals( new String[]{"east", "west"}, design.getSourceDataSetNames( ) );
		// A data set name from the design itself comes back as given.
		assertEquals( "west", design.getQualifiedDataSetName( "west" ) );
		assertEquals( "row[\"TOTAL\"] * 2",
				( (IScriptExpression) ( (IComputedColumn) design.getComputedColumns( ).get( 0 ) ).getExpression( ) ).getText( ) );
		assertEquals( "DOUBLE", ( (IComputedColumn) design.getComputedColumns( ).get( 0 ) ).getName( ) );
		// The model operator "gt" becomes the engine's OP_GT.
		assertEquals( IConditionalExpression.OP_GT,
				( (IConditionalExpression) ( (IFilterDefinition) design.getFilters( ).get( 0 ) ).getExpression( ) ).getOperator( ) );
		// The session opened for the adapter is shut down before the test ends.
		session.shutdown( );
	}
}
