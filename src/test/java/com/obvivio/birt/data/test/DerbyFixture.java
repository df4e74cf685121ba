package com.obvivio.birt.data.test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.birt.core.framework.Platform;
import com.obvivio.birt.data.host.PushDownFilterDeclarations;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;

/**
 * Test data: an in-memory Derby database with a PRODUCT table, and the BIRT
 * JDBC data source and data sets over it.
 */
public class DerbyFixture
{

	public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	public static final String SOURCE_EXT = "org.eclipse.birt.report.data.oda.jdbc";
	public static final String SET_EXT = "org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet";

	/**
	 * Read and set only inside the synchronized startBirt.
	 */
	private static boolean started;

	/**
	 * Starts the platform and the design engine, once a JVM, with the
	 * declarations of the push-down ODA driver.
	 */
	public static synchronized void startBirt( ) throws Exception
	{
		if ( !started )
		{
			PushDownFilterDeclarations.register( );
			new DesignEngine( new DesignConfig( ) );
			Platform.startup( new PlatformConfig( ) );
			// Set only after all three steps succeed, so a failed start is tried again in full on
			// the next call.
			started = true;
		}
	}

	public static String url( String db )
	{
		// create=true makes Derby create the in-memory database on first connect. The same name in
		// the same JVM reaches the same database, tables included.
		return "jdbc:derby:memory:" + db + ";create=true";
	}

	/**
	 * Creates the database and runs the statements on it.
	 */
	public static void createDatabase( String db, String... statements )
			throws Exception
	{
		// Loads the embedded Derby driver before DriverManager looks for it.
		Class.forName( DRIVER );
		// Closing the connection keeps the in-memory database; its data lives until the JVM ends.
		try ( Connection conn = DriverManager.getConnection( url( db ) );
				Statement st = conn.createStatement( ) )
		{
			// Statements run one at a time, so a failing one throws after the earlier ones have
			// already run.
			for ( String sql : statements )
				st.execute( sql );
		}
	}

	/**
	 * PRODUCT(ID, NAME, CATEGORY, PRICE): 1 apple a 5, 2 pear a 15, 3 plum b
	 * 25, 4 fig b NULL.
	 */
	public static void createProducts( String db ) throws Exception
	{
		createDatabase( db,
				"CREATE TABLE PRODUCT (ID INT, NAME VARCHAR(20), CATEGORY VARCHAR(5), PRICE INT)",
				"INSERT INTO PRODUCT VALUES (1, 'apple', 'a', 5), (2, 'pear', 'a', 15), (3, 'plum', 'b', 25), (4, 'fig', 'b', NULL)" );
	}

	public static OdaDataSourceDesign dataSource( String name, String db )
			throws Exception
	{
		OdaDataSourceDesign source = new OdaDataSourceDesign( name );
		source.setExtensionID( SOURCE_EXT );
		source.addPublicProperty( "odaDriverClass", DRIVER );
		source.addPublicProperty( "odaURL", url( db ) );
		source.addPublicProperty( "odaUser", "" );
		return source;
	}

	public static OdaDataSetDesign dataSet( String name, String source,
			String query )
	{
		OdaDataSetDesign set = new OdaDataSetDesign( name );
		set.setDataSource( source );
		set.setExtensionID( SET_EXT );
		set.setQueryText( query );
		return set;
	}

	public static DataRequestSession presentationSession( ) throws Exception
	{
		// Starts the platform before the session that needs it.
		startBirt( );
		return DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
	}

	/**
	 * Runs the query and gives its rows, the bindings' values joined by ':'.
	 */
	public static List<String> rows( DataRequestSession session,
			QueryDefinition query, String... bindings ) throws Exception
	{
		IResultIterator it = session.prepare( query )
				.execute( null )
				.getResultIterator( );
		List<String> rows = new ArrayList<String>( );
		while ( it.next( ) )
		{
			List<String> values = new ArrayList<String>( );
			for ( String binding : bindings )
				values.add( it.getString( binding ) );
			rows.add( String.join( ":", values ) );
		}
		it.close( );
		// The session is shut down here, so callers cannot use it again.
		session.shutdown( );
		return rows;
	}
}
