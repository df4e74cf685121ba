/*
 * Checks that when a tabular cube is generated into a report document with data engine option 5,
 * the ACL expressions on the cube, dimension, level and measure, and the per-member ACL of the
 * level, are written to security streams in the document; with option 0 no such stream exists.
 * defineCube builds a design with a Derby-backed ODA data set and the cube, runs one cube query in
 * generation mode and finishes the archive. reader reopens that archive in presentation mode. The
 * security streams store ACLs as indexes into the name list of the ACL collection stream, so that
 * list is read first and passed to readHolder.
 */
package org.eclipse.birt.report.data.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularDimensionHandle;
import org.eclipse.birt.report.model.api.olap.TabularHierarchyHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureHandle;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.core.script.ScriptContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.data.test.DerbyFixture;

public class SecurityListenerTest
{

	/**
	 * Name of the expression property that holds the ACL of the cube, dimension, level and
	 * measure; member ACLs use the separate memberACLExpression.
	 */
	private static final String ACL = "ACLExpression";

	@BeforeClass
	public static void setUp( ) throws Exception
	{
		DerbyFixture.startBirt( );
		// Three rows; both east rows carry the same ACL 'u1,u2', which the member assertion relies
		// on.
		DerbyFixture.createDatabase( "acl",
				"CREATE TABLE SALES (REGION VARCHAR(10), AMOUNT INT, ACL VARCHAR(20))",
				"INSERT INTO SALES VALUES ('east', 10, 'u1,u2'), ('west', 20, 'u3'), ('east', 5, 'u1,u2')" );
	}

	private static Expression js( String text )
	{
		return new Expression( text, "javascript" );
	}

	private static TabularCubeHandle createCube( ReportDesignHandle design )
			throws Exception
	{
		ElementFactory f = design.getElementFactory( );
		OdaDataSourceHandle source = f.newOdaDataSource( "src", DerbyFixture.SOURCE_EXT );
		source.setProperty( "odaDriverClass", DerbyFixture.DRIVER );
		source.setProperty( "odaURL", DerbyFixture.url( "acl" ) );
		design.getDataSources( ).add( source );
		OdaDataSetHandle set = f.newOdaDataSet( "sales", DerbyFixture.SET_EXT );
		set.setDataSource( "src" );
		set.setQueryText( "select REGION, AMOUNT, ACL from SALES" );
		design.getDataSets( ).add( set );

		TabularCubeHandle cube = f.newTabularCube( "cube" );
		cube.setDataSet( set );
		design.getCubes( ).add( cube );
		// A comma-separated list: the document stores it split and upper-cased, as cube[ADMIN,
		// SALES].
		cube.setExpressionProperty( ACL, js( "'admin,sales'" ) );
		TabularDimensionHandle dim = f.newTabularDimension( "dim" );
		cube.add( CubeHandle.DIMENSIONS_PROP, dim );
		dim.setExpressionProperty( ACL, js( "'admin'" ) );
		// The hierarchy at index 0 of the new dimension is named "hier" and made the default, so
		// the query's createHierarchy("hier") matches it.
		TabularHierarchyHandle hier = (TabularHierarchyHandle) dim.getContent( DimensionHandle.HIERARCHIES_PROP,
				0 );
		hier.setName( "hier" );
		dim.setDefaultHierarchy( hier );
		TabularLevelHandle level = f.newTabularLevel( dim, "REGION" );
		level.setColumnName( "REGION" );
		level.setDataType( DesignChoiceConstants.COLUMN_DATA_TYPE_STRING );
		hier.add( HierarchyHandle.LEVELS_PROP, level );
		level.setExpressionProperty( ACL, js( "'geo'" ) );
		// Evaluated per data set row from the ACL column, giving each member entry its own list,
		// such as east[U1, U2].
		level.setExpressionProperty( "memberACLExpression", js( "dataSetRow[\"ACL\"]" ) );
		TabularMeasureGroupHandle group = f.newTabularMeasureGroup( "group" );
		cube.add( CubeHandle.MEASURE_GROUPS_PROP, group );
		TabularMeasureHandle measure = f.newTabularMeasure( "AMOUNT" );
		measure.setMeasureExpression( "dataSetRow[\"AMOUNT\"]" );
		measure.setFunction( DesignChoiceConstants.MEASURE_FUNCTION_SUM );
		group.add( MeasureGroupHandle.MEASURES_PROP, measure );
		measure.setExpressionProperty( ACL, js( "'finance'" ) );
		return cube;
	}

