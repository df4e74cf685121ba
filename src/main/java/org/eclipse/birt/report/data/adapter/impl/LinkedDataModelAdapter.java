/*
 * Turns a linked data model handle from the report model into a linked data set design for the
 * data engine. The static entry points create a fresh adapter instance for each call. That
 * instance fills two lazily created maps while it registers alias data sets. It then reads those
 * maps to resolve column links, and later to resolve category columns. So
 * createLinkedDataModelDefinition must run before createCategoryToAliasMap on the same instance.
 * When a data set's linked model is not a data mart linked model, a transient storage and an
 * in-memory design are built first, and a transient repository is installed in the data context.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.adapter.SecurityModelAdapterUtil;
import com.obvivio.birt.data.adapter.TransientDataMartRepository;
import com.obvivio.birt.data.adapter.TransientDataMartStorage;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DrillPathDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDrillPathDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.report.model.api.AliasDataSetHandle;
import com.obvivio.birt.report.model.api.CategoryColumnHandle;
import com.obvivio.birt.report.model.api.CategoryHandle;
import com.obvivio.birt.report.model.api.ColumnLinkHandle;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataMartLinkedDataModelHandle;
import com.obvivio.birt.report.model.api.DataObjectElementFactory;
import com.obvivio.birt.report.model.api.DrillPathHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.util.CompareUtil;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.MemberHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.SessionHandle;

public class LinkedDataModelAdapter {

	/**
	 * Prefix of the data source name used in the in-memory transient design; the data mart's
	 * qualified name is appended to it.
	 */
	private static final String TRANSIENT_DATAMART_DATASOURCE = "transientDataMartDS_"; //$NON-NLS-1$

	/**
	 * Instances are only created inside adaptLinkedDataSetDesign, so the two maps below live for a
	 * single adaptation.
	 */
	private LinkedDataModelAdapter(){}
	
	/**
	 * Keyed by alias data set qualified name; each inner map sends a column name to the alias
	 * given by a column hint.
	 */
	private HashMap<String, HashMap<String, String>> dataSetColumnAliasMap;
	/**
	 * Keyed by alias data set qualified name; each inner map sends a column name to the alias
	 * column definition registered for it.
	 */
	private HashMap<String, HashMap<String, IAliasColumnDefinition>> dataSetsMap;
	
	private HashMap<String, HashMap<String, String>> getDataSetAliasMap(){
		if(dataSetColumnAliasMap == null)
			dataSetColumnAliasMap = new HashMap<String, HashMap<String, String>>();
		return dataSetColumnAliasMap;
	}
	
	private HashMap<String, HashMap<String, IAliasColumnDefinition>> getDataSetColumnsMap(){
		if(dataSetsMap == null)
			dataSetsMap = new HashMap<String, HashMap<String, IAliasColumnDefinition>>();
		return dataSetsMap;
	}
	
	/**
	 * Builds a column on the alias data set's original definition, converting the model data type
	 * through DataAdapterUtil. It wraps that column as an alias column and adds it to aliasDs,
	 * then returns it so the caller can also index it by name.
	 */
	private IAliasColumnDefinition createAliasColumnDefinition( String columnName, String datatype, AliasDataSetDefinition aliasDs )throws LinkedDataModelException
	{
		IDataSetDefinition dsDefn = aliasDs.getOriginal( );
		ColumnDefinition colDefn = new ColumnDefinition( columnName,  dsDefn, DataAdapterUtil.adaptModelDataType( datatype ));
		IAliasColumnDefinition aliasCol = new AliasColumnDefinition( aliasDs, colDefn );
		aliasDs.addColumn( aliasCol );
		return aliasCol;
	}
	
	/**
	 * Only hints that carry an alias are recorded. A later hint for the same column name
	 * overwrites an earlier one.
	 */
	private void populateColumnAliasMap( String dataSet, Iterator<ColumnHintHandle> hint)
	{
		HashMap<String, String> aliasMap = getDataSetAliasMap( ).get( dataSet );
		if(aliasMap == null)
		{
			aliasMap = new HashMap<String, String>();
			getDataSetAliasMap( ).put( dataSet, aliasMap );
		}
		while(hint.hasNext( ))
		{
			ColumnHintHandle ch = hint.next( );
			if(ch.getAlias( ) != null)
			aliasMap.put( ch.getColumnName( ), ch.getAlias( ) );
		}
	}
	
	/**
	 * Tries a direct lookup by column name first, then goes through the hint alias. For example,
	 * if "c" is not a key but a hint maps "c" to "a", the definition stored under "a" is returned.
	 * The data set must already have been registered by one of the populate methods, because the
	 * outer column map is read without a null check.
	 */
	private IAliasColumnDefinition getAliasColumnDefinition(String dataSet, String column){
		IAliasColumnDefinition col = getDataSetColumnsMap( ).get( dataSet ).get( column );
		if(col != null)
			return col;
		if(getDataSetAliasMap( ).get( dataSet ) == null)
			return null;
		String aliasName = getDataSetAliasMap( ).get( dataSet ).get( column );
		if(aliasName != null)
			return getDataSetColumnsMap( ).get( dataSet ).get( aliasName );
		return null;
	}
	
	/**
	 * Get-or-create, so the populate methods can add columns one at a time without checking
	 * whether the data set has been seen before.
	 */
	private HashMap<String, IAliasColumnDefinition> getColumnMapForDataSet(String dataSet)
	{
		HashMap<String, IAliasColumnDefinition> colsMap = getDataSetColumnsMap( ).get( dataSet );
		if(colsMap == null)
		{
			colsMap = new HashMap<String, IAliasColumnDefinition>();
			getDataSetColumnsMap( ).put( dataSet, colsMap );
		}
		return colsMap;
	}
	
	/**
	 * Registers one alias data set whose original definition carries the origin data set's
	 * qualified name and visibility. Columns come from the origin's cached result set metadata,
	 * then from its computed columns, and finally the hint aliases are recorded.
	 */
	@SuppressWarnings( "unchecked" )
	private void populateAliasDataSet( String aliasDSName, DataSetHandle dataSetHandle, Set<IAliasDataSetDefinition> aliasDataSets ) throws DataException
	{
		try
		{
			IDataSetDefinition dsDefn = new DataSetDefinition( dataSetHandle.getQualifiedName( ), dataSetHandle.isVisible( ) );
			AliasDataSetDefinition aliasDs = new AliasDataSetDefinition( aliasDSName, dsDefn ); 

			Iterator<ResultSetColumnHandle> itr = dataSetHandle.getCachedMetaDataHandle( ).getResultSet( )
														.iterator( );
			while ( itr.hasNext( ) )
			{
				ResultSetColumnHandle col = itr.next( );
				IAliasColumnDefinition aliasCol = createAliasColumnDefinition( col.getColumnName( ),
							col.getDataType( ),
							aliasDs );
				getColumnMapForDataSet( aliasDSName ).put( col.getColumnName( ), aliasCol );
			}
			
		
			// Computed columns are added after the result set columns. A computed column with the
			// same name replaces the map entry, although both definitions stay on aliasDs.
			Iterator<ComputedColumnHandle> computedColumns = dataSetHandle.computedColumnsIterator( );
			while ( computedColumns.hasNext( ) )
			{
				ComputedColumnHandle col = computedColumns.next( );
				IAliasColumnDefinition aliasCol = createAliasColumnDefinition( col.getName( ), 
							col.getDataType( ), 
							aliasDs );
				getColumnMapForDataSet( aliasDSName ).put( col.getName( ), aliasCol );
			}

			// Hints are recorded only after the columns exist. Either order works for the lookups,
			// since they read both maps lazily.
			aliasDataSets.add( aliasDs);
			populateColumnAliasMap( aliasDSName, dataSetHandle.columnHintsIterator( ) );
		}
		catch ( LinkedDataModelException ex )
		{
			throw DataException.wrap( ex );
		}
	}
	
	/**
	 * Builds the model in three steps: register every alias data set, resolve and merge column
	 * links, then collect drill paths. The alias data sets must come first, because link
	 * resolution reads the column maps that registration fills.
	 */
	@SuppressWarnings( "unchecked" )
	public ILinkedDataModelDefinition createLinkedDataModelDefinition( String dataSourceQualifiedName,String dataObjectName, LinkedDataModelHandle dataModelHandle, DataSessionContext context ) throws DataException
	{
		try {
			Set aliasDataSets = new HashSet();
			Iterator aliasDsIterator = dataModelHandle.getAliasDataSets().iterator();
			while (aliasDsIterator.hasNext()) {
				AliasDataSetHandle dataSet = (AliasDataSetHandle) aliasDsIterator.next();
				// Derived data sets get their columns from DataSetProvider instead of the cached
				// result set metadata.
				if(dataSet.getOriginDataSet() instanceof DerivedDataSetHandle)
				{
					populateAliasDataSetForDerivedDataSet(dataSet.getQualifiedName(), (DerivedDataSetHandle)dataSet.getOriginDataSet(), aliasDataSets );
				}else
				{
					populateAliasDataSet(dataSet.getQualifiedName(), dataSet.getOriginDataSet(), aliasDataSets );
				}
			}
			Set links = new HashSet();
			Iterator linkIterator = dataModelHandle.getColumnLinks().iterator();
			while ( linkIterator.hasNext( ) )
			{
				ColumnLinkHandle linkHandle = (ColumnLinkHandle)linkIterator.next( );
				// For a link defined in a library with a namespace, the alias data set names are
				// prefixed with the namespace and a dot. For example, namespace "lib" and alias
				// "Orders" give the lookup key "lib.Orders".
				String prefix = "";
				if(linkHandle.getModuleHandle( ) instanceof LibraryHandle)
				{
					String namespace = ((LibraryHandle)linkHandle.getModuleHandle( )).getNamespace( );
					if(namespace != null)
					{
						prefix = namespace + ".";
					}
				}
				IAliasColumnDefinition left = getAliasColumnDefinition(prefix + linkHandle.getLeftAliasDataSet( ).getQualifiedName( ), linkHandle.getLeft().getColumnName( ));
				IAliasColumnDefinition right = getAliasColumnDefinition( prefix + linkHandle.getRightAliasDataSet( ).getQualifiedName( ),linkHandle.getRight().getColumnName( )); 
				// If either end cannot be resolved, the link is rejected with a DataException that
				// names the link. The catch below wraps it again.
				if(left != null && right != null)
					links.add(new LinkDefinition( left, right ));
				else
					throw new DataException("Invalid link : " + linkHandle);
			}
			// Links joining the same pair of alias data sets are merged into one before the model
			// is built.
			links = combineMultiKeyLink( links );
			Set drillPathDefn = new HashSet();			
			for ( DrillPathHandle drillPath : dataModelHandle.getDrillPaths( ) )
			{
				// The drill path columns are read as a raw list from the "drillPathColumns"
				// property and handed over unchanged.
				List columns = (List) drillPath.getProperty( "drillPathColumns" );
				drillPathDefn.add( new DrillPathDefinition( drillPath.getName( ), columns ) );
			}
			// The model id comes from the repository storage of the data source's qualified name.
			// It is null in presentation mode.
			LinkedDataModel linkedDataModel = new LinkedDataModel( getLinkedDataModelUniqueId( context, dataSourceQualifiedName ),
					dataObjectName,
					aliasDataSets,
					links );
			linkedDataModel.setDrillPath( drillPathDefn );
			
			return linkedDataModel;
		}
		catch ( Exception e )
		{
			// Every exception, including the DataExceptions thrown above, is rewrapped with its
			// localized message as the new message.
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	/**
	 * Column names prefer the column's alias over its name. No hints are recorded here, so lookups
	 * for these columns only match the chosen name. Unlike populateAliasDataSet, the alias data
	 * set is added to the set before its columns are created.
	 */
	private void populateAliasDataSetForDerivedDataSet( String aliasDataSetName,
			DerivedDataSetHandle dataSetHandle, Set<IAliasDataSetDefinition> aliasDataSets )
			throws DataException
	{
		DataSetColumnInfo[] columns = DataSetProvider.getCurrentInstance( )
				.getColumns( dataSetHandle, true );
		IDataSetDefinition dsDefn = new DataSetDefinition( dataSetHandle.getQualifiedName( ), dataSetHandle.isVisible( ) );
		AliasDataSetDefinition aliasDs = new AliasDataSetDefinition( aliasDataSetName, dsDefn ); 
		aliasDataSets.add( aliasDs );
		try
		{
			for ( DataSetColumnInfo col : columns )
			{
				String colName;
				if (col.getAlias( ) != null )
				{
					colName = col.getAlias( ); 
				}
				else
				{
					colName = col.getName( );
				}
				IAliasColumnDefinition aliasCol = createAliasColumnDefinition( colName,
						col.getDataTypeName( ),
						aliasDs );
				getColumnMapForDataSet( aliasDataSetName ).put( colName, aliasCol );
			}
		}
		catch ( LinkedDataModelException ex )
		{
			throw DataException.wrap( ex );
		}
	}
	
	/**
	 * Combines links between the same pair of data sets into one multi-key link.
	 */
	private Set<ILinkDefinition> combineMultiKeyLink(Set<ILinkDefinition> links ) throws LinkedDataModelException 
	{
		// With zero or one link there is nothing to merge, and the same set instance is returned.
		if( links.isEmpty( ) || links.size( ) == 1)
		{
			return links;
		}
		
		// Sorting with compareLinkDefn puts links that join the same data set pair next to each
		// other, whatever their direction.
		List<ILinkDefinition> sorted = new ArrayList<ILinkDefinition>(links);
		
		Collections.sort(sorted, new Comparator<ILinkDefinition>( ) {

            public int compare( ILinkDefinition o1, ILinkDefinition o2 )
            {
            	return compareLinkDefn( o1, o2 );
            }} );
		
		// Splits the sorted list into runs of equal data set pairs. For example, sorted links A-B
		// x, B-A y, A-C z become the groups [x, y] and [z].
		List<List<ILinkDefinition>> groupedLinkDefn = new ArrayList<List<ILinkDefinition>>();
		groupedLinkDefn.add(  new ArrayList<ILinkDefinition>() );
		groupedLinkDefn.get( 0 ).add( sorted.get( 0 ) );
		for ( int i=1; i<sorted.size( ); i++ )
		{
			if( compareLinkDefn( sorted.get( i-1 ), sorted.get( i ) ) != 0 )
			{
				groupedLinkDefn.add(  new ArrayList<ILinkDefinition>() );
			}
			groupedLinkDefn.get( groupedLinkDefn.size( ) - 1 ).add( sorted.get( i ) );
		}
		Set<ILinkDefinition> result = new HashSet<ILinkDefinition>( );
		
		for ( List<ILinkDefinition> defns : groupedLinkDefn )
		{
			// A lone link is kept as it is, so its original alias column definitions survive.
			if(defns.size( ) == 1)
			{
				result.add( defns.get( 0 ) );
			}
			else
			{
				// Collects the original columns of every link in the group, by alias data set,
				// keeping link order. Links A.id=B.aid and A.ver=B.aver give A:[id, ver] and
				// B:[aid, aver], so the key positions line up.
				Map<IAliasDataSetDefinition, List<IColumnDefinition>> dataSetToColumn = new HashMap<IAliasDataSetDefinition, List<IColumnDefinition>>();
				for(ILinkDefinition defn: defns)
				{
					populateDataSetToColumn( defn, dataSetToColumn );
				}
				
				// The two map entries become the two ends of one multi-column link. Which data set
				// ends up on the left follows HashMap iteration order, not the direction of the
				// original links.
				List<Map.Entry<IAliasDataSetDefinition, List<IColumnDefinition>>> entries = new ArrayList<Map.Entry<IAliasDataSetDefinition, List<IColumnDefinition>>>(dataSetToColumn.entrySet( ));
				result.add(new LinkDefinition( new AliasColumnDefinition( entries.get( 0 ).getKey( ), new ColumnDefinition(entries.get( 0 ).getValue( ))),new AliasColumnDefinition( entries.get( 1 ).getKey( ), new ColumnDefinition(entries.get( 1 ).getValue( )))));
			}
		}
		
		return result;
	}
	
	/**
	 * Adds both ends of one link, left first, to the per-data-set column lists.
	 */
	private void populateDataSetToColumn(ILinkDefinition link, Map<IAliasDataSetDefinition, List<IColumnDefinition>> dataSetToColumn)
	{
		populateDataSetToColumn( link.getLeft( ), dataSetToColumn );
		populateDataSetToColumn( link.getRight( ), dataSetToColumn );		
	}
	
	/**
	 * Appends the underlying original column, not the alias wrapper, under its alias data set, and
	 * creates the list on first use.
	 */
	private void populateDataSetToColumn(IAliasColumnDefinition defn, Map<IAliasDataSetDefinition, List<IColumnDefinition>> dataSetToColumn)
	{
		if(!dataSetToColumn.containsKey( defn.getDataSet( ) ))
		{
			dataSetToColumn.put( defn.getDataSet( ), new ArrayList<IColumnDefinition>() );
		}
		dataSetToColumn.get( defn.getDataSet( ) ).add( defn.getOriginal( ) );
	}
	
	/**
	 * Compares the two data set names of each link after sorting them, so direction is ignored.
	 * For example, (B, A) and (A, B) both become [A, B] and compare as 0. This lets a link and its
	 * reverse land in one group.
	 */
	private int compareLinkDefn(ILinkDefinition o1, ILinkDefinition o2)
	{
		String[] dataSets1 = new String[]{o1.getLeft( ).getDataSet( ).getName( ),o1.getRight( ).getDataSet( ).getName( )};
		String[] dataSets2 = new String[]{o2.getLeft( ).getDataSet( ).getName( ),o2.getRight( ).getDataSet( ).getName( )};
		Arrays.sort( dataSets1 );
		Arrays.sort( dataSets2 );
		
		for(int i=0; i<2; i++)
		{
			int result = CompareUtil.compare( dataSets1[i], dataSets2[i] );
			if(result != 0)
				return result;
		}
	
		return 0;
	}
	
	/**
	 * Returns null in presentation mode. Otherwise it reads the IDataContext stored in the app
	 * context under its interface name and returns the unique id of the storage that the
	 * repository holds for dataMartName. Any BirtException, including the DataExceptions thrown
	 * here, goes through DataException.wrap.
	 */
	public static String getLinkedDataModelUniqueId(DataSessionContext context, String dataMartName) throws DataException
	{
		try
		{
			// the presentation mode has no unique id
			if ( context.getDataEngineContext( ).getMode( ) == DataEngineContext.MODE_PRESENTATION )
			{
				return null;
			}
			else
			{
				IDataContext dataContext = (IDataContext)context.getAppContext( ).get( "com.obvivio.birt.data.api.IDataContext" );
				if ( dataContext == null )
					throw new DataException( "DataContext not found." );
				IDataMartRepository repository = dataContext.getDataMartRepository( );
				if ( repository == null )
					throw new DataException( "DataMart repository not found." );
				return repository.getDatamartStorage( dataMartName ).getUniqueId( );
			}
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * Relies on the column maps filled by createLinkedDataModelDefinition on this same instance. A
	 * category column without an expression is resolved to an alias column. One with an expression
	 * becomes a script expression tagged with scopeId. Both kinds are then mapped to their
	 * category name.
	 */
	private void createCategoryToAliasMap( LinkedDataModelHandle dataModelHandle, ModelAdapter adapter, Map<String, IAliasColumnDefinition> category2AliasMap,
			Map<String, IScriptExpression> category2ComputedColumnMap, Map<String, String> columnToCategoryMap, String scopeId ) throws DataException
	{
		Iterator<CategoryHandle> categoryIter = dataModelHandle.getCategories( )
				.iterator( );
		while ( categoryIter.hasNext( ) )
		{
			CategoryHandle category = categoryIter.next( );
			
			Iterator<CategoryColumnHandle> columnIter = category.getCategoryColumns( ).iterator( );
			while ( columnIter.hasNext( ) )
			{
				CategoryColumnHandle categoryColumn = columnIter.next( );
				if ( categoryColumn.getExpression( ) == null )
				{
					// Uses the same library namespace prefix rule as link resolution, so category
					// columns from a library find their alias data set.
					String prefix = "";
					if(categoryColumn.getModuleHandle( ) instanceof LibraryHandle)
					{
						String namespace = ((LibraryHandle)categoryColumn.getModuleHandle( )).getNamespace( );
						if(namespace != null)
						{
							prefix = namespace + ".";
						}
					}
					IAliasColumnDefinition aCol = getAliasColumnDefinition( prefix + categoryColumn.getAliasDataSet( )
														.getQualifiedName( ),
													categoryColumn.getResultSetColumn( )
														.getColumnName( ) );
					// A column that cannot be resolved stops the whole adaptation rather than
					// being skipped.
					if ( aCol == null )
						throw new DataException( "Invalid category column: " + categoryColumn.toString( ) );
					category2AliasMap.put( categoryColumn.getName( ),
							aCol );
				}
				else
				{
					// The expression is adapted with the category column's declared data type. The
					// scope id tags it with the value passed in by the caller.
					ScriptExpression expr = adapter.adaptExpression( categoryColumn.getExpression( ), categoryColumn.getDataType( ) );
					expr.setScopeId( scopeId );
					category2ComputedColumnMap.put( categoryColumn.getName( ),
							expr);
				}
				columnToCategoryMap.put( categoryColumn.getName( ),
						category.getName( ) );
			}
		}
		// Runs after the explicit categories, so a virtual name such as "Orders.AMOUNT" overwrites
		// any explicit category column with that exact name.
		adaptVirtualCategory( dataModelHandle, category2AliasMap, columnToCategoryMap );
	}

	/**
	 * Maps every result set column of each alias data set, named
	 * "aliasName.column", to the security category.
	 */
	private void adaptVirtualCategory( LinkedDataModelHandle dataModelHandle,
			Map<String, IAliasColumnDefinition> category2AliasMap,
			Map<String, String> columnToCategoryMap ) throws DataException
	{
		Iterator<AliasDataSetHandle> aliasDataSetIter = dataModelHandle.getAliasDataSets( ).iterator( );
		while ( aliasDataSetIter.hasNext( ) )
		{
			AliasDataSetHandle aliasDataSet = aliasDataSetIter.next( );
			String dataMartSetName = aliasDataSet.getQualifiedName( );
			// Only the origin's cached result set columns are mapped here; computed columns are
			// not included.
			MemberHandle  resultSet = aliasDataSet.getOriginDataSet( )
					.getCachedMetaDataHandle( )
					.getResultSet( );
			for ( int i = 0; i < resultSet.getListValue( ).size( ); i++ )
			{
				String columnName = ( (ResultSetColumnHandle) resultSet.getAt( i ) ).getColumnName( );
				// The lookup uses the qualified name without a library namespace prefix.
				IAliasColumnDefinition aCol = getAliasColumnDefinition(dataMartSetName, columnName );
				if ( aCol == null )
					throw new DataException( "Invalid dataSet / column: " + dataMartSetName + " / " + columnName );
				// The key uses the alias data set's plain name, not its qualified name. For
				// example, alias "Orders" and column "AMOUNT" give "Orders.AMOUNT".
				String categoryColumnName = aliasDataSet.getName( ) + "."
						+ columnName;
				category2AliasMap.put( categoryColumnName,
						aCol );
				columnToCategoryMap.put( categoryColumnName, ".securityCategory" );
			}
		}
	}
	
	/**
	 * Creates a fresh adapter, builds the model definition, then the category maps; that order is
	 * required because category resolution reads the maps the definition fills. The data mart URL
	 * serves as the scope id for category expressions. The design is then filled from the data
	 * source: access type, URL, version, security model and parameters.
	 */
	public static BaseDataSetDesign adaptLinkedDataSetDesign( DataMartDataSourceHandle dataSourceHandle, LinkedDataModelHandle handle, DataSessionContext context, ModelAdapter adapter ) throws BirtException
	{
		ILinkedDataSetDesign dataSetDesign = new LinkedDataSetDesign(handle.getQualifiedName( ));
		LinkedDataModelAdapter linkedDataModelAdapter = new LinkedDataModelAdapter();
		// A data mart linked model supplies its data object name. Any other handle supplies its
		// own name.
		dataSetDesign.setLinkedDataModeDefinition( linkedDataModelAdapter.createLinkedDataModelDefinition( dataSourceHandle.getQualifiedName( ),
				handle instanceof DataMartLinkedDataModelHandle
						? ( (DataMartLinkedDataModelHandle) handle ).getDataObject( )
						: handle.getName( ),
				handle,
				context ) );
		Map<String, IAliasColumnDefinition> categoryColumnMap = new LinkedHashMap<String, IAliasColumnDefinition>();
		Map<String, IScriptExpression> categoryComputedColumnMap = new LinkedHashMap<String, IScriptExpression>();
		Map<String, String> columnToCategoryMap = new HashMap<String, String>();
		linkedDataModelAdapter.createCategoryToAliasMap( handle,
				adapter,
				categoryColumnMap,
				categoryComputedColumnMap,
				columnToCategoryMap,
				dataSourceHandle.getDataMartURL( ) );
		dataSetDesign.setCategoryToAliasColumnMap( categoryColumnMap );
		dataSetDesign.setCategoryToComputedColumnMap( categoryComputedColumnMap );
		dataSetDesign.setColumnToCategoryMap( columnToCategoryMap );
		// The data object is the qualified name of a data mart model's data object instance, or
		// else the handle's own qualified name.
		dataSetDesign.setDataObject( handle instanceof DataMartLinkedDataModelHandle?
										((DataMartLinkedDataModelHandle)handle).getDataObjectInstance( ).getQualifiedName( )
										:handle.getQualifiedName( ));
		dataSetDesign.setAccessType( dataSourceHandle.getAccessType( ));
		dataSetDesign.setDataMartUrl( dataSourceHandle.getDataMartURL( ) );
		dataSetDesign.setDataMartVersion( dataSourceHandle.getDataMartVersion(  ));
		dataSetDesign.setDataSource( dataSourceHandle.getQualifiedName( ));
		dataSetDesign.setSecurityModel( SecurityModelAdapterUtil.adaptSecurityModel( handle.getSecurityModel( ) ) );
		DataModelAdapter mdAdapter = new DataModelAdapter(context);
        Map<String,List<IScriptExpression>> paramMap = new HashMap<String,List<IScriptExpression>> ();
        // Each parameter binding takes the data source's data mart parameter values first and
        // falls back to the binding's expression list. If both are null, the parameter maps to an
        // empty list.
        Iterator<ParamBindingHandle> pmHandles = dataSourceHandle.paramBindingsIterator();
        while(pmHandles.hasNext())
        {
        	 ParamBindingHandle pb = pmHandles.next();
             List<Expression> paramExpr = dataSourceHandle.getDatamartParameterValues( pb.getParamName( ));
             if(paramExpr == null)
            	 paramExpr = pb.getExpressionListHandle( ).getListValue( );
             List<IScriptExpression> expr = new ArrayList<IScriptExpression>();
             if(paramExpr != null)
             {
            	 for(int i=0; i<paramExpr.size( ); i++)
            	 {
            		 expr.add( mdAdapter.adaptExpression( paramExpr.get( i ) ) );
            	 }
             }
             paramMap.put( pb.getParamName(), expr );
        }
        dataSetDesign.setDataMartParameters( paramMap );
		return (BaseDataSetDesign)dataSetDesign;
	}
	
	/**
	 * A data mart linked model is used directly. Otherwise a transient data mart is built, and
	 * only its data source is used. In both cases the data set's own linked model is the one
	 * adapted.
	 */
	public static BaseDataSetDesign adaptDataSetDesign( LinkedDataModelDataSetHandle dataHandle, DataSessionContext context, ModelAdapter adapter)
		throws BirtException
	{
		DataMartLinkedDataModelHandle handle = null;
		if ( dataHandle.getLinkedDataModel( ) instanceof DataMartLinkedDataModelHandle )
		{
			handle = (DataMartLinkedDataModelHandle) dataHandle.getLinkedDataModel( );
		}
		else
		{
			handle = adaptTransientDataMartDataSet( dataHandle, context );
		}
		return adaptLinkedDataSetDesign( (DataMartDataSourceHandle)handle.getDataSource( ),
				dataHandle.getLinkedDataModel( ),
				context,
				adapter );
	}
	
	/**
	 * Opens a read-write storage in the engine's temp directory, named after the data set. It then
	 * builds an in-memory design over that storage and installs a transient repository in the data
	 * context, replacing the one already there. The module handle must be a DataMartHandle,
	 * because it is cast without a check.
	 */
	private static DataMartLinkedDataModelHandle adaptTransientDataMartDataSet( LinkedDataModelDataSetHandle dataHandle,
			DataSessionContext context ) throws DataException
	{
		DataMartStorage storage = null;
		try
		{
			DataMartHandle dataMartHandle = (DataMartHandle)dataHandle.getModuleHandle( );
			String transientStorage = context.getDataEngineContext( ).getTmpdir( ) + File.separator + "transientDataMartStorage_" + dataHandle.getName( ); //$NON-NLS-1$
			storage = createTransientDataMartStorage( transientStorage );
			DataMartLinkedDataModelHandle  dataMartlinkedDataHandle = createTransientDataMartModuleHandle( dataHandle,
					dataMartHandle,
					storage,
					context );
			TransientDataMartRepository repository = new TransientDataMartRepository( storage,
					DataMartUtil.createDataMartDesign( dataMartHandle, context ) );
			// Installing the repository here is what lets getLinkedDataModelUniqueId find the
			// transient storage later in the same session.
			IDataContext dataContext = (IDataContext)context.getAppContext( ).get( "com.obvivio.birt.data.api.IDataContext" ); //$NON-NLS-1$
			dataContext.setDataMartRepository( repository );
			return dataMartlinkedDataHandle;
		}
		catch ( BirtException ex )
		{
			// Storage is still null if creating it failed, so there is nothing to close.
			if ( storage != null )
			{
				try
				{
					// the storage has no design to save yet: only its archive is closed
					storage.getArchive( ).close( );
				}
				catch ( IOException ignore )
				{
				}
			}
			throw DataException.wrap( ex );
		}
	}
	
	private static DataMartStorage createTransientDataMartStorage( String file )
		throws DataException
	{
		// Opened in "rw" mode because the transient data mart is written during this session.
		return TransientDataMartStorage.create( file, "rw" ); //$NON-NLS-1$	
	}
	
	/**
	 * Creates a new design session whose resource locator answers every data mart lookup with the
	 * given data mart and every resource lookup with null. In that design it adds one data mart
	 * data source over the storage, plus one data set and one linked model per element of the data
	 * mart. It returns the linked model mirroring the data set's own linked model, or null if none
	 * matches.
	 */
	private static DataMartLinkedDataModelHandle createTransientDataMartModuleHandle(
			final LinkedDataModelDataSetHandle dataModelHandle,  final DataMartHandle datamart, final DataMartStorage storage,
			DataSessionContext context ) throws BirtException
	{
		try
		{
			SessionHandle sessionHandle = new DesignEngine(
					new DesignConfig( ) ).newSessionHandle( ULocale.getDefault( ) );
			// Both findDatamart overloads are overridden so that any data mart reference in the
			// new design resolves to the in-memory handle, whatever the file name, version or
			// access type.
			sessionHandle.setResourceLocator( new DefaultResourceLocator( ) {
				public DataMartHandle findDatamart( ModuleHandle moduleHandle,
						String datamartFileName, int version, String accessType ) throws BirtException
				{
					return datamart;
				}
				
				public DataMartHandle findDatamart( ModuleHandle moduleHandle,
						String datamartFileName, int version, String accessType, Map appContext) throws BirtException
				{
					return datamart;
				}
				
				public URL findResource( ModuleHandle moduleHandle,
						String fileName, int type )
				{
					return null;
				}


				public URL findResource( ModuleHandle moduleHandle,
						String fileName, int type, Map appContext )
				{
					return null;
				}
				
			} );
			
			ReportDesignHandle design = sessionHandle.createDesign( );
			DataObjectElementFactory factory = new DataObjectElementFactory( design );
			String dataSourceName = TRANSIENT_DATAMART_DATASOURCE
					+ datamart.getQualifiedName( );

			DataMartDataSourceHandle dmSource = factory.newDataMartDataSource( dataSourceName );
			// The data source points at the transient storage by the name of its archive.
			dmSource.setDataMartURL( storage.getArchive( ).getName( ) );
			dmSource.setAccessType( "transient" ); //$NON-NLS-1$
			design.getDataSources( ).add( dmSource );
			
			for ( Object obj : datamart.getAllDataSets( ) )
			{
				DataSetHandle dataset = (DataSetHandle) obj;
				DataMartDataSetHandle dmSet = factory.newDataMartDataSet( dataset.getName( ) );
				// Each generated data set reads the data mart object of the same name through the
				// transient data source.
				dmSet.setDataSource( dataSourceName );
				dmSet.setDataObject( dataset.getName( ) );
				design.getDataSets( ).add( dmSet );
			}
			
			DataMartLinkedDataModelHandle transientLinkedData = null;
			for ( LinkedDataModelHandle linkedDataModel : datamart.getAllLinkedDataModels( ) )
			{
				DataMartLinkedDataModelHandle dmLinkedDataModel = factory.newDataMartLinkedDataModel( linkedDataModel.getName( ) );
				dmLinkedDataModel.setDataSource( dataSourceName );
				dmLinkedDataModel.setDataObject( linkedDataModel.getName( ) );

				factory.getLinkedDataModels( ).add( dmLinkedDataModel );
				
				// Matching is by identity, so only the exact handle returned by the data set's
				// getLinkedDataModel is picked.
				if ( linkedDataModel == dataModelHandle.getLinkedDataModel( ) )
				{
					transientLinkedData = dmLinkedDataModel;
				}
			}

			// Replaces the session context's module handle with the in-memory design, a side
			// effect that lasts beyond this call.
			context.setModuleHandle( design );
			return transientLinkedData;
		}
		catch ( Exception ex )
		{
			// Any failure while building the design is rethrown as a BirtException carrying the
			// original as its cause.
			throw new BirtException( ex.getLocalizedMessage( ), ex );
		}
	}
}
