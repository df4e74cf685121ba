/*
 * Builds the linked-model setting for the push-down and trimming tests. It fills an in-memory
 * Derby database, refreshes the data sets' metadata, and builds the model with its links,
 * categories, drill path and security. It then builds a report whose data mart data source feeds a
 * repository in a temporary directory. Fields are public so tests can edit links or aliases and
 * call adapt again, and sessions get the repository through the app context that context builds.
 */
package com.obvivio.birt.data.test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.LinkedDataModelAdapter;
import org.eclipse.birt.report.data.adapter.impl.ModelAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.host.DataContext;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.report.model.api.AliasDataSetHandle;
import com.obvivio.birt.report.model.api.CategoryColumnHandle;
import com.obvivio.birt.report.model.api.CategoryHandle;
import com.obvivio.birt.report.model.api.ColumnLinkHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataObjectElementFactory;
import com.obvivio.birt.report.model.api.DrillPathHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.birt.report.model.api.RuleConditionHandle;
import com.obvivio.birt.report.model.api.SecurityAssignmentHandle;
import com.obvivio.birt.report.model.api.SecurityModelHandle;
import com.obvivio.birt.report.model.api.SecurityRuleHandle;

/**
 * A data mart over three Derby tables in a chain, CUSTOMER - ORDERS -
 * PRODUCT, with the linked data model "sales" of alias data sets named like
 * their data sets: customers and orders linked on CID and on REGION, orders
 * and products on PID; categories Customer
 * (NAME, and the computed BIG) and Product (PNAME); a drill path; a security
 * model. A report refers to it through the data mart data source "mart".
 */
public class LinkedModelFixture
{

	public DataMartHandle dataMart;
	public LinkedDataModelHandle model;
	public AliasDataSetHandle customers, orders, products;
	public ReportDesignHandle report;
	public DataMartDataSourceHandle source;
	/**
	 * Gets its data mart repository at the end of the constructor; context passes it to sessions
	 * through the app context.
	 */
	public DataContext dataContext = new DataContext( );
	/**
	 * Collects the archive files that the repository opens.
	 */
	public List<IArchiveFile> archives = new ArrayList<IArchiveFile>( );

