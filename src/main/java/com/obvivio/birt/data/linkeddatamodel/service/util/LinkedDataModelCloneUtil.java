/*
 * Deep-copies a linked data model so the copy can be changed for one query. One identity map is
 * shared by every copy helper during a clone, so each original object is copied once and every
 * reference to it, from data sets, columns or links, points at that single copy. clone copies the
 * alias data sets with their columns, then the links between copied columns, and builds a new
 * LinkedDataModel. cloneAliasColumnMap then points a category map at the matching columns of
 * copied data sets, matching by data set name and original column name.
 */
package com.obvivio.birt.data.linkeddatamodel.service.util;

import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies linked data models, so that a copy can be trimmed and rewritten for
 * one query without touching the original.
 */
public class LinkedDataModelCloneUtil
{

	private LinkedDataModelCloneUtil( )
	{
	}

	/**
	 * @return a copy of the model whose data sets, columns and links are
	 *         copies too
	 */
	public static ILinkedDataModelDefinition clone( ILinkedDataModelDefinition model )
	{
		// IdentityHashMap keys by reference rather than equals. A shared original therefore gets
		// exactly one copy, and link ends resolve to the same column objects that were added to
		// the copied data sets.
		Map<Object, Object> copies = new IdentityHashMap<Object, Object>( );
		Set<IAliasDataSetDefinition> dataSets = new HashSet<IAliasDataSetDefinition>( );
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
		{
			AliasDataSetDefinition copy = copy( dataSet, copies );
			// Each column's getDataSet resolves through the map to this same copy when it returns
			// this data set, so the copied column belongs to the data set it is added to.
			for ( IAliasColumnDefinition column : dataSet.getColumns( ) )
				copy.addColumn( copy( column, copies ) );
			dataSets.add( copy );
		}
		Set<ILinkDefinition> links = new HashSet<ILinkDefinition>( );
		// Link ends are looked up in the map, so an end that is a column of a copied data set
		// reuses that column copy. An end not met before gets a fresh copy whose data set is not
		// in dataSets.
		for ( ILinkDefinition link : model.getLinks( ) )
			links.add( new LinkDefinition( copy( link.getLeft( ), copies ),
					copy( link.getRight( ), copies ) ) );
		LinkedDataModel clone = new LinkedDataModel( model.getId( ),
				model.getName( ),
				dataSets,
				links );
		// Only LinkedDataModel has a drill path; other implementations yield a clone without one.
		// The new set holds the same elements as the original's, not copies of them.
		if ( model instanceof LinkedDataModel )
			clone.setDrillPath( new HashSet( ( (LinkedDataModel) model ).getDrillPath( ) ) );
		return clone;
	}

	/**
	 * @return the category map pointing at the columns of the same names in
	 *         the copied data sets; categories of data sets not among them are
	 *         left out
	 */
	public static Map<String, IAliasColumnDefinition> cloneAliasColumnMap(
			Map<String, IAliasColumnDefinition> map,
			Set<IAliasDataSetDefinition> dataSets )
	{
		// A LinkedHashMap keeps the categories in the order in which the given map iterates them.
		Map<String, IAliasColumnDefinition> result = new LinkedHashMap<String, IAliasColumnDefinition>( );
		for ( Map.Entry<String, IAliasColumnDefinition> entry : map.entrySet( ) )
		{
			IAliasColumnDefinition column = entry.getValue( );
			for ( IAliasDataSetDefinition dataSet : dataSets )
			{
				// Data sets are matched by name, not identity, since the copies are new objects.
				// For example, a category on column AMOUNT of data set ORDERS goes to the column
				// of the ORDERS copy whose original is named AMOUNT.
				if ( !dataSet.getName( ).equals( column.getDataSet( ).getName( ) ) )
					continue;
				for ( IAliasColumnDefinition candidate : dataSet.getColumns( ) )
				{
					// If several columns of a data set have the same original name, the last match
					// overwrites the earlier ones. A category whose data set is absent from
					// dataSets gets no entry at all.
					if ( candidate.getOriginal( )
							.getName( )
							.equals( column.getOriginal( ).getName( ) ) )
						result.put( entry.getKey( ), candidate );
				}
			}
		}
		return result;
	}

	private static AliasDataSetDefinition copy( IAliasDataSetDefinition dataSet,
			Map<Object, Object> copies )
	{
		AliasDataSetDefinition copy = (AliasDataSetDefinition) copies.get( dataSet );
		if ( copy == null )
		{
			copy = new AliasDataSetDefinition( dataSet.getName( ),
					copy( dataSet.getOriginal( ), copies ) );
			copies.put( dataSet, copy );
		}
		return copy;
	}

	private static IDataSetDefinition copy( IDataSetDefinition dataSet,
			Map<Object, Object> copies )
	{
		IDataSetDefinition copy = (IDataSetDefinition) copies.get( dataSet );
		if ( copy == null )
		{
			// Anything that is not a DataSetDefinition has no visibility to read and is copied as
			// visible.
			copy = new DataSetDefinition( dataSet.getName( ),
					!( dataSet instanceof DataSetDefinition )
							|| ( (DataSetDefinition) dataSet ).isVisible( ) );
			copies.put( dataSet, copy );
		}
		return copy;
	}

	private static IAliasColumnDefinition copy( IAliasColumnDefinition column,
			Map<Object, Object> copies )
	{
		IAliasColumnDefinition copy = (IAliasColumnDefinition) copies.get( column );
		if ( copy == null )
		{
			copy = new AliasColumnDefinition( copy( column.getDataSet( ), copies ),
					copy( column.getOriginal( ), copies ) );
			copies.put( column, copy );
		}
		return copy;
	}

	private static IColumnDefinition copy( IColumnDefinition column,
			Map<Object, Object> copies )
	{
		IColumnDefinition copy = (IColumnDefinition) copies.get( column );
		if ( copy == null )
		{
			// A column without composite parts is copied as a plain column with its name, a copy
			// of its data set, and its data type (0 when it is not a ColumnDefinition). A
			// composite column is rebuilt from copies of its parts, each going through this same
			// cache.
			if ( column.getCompositeColumns( ).isEmpty( ) )
			{
				copy = new ColumnDefinition( column.getName( ),
						copy( column.getDataSet( ), copies ),
						column instanceof ColumnDefinition
								? ( (ColumnDefinition) column ).getDataType( ) : 0 );
			}
			else
			{
				List<IColumnDefinition> parts = new ArrayList<IColumnDefinition>( );
				for ( IColumnDefinition part : column.getCompositeColumns( ) )
					parts.add( copy( part, copies ) );
				copy = new ColumnDefinition( parts );
			}
			copies.put( column, copy );
		}
		return copy;
	}
}
