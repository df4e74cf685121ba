/*
 * Tests the data mart helpers against one data mart over a Derby PRODUCT table, which all tests
 * share. The tests cover finding data sets, including linked data models, and adapting the data
 * mart into a design with its hidden parameter defaults. They also cover opening data mart
 * archives from a directory through a repository, and creating, reopening and refusing transient
 * storage files.
 */
package com.obvivio.birt.data.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ParameterGroupHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.test.DataMartFixture;
import com.obvivio.birt.data.test.DerbyFixture;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataObjectElementFactory;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

public class DataMartUtilTest
{

	/**
	 * Built once in setUp and read by every test: one data set "products", parameters that differ
	 * in being hidden, grouped or a dynamic filter, and one linked data model.
	 */
	private static DataMartHandle dataMart;

	@BeforeClass
	public static void setUp( ) throws Exception
	{
		// The in-memory database "dm" gets its PRODUCT rows before the data mart's JDBC source
		// "src" is pointed at it.
		DerbyFixture.createProducts( "dm" );
		dataMart = DataMartFixture.dataMart( "dm",
				"products",
				"select ID, NAME, CATEGORY, PRICE from PRODUCT" );
		// The parameters differ only in what createDataMartDesign should keep. minPrice, category
		// and filter are hidden and shown is not. category sits inside a group, so the group must
		// be searched too.
		ElementFactory factory = dataMart.getElementFactory( );
		ScalarParameterHandle hidden = factory.newScalarParameter( "minPrice" );
		hidden.setHidden( true );
		hidden.setDefaultValueList( Arrays.asList( new Expression( "10", "constant" ) ) );
		dataMart.getParameters( ).add( hidden );
		ScalarParameterHandle shown = factory.newScalarParameter( "shown" );
		shown.setDefaultValueList( Arrays.asList( new Expression( "1", "constant" ) ) );
		dataMart.getParameters( ).add( shown );
		ParameterGroupHandle group = factory.newParameterGroup( "group" );
		dataMart.getParameters( ).add( group );
		ScalarParameterHandle inGroup = factory.newScalarParameter( "category" );
		inGroup.setHidden( true );
		// This javascript default keeps its quotes as part of its text, and the design test
		// expects "a" with the quotes.
		inGroup.setDefaultValueList( Arrays.asList( new Expression( "\"a\"", "javascript" ) ) );
		group.getParameters( ).add( inGroup );
		DynamicFilterParameterHandle filter = factory.newDynamicFilterParameter( "filter" );
		filter.setHidden( true );
		filter.setDefaultValueList( Arrays.asList( new Expression( "[PRICE] > 10", "constant" ) ) );
		dataMart.getParameters( ).add( filter );
		// A linked data model named "model" lets findDataSet be checked on a name that is not a
		// plain data set.
		dataMart.getAllLinkedDataModels( ).add( new LinkedDataModelHandle( "model", dataMart ) );
	}

	@Test
	public void findDataSetIncludesLinkedDataModels( ) throws Exception
	{
		// For a plain data set, findDataSet gives the data mart's own handle. A linked data model
		// comes back wrapped as a LinkedDataModelDataSetHandle with the same name and module. An
		// unknown name gives null.
		assertSame( dataMart.findDataSet( "products" ),
				DataMartUtil.findDataSet( "products", dataMart ) );
		LinkedDataModelDataSetHandle model = (LinkedDataModelDataSetHandle) DataMartUtil.findDataSet( "model",
				dataMart );
		assertEquals( "model", model.getName( ) );
		assertSame( dataMart.getAllLinkedDataModels( ).get( 0 ),
				model.getLinkedDataModel( ) );
		assertSame( dataMart, model.getModuleHandle( ) );
		assertNull( DataMartUtil.findDataSet( "unknown", dataMart ) );
	}

	@Test
	public void designAdaptsDataSetsAndHiddenParameterDefaults( )
			throws Exception
	{
		// The ODA data set keeps its query text and its data source name, and the data source is
		// adapted under that same name.
		IDataMartDesign design = DataMartUtil.createDataMartDesign( dataMart );
		IOdaDataSetDesign set = (IOdaDataSetDesign) design.getDataSet( "products" );
		assertEquals( "select ID, NAME, CATEGORY, PRICE from PRODUCT",
				set.getQueryText( ) );
		assertEquals( "src", set.getDataSourceName( ) );
		assertEquals( "src", design.getDataSource( "src" ).getName( ) );

		// A TreeMap sorts the names, so the expected string does not depend on the design map's
		// iteration order. Only the first default of each list is compared.
		Map<String, String> defaults = new TreeMap<String, String>( );
		for ( Map.Entry<String, List<IScriptExpression>> e : design.getHidenParameterIterator( )
				.entrySet( ) )
			defaults.put( e.getKey( ), e.getValue( ).get( 0 ).getText( ) );
		// Only the three hidden parameters appear, and category is found inside its group. shown
		// is left out because it is not hidden. Each default keeps its text as written, quotes
		// included.
		assertEquals( "{category=\"a\", filter=[PRICE] > 10, minPrice=10}",
				defaults.toString( ) );
	}

