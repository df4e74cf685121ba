package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the links that join alias data sets.
 */
public class LinkPathFinder
{

	private LinkPathFinder( )
	{
	}

	/**
	 * @return the links of the shortest paths that join each of the data sets
	 *         to the first one reached; none for fewer than two data sets
	 * @throws LinkedDataModelException
	 *             when no links join some of the data sets
	 */
	public static List<ILinkDefinition> getLinkPath(
			List<ILinkDefinition> links, Set<IAliasDataSetDefinition> dataSets )
			throws LinkedDataModelException
	{
		List<ILinkDefinition> path = new ArrayList<ILinkDefinition>( );
		if ( dataSets.size( ) < 2 )
			return path;
		Set<IAliasDataSetDefinition> joined = new HashSet<IAliasDataSetDefinition>( );
		joined.add( dataSets.iterator( ).next( ) );
		for ( IAliasDataSetDefinition target : dataSets )
		{
			if ( joined.contains( target ) )
				continue;
			// breadth first from the data sets joined so far
			Map<IAliasDataSetDefinition, ILinkDefinition> reachedBy = new HashMap<IAliasDataSetDefinition, ILinkDefinition>( );
			Deque<IAliasDataSetDefinition> queue = new ArrayDeque<IAliasDataSetDefinition>( joined );
			Set<IAliasDataSetDefinition> seen = new HashSet<IAliasDataSetDefinition>( joined );
			while ( !queue.isEmpty( ) && !seen.contains( target ) )
			{
				IAliasDataSetDefinition current = queue.poll( );
				for ( ILinkDefinition link : links )
				{
					IAliasDataSetDefinition other = other( link, current );
					if ( other != null && seen.add( other ) )
					{
						reachedBy.put( other, link );
						queue.add( other );
					}
				}
			}
			if ( !seen.contains( target ) )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.NO_LINK_PATH,
						new Object[]{joined.iterator( ).next( ).getName( ) + ", " + target.getName( )} ); //$NON-NLS-1$
			for ( IAliasDataSetDefinition step = target; !joined.contains( step ); )
			{
				ILinkDefinition link = reachedBy.get( step );
				path.add( link );
				joined.add( step );
				step = other( link, step );
			}
		}
		return path;
	}

	private static IAliasDataSetDefinition other( ILinkDefinition link,
			IAliasDataSetDefinition dataSet )
	{
		if ( link.getLeft( ).getDataSet( ) == dataSet )
			return link.getRight( ).getDataSet( );
		if ( link.getRight( ).getDataSet( ) == dataSet )
			return link.getLeft( ).getDataSet( );
		return null;
	}
}