	private static File defineCube( int option ) throws Exception
	{
		// Each call starts a new design session, so the two tests share no design state.
		ReportDesignHandle design = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		TabularCubeHandle cube = createCube( design );
		File file = File.createTempFile( "acl", ".rptdocument" );
		file.deleteOnExit( );
		ArchiveWriter writer = new ArchiveWriter( file.getAbsolutePath( ) );
		DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_GENERATION,
				design );
		context.setDocumentWriter( writer );
		// Only option 5 makes the document hold the security streams, as the two tests show; 0
		// leaves them out.
		context.getDataEngineContext( ).setDataEngineOption( option );
		DataRequestSession session = DataRequestSession.newSession( context );
		session.defineCube( cube );
		// the host materializes the cube when a query on it runs
		CubeQueryDefinition query = new CubeQueryDefinition( "cube" );
		query.createEdge( ICubeQueryDefinition.ROW_EDGE )
				.createDimension( "dim" )
				.createHierarchy( "hier" )
				.createLevel( "REGION" );
		query.createMeasure( "AMOUNT" );
		// The result is not used; the query runs for its side effect of generating the cube into
		// the document.
		session.execute( session.prepare( query ), null, context.getDataEngineContext( ).getScriptContext( ) );
		// The session is shut down before the archive is finished, and only then is the file
		// returned for reading.
		session.shutdown( );
		writer.finish( );
		return file;
	}

	private static DataEngineContext reader( File file ) throws Exception
	{
		// No design is given, since this context only reads streams back from the finished
		// document.
		DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_PRESENTATION );
		context.setDocumentReader( new ArchiveReader( file.getAbsolutePath( ) ) );
		return context.getDataEngineContext( );
	}

	/**
	 * Reads a name and its ACL indexes, as names.
	 */
	private static String readHolder( DataInputStream in, List<String> aclNames )
			throws Exception
	{
		// Layout: a name, a count, then that many ints, each an index into aclNames; with indexes
		// for ADMIN and SALES, the cube holder reads as "cube[ADMIN, SALES]".
		String name = IOUtil.readString( in );
		int count = IOUtil.readInt( in );
		List<String> acls = new ArrayList<String>( );
		for ( int i = 0; i < count; i++ )
			acls.add( aclNames.get( IOUtil.readInt( in ) ) );
		return name + acls;
	}

	@Test
	public void cubeACLsAreSavedWithTheDocument( ) throws Exception
	{
		DataEngineContext context = reader( defineCube( 5 ) );
		// the engine saves all ACL names in the order of their indexes
		DataInputStream in = new DataInputStream( context.getInputStream( "DataEngine",
				null,
				DataEngineContext.ACL_COLLECTION_STREAM ) );
		List<String> names = new ArrayList<String>( );
		// The collection stream is a count followed by that many names.
		for ( int count = IOUtil.readInt( in ); count > 0; count-- )
			names.add( IOUtil.readString( in ) );
		in.close( );

		in = new DataInputStream( context.getInputStream( "cube",
				null,
				DataEngineContext.CUBE_META_SECURITY_STREAM ) );
		assertEquals( "cube[ADMIN, SALES]", readHolder( in, names ) );
		// The number of measures, here only AMOUNT, followed by its holder.
		assertEquals( 1, IOUtil.readInt( in ) );
		assertEquals( "AMOUNT[FINANCE]", readHolder( in, names ) );
		// The number of dimensions, followed by their names only; their ACLs are in each
		// dimension's own stream.
		assertEquals( 1, IOUtil.readInt( in ) );
		assertEquals( "dim", IOUtil.readString( in ) );
		in.close( );

		in = new DataInputStream( context.getInputStream( "cube",
				"dim",
				DataEngineContext.DIMENSION_META_SECURITY_STREAM ) );
		assertEquals( "dim[ADMIN]", readHolder( in, names ) );
		// The number of levels, followed by the REGION holder and then a count of members.
		assertEquals( 1, IOUtil.readInt( in ) );
		assertEquals( "REGION[GEO]", readHolder( in, names ) );
		List<String> members = new ArrayList<String>( );
		for ( int count = IOUtil.readInt( in ); count > 0; count-- )
			members.add( readHolder( in, names ) );
		in.close( );
		// One member entry per data set row, not per distinct value, so east appears twice.
		assertEquals( "[east[U1, U2], west[U3], east[U1, U2]]",
				members.toString( ) );
	}

	@Test
	public void otherEngineOptionWritesNothing( ) throws Exception
	{
		DataEngineContext context = reader( defineCube( 0 ) );
		// With option 0 the cube's security stream is absent from the document.
		assertFalse( context.hasInStream( "cube",
				null,
				DataEngineContext.CUBE_META_SECURITY_STREAM ) );
	}
}
