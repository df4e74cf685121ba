/*
 * Runs a walk-through of the data-mart library against an in-memory Derby database. It seeds three
 * small tables, then builds a data mart of three JDBC data sets with hidden parameters and a
 * linked data model carrying links, a category, a drill path and a security model. It hands that
 * mart to each utility and adapter in turn and prints what comes back. Later steps reuse objects
 * built in earlier ones: the mart, its adapted design, the report with its mart data source, the
 * repository and the session context. The steps therefore must run in order, and the sessions,
 * archives and platform are closed at the end.
 */
package com.obvivio.birt.data.example;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.adapter.LinkedDataSetJoinPushDownUtil;
import com.obvivio.birt.data.adapter.QueryTrimmingUtil;
import com.obvivio.birt.data.adapter.SecurityModelAdapterUtil;
import com.obvivio.birt.data.adapter.TransientDataMartRepository;
import com.obvivio.birt.data.adapter.TransientDataMartStorage;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.derivedDataSet.UnionCalculatorFactory;
import com.obvivio.birt.data.host.DataContext;
import com.obvivio.birt.data.host.PushDownFilterDeclarations;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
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

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataSetInterceptorContext;
import org.eclipse.birt.report.data.adapter.impl.LinkedDataModelAdapter;
import org.eclipse.birt.report.data.adapter.impl.MetaDataPopulator;
import org.eclipse.birt.report.data.adapter.impl.ModelAdapter;
import org.eclipse.birt.report.data.adapter.impl.OptimizableFilterDefinition;
import org.eclipse.birt.report.data.adapter.impl.OptionalFilterDefinition;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;

import com.ibm.icu.util.ULocale;

/**
 * Does the part of the product's host: builds a data mart over an in-memory
 * Derby database with the model stand-ins, then calls each feature of the
 * library and prints what it gives.
 */
public class DataObjectsExample
{

	/**
	 * Used both by Class.forName for direct JDBC and as the ODA driver class, so the seeding
	 * connection and every ODA data source reach the same database.
	 */
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * The memory: subprotocol keeps the database inside this JVM, and create=true makes it on
	 * first connect; the tables seeded here stay visible to the ODA sources only while the process
	 * runs.
	 */
	private static final String URL = "jdbc:derby:memory:example;create=true";
	/**
	 * ODA extension id of the JDBC data source, given to both the mart's source and the filter
	 * report's source.
	 */
	private static final String JDBC = "org.eclipse.birt.report.data.oda.jdbc";
	/**
	 * Data set type of every JDBC data set built here, and the data set id passed to the push-down
	 * call in step 10.
	 */
	private static final String JDBC_SET = "org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet";

