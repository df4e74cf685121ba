package com.obvivio.birt.data.impl.datamart;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;

/**
 * Saves the ACL metadata of a cube with the data engine's document.
 * <p>
 * Stream (cube name, CUBE_META_SECURITY_STREAM): the cube's name and ACL
 * indexes; the measure count, then each measure's name and ACL indexes; the
 * dimension names. Stream (cube name, dimension name,
 * DIMENSION_META_SECURITY_STREAM) for each dimension holding ACLs: its name
 * and ACL indexes; the level count, then each level's name, ACL indexes,
 * member count, and each member's value and ACL indexes. ACL indexes are an
 * int count followed by the ints; strings are written by IOUtil.writeString.
 */
public class ACLUtil
{

	private ACLUtil( )
	{
	}

	public static void saveCubeMetaACLs( CubeMetaACLHolder cube,
			List<String> dimensionNames, DataEngineContext context )
			throws IOException
	{
		try
		{
			DataOutputStream out = new DataOutputStream( context.getOutputStream( cube.getName( ),
					null,
					DataEngineContext.CUBE_META_SECURITY_STREAM ) );
			writeHolder( out, cube );
			IOUtil.writeInt( out, cube.getMeasures( ).size( ) );
			for ( MeasureACLHolder measure : cube.getMeasures( ) )
				writeHolder( out, measure );
			IOUtil.writeInt( out, dimensionNames.size( ) );
			for ( String dimensionName : dimensionNames )
				IOUtil.writeString( out, dimensionName );
			out.close( );

			for ( DimensionACLHolder dimension : cube.getDimensions( ) )
			{
				out = new DataOutputStream( context.getOutputStream( cube.getName( ),
						dimension.getName( ),
						DataEngineContext.DIMENSION_META_SECURITY_STREAM ) );
				writeHolder( out, dimension );
				IOUtil.writeInt( out, dimension.getLevels( ).size( ) );
				for ( LevelACLHolder level : dimension.getLevels( ) )
				{
					writeHolder( out, level );
					IOUtil.writeInt( out, level.getMembers( ).size( ) );
					for ( MemberACLHolder member : level.getMembers( ) )
						writeHolder( out, member );
				}
				out.close( );
			}
		}
		catch ( BirtException e )
		{
			throw new IOException( e.getLocalizedMessage( ), e );
		}
	}

	private static void writeHolder( DataOutputStream out, ACLHolder holder )
			throws IOException
	{
		IOUtil.writeString( out, holder.getName( ) );
		List<Integer> indexes = holder.getACLIndexes( );
		IOUtil.writeInt( out, indexes.size( ) );
		for ( Integer index : indexes )
			IOUtil.writeInt( out, index );
	}
}
