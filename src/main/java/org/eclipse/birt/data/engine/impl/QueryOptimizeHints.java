/*
 * Holds the results of a join push-down as mutable collections, most of them keyed by data set
 * name. Every getter hands out the live collection rather than a copy, so callers fill and read
 * these maps and lists directly. An instance starts with every collection empty and with push-down
 * for transient queries enabled. getDataSetForAtomicQuery is the only member that computes
 * anything: it finds which data set's combined specification has a given query as its base.
 */
package org.eclipse.birt.data.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;

/**
 * What the join push-down of a linked data set decided, for the data engine
 * to run: combined query specifications, trimmed and pushed-down columns,
 * filters, by data set name. It replaces the runtime's class of the same
 * name, whose members keep nothing.
 */
public class QueryOptimizeHints implements IQueryOptimizeHints
{

	/**
	 * Defaults to true; only setEnablePushDownForTransientQuery changes it.
	 */
	private boolean enablePushDownForTransientQuery = true;
	/**
	 * Maps a data set name to the combined specification built for it; getDataSetForAtomicQuery
	 * searches its values.
	 */
	private Map<String, QuerySpecification> optimizedCombinedQuerySpec = new HashMap<String, QuerySpecification>( );
	private Map<String, List<IColumnDefinition>> trimmedColumns = new HashMap<String, List<IColumnDefinition>>( );
	private Map<String, List<String>> pushedDownComputedColumns = new HashMap<String, List<String>>( );
	/**
	 * Unlike the maps, this list is not keyed by data set; one list serves the whole combined
	 * query.
	 */
	private List<IColumnDefinition> resultSetsForCombinedQuery = new ArrayList<IColumnDefinition>( );
	private Map<String, List<IFilterDefinition>> filtersInAdvance = new HashMap<String, List<IFilterDefinition>>( );
	private Map<String, List<String>> optimizedFilterExpr = new HashMap<String, List<String>>( );
	/**
	 * Being a set, each position is held once per data set even if it is added twice.
	 */
	private Map<String, Set<Integer>> positionsInCombinedQuery = new HashMap<String, Set<Integer>>( );
	private List<IComputedColumn> unpushedDownComputedColumns = new ArrayList<IComputedColumn>( );
	private Map<String, List<String>> combinedDataSets = new HashMap<String, List<String>>( );
	private Map<String, Set<String>> invalidAliasDataSetNames = new HashMap<String, Set<String>>( );
	private Map<String, List<Integer>> pushedDownDataSetFilters = new HashMap<String, List<Integer>>( );
	private List<IFilterDefinition> filterNeededMerge = new ArrayList<IFilterDefinition>( );

	public boolean enablePushDownForTransientQuery( )
	{
		return enablePushDownForTransientQuery;
	}

	public void setEnablePushDownForTransientQuery( boolean enable )
	{
		this.enablePushDownForTransientQuery = enable;
	}

	/**
	 * This getter and the ones after it return the field itself, so whatever a caller adds is seen
	 * by every later reader of this object.
	 */
	public Map<String, QuerySpecification> getOptimizedCombinedQuerySpec( )
	{
		return optimizedCombinedQuerySpec;
	}

	public Map<String, List<IColumnDefinition>> getTrimmedColumns( )
	{
		return trimmedColumns;
	}

	public Map<String, List<String>> getPushedDownComputedColumns( )
	{
		return pushedDownComputedColumns;
	}

	public List<IColumnDefinition> getResultSetsForCombinedQuery( )
	{
		return resultSetsForCombinedQuery;
	}

	public Map<String, List<IFilterDefinition>> getFiltersInAdvance( )
	{
		return filtersInAdvance;
	}

	public Map<String, List<String>> getOptimizedFilterExpr( )
	{
		return optimizedFilterExpr;
	}

	public Map<String, Set<Integer>> getPositionsInCombinedQuery( )
	{
		return positionsInCombinedQuery;
	}

	public List<IComputedColumn> getUnpushedDownComputedColumnInCombinedQuery( )
	{
		return unpushedDownComputedColumns;
	}

	public Map<String, List<String>> getCombinedDataSets( )
	{
		return combinedDataSets;
	}

	public Map<String, Set<String>> getInvalidAliasDataSetNames( )
	{
		return invalidAliasDataSetNames;
	}

	public Map<String, List<Integer>> getPushedDownDataSetFilters( )
	{
		return pushedDownDataSetFilters;
	}

	public List<IFilterDefinition> getFilterNeededMerge( )
	{
		return filterNeededMerge;
	}

	/**
	 * @return the data set whose combined query specification runs the query
	 */
	public String getDataSetForAtomicQuery( AtomicQuery query )
	{
		// A linear scan that matches by identity (==), so an equal but distinct AtomicQuery is not
		// found. If two specifications share the same base query, the key returned depends on
		// HashMap iteration order.
		for ( Map.Entry<String, QuerySpecification> entry : optimizedCombinedQuerySpec.entrySet( ) )
		{
			if ( entry.getValue( ).getBaseQuery( ) == query )
				return entry.getKey( );
		}
		// Also reached when the map is empty.
		return null;
	}
}