	public LinkedModelFixture( String db ) throws Exception
	{
		// Each fixture needs its own database name: the tables are created here, and an in-memory
		// Derby database lives for the whole JVM.
		DerbyFixture.createDatabase( db,
				"CREATE TABLE CUSTOMER (CID INT, NAME VARCHAR(20), REGION VARCHAR(10))",
				"CREATE TABLE ORDERS (OID INT, CID INT, REGION VARCHAR(10), PID INT, QTY INT)",
				"CREATE TABLE PRODUCT (PID INT, PNAME VARCHAR(20), PRICE INT)",
				"INSERT INTO CUSTOMER VALUES (1, 'ann', 'east'), (2, 'bob', 'west')",
				"INSERT INTO ORDERS VALUES (10, 1, 'east', 100, 3), (11, 2, 'west', 101, 7)",
				"INSERT INTO PRODUCT VALUES (100, 'pen', 2), (101, 'ink', 9)" );
		dataMart = DataMartFixture.dataMart( db,
				"customers", "select CID, NAME, REGION from CUSTOMER",
				"orders", "select OID, CID, REGION, PID, QTY from ORDERS",
				"products", "select PID, PNAME, PRICE from PRODUCT" );
		// Every data set's metadata is refreshed so its cached result set exists. column reads
		// that result set and throws when it cannot find a name.
		DataRequestSession session = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				dataMart ) );
		for ( Object set : dataMart.getAllDataSets( ) )
			session.refreshMetaData( (DataSetHandle) set );
		session.shutdown( );

		// Each alias carries its data set's name, so "orders" names both the alias and the data
		// set.
		model = new LinkedDataModelHandle( "sales", dataMart );
		customers = new AliasDataSetHandle( "customers", dataMart.findDataSet( "customers" ) );
		orders = new AliasDataSetHandle( "orders", dataMart.findDataSet( "orders" ) );
		products = new AliasDataSetHandle( "products", dataMart.findDataSet( "products" ) );
		model.getAliasDataSets( ).addAll( Arrays.asList( customers, orders, products ) );
		// The order matters because tests replace or remove links by index: 0 and 1 are the
		// customers–orders keys, 2 is orders–products.
		model.getColumnLinks( ).add( link( customers, "CID", orders, "CID" ) );
		model.getColumnLinks( ).add( link( customers, "REGION", orders, "REGION" ) );
		model.getColumnLinks( ).add( link( orders, "PID", products, "PID" ) );
		CategoryHandle customer = new CategoryHandle( "Customer" );
		customer.getCategoryColumns( ).add( new CategoryColumnHandle( "NAME", customers, column( customers, "NAME" ) ) );
		// BIG is an expression over the data mart rather than a column of one alias. With the QTY
		// values 3 and 7, it is false for order 10 and true for order 11.
		customer.getCategoryColumns( ).add( new CategoryColumnHandle( "BIG",
				dataMart,
				new Expression( "dataSetRow[\"QTY\"] > 5", "javascript" ),
				"boolean" ) );
		CategoryHandle product = new CategoryHandle( "Product" );
		product.getCategoryColumns( ).add( new CategoryColumnHandle( "PNAME", products, column( products, "PNAME" ) ) );
		model.getCategories( ).addAll( Arrays.asList( customer, product ) );
		model.getDrillPaths( ).add( new DrillPathHandle( "geo", Arrays.asList( "REGION", "NAME" ) ) );
		SecurityModelHandle security = new SecurityModelHandle( );
		security.getRules( ).add( new SecurityRuleHandle( "east",
				new Expression( "row[\"REGION\"] == 'east'", "javascript" ) ) );
		// Row scope on REGION for category Customer, limited by the rule east.
		SecurityAssignmentHandle assignment = new SecurityAssignmentHandle( "Customer", "REGION", "row" );
		assignment.addCondition( new RuleConditionHandle( "east" ) );
		security.getAssignments( ).add( assignment );
		model.setSecurityModel( security );
		dataMart.getAllLinkedDataModels( ).add( model );

		report = ReportFixture.newDesign( );
		source = new DataObjectElementFactory( report ).newDataMartDataSource( "mart" );
		source.setDataMart( dataMart );
		source.setDataMartURL( "mart.data" );
		source.setAccessType( "shared" );
		source.setDataMartVersion( 2 );
		report.getDataSources( ).add( source );
		File dir = Files.createTempDirectory( "marts" ).toFile( );
		// Built from the report's data sources; opened archives go into archives, and the storages
		// list is not kept.
		dataContext.setDataMartRepository( DataMartUtil.createDataMartRepository( new ArrayList<DataSourceHandle>( report.getAllDataSources( ) ),
				new ArrayList<IDataMartStorage>( ),
				archives,
				dir.getPath( ) ) );
	}

	public static ResultSetColumnHandle column( AliasDataSetHandle alias,
			String name )
	{
		// Searches the origin data set's cached result set, so metadata must already be refreshed.
		// Throws IllegalArgumentException with the name when no column matches exactly.
		Iterator it = alias.getOriginDataSet( )
				.getCachedMetaDataHandle( )
				.getResultSet( )
				.iterator( );
		while ( it.hasNext( ) )
		{
			ResultSetColumnHandle column = (ResultSetColumnHandle) it.next( );
			if ( column.getColumnName( ).equals( name ) )
				return column;
		}
		throw new IllegalArgumentException( name );
	}

	public static ColumnLinkHandle link( AliasDataSetHandle left,
			String leftColumn, AliasDataSetHandle right, String rightColumn )
	{
		// Each column is looked up in its own alias's origin data set.
		return new ColumnLinkHandle( left,
				column( left, leftColumn ),
				right,
				column( right, rightColumn ) );
	}

	/**
	 * The linked data set design of the model, adapted in the context.
	 */
	public LinkedDataSetDesign adapt( DataSessionContext context )
			throws Exception
	{
		// Each call opens a new session and casts its model adaptor to ModelAdapter, so the design
		// reflects the model as it stands at that moment.
		return (LinkedDataSetDesign) LinkedDataModelAdapter.adaptLinkedDataSetDesign( source,
				model,
				context,
				(ModelAdapter) DataRequestSession.newSession( context ).getModelAdaptor( ) );
	}

	/**
	 * A session context on the report, in the given mode, whose app context
	 * hands in the data context.
	 */
	public DataSessionContext context( int mode ) throws Exception
	{
		// dataContext goes under the IDataContext class name, and this map replaces the context's
		// app context.
		DataSessionContext context = new DataSessionContext( mode, report );
		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( IDataContext.class.getName( ), dataContext );
		context.setAppContext( appContext );
		return context;
	}
}