	@Test
	public void repositoryOpensDataMartArchivesUnderDirectory( )
			throws Exception
	{
		// A report with a single data mart data source "sales" over the shared data mart; the
		// repository is built from this report's data sources.
		ReportDesignHandle report = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		DataMartDataSourceHandle source = new DataObjectElementFactory( report ).newDataMartDataSource( "sales" );
		source.setDataMart( dataMart );
		report.getDataSources( ).add( source );
		File dir = Files.createTempDirectory( "marts" ).toFile( );

		List<IDataMartStorage> storages = new ArrayList<IDataMartStorage>( );
		List<IArchiveFile> files = new ArrayList<IArchiveFile>( );
		// The storages and files lists receive what the repository opens, and the archive is
		// written under dir as a file named after the data source.
		IDataMartRepository repository = DataMartUtil.createDataMartRepository( new ArrayList<DataSourceHandle>( report.getAllDataSources( ) ),
				storages,
				files,
				dir.getPath( ) );
		String id = repository.getDatamartStorage( "sales" ).getUniqueId( );
		assertEquals( 1, storages.size( ) );
		// The opened archive is closed before the file is checked, and before the second
		// repository opens the same file.
		files.get( 0 ).close( );
		assertTrue( new File( dir, "sales" ).isFile( ) );

		// Only files is emptied. The second call finds the existing "sales" file and must report
		// the same unique id, so the storage is reused rather than recreated.
		files.clear( );
		repository = DataMartUtil.createDataMartRepository( new ArrayList<DataSourceHandle>( report.getAllDataSources( ) ),
				storages,
				files,
				dir.getPath( ) );
		assertEquals( id, repository.getDatamartStorage( "sales" ).getUniqueId( ) );
		files.get( 0 ).close( );
	}

	@Test
	public void transientStorageIsCreatedClosedAndReopened( ) throws Exception
	{
		File file = File.createTempFile( "transient", ".datamart" );
		file.deleteOnExit( );
		// Creating with the data mart gives a fresh unique id and writes a "/design" entry, which
		// the reopen below checks for.
		DataMartStorage storage = TransientDataMartStorage.create( file.getPath( ),
				"rw",
				dataMart );
		String id = storage.getUniqueId( );
		IDataMartDesign design = DataMartUtil.createDataMartDesign( dataMart );
		// Whatever name is asked for, the repository hands out the same storage and the same
		// design. The storage is wrapped with security on until enableSecurity(false) is called.
		TransientDataMartRepository repository = new TransientDataMartRepository( storage,
				design );
		assertTrue( ( (SecuredDataMartStorage) repository.getDatamartStorage( "any" ) ).isSecurityEnabled( ) );
		repository.enableSecurity( false );
		assertFalse( ( (SecuredDataMartStorage) repository.getDatamartStorage( "any" ) ).isSecurityEnabled( ) );
		assertEquals( id, repository.getDatamartStorage( "any" ).getUniqueId( ) );
		assertSame( design, repository.getDatamartDesign( "any" ) );
		// The storage is closed before the same path is reopened read-only.
		storage.close( );

		DataMartStorage reopened = TransientDataMartStorage.open( file.getPath( ),
				"r" );
		assertEquals( id, reopened.getUniqueId( ) );
		assertTrue( reopened.getArchive( ).exists( "/design" ) );
		reopened.close( );
		// Creating again over the same file without a data mart gives a different unique id, so
		// create does not keep the old one.
		assertNotEquals( id, TransientDataMartStorage.create( file.getPath( ), "rw" ).getUniqueId( ) );
	}

	@Test
	public void openRefusesArchiveThatIsNotADataMart( ) throws Exception
	{
		File file = File.createTempFile( "other", ".archive" );
		file.deleteOnExit( );
		// An archive whose only entry is "core" can be opened as a compound archive but is not a
		// data mart storage. open must fail with a DataException whose message names
		// DataMartStorage.
		ArchiveFile archive = new ArchiveFile( file.getPath( ), "rw" );
		archive.createEntry( "core" ).close( );
		archive.close( );
		try
		{
			TransientDataMartStorage.open( file.getPath( ), "r" );
			fail( );
		}
		catch ( DataException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).contains( "Could not load DataMartStorage" ) );
		}
	}
}
