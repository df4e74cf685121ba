/*
 * Works out which data set columns and alias data sets a BIRT table or cube query definition
 * depends on in a linked data model. findDataSetColumnInQuery collects DataSetRow references from
 * bindings and their arguments, filters, sorts and, for table queries, groups. findDataSetInQuery
 * sends those rows through getQueryReferredDataSetName, which maps category names to alias data
 * sets through aliasNameMap and expands computed columns, then adds the data sets at both ends of
 * each link that LinkPathFinder returns. findQueryReferredColumsName uses the same mapping to
 * return original column names. Every method is static and keeps no state between calls.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.LinkPathFinder;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRowExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.CollectionConditionalExpression;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;

public class QueryTrimmingUtil
{
	/**
	 * Returns the union of every DataSetRow the query references, with duplicates merged by the
	 * HashSet. For a query that is neither a table nor a cube query, the bindings, filters and
	 * sorts are all empty or null, so the result is an empty set.
	 */
	public static Set<DataSetRow> findDataSetColumnInQuery( IDataQueryDefinition query ) throws DataException, AdapterException
	{
		/*
		 * Find out all referred data set columns in query definition.
		 */
		Set<DataSetRow> referredDataSetRow = new HashSet<DataSetRow>( );
		
		// getBindingMap returns an empty map, never null, for unsupported query types, so this
		// loop then adds nothing.
		Map bindingMap = getBindingMap( query );
		
		Iterator bindingIter = bindingMap.values( ).iterator( );
		
		while ( bindingIter.hasNext( ) )
		{
			IBinding binding = (IBinding) bindingIter.next( );
			
			// Expressions are resolved against an empty map, so references to other bindings are
			// not followed here and only direct data set row references are collected.
			referredDataSetRow.addAll( DataSetRowExprUtil.getReferencedDataSetRow( binding.getExpression( )
					, Collections.EMPTY_MAP ));
			
			// Only arguments that are IBaseExpression instances are scanned; any other argument
			// objects are skipped.
			if( !( binding.getArguments( ) == null || binding.getArguments( ).size( ) == 0 ) ){
				for( int i = 0; i < binding.getArguments( ).size( ); i++ ){
					if( binding.getArguments( ).get( i ) instanceof IBaseExpression )
					{
						referredDataSetRow.addAll( DataSetRowExprUtil.getReferencedDataSetRow( (IBaseExpression)binding.getArguments( ).get( i )
								, Collections.EMPTY_MAP ));
					}
				}
			}
		}

		// add filter column
		List filters = null;
		// Table and cube queries expose their filters through different interfaces; for any other
		// query type filters stays null and the helper returns at once.
		if ( query instanceof IQueryDefinition )
			filters = ( (IQueryDefinition) query ).getFilters( );
		else if ( query instanceof ICubeQueryDefinition )
			filters = ( (ICubeQueryDefinition) query ).getFilters( );
		
		populateInvolvedColumnsFromFilters( filters,
				referredDataSetRow);
	
		// add sort column
		List sort = null;
		if ( query instanceof IQueryDefinition )
			sort = ( (IQueryDefinition) query ).getSorts( );
		else if ( query instanceof ICubeQueryDefinition )
			sort = ( (ICubeQueryDefinition) query ).getSorts( );
		
		populateInvolvedColumnsFromSorts( sort,
				referredDataSetRow );

		// add group column
		if ( query instanceof IQueryDefinition )
		{
			List group = ( (IQueryDefinition) query ).getGroups( );
			populateInvolvedColumnsFromGroups( group, referredDataSetRow );
		}
		
		return referredDataSetRow;
	}

	/**
	 * Returns the alias data sets the query's columns name, plus those needed to join them. For
	 * example, if the query uses columns of alias sets A and C and the returned links are A–B and
	 * B–C, then B is added as well, giving {A, B, C}.
	 */
	public static Set<IAliasDataSetDefinition> findDataSetInQuery(IDataQueryDefinition query, ILinkedDataSetDesign design, Map<String, CategoryColumnStructure> aliasNameMap) throws DataException, AdapterException, LinkedDataModelException{
		Set<DataSetRow> rows = findDataSetColumnInQuery( query );
		Set<String> queryReferredAliasDataSetNames = new HashSet<String>( );
		// collect names of alias data sets referred by the query's columns
		getQueryReferredDataSetName( query, design, rows, aliasNameMap, queryReferredAliasDataSetNames );
	
		ILinkedDataModelDefinition linkedDataModel = design.getLinkedDataModelDefinition( );
		
		Iterator<IAliasDataSetDefinition> dataSets = linkedDataModel.getDataSets( ).iterator( );
		
		Set<IAliasDataSetDefinition> usedAliasDataSet = new HashSet<IAliasDataSetDefinition>( );

		while ( dataSets.hasNext( ))
		{
			IAliasDataSetDefinition dataSetDefn = dataSets.next( );
			// Matching is by alias name, so model data sets that the query never names are left
			// out at this step.
			if ( queryReferredAliasDataSetNames.contains( dataSetDefn.getName( ) ) )
			{
				usedAliasDataSet.add( dataSetDefn );
			}
			
		}
		
		// LinkPathFinder receives a copy of the model's links in a new ArrayList, not the model's
		// own collection.
		List<ILinkDefinition> usedLinkDefns = LinkPathFinder.getLinkPath( new ArrayList<ILinkDefinition>( linkedDataModel.getLinks( ) )
				, usedAliasDataSet);
		
		for(int i = 0; i < usedLinkDefns.size( ); i++){
			
			IAliasColumnDefinition leftColumns = usedLinkDefns.get( i ).getLeft( );
			IAliasColumnDefinition rightColumns = usedLinkDefns.get( i ).getRight( );
			
			// Both ends of each link are added, so a joining data set is present even when the
			// query names none of its columns.
			if( !usedAliasDataSet.contains( leftColumns.getDataSet( ) ) ){
				usedAliasDataSet.add( leftColumns.getDataSet( ) );
			}
			if( !usedAliasDataSet.contains(  rightColumns.getDataSet( ) )){
				usedAliasDataSet.add( rightColumns.getDataSet( ) );
			}
		}
		
		return usedAliasDataSet;
		
	}
	
	/**
	 * Maps each referred row to an original column name. A category column is found in
	 * aliasNameMap. A computed column is resolved by parsing its expression against the query
	 * bindings and mapping each row that the expression references. Rows that are neither a
	 * category nor a computed column are skipped without error.
	 */
	public static Set<String> findQueryReferredColumsName( IDataQueryDefinition query, ILinkedDataSetDesign design, Set<DataSetRow> queryReferredRows, Map<String, CategoryColumnStructure> aliasNameMap ) throws DataException,
	AdapterException
	{
		Set<String> queryReferredColumnsName = new HashSet<String>();
		
		Iterator<DataSetRow> iter = queryReferredRows.iterator( );
		
		while( iter.hasNext( ) ){
			
			DataSetRow row = iter.next( );
			CategoryColumnStructure structure = aliasNameMap.get( row.getColumnName( ) );
			
			if( structure != null )
			{
				queryReferredColumnsName.add( structure.originalColumnName );
				continue;
			}
			
			Map<String, IScriptExpression> computedColumnMap = design.getCategoryToComputedColumnMap( );
			
			if( computedColumnMap.get( row.getColumnName( ) ) == null )
			{
				continue;
			}
			
			// Unlike the collecting methods, this call passes the query's bindings, so row
			// references made through bindings are resolved.
			Set<DataSetRow> rows = DataSetRowExprUtil.getReferencedDataSetRow( computedColumnMap.get( row.getColumnName( ) )
					, getBindingMap( query ) );
			
			Iterator<DataSetRow> iterator = rows.iterator( );
			
			while( iterator.hasNext( ) )
			{
				DataSetRow row1 = iterator.next( );
				CategoryColumnStructure structure1 = aliasNameMap.get( row1.getColumnName( ) );
				if( structure1 != null )
				{
					queryReferredColumnsName.add( structure1.originalColumnName );
					continue;
				}
				
				if( computedColumnMap.get( row1.getColumnName( ) ) != null )
				{
					// The recursive call walks the whole rows set of the current computed column
					// again. The nested computed column row1 is then expanded through that call's
					// own computed-column branch.
					queryReferredColumnsName.addAll( findQueryReferredColumsName( query, design, rows, aliasNameMap ) );
					continue;
				}
				
				// The exception carries the outer computed column name and the name it referred to
				// that is neither a category nor a computed column.
				throw new AdapterException( "invalid.computedColumn.expression",
						new Object[]{
								row.getColumnName( ), row1.getColumnName( )
				} );
				
			}
			
		}
		
		return queryReferredColumnsName;
		
	}
	
	/**
	 * Follows the same walk as findQueryReferredColumsName. It returns original data set names and
	 * also adds alias data set names into the caller's set, which keeps growing across recursive
	 * calls.
	 */
	private static Set<String> getQueryReferredDataSetName( IDataQueryDefinition query, ILinkedDataSetDesign design, Set<DataSetRow> queryReferredRows, Map<String, CategoryColumnStructure> aliasNameMap, Set<String> queryReferredAliasDataSetNames) throws DataException,
	AdapterException
	{
		Set<String> queryReferredDataSet = new HashSet<String>();
		
		Iterator<DataSetRow> iter = queryReferredRows.iterator( );
		
		while( iter.hasNext( ) ){
			
			DataSetRow row = iter.next( );
			CategoryColumnStructure structure = aliasNameMap.get( row.getColumnName( ) );
			
			if( structure != null )
			{
				queryReferredDataSet.add( structure.originalDataSetName );
				queryReferredAliasDataSetNames.add( structure.aliasDataSetName );
				continue;
			}
			
			Map<String, IScriptExpression> computedColumnMap = design.getCategoryToComputedColumnMap( );
			
			if( computedColumnMap.get( row.getColumnName( ) ) == null )
			{
				continue;
			}
			
			Set<DataSetRow> rows = DataSetRowExprUtil.getReferencedDataSetRow( computedColumnMap.get( row.getColumnName( ) )
					, getBindingMap( query ) );
			
			Iterator<DataSetRow> iterator = rows.iterator( );
			
			while( iterator.hasNext( ) )
			{
				DataSetRow row1 = iterator.next( );
				CategoryColumnStructure structure1 = aliasNameMap.get( row1.getColumnName( ) );
				if( structure1 != null )
				{
					queryReferredDataSet.add( structure1.originalDataSetName  );
					queryReferredAliasDataSetNames.add( structure1.aliasDataSetName );
					continue;
				}
				
				if( computedColumnMap.get( row1.getColumnName( ) ) != null )
				{
					queryReferredDataSet.addAll( getQueryReferredDataSetName( query, design, rows, aliasNameMap, queryReferredAliasDataSetNames ) );
					continue;
				}
				
				throw new AdapterException( "invalid.computedColumn.expression",
						new Object[]{
								row.getColumnName( ), row1.getColumnName( )
				} );
				
			}
			
		}
		
		return queryReferredDataSet;
		
	}
	
	/**
	 * Accepts null or empty lists and returns at once in that case. Results are added to the
	 * caller's set.
	 */
	private static void populateInvolvedColumnsFromFilters( List<IFilterDefinition> filters
			, Set<DataSetRow> involvedColumns ) throws DataException
	{
		if ( filters == null || filters.isEmpty( ) )
		{
			return;
		}
		
		for ( int i = 0; i < filters.size( ); i++ )
		{
			IFilterDefinition filter = filters.get( i );
			// A CollectionConditionalExpression is unpacked so each of its member expressions is
			// scanned separately. Each member is cast to IScriptExpression.
			if ( filter.getExpression( ) instanceof CollectionConditionalExpression )
			{
				Iterator exprs = ( (CollectionConditionalExpression) filter.getExpression( ) ).getExpr( )
						.iterator( );
				while ( exprs.hasNext( ) )
				{
					involvedColumns.addAll( DataSetRowExprUtil.getReferencedDataSetRow( (IScriptExpression) exprs.next( )
							, Collections.EMPTY_MAP ) );

				}
			}
			else
			{
				involvedColumns.addAll( DataSetRowExprUtil.getReferencedDataSetRow( filter.getExpression( )
						, Collections.EMPTY_MAP ) );
			}
		}
	}
	
	private static void populateInvolvedColumnsFromSorts( List<ISortDefinition> sorts
			, Set<DataSetRow> involvedColumns ) throws DataException
	{
		if ( sorts == null || sorts.isEmpty( ) )
		{
			return;
		}
		
		for ( int i = 0; i < sorts.size( ); i++ )
		{
			ISortDefinition sort = sorts.get( i );
			
			if( sort.getExpression( ) != null )
			{
				involvedColumns.addAll( DataSetRowExprUtil.getReferencedDataSetRow( sort.getExpression( )
						, Collections.EMPTY_MAP ) );
			}
			else
			{
				// A sort without an expression names a column directly, so that column is added as
				// a row with a null second argument.
				DataSetRow row = new DataSetRow( sort.getColumn( ), null);
				
				if( row != null )
				{
					involvedColumns.add( row );
				}
			} 
			
		}
	}
	
	private static void populateInvolvedColumnsFromGroups( List<IGroupDefinition> groups
			, Set<DataSetRow> involvedColumns ) throws DataException
	{
		if ( groups == null || groups.isEmpty( ) )
		{
			return;
		}
		
		for ( int i = 0; i < groups.size( ); i++ )
		{
			IGroupDefinition group = groups.get( i );
			
			if( group.getKeyExpression( ) != null )
			{
				// The group key expression is a string, so it is wrapped in a ScriptExpression
				// before its row references are parsed.
				involvedColumns.addAll( DataSetRowExprUtil.getReferencedDataSetRow( new ScriptExpression( group.getKeyExpression( ) )
						, Collections.EMPTY_MAP ) );
			}
			else
			{
				// A group without a key expression names its key column directly, so that column
				// is added as a row with a null second argument.
				DataSetRow row = new DataSetRow( group.getKeyColumn( ), null);
				
				if( row != null )
				{
					involvedColumns.add( row );
				}
			} 
			
			// Group-level filters and sorts are scanned into the same set as the query-level ones.
			List filters = group.getFilters( );
			
			populateInvolvedColumnsFromFilters( filters, involvedColumns );
			
			List sorts = group.getSorts( );
			
			populateInvolvedColumnsFromSorts( sorts, involvedColumns );
			
		}
		
	}


	/**
	 * Table queries already return a map keyed by name. Cube queries return a list, which is
	 * indexed here by binding name, so a later binding with the same name replaces an earlier one.
	 * Other query types get a new empty map.
	 */
	private static Map<String, IBinding> getBindingMap( IDataQueryDefinition query )
			throws DataException
	{
		Map<String, IBinding> bindingMap = null;
		
		if( query instanceof IQueryDefinition )
			bindingMap = ( (IQueryDefinition)query ).getBindings( );
		else if ( query instanceof ICubeQueryDefinition )
		{
			List<IBinding> bindingList = ( (ICubeQueryDefinition)query ).getBindings( );
			
			bindingMap = new HashMap<String, IBinding>( );
			
			for ( IBinding binding : bindingList )
			{
				bindingMap.put( binding.getBindingName( ), binding );
			}
		}
		else
			bindingMap = new HashMap<String, IBinding>( );
		return bindingMap;
	}
	
}