	/**
	 * Push-down declarations are registered, then the design engine and platform are started,
	 * before any design element or session is made; every step below relies on that setup.
	 */
	public static void main( String[] args ) throws Exception
	{
		// the host: push-down driver declarations, design engine, platform
		PushDownFilterDeclarations.register( );
		new DesignEngine( new DesignConfig( ) );
		Platform.startup( new PlatformConfig( ) );

		step( "1. Derby database: CUSTOMER, ORDERS, PRODUCT" );
		// Loads the driver class so that DriverManager can resolve the Derby URL.
		Class.forName( DRIVER );
		// Closing the connection and statement after seeding does not drop the data, because an
		// in-memory Derby database lives until the JVM ends or the database is shut down.
		try ( Connection conn = DriverManager.getConnection( URL );
				Statement st = conn.createStatement( ) )
		{
			st.execute( "CREATE TABLE CUSTOMER (CID INT, NAME VARCHAR(20), REGION VARCHAR(10))" );
			st.execute( "CREATE TABLE ORDERS (OID INT, CID INT, PID INT, QTY INT)" );
			st.execute( "CREATE TABLE PRODUCT (PID INT, PNAME VARCHAR(20), PRICE INT)" );
			st.execute( "INSERT INTO CUSTOMER VALUES (1, 'ann', 'east'), (2, 'bob', 'west'), (3, 'cid', 'east')" );
			// With these rows, QTY is 3, 7 and 1 for orders 10, 11 and 12, so a filter of QTY >= 3
			// keeps 10/3 and 11/7, and QTY > 5 keeps only order 11.
			st.execute( "INSERT INTO ORDERS VALUES (10, 1, 100, 3), (11, 2, 101, 7), (12, 3, 100, 1)" );
			st.execute( "INSERT INTO PRODUCT VALUES (100, 'pen', 2), (101, 'ink', 9)" );
		}

		step( "2. Data mart over three JDBC data sets, with a linked data model" );
		DataMartHandle dataMart = DataMartHandle.create( ULocale.ENGLISH );
		ElementFactory factory = dataMart.getElementFactory( );
		// The source is named derby, and the dataSet helper binds each set to that name, so the
		// two must stay equal.
		OdaDataSourceHandle jdbc = factory.newOdaDataSource( "derby", JDBC );
		jdbc.setProperty( "odaDriverClass", DRIVER );
		jdbc.setProperty( "odaURL", URL );
		dataMart.getDataSources( ).add( jdbc );
		OdaDataSetHandle customers = dataSet( dataMart, "customers", "select CID, NAME, REGION from CUSTOMER" );
		OdaDataSetHandle orders = dataSet( dataMart, "orders", "select OID, CID, PID, QTY from ORDERS" );
		OdaDataSetHandle products = dataSet( dataMart, "products", "select PID, PNAME, PRICE from PRODUCT" );
		// Hidden scalar parameter whose constant default is 2; it reappears in the defaults map
		// printed in step 3.
		ScalarParameterHandle minQty = factory.newScalarParameter( "minQty" );
		minQty.setHidden( true );
		minQty.setDefaultValueList( Arrays.asList( new Expression( "2", "constant" ) ) );
		dataMart.getParameters( ).add( minQty );
		// Hidden dynamic filter parameter whose default is a whole condition, not a single value.
		DynamicFilterParameterHandle regionFilter = factory.newDynamicFilterParameter( "regionFilter" );
		regionFilter.setHidden( true );
		regionFilter.setDefaultValueList( Arrays.asList( new Expression( "[REGION] = \"east\"", "constant" ) ) );
		dataMart.getParameters( ).add( regionFilter );
		// A throw-away session caches the result-set metadata of each data set. The column helper
		// reads that cache, so this must run before the links and categories below are built, or
		// their column lookups would come back null.
		DataRequestSession metaSession = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				dataMart ) );
		for ( Object set : dataMart.getAllDataSets( ) )
			metaSession.refreshMetaData( (DataSetHandle) set );
		metaSession.shutdown( );

		// Named sales and added to the mart only at the end of this step; that is why findDataSet
		// can resolve sales in step 3.
		LinkedDataModelHandle model = new LinkedDataModelHandle( "sales", dataMart );
		AliasDataSetHandle c = new AliasDataSetHandle( "customers", customers );
		AliasDataSetHandle o = new AliasDataSetHandle( "orders", orders );
		AliasDataSetHandle p = new AliasDataSetHandle( "products", products );
		model.getAliasDataSets( ).addAll( Arrays.asList( c, o, p ) );
		// Chains the three aliases: customers to orders on CID, and orders to products on PID.
		model.getColumnLinks( ).add( new ColumnLinkHandle( c, column( c, "CID" ), o, column( o, "CID" ) ) );
		model.getColumnLinks( ).add( new ColumnLinkHandle( o, column( o, "PID" ), p, column( p, "PID" ) ) );
		CategoryHandle category = new CategoryHandle( "Customer" );
		// The Customer category draws NAME from customers and PNAME from products, so it spans
		// both ends of the link chain.
		category.getCategoryColumns( ).add( new CategoryColumnHandle( "NAME", c, column( c, "NAME" ) ) );
		category.getCategoryColumns( ).add( new CategoryColumnHandle( "PNAME", p, column( p, "PNAME" ) ) );
		model.getCategories( ).add( category );
		model.getDrillPaths( ).add( new DrillPathHandle( "geo", Arrays.asList( "REGION", "NAME" ) ) );
		// The rule is declared once by name. The assignment on category Customer, column REGION
		// and scope row refers to it through RuleConditionHandle, so the two names must match.
		SecurityModelHandle security = new SecurityModelHandle( );
		security.getRules( ).add( new SecurityRuleHandle( "eastOnly",
				new Expression( "row[\"REGION\"] == 'east'", "javascript" ) ) );
		SecurityAssignmentHandle assignment = new SecurityAssignmentHandle( "Customer", "REGION", "row" );
		assignment.addCondition( new RuleConditionHandle( "eastOnly" ) );
		security.getAssignments( ).add( assignment );
		model.setSecurityModel( security );
		dataMart.getAllLinkedDataModels( ).add( model );
		// These counts are taken before the derived union data set is added to the mart in step
		// 11.
		print( "data sets", dataMart.getAllDataSets( ).size( ) + ", linked data models: "
				+ dataMart.getAllLinkedDataModels( ).size( ) );

		step( "3. DataMartUtil" );
		// Orders names a data set and sales a linked data model, so both lookups go through the
		// same call. The third name matches neither, and whatever the call returns for it is
		// printed as is.
		print( "findDataSet(orders)", DataMartUtil.findDataSet( "orders", dataMart ).getClass( ).getSimpleName( ) );
		print( "findDataSet(sales)", DataMartUtil.findDataSet( "sales", dataMart ).getClass( ).getSimpleName( ) );
		print( "findDataSet(nothing)", DataMartUtil.findDataSet( "nothing", dataMart ) );
		// This adapted design is reused by the transient repository in step 4 and by the join
		// push-down in step 8.
		IDataMartDesign dataMartDesign = DataMartUtil.createDataMartDesign( dataMart );
		Map<String, String> defaults = new HashMap<String, String>( );
		// Each hidden parameter maps to a list of default expressions; only the first text is
		// kept, so each list is expected to be non-empty.
		for ( Map.Entry<String, List<org.eclipse.birt.data.engine.api.IScriptExpression>> e : dataMartDesign.getHidenParameterIterator( )
				.entrySet( ) )
			defaults.put( e.getKey( ), e.getValue( ).get( 0 ).getText( ) );
		print( "hidden parameter defaults", defaults );
		// A separate report design hosts the data source that points at the mart; the linked-model
		// adaptation and the repository are built from this report, not from the mart.
		ReportDesignHandle report = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		// The name mart given here is the key the repository is queried with below.
		DataMartDataSourceHandle martSource = new DataObjectElementFactory( report ).newDataMartDataSource( "mart" );
		martSource.setDataMart( dataMart );
		martSource.setDataMartURL( "sales.datamart" );
		martSource.setAccessType( "shared" );
		report.getDataSources( ).add( martSource );
		// The temporary directory is where the repository may place storages. Archives it opens
		// are collected in the archives list, and each is closed at shutdown.
		File dir = Files.createTempDirectory( "datamarts" ).toFile( );
		List<IArchiveFile> archives = new ArrayList<IArchiveFile>( );
		IDataMartRepository repository = DataMartUtil.createDataMartRepository( new ArrayList<DataSourceHandle>( report.getAllDataSources( ) ),
				new ArrayList<IDataMartStorage>( ),
				archives,
				dir.getPath( ) );
		// Looks the storage up by the data source name, not by the mart's URL.
		print( "repository storage id of mart", repository.getDatamartStorage( "mart" ).getUniqueId( ) );

		step( "4. TransientDataMartStorage and TransientDataMartRepository" );
		File transientFile = new File( dir, "transient.datamart" );
		// The storage is created in read-write mode, then closed before being reopened read-only.
		// Comparing the two printed ids tests the IDataMartStorage promise that the id stays the
		// same across openings.
		DataMartStorage storage = TransientDataMartStorage.create( transientFile.getPath( ), "rw", dataMart );
		TransientDataMartRepository transientRepository = new TransientDataMartRepository( storage, dataMartDesign );
		// The name passed here is any, not mart; the transient repository is built around the one
		// storage it was given.
		print( "transient storage id", transientRepository.getDatamartStorage( "any" ).getUniqueId( ) );
		storage.close( );
		DataMartStorage reopened = TransientDataMartStorage.open( transientFile.getPath( ), "r" );
		print( "reopened storage id", reopened.getUniqueId( ) );
		reopened.close( );

		step( "5. SecurityModelAdapterUtil" );
		// Turns the design-time security handle into the API model. For the one assignment built
		// above, this prints Customer.REGION with its scope and a condition count of 1.
		SecurityModel securityModel = SecurityModelAdapterUtil.adaptSecurityModel( security );
		for ( SecurityAssignment a : securityModel.getAssignments( ) )
			print( "assignment", a.getCategory( ) + "." + a.getColumn( ) + " " + a.getScope( ) + ", conditions: "
					+ a.getCondition( ).getConditions( ).size( ) );

		step( "6. LinkedDataModelAdapter.adaptLinkedDataSetDesign" );
		// The repository travels to the data engine inside the app context, keyed by the full name
		// of IDataContext, so the adapters can reach the mart storages.
		DataContext dataContext = new DataContext( );
		dataContext.setDataMartRepository( repository );
		DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, report );
		Map<String, Object> appContext = new HashMap<String, Object>( );
		appContext.put( IDataContext.class.getName( ), dataContext );
		context.setAppContext( appContext );
		DataRequestSession session = DataRequestSession.newSession( context );
		// The adapter needs both the mart data source and the model, plus the session's model
		// adapter. The result is cast to LinkedDataSetDesign to reach the alias definitions,
		// links, category map and query plan.
		LinkedDataSetDesign linkedDesign = (LinkedDataSetDesign) LinkedDataModelAdapter.adaptLinkedDataSetDesign( martSource,
				model,
				context,
				(ModelAdapter) session.getModelAdaptor( ) );
		List<String> aliases = new ArrayList<String>( );
		for ( IAliasDataSetDefinition dataSet : linkedDesign.getLinkedDataModelDefinition( ).getDataSets( ) )
			aliases.add( dataSet.getName( ) );
		print( "model id", linkedDesign.getLinkedDataModelDefinition( ).getId( ) );
		print( "alias data sets", aliases + ", links: "
				+ linkedDesign.getLinkedDataModelDefinition( ).getLinks( ).size( ) );
		print( "categories", linkedDesign.getCategoryToAliasColumMap( ).size( ) + " columns, data source "
				+ linkedDesign.getDataSource( ) + ", access " + linkedDesign.getAccessType( ) );

		step( "7. QueryTrimmingUtil on a query over the linked data set" );
		QueryDefinition linkedQuery = new QueryDefinition( );
		linkedQuery.setName( "customersAndOrders" );
		// Push-down is turned off in the query hints, so the join optimization in step 8 works on
		// the query as written.
		linkedQuery.getQueryExecutionHints( ).setEnablePushDown( false );
		linkedQuery.addBinding( new Binding( "NAME", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		// One binding names a bare column and the other an alias-qualified one, orders.QTY, so the
		// printed set shows how each form is reported.
		linkedQuery.addBinding( new Binding( "QTY", new ScriptExpression( "dataSetRow[\"orders.QTY\"]" ) ) );
		print( "referred data set rows", QueryTrimmingUtil.findDataSetColumnInQuery( linkedQuery ) );

		step( "8. LinkedDataSetJoinPushDownUtil.optimizeJoinPushDown" );
		List<String> finalDataSets = new ArrayList<String>( );
		// The two true flags, the empty maps and lists, and a fresh interceptor context are passed
		// in. finalDataSets is filled by the call, and the boolean tells whether the linked design
		// was changed.
		boolean changed = new LinkedDataSetJoinPushDownUtil( ).optimizeJoinPushDown( dataMartDesign,
				dataMart,
				context,
				linkedDesign,
				new HashMap<String, Object>( ),
				linkedQuery,
				linkedDesign.getDataMartParameters( ),
				true,
				true,
				finalDataSets,
				new ArrayList<String>( ),
				new DataSetInterceptorContext( ) );
		List<String> optimized = new ArrayList<String>( );
		// The optimized model is looked up by the query's name, so this string must equal the name
		// set on the query in step 7.
		for ( IAliasDataSetDefinition dataSet : linkedDesign.getOptimizedDataModel( "customersAndOrders" )
				.getDataSets( ) )
			optimized.add( dataSet.getName( ) );
		print( "changed", changed + ", data sets kept: " + optimized + ", query plan of "
				+ linkedDesign.getQueryPlanModel( ).getDataModel( ).getName( ) );

		step( "9. OptionalFilterDefinition populated from a parameter value" );
		// A separate report with its own Derby source and orders set gives the filters a plain
		// data set, apart from the mart.
		ReportDesignHandle filterReport = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		OdaDataSourceHandle filterSource = filterReport.getElementFactory( ).newOdaDataSource( "derby", JDBC );
		filterSource.setProperty( "odaDriverClass", DRIVER );
		filterSource.setProperty( "odaURL", URL );
		filterReport.getDataSources( ).add( filterSource );
		OdaDataSetHandle filterSet = filterReport.getElementFactory( ).newOdaDataSet( "orders", JDBC_SET );
		filterSet.setDataSource( "derby" );
		filterSet.setQueryText( "select OID, CID, PID, QTY from ORDERS" );
		filterReport.getDataSets( ).add( filterSet );
		DynamicFilterParameterHandle qtyFilter = filterReport.getElementFactory( ).newDynamicFilterParameter( "qtyFilter" );
		filterReport.getParameters( ).add( qtyFilter );
		// The handle's own condition is an is-true test with no operand. The optional filter built
		// below takes its real condition from the qtyFilter parameter.
		FilterConditionHandle optionalHandle = addFilter( filterSet, "row[\"QTY\"]", "is-true", null );
		DataSessionContext filterContext = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, filterReport );
		DataRequestSession filterSession = DataRequestSession.newSession( filterContext );
		OptionalFilterDefinition optional = new OptionalFilterDefinition( filterSession.getModelAdaptor( ),
				optionalHandle,
				qtyFilter,
				filterContext,
				false );
		// The parameter value is read from the script context under params, keyed by the dynamic
		// parameter's name; the display text is null.
		ScriptContext cx = new ScriptContext( );
		Map<String, ParameterAttribute> params = new HashMap<String, ParameterAttribute>( );
		params.put( "qtyFilter", new ParameterAttribute( "[QTY] >= 3", null ) );
		cx.setAttribute( "params", params );
		optional.populate( cx );
		QueryDefinition ordersQuery = new QueryDefinition( );
		ordersQuery.setDataSetName( "orders" );
		ordersQuery.addBinding( new Binding( "OID", new ScriptExpression( "dataSetRow[\"OID\"]" ) ) );
		ordersQuery.addBinding( new Binding( "QTY", new ScriptExpression( "dataSetRow[\"QTY\"]" ) ) );
		// The optional filter is added only after populate, so the query carries the condition
		// read from the parameter.
		ordersQuery.addFilter( optional );
		// The source and data set must be defined in the session before the query is prepared.
		// Given step 1's rows, the expected output is 10/3 and 11/7.
		filterSession.defineDataSource( filterSession.getModelAdaptor( ).adaptDataSource( filterSource ) );
		filterSession.defineDataSet( filterSession.getModelAdaptor( ).adaptDataSet( filterSet ) );
		print( "active", optional.active( ) + ", orders with [QTY] >= 3: " + rows( filterSession, ordersQuery, "OID", "QTY" ) );

		step( "10. OptimizableFilterDefinition push-down" );
		// A second filter on the same data set; addFilter returns the newest handle, so this one
		// is the gt filter and not the earlier is-true filter.
		FilterConditionHandle pushHandle = addFilter( filterSet, "row[\"QTY\"]", "gt", "5" );
		pushHandle.setExtensionExprId( "gt" );
		OptimizableFilterDefinition pushable = new OptimizableFilterDefinition( filterSession.getModelAdaptor( ),
				pushHandle,
				true );
		ColumnDefinition qty = new ColumnDefinition( "QTY" );
		qty.setDataType( DataType.INTEGER_TYPE );
		// The same map serves as both the data-set column map and the valid-binding map, with QTY
		// typed as an integer. No validation context is given, and row mode is on.
		Map<String, ColumnOrExpressionVariable> columns = new HashMap<String, ColumnOrExpressionVariable>( );
		columns.put( "QTY", new ColumnOrExpressionVariable( qty ) );
		print( "ODA filter", pushable.getOptimizedFilterExpression( JDBC,
				JDBC_SET,
				PushDownFilterDeclarations.EXTENSION_ID,
				columns,
				columns,
				null,
				filterContext.getDataEngineContext( ),
				true ) );

		step( "11. Columns of a derived data set (union of customers and orders)" );
		// Union over customers and orders, computed by the calculator that
		// UnionCalculatorFactory's extension supplies. It is added to the mart before its metadata
		// is read, so the input names are resolved against the mart.
		DerivedDataSetHandle union = factory.newDerivedDataSet( "everyone", UnionCalculatorFactory.EXTENSION_ID );
		union.addInputDataSets( "customers" );
		union.addInputDataSets( "orders" );
		dataMart.getDataSets( ).add( union );
		IResultMetaData meta = MetaDataPopulator.retrieveResultMetaData( union );
		List<String> names = new ArrayList<String>( );
		// Result metadata columns are indexed from 1 up to getColumnCount, inclusive.
		for ( int i = 1; i <= meta.getColumnCount( ); i++ )
			names.add( meta.getColumnName( i ) + ":" + meta.getColumnTypeName( i ) );
		print( "columns", names );

		step( "12. A query with BRE expressions, run by DataRequestSession" );
		// Both expressions get script id bre, so they are read as BRE text rather than JavaScript.
		ScriptExpression label = new ScriptExpression( "[NAME] & \" (\" & [REGION] & \")\"" );
		label.setScriptId( "bre" );
		// Of step 1's customers, ann and cid are in region east and have names, so two labelled
		// rows are expected.
		ScriptExpression east = new ScriptExpression( "IN([REGION], \"east\") AND NOT(ISNULL([NAME]))" );
		east.setScriptId( "bre" );
		QueryDefinition breQuery = new QueryDefinition( );
		breQuery.setDataSetName( "customers" );
		breQuery.addBinding( new Binding( "NAME", new ScriptExpression( "dataSetRow[\"NAME\"]" ) ) );
		breQuery.addBinding( new Binding( "REGION", new ScriptExpression( "dataSetRow[\"REGION\"]" ) ) );
		breQuery.addBinding( new Binding( "LABEL", label ) );
		breQuery.addFilter( new FilterDefinition( east ) );
		// This session runs against the mart, so the mart's derby source and customers set are
		// defined in it directly.
		DataRequestSession breSession = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				dataMart ) );
		breSession.defineDataSource( breSession.getModelAdaptor( ).adaptDataSource( jdbc ) );
		breSession.defineDataSet( breSession.getModelAdaptor( ).adaptDataSet( customers ) );
		print( "rows", rows( breSession, breQuery, "LABEL" ) );

		// The sessions and archives are closed first, and the platform is shut down last.
		session.shutdown( );
		filterSession.shutdown( );
		breSession.shutdown( );
		for ( IArchiveFile archive : archives )
			archive.close( );
		Platform.shutdown( );
	}

	/**
	 * Creates the data set through the mart's element factory with the JDBC select type, binds it
	 * to the derby source by name, and adds it to the mart. The new handle is returned for the
	 * alias and query steps.
	 */
	private static OdaDataSetHandle dataSet( DataMartHandle dataMart,
			String name, String query ) throws Exception
	{
		OdaDataSetHandle set = dataMart.getElementFactory( ).newOdaDataSet( name, JDBC_SET );
		set.setDataSource( "derby" );
		set.setQueryText( query );
		dataMart.getDataSets( ).add( set );
		return set;
	}

	/**
	 * Linear search of the origin data set's cached result-set columns by exact name, returning
	 * null when none matches. It only finds columns once metadata has been refreshed.
	 */
	private static ResultSetColumnHandle column( AliasDataSetHandle alias,
			String name )
	{
		Iterator it = alias.getOriginDataSet( ).getCachedMetaDataHandle( ).getResultSet( ).iterator( );
		while ( it.hasNext( ) )
		{
			ResultSetColumnHandle column = (ResultSetColumnHandle) it.next( );
			if ( column.getColumnName( ).equals( name ) )
				return column;
		}
		return null;
	}

	/**
	 * The operand is set only when value is non-null, so unary operators such as is-true get none.
	 * The last handle from the filters iterator is returned, taken as the filter just added.
	 */
	private static FilterConditionHandle addFilter( OdaDataSetHandle set,
			String expr, String operator, String value ) throws Exception
	{
		FilterCondition filter = new FilterCondition( );
		filter.setExpr( expr );
		filter.setOperator( operator );
		if ( value != null )
			filter.setValue1( value );
		set.addFilter( filter );
		FilterConditionHandle handle = null;
		for ( Iterator it = set.filtersIterator( ); it.hasNext( ); )
			handle = (FilterConditionHandle) it.next( );
		return handle;
	}

	/**
	 * Prepares and executes the query with no outer results. Each row's bindings, in the order
	 * given, are joined with a slash, so orders give entries like 10/3.
	 */
	private static List<String> rows( DataRequestSession session,
			QueryDefinition query, String... bindings ) throws Exception
	{
		List<String> rows = new ArrayList<String>( );
		IResultIterator it = session.prepare( query ).execute( null ).getResultIterator( );
		while ( it.next( ) )
		{
			List<String> values = new ArrayList<String>( );
			for ( String binding : bindings )
				values.add( it.getString( binding ) );
			rows.add( String.join( "/", values ) );
		}
		it.close( );
		return rows;
	}

	/**
	 * A blank line before each title separates the steps in the output.
	 */
	private static void step( String title )
	{
		System.out.println( );
		System.out.println( title );
	}

	/**
	 * Values are joined by string concatenation, so a null value prints as null.
	 */
	private static void print( String what, Object value )
	{
		System.out.println( "   " + what + ": " + value );
	}
}
