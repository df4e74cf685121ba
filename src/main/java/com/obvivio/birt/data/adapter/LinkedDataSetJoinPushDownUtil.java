package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.IAdaptedBreScriptExpression;
import com.obvivio.birt.data.api.IOptimizableFilterDefinition;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.queryplan.model.ComputedColumn;
import com.obvivio.birt.data.api.queryplan.model.DataModel;
import com.obvivio.birt.data.api.queryplan.model.DataSet;
import com.obvivio.birt.data.api.queryplan.model.Filter;
import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.queryplan.model.QueryText;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRow;
import com.obvivio.birt.data.linkeddatamodel.service.DataSetRowExprUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.LinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.util.LinkedDataModelCloneUtil;
import com.obvivio.birt.data.linkeddatamodel.service.util.QuerySpecHelperUtil;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.birt.report.model.api.ColumnLinkHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.BirtHashMap;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.CollectionConditionalExpression;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IOdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.IParameterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpressionUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.FilterPrepareUtil;
import org.eclipse.birt.data.engine.impl.IQueryOptimizeHints;
import org.eclipse.birt.data.engine.impl.OdaQueryOptimizationUtil;
import org.eclipse.birt.data.engine.impl.QueryContextVisitorUtil;
import org.eclipse.birt.data.engine.impl.QueryOptimizeHints;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IDataSetInterceptorContext;
import org.eclipse.birt.report.data.adapter.impl.DataRequestSessionImpl;
import org.eclipse.birt.report.data.adapter.impl.OptimizableFilterDefinition;
import org.eclipse.birt.report.model.api.AbstractScalarParameterHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.elements.structures.ColumnHint;
import org.eclipse.birt.report.model.api.elements.structures.OdaResultSetColumn;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.basequery.AtomicQuery;
import org.eclipse.datatools.connectivity.oda.spec.basequery.CombinedQuery;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ExtensionContributor;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AtomicExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ExpressionFactory;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;

/**
 * Holds per-run state in instance fields that are filled as optimizeJoinPushDown proceeds; the
 * maps and lists are only added to, never cleared, so a second call on the same instance would see
 * the first call's entries. The static members work without that state.
 */
public class LinkedDataSetJoinPushDownUtil
{

	/**
	 * Validated QuerySpecification per original data set name, built by
	 * populateQuerySpecForDataSet. A data set gets one only when its source supports dynamic
	 * combining queries, it belongs to the model, it has no aggregate computed column and spec
	 * building raised no OdaException. Joins, filter checks and column hiding all look specs up
	 * here.
	 */
	Map<String, QuerySpecification> querySpecMap = new HashMap<String, QuerySpecification>( );
	/**
	 * Design handles of exactly the data sets that got a computedColumns entry;
	 * removeLinksFromDifferentSource compares their data source names and populateFinalQuerySpec
	 * reads extension IDs from them.
	 */
	Map<String, DataSetHandle> dataSetInfoMap = new HashMap<String, DataSetHandle>( );
	/**
	 * Names of data sets with at least one computed column that has an aggregate function; such
	 * data sets get no spec, and removeLinksReferToAggregations drops every link touching them.
	 */
	Set<String> dataSetContainsAggrDefn = new HashSet<String>( );
	/**
	 * Computed column name to expression for each spec-eligible data set without aggregations. A
	 * missing entry makes joinColumnIsPushedDown answer false, which is how links to data sets
	 * without a spec get removed.
	 */
	Map<String, Map<String, IBaseExpression>> computedColumns = new HashMap<String, Map<String, IBaseExpression>>( );
	/**
	 * Names of computed columns the ODA layer moved into each spec as added result columns;
	 * populatePositionHintsMap numbers these before the computed columns that stay in the engine.
	 */
	Map<String, Set<String>> pushedDownComputedColumns = new HashMap<String, Set<String>>( );
	/**
	 * Category column name of the linked model mapped to its original data set name, alias data
	 * set name and original column name, used to trace query column references back to a data set
	 * column.
	 */
	Map<String, CategoryColumnStructure> aliasNameMap = new HashMap<String, CategoryColumnStructure>( );
	/**
	 * Combined spec chosen for push-down; null means no join is pushed down and
	 * optimizeJoinPushDown takes its model-reduction path. It is set and reset together with
	 * finalDataSetNames.
	 */
	QuerySpecification finalQuerySpec;
	/**
	 * Original names of the data sets joined in finalQuerySpec, in the order the join walk added
	 * them; entry 0 is the target data set the others are folded into.
	 */
	List<String> finalDataSetNames;

	/**
	 * Distinct original data set names of the model in first-seen order, filled by
	 * populateAllDataSetNamesInDataModel.
	 */
	List<String> allDataSetNamesInDataModel = new ArrayList<String>( );
	/**
	 * Filter models of the outer query for the query plan, appended in the query's filter order;
	 * populatePushdownableQueryElement fills it and marks the pushed ones.
	 */
	List<Filter> queryFiltersInQueryModel = new ArrayList<Filter>( );
	
	/**
	 * Per data set, column name to native name, kept only where the two differ;
	 * getColumnIdentifierName prefers it so join conditions name the source column.
	 */
	Map<String, Map<String, String>> nativeColumnNameMap = new HashMap<String, Map<String, String>>( );
	/**
	 * Per data set, column name to its positive result-set position, recorded only for columns
	 * that have a differing native name or alias; join column identifiers take this number.
	 */
	Map<String, Map<String, Integer>> columnPositionMap = new HashMap<String, Map<String, Integer>>( );
	/**
	 * Per data set, alias to column name for columns whose alias differs from the name, so a model
	 * column carrying the alias resolves to the real column.
	 */
	Map<String, Map<String, String>> aliasColumnNameMap = new HashMap<String, Map<String, String>>( );

	Map<String, List<ColumnIdentifier>> trimmedColumns = new HashMap<String, List<ColumnIdentifier>>( );
	/**
	 * Hints for this run; optimizeJoinPushDown places the object in appContext under the internal
	 * optimize-hints key, and the trimming, filter and reconstruction steps fill its maps
	 * afterwards.
	 */
	QueryOptimizeHints queryOptimizeHints = new QueryOptimizeHints( );
	/**
	 * Outer session context; its script context prepares query filters and its app context carries
	 * the shared hints read back in reconstructDataSet.
	 */
	DataSessionContext outerContext;
	/**
	 * Per combined data set, column name to 1-based position in the combined result, filled by
	 * populatePositionHintsMap and written onto result set hints in reconstructDataSet.
	 */
	Map<String, Map<String, Integer>> positionHintsMap = new HashMap<String, Map<String, Integer>>( );
	/**
	 * Binding map cache; getBindingMap fills it from the first query it is given and returns that
	 * map afterwards.
	 */
	Map<String, IBinding> bindingMap;
	/**
	 * Hints object kept in the outer context's app context and created there on first use, so
	 * combined data set names and invalid alias names are recorded per query identifier across
	 * runs.
	 */
	IQueryOptimizeHints combinedDataSetsHints;
	/**
	 * Supplies the request session registered per data source; the validation contexts in this
	 * class come from that session's data engine.
	 */
	IDataSetInterceptorContext interceptorContext;
	/**
	 * Data source name of the linked data set design, the key under which the request session is
	 * kept in interceptorContext.
	 */
	String dataSourceName;
	/**
	 * Alias data set names left out of the pushed-down model, taken from the first candidate link
	 * set that removeLinksToAliasDataSetReference fully processes; null until then.
	 */
	Set<String> invalidAliasDataSetNames;
	
	/**
	 * Returns true when a query plan model was built, either around a combined spec or around a
	 * model reduced to the data sets the query uses, and false when nothing was changed or an
	 * OdaException stopped the work. linkedDataSetDesign must be a LinkedDataSetDesign and
	 * interceptorContext non-null, since both are cast or called directly; finalDataSetNames is
	 * filled in place for the caller.
	 */
	public boolean optimizeJoinPushDown( IDataMartDesign dataMartDesign, DataMartHandle dataMartHandle,
			DataSessionContext dContext, ILinkedDataSetDesign linkedDataSetDesign, Map appContext, IDataQueryDefinition query, Map<String, List<IScriptExpression>> params,
			boolean enableQueryTrimming, boolean enableQueryElementPushDown, List<String> finalDataSetNames, List<String> generatedDataSetNames, IDataSetInterceptorContext interceptorContext )
			throws BirtException
	{
		DataEngineImpl dataEngine = null;
		this.interceptorContext = interceptorContext;
		this.outerContext = dContext;
		this.dataSourceName = linkedDataSetDesign.getDataSource( );
		try
		{
			// The hints go into appContext before any spec is built, since the data engine reads
			// them from there while optimizing and executing.
			appContext.put( "org.eclipse.birt.data.internal.optimize.hints", queryOptimizeHints );
			// Reuses a hints object already in the outer context, so several runs add to the same
			// per-query maps instead of replacing them.
			if ( dContext.getAppContext( ).get( "org.eclipse.birt.data.internal.optimize.hints" ) != null )
			{
				combinedDataSetsHints = (IQueryOptimizeHints) dContext.getAppContext( )
						.get( "org.eclipse.birt.data.internal.optimize.hints" );
			}
			else
			{
				combinedDataSetsHints = new QueryOptimizeHints( );
				dContext.getAppContext( )
						.put( "org.eclipse.birt.data.internal.optimize.hints",
								combinedDataSetsHints );
			}
			// Copies the query's own push-down switch into the hints; for cube queries it keeps
			// its default.
			if ( query != null && query instanceof IQueryDefinition )
				queryOptimizeHints.setEnablePushDownForTransientQuery( ( (IQueryDefinition) query ).getQueryExecutionHints( )
						.enablePushDown( ) );
			// Returns the original names of data sets placed under an alias that differs from the
			// original name; it also fills allDataSetNamesInDataModel, which the next line stores
			// on the design.
			Set<String> dataSetNameWithAlias = populateAllDataSetNamesInDataModel( linkedDataSetDesign );
			( (LinkedDataSetDesign)linkedDataSetDesign ).setOriginalDataSets( allDataSetNamesInDataModel );
			
			DataRequestSessionImpl requestSession = null;
			// The request session for this data source is built once, with every data source and
			// data set of the data mart defined in it, and then cached in interceptorContext;
			// later runs reuse it and its data engine.
			if ( interceptorContext.getRequestSession( linkedDataSetDesign.getDataSource( ) ) == null )
			{
				// The new session runs in direct presentation mode over the data mart handle.
				DataSessionContext newSession = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
						dataMartHandle,
						null,
						null );
				requestSession = new DataRequestSessionImpl( newSession );

				List<DataSetHandle> dataSetHandles = dataMartHandle.getAllDataSets( );
				List<DataSourceHandle> dataSourceHandles = dataMartHandle.getAllDataSources( );
				for ( DataSourceHandle dataSourceHandle : dataSourceHandles )
					requestSession.defineDataSource( requestSession.getModelAdaptor( )
							.adaptDataSource( dataSourceHandle ) );
				for ( DataSetHandle dataSetHandle : dataSetHandles )
					requestSession.defineDataSet( requestSession.getModelAdaptor( )
							.adaptDataSet( dataSetHandle ) );
				
				interceptorContext.registDataRequestSession( linkedDataSetDesign.getDataSource( ),
						requestSession );
			}
			else
			{
				// An existing session already holds the data mart's definitions, so nothing is
				// defined again.
				requestSession = (DataRequestSessionImpl) interceptorContext.getRequestSession( linkedDataSetDesign.getDataSource( ) );
			}
			dataEngine = (DataEngineImpl) requestSession.getDataEngine( );

			// Parameter values are evaluated in the outer script context and published as params
			// in the request session's script context, so data set queries run there can see them.
			registerParameterValue( requestSession.getDataSessionContext( )
					.getDataEngineContext( )
					.getScriptContext( ),
					dContext.getDataEngineContext( ).getScriptContext( ),
					dataMartHandle,
					params );
			// aliasNameMap must be filled before findDataSetInQuery, which uses it to resolve
			// category columns to data sets.
			populateValidColumnAliasNames( aliasNameMap, linkedDataSetDesign );
			
			Set<String> queryUsedDataSetNames = new HashSet<String>( );
			Set<IAliasDataSetDefinition> queryUsedDataSet = null;
			// With no query, queryUsedDataSetNames stays empty and queryUsedDataSet stays null.
			if ( query != null )
			{
				// The query's data sets come back as alias data set definitions, so two aliases of
				// one data set stay distinct in this set.
				queryUsedDataSet = QueryTrimmingUtil.findDataSetInQuery( query,
						linkedDataSetDesign,
						aliasNameMap );
				if ( query instanceof IQueryDefinition )
				{
					// Data sets referenced only through the source query count as used too.
					if ( ( (IQueryDefinition) query ).getSourceQuery( ) != null )
						queryUsedDataSet.addAll( QueryTrimmingUtil.findDataSetInQuery( ( (IQueryDefinition) query ).getSourceQuery( ),
								linkedDataSetDesign,
								aliasNameMap ) );
				}
				// Aliases collapse to their original names here, so two aliases of one data set
				// count once.
				Iterator<IAliasDataSetDefinition> iter = queryUsedDataSet.iterator( );
				while ( iter.hasNext( ) )
				{
					queryUsedDataSetNames.add( iter.next( ).getOriginal( ).getName( ) );
				}
			}
			
			// Join push-down is tried only for cube queries and for table queries with push-down
			// enabled; other queries can still get filter push-down and trimming below.
			if ( query != null && ( query instanceof ICubeQueryDefinition || (query instanceof IQueryDefinition && ( (IQueryDefinition) query ).getQueryExecutionHints( ).enablePushDown() )))
			{
				// Fills querySpecMap, computedColumns, dataSetInfoMap and the name maps that every
				// later step reads.
				populateQuerySpecForDataSet( dataEngine.getSession( ),
						dataMartDesign,
						dataMartHandle,
						appContext,
						params );
				// remove links which disable push down or refer to aggregation or refer to computed column of data set
				Set<ILinkDefinition> links = new HashSet<ILinkDefinition>( );
				// Links are copied into a new set because each removal pass below deletes from it,
				// while the model's own link set must stay intact.
				links.addAll( linkedDataSetDesign.getLinkedDataModelDefinition( ).getLinks( ) );
				// Only the model handle named like the design's data object is consulted for
				// push-down switches.
				removePushDownDisabledLinks( links, dataMartHandle, linkedDataSetDesign.getDataObject( ),dataSetNameWithAlias );
				// Drops links touching a data set with aggregate computed columns.
				removeLinksReferToAggregations( links );
				// Must run before removeLinksFromDifferentSource: it drops every link with an end
				// on a data set lacking a computedColumns entry, which are exactly the data sets
				// without a dataSetInfoMap handle, so the next pass finds both handles.
				removeLinksReferToComputedCol( links );
				// Drops links joining data sets of different data sources.
				removeLinksFromDifferentSource( links );
				// Drops links touching data sets the caller generated.
				removeLinksToGeneratedDataSets( generatedDataSetNames, links );
				// Drops links with an end whose original data set the query does not use.
				removeLinksReferToUnusedDataSet( links, queryUsedDataSetNames );
				// return link series
				TreeSet linksCandidates = getPushDownLinksCandidates( links );
				// getPushDownLinksCandidates returns null when no link survived, which leaves
				// finalQuerySpec null.
				if ( linksCandidates != null )
				{
					// Alias checks run on the grouped sets before the join walk, so removed alias
					// links never enter a combined query.
					removeLinksToAliasDataSetReference(linksCandidates,queryUsedDataSet,dataSetNameWithAlias);
					// Walks the candidate sets and leaves finalQuerySpec and finalDataSetNames set
					// only when the chosen spec joins at least two data sets.
					populateFinalQuerySpec( linksCandidates, dataMartDesign, appContext );
				}
			}
			// Runs even when no join was attempted; it may reset finalQuerySpec and
			// finalDataSetNames, sending the run to the no-combined-spec path below.
			removeUnsupportedJoinPushDown( linkedDataSetDesign );
			if ( query != null )
			{
				// Filter push-down runs after removeUnsupportedJoinPushDown because it both writes
				// into finalQuerySpec and uses finalDataSetNames to decide whether a filter is
				// applied in advance.
				if ( enableQueryElementPushDown )
					populatePushdownableQueryElement( query,
							dataMartDesign,
							requestSession.getDataSessionContext( )
									.getDataEngineContext( ),
							appContext );
				// query trimming
				if ( enableQueryTrimming )
				{
					IBaseQueryDefinition sourceQuery = null;
					if ( query instanceof IQueryDefinition )
						sourceQuery = ( (IQueryDefinition) query ).getSourceQuery( );
					// Collects the data set rows referenced by the query and its source query;
					// they are then mapped to referred column names for canTrim.
					Set<DataSetRow> dataSetColumns = QueryTrimmingUtil.findDataSetColumnInQuery( query );
					if ( sourceQuery != null )
						dataSetColumns.addAll( QueryTrimmingUtil.findDataSetColumnInQuery( sourceQuery ) );

					// Referred column names of the source query join those of the query itself.
					Set<String> queryReferredColumns = QueryTrimmingUtil.findQueryReferredColumsName( query,
							linkedDataSetDesign,
							dataSetColumns ,aliasNameMap);
					if ( sourceQuery != null )
						queryReferredColumns.addAll( QueryTrimmingUtil.findQueryReferredColumsName( sourceQuery,
								linkedDataSetDesign,
								dataSetColumns ,aliasNameMap ) );
					// Trimming runs after filter push-down and reads the query's filter list as
					// that step left it.
					queryTrimming( dataMartDesign,
							dataMartHandle,
							query,
							linkedDataSetDesign,
							queryReferredColumns,
							queryUsedDataSetNames );
				}
			}
			// No combined spec: when the query uses fewer data sets than the model holds, a clone
			// reduced to the used data sets is stored for this query and a plan built over it;
			// otherwise the model is left as it is and false is returned.
			if (finalQuerySpec == null)
			{
				// Compares counts of original names; e.g. a model of A, B and C with a query on A
				// and B gives 3 against 2 and takes the reduction branch.
				if (allDataSetNamesInDataModel.size() != queryUsedDataSetNames.size())
				{
					// The clone is edited so the design's own model stays whole for other queries.
					LinkedDataModel optimizedModel = (LinkedDataModel) LinkedDataModelCloneUtil.clone( linkedDataSetDesign.getLinkedDataModelDefinition( ) );
					Iterator<IAliasDataSetDefinition> dataSets = optimizedModel.getDataSets().iterator();
					List toBeRemovedDataSet = new ArrayList();
					while(dataSets.hasNext())
					{
						IAliasDataSetDefinition dataSetDefn = dataSets.next();
						// Matches by original name, so every alias of a used data set is kept.
						if (!queryUsedDataSetNames.contains(dataSetDefn.getOriginal().getName()))
						{
							toBeRemovedDataSet.add(dataSetDefn);
						}
					}
					optimizedModel.getDataSets().removeAll(toBeRemovedDataSet);
					
					List toBeRemovedLink = new ArrayList();
					Iterator<ILinkDefinition> links = optimizedModel.getLinks().iterator();
					while(links.hasNext())
					{
						ILinkDefinition link = links.next();
						IAliasColumnDefinition leftColumns = link.getLeft();
						IAliasColumnDefinition rightColumns = link.getRight();
						// A link is dropped when either end's alias data set was removed, so no
						// link points outside the reduced model.
						if (toBeRemovedDataSet.contains(leftColumns.getDataSet()) || toBeRemovedDataSet.contains(rightColumns.getDataSet()))
						{
							toBeRemovedLink.add(link);
						}
					}
					optimizedModel.getLinks().removeAll(toBeRemovedLink);
					
					( (LinkedDataSetDesign) linkedDataSetDesign ).setOptimizedDataModel(getQueryIdentifier( query ), optimizedModel );
					// The caller's list gets every used data set minus generated ones;
					// constructQueryPlanModel groups the data sets in this list into one query of
					// the plan.
					finalDataSetNames.addAll(queryUsedDataSetNames);
					finalDataSetNames.removeAll( generatedDataSetNames );
					// The field points at the caller's list, which constructQueryPlanModel reads.
					this.finalDataSetNames = finalDataSetNames;
					// The used names are passed so the plan shows only those data sets.
					constructQueryPlanModel( linkedDataSetDesign,
							dataMartDesign,
							requestSession.getDataSessionContext( )
									.getDataEngineContext( ),
							query,
							queryUsedDataSetNames );
					return true;
				}
				// The caller's list still receives the used data sets, minus generated ones,
				// although no model change is made.
				this.finalDataSetNames = finalDataSetNames;
				finalDataSetNames.addAll(queryUsedDataSetNames);
				finalDataSetNames.removeAll(generatedDataSetNames);
				return false;
			}
			// With a combined spec the joined data sets are folded into the first one before the
			// plan is built; passing null as used names makes the plan list every data set of the
			// model.
			reconstructDataSet( dataMartDesign, appContext, linkedDataSetDesign, finalDataSetNames, generatedDataSetNames, query, queryUsedDataSet,requestSession.getDataSessionContext( )
							.getDataEngineContext( ));
			constructQueryPlanModel( linkedDataSetDesign,
					dataMartDesign,
					requestSession.getDataSessionContext( )
							.getDataEngineContext( ),
					query,
					null );
			return true;
		}
		catch ( OdaException e )
		{
			// An OdaException from spec building or joining gives up and reports false; hints
			// already placed in appContext stay there.
			return false;
		}

	}

	/**
	 * Key under which optimized models and combined data set names are stored: the source query's
	 * name when the source is a table query, else the query's own name, or the cube query's ID.
	 * When that is null, the query's toString text is used and written back as its name or ID, so
	 * later calls on the same query return the same key.
	 */
	public static String getQueryIdentifier( IDataQueryDefinition query )
	{
		String uniqueID = null;
		if ( query instanceof IQueryDefinition )
		{
			IBaseQueryDefinition sourceQuery = ( (IQueryDefinition) query ).getSourceQuery( );
			// A query built on another table query shares that query's key, so the optimized model
			// is found through the source.
			if ( sourceQuery != null && sourceQuery instanceof IQueryDefinition )
				uniqueID = sourceQuery.getName( );
			else
				uniqueID = ( (IQueryDefinition) query ).getName( );
		}
		else if ( query instanceof ICubeQueryDefinition )
		{
			uniqueID = ( (ICubeQueryDefinition) query ).getID( );
		}
		if ( uniqueID != null )
			return uniqueID;
		// The fallback is stored on the query so the key stays the same between calls.
		uniqueID = query.toString();
		if ( query instanceof IQueryDefinition )
			( (IQueryDefinition) query ).setName( uniqueID );
		else if ( query instanceof ICubeQueryDefinition )
			( (ICubeQueryDefinition) query ).setID( uniqueID );
		return uniqueID;
	}
	
	/**
	 * Fills the cache on the first call and returns it afterwards whatever query is passed, so
	 * callers within one run must pass the same query.
	 */
	private Map<String, IBinding> getBindingMap(IDataQueryDefinition query) throws DataException
	{
		if (bindingMap != null)
			return bindingMap;
		bindingMap = constructBindingMap(query);
		return bindingMap;
	}
	
	/**
	 * Table queries supply their own binding map; cube bindings are indexed by binding name, a
	 * later duplicate replacing an earlier one; any other query yields an empty map.
	 */
	private static Map<String, IBinding> constructBindingMap(IDataQueryDefinition query) throws DataException
	{
		Map<String, IBinding> bindingMap = null;
		if (query instanceof IQueryDefinition)
		{
			bindingMap = ( (IQueryDefinition) query ).getBindings( );
		}
		else if (query instanceof ICubeQueryDefinition )
		{
			List<IBinding> bindingList = ( (ICubeQueryDefinition) query ).getBindings( );
			bindingMap = new HashMap<String,IBinding>();
			for ( IBinding binding : bindingList )
			{
				bindingMap.put( binding.getBindingName( ), binding );
			}
		}
		else
		{
			bindingMap = new HashMap<String,IBinding>();
		}
		return bindingMap;
	}
	
	 /**
	  * Handles data sets placed in the model under several aliases. For each candidate link set it
	  * gathers which aliases of such data sets the links use and which aliases the query uses. If
	  * the query uses an alias that no link in the set touches, every link on that data set is
	  * dropped; otherwise only links to aliases the query does not use are dropped. Every original
	  * gathered here is used by the query, since removeLinksReferToUnusedDataSet ran earlier.
	  */
	 private void removeLinksToAliasDataSetReference(TreeSet candidateLinks, Set<IAliasDataSetDefinition> queryReferredAliasDataSets,Set<String> dataSetNameWithAlias) throws LinkedDataModelException
	 {
		 // Nothing to do when no data set sits under a renamed alias.
		 if (dataSetNameWithAlias.size( ) == 0)
			 return;
		 Iterator iter = candidateLinks.iterator( );
		 while(iter.hasNext())
		 {
			 // Each element is one link set built by getPushDownLinksCandidates; removals change
			 // that set in place.
			 Set<ILinkDefinition> links = (Set<ILinkDefinition>) iter.next( );
			 boolean shouldRemoveLinksToAliasDataSet = false;
			 Set<String> dataSetNamesUnpushdownable = new HashSet<String>(); 
			 Map<String,Set<String>> involvedAliasDataSet = new HashMap<String,Set<String>>();
			 // Builds original name to alias names used by the links, only for data sets that have
			 // renamed aliases.
			 for(ILinkDefinition link : links)
			 {
				 String originalName = link.getLeft( ).getDataSet( ).getOriginal( ).getName( );
				 if (dataSetNameWithAlias.contains( originalName ))
				 {
					 if (!involvedAliasDataSet.containsKey( originalName ))
						 involvedAliasDataSet.put( originalName, new HashSet<String>( ) );
					 involvedAliasDataSet.get( originalName ).add( link.getLeft( ).getDataSet( ).getName( ) );
				 }
				 originalName = link.getRight( ).getDataSet( ).getOriginal( ).getName( );
				 if (dataSetNameWithAlias.contains( originalName ))
				 {
					 if (!involvedAliasDataSet.containsKey( originalName ))
						 involvedAliasDataSet.put( originalName, new HashSet<String>( ) );
					 involvedAliasDataSet.get( originalName ).add( link.getRight( ).getDataSet( ).getName( ) );
				 }
			 }
			 
			 Map<String,Set<String>> queryInvolvedAliasDataSet = new HashMap<String,Set<String>>();
			 for(Map.Entry<String, Set<String>> entry : involvedAliasDataSet.entrySet())
			 {
				 Set<String> linkUsed = entry.getValue( );
				 // Records the aliases the query uses per original; one that no link uses marks
				 // the whole original as not pushable. E.g. links use alias E1 of Emp while the
				 // query also uses E2: E2 is missing from the links, so every Emp link goes.
				 for(IAliasDataSetDefinition ds : queryReferredAliasDataSets)
				 {
					 if (ds.getOriginal( ).getName().equals( entry.getKey( ) ))
					 {
						 if (!queryInvolvedAliasDataSet.containsKey( entry.getKey( ) ))
							 queryInvolvedAliasDataSet.put( entry.getKey( ), new HashSet<String>( ) );
						 queryInvolvedAliasDataSet.get( entry.getKey( ) ).add( ds.getName( ) );
						 if (! (linkUsed.contains( ds.getName( ) ) ))
						 {
							 shouldRemoveLinksToAliasDataSet = true;
							 dataSetNamesUnpushdownable.add( entry.getKey( ) );
						 }
					 }
				 }
			 }
			 // Removing by original name and skipping the rest leaves this set without any join on
			 // that data set.
			 if ( shouldRemoveLinksToAliasDataSet)
			 {
				 removeAllLinksToAliasDataSet(links,dataSetNamesUnpushdownable);
				 continue;
			 }
			 Set<String> toBeRemovedAliasDataSetNames = new HashSet<String>( );
			 for(Map.Entry<String, Set<String>>entry : involvedAliasDataSet.entrySet())
			 {
				 Set<String> nameSet = entry.getValue( );
				 Set<String> queryNameSet = queryInvolvedAliasDataSet.get( entry.getKey( ) );
				 // Equal sets mean the links use exactly the aliases the query needs, so nothing
				 // is removed; otherwise the aliases the query does not use remain. E.g. links on
				 // E1 and E2 with the query on E1 only: {E1, E2} minus {E1} leaves E2 to remove.
				 if (nameSet.containsAll( queryNameSet ) &&  queryNameSet.containsAll( nameSet ))
					 nameSet.clear( );
				 else
					 nameSet.removeAll( queryNameSet );
				 toBeRemovedAliasDataSetNames.addAll( nameSet );
				 
			 }
			 // Removes links to the aliases the query does not use, keeping the set to the aliases
			 // it needs.
			 if (toBeRemovedAliasDataSetNames.size( ) >0)
				 removeLinksToAliasDataSet( links,toBeRemovedAliasDataSetNames );
			 // Only the first set that reaches this point is recorded, even when its name set is
			 // empty.
			 if (invalidAliasDataSetNames == null)
				 invalidAliasDataSetNames = toBeRemovedAliasDataSetNames;
		 }
	 }
	 
	 /**
	  * Drops every link with either end on an alias of one of the given original data sets; an
	  * empty name set leaves the links unchanged.
	  */
	 private void removeAllLinksToAliasDataSet(Set<ILinkDefinition> links ,Set<String> dataSetNamesUnpushdownable) throws LinkedDataModelException
	 {
		 if (dataSetNamesUnpushdownable.size() > 0)
		 {
			 Set<ILinkDefinition>unAvailableLink =  new HashSet<ILinkDefinition>();
			 for(ILinkDefinition link : links)
			 {
				 if (dataSetNamesUnpushdownable.contains( link.getLeft().getDataSet().getOriginal().getName() ))
				 {
					 unAvailableLink.add( link );
				 }
				 if (dataSetNamesUnpushdownable.contains( link.getRight().getDataSet().getOriginal().getName() ))
				 {
					 unAvailableLink.add( link );
				 }
			 }
			 links.removeAll( unAvailableLink );
		 }
	 }
	 
	 /**
	  * Drops links with either end on one of the given alias data set names; unlike
	  * removeAllLinksToAliasDataSet it matches alias names, not original names.
	  */
	 private void removeLinksToAliasDataSet(Set<ILinkDefinition> links, Set<String> removeCandidate) throws LinkedDataModelException
	 {
		 Set<ILinkDefinition> unAvailableLink =  new HashSet<ILinkDefinition>();
		 for(ILinkDefinition link : links)
		 {
			 if (removeCandidate.contains( link.getLeft( ).getDataSet( ).getName( ) ))
				 unAvailableLink.add( link );
			 if (removeCandidate.contains( link.getRight( ).getDataSet( ).getName( ) ))
				 unAvailableLink.add( link );
		 }
		 links.removeAll( unAvailableLink );
		 
	 }
	 
	 /**
	  * Drops links with either end on a generated data set, compared by original name; a link
	  * matching on both ends is still removed once, since the collected links form a set.
	  */
	 private void removeLinksToGeneratedDataSets(List<String> generatedDataSetNames, Set<ILinkDefinition> links) throws LinkedDataModelException
	 {
		 if (generatedDataSetNames.isEmpty( ))
			 return;
		 else
		 {
			 Set<ILinkDefinition> toBeRemovedLinks = new HashSet<ILinkDefinition>( );
			 for(ILinkDefinition link : links)
			 {
				 if ( generatedDataSetNames.contains( link.getLeft( )
						 .getDataSet( )
						 .getOriginal( )
						 .getName( ) ) )
					 toBeRemovedLinks.add( link );
				 if ( generatedDataSetNames.contains( link.getRight( )
						 .getDataSet( )
						 .getOriginal( )
						 .getName( ) ) )
					 toBeRemovedLinks.add( link );
			 }
			 links.removeAll( toBeRemovedLinks );
		 }
	 }
	 
	 
	 /**
	  * Keeps only links whose both ends' original data sets are in the query's set; a null set
	  * disables the filter, while an empty set removes every link.
	  */
	 private void removeLinksReferToUnusedDataSet(Set<ILinkDefinition> links,Set<String> queryReferredDataSets) throws LinkedDataModelException
	 {
		 if (queryReferredDataSets == null)
			 return;
		 Set<ILinkDefinition> toBeRemovedLinks =  new HashSet<ILinkDefinition>( );
		 for(ILinkDefinition link : links)
		 {
			 if (!queryReferredDataSets.contains(link.getLeft().getDataSet().getOriginal().getName()))
			 {
				 toBeRemovedLinks.add( link );
			 }
			 if (!queryReferredDataSets.contains(link.getRight().getDataSet().getOriginal().getName()))
			 {
				 toBeRemovedLinks.add( link );
			 }
		 }
		 links.removeAll( toBeRemovedLinks );
	 }
	 
	/**
	 * Acts only when two or more data sets are combined. It first finds, per combined data set,
	 * the computed columns not carried as added result columns in its spec, then applies one of
	 * two tests depending on how many data sets have such columns; a failed test clears both
	 * finalDataSetNames and finalQuerySpec.
	 */
	private void removeUnsupportedJoinPushDown( ILinkedDataSetDesign linkedDataSetDesign )
			throws BirtException
	{
		/*
		 * Join push down is given up when computed columns that are not pushed
		 * down refer to column names which become ambiguous across the
		 * combined data sets.
		 */
		if (finalDataSetNames != null && finalDataSetNames.size( ) > 1)
		{
			// Computed columns still evaluated by the engine after the join, per combined data
			// set.
			Map<String, Map<String, IBaseExpression>> unPushedDownComputedColumns = new HashMap<String, Map<String, IBaseExpression>>( );
			// remove pushed down computed columns
			for ( String dataSetName : finalDataSetNames )
			{
				if ( computedColumns.get( dataSetName ) != null
						&& computedColumns.get( dataSetName ).size( ) > 0 )
				{
					Map<String, IBaseExpression> map = new HashMap<String, IBaseExpression>( );
					// We cloned a copy of map, since we have to operation it
					// by removing something
					for ( Map.Entry<String, IBaseExpression> entry : computedColumns.get( dataSetName )
							.entrySet( ) )
						map.put( entry.getKey( ), entry.getValue( ) );
					unPushedDownComputedColumns.put( dataSetName, map );
					// Every combined data set has a querySpecMap entry, since the join walk only
					// lists data sets whose spec exists.
					Set<ColumnIdentifier> cols = querySpecMap.get( dataSetName )
							.getResultSetSpecification( )
							.getResultProjection( )
							.getAddedResultColumns( )
							.keySet( );
					// Removing added result column names leaves only the computed columns the
					// engine must still evaluate.
					for ( ColumnIdentifier identifier : cols )
						unPushedDownComputedColumns.get( dataSetName )
								.remove( identifier.getNameExpression( ) );
				}
			}

			// Several data sets with unpushed computed columns: give up when one column name is
			// referred to by such columns of two different data sets. E.g. computed columns of A
			// and of B both refer to row["ID"]: ID is seen for A, found again for B, and push-down
			// is abandoned.
			if ( unPushedDownComputedColumns.keySet( ).size( ) > 1 )
			{
				Map<String, Set<String>> computedColReferredColumnNames = getComputedColumnReferredColumns( unPushedDownComputedColumns );
				// judge to see if unpushed computed columns refers to the column
				// names
				Set<String> allReferredColumnNames = new HashSet<String>( );
				// The first data set's names seed the set; each later data set's names are checked
				// against all earlier ones before being added.
				if ( computedColReferredColumnNames.get( finalDataSetNames.get( 0 ) ) != null )
					allReferredColumnNames.addAll( computedColReferredColumnNames.get( finalDataSetNames.get( 0 ) ) );
				for ( int i = 1; i < finalDataSetNames.size( ); i++ )
				{
					Set<String> names = computedColReferredColumnNames.get( finalDataSetNames.get( i ) );
					if (names!= null)
					{
					for ( String name : names )
					{
						if ( allReferredColumnNames.contains( name ) )
						{
							// Clearing both fields makes optimizeJoinPushDown take its
							// no-combined-spec branch.
							finalDataSetNames = null;
							finalQuerySpec = null;
							return;
						}
						allReferredColumnNames.add( name );
					}
					}
				}
			}
			else if (unPushedDownComputedColumns.keySet( ).size( ) ==1 )
			{
				// One data set with unpushed computed columns: give up when a column name it
				// refers to is a rename candidate in two or more combined data sets, because that
				// name will be replaced by category names after the join.
				Map<String, Set<String>> computedColReferredColumnNames = getComputedColumnReferredColumns( unPushedDownComputedColumns );
				Map<String, Map<String,String>> columnName2CategoryColumnName = populateColumnName2CategoryColumnNameMap( linkedDataSetDesign,
						nativeColumnNameMap,
						finalDataSetNames,invalidAliasDataSetNames,aliasColumnNameMap );
				Map<String, Integer> columnNameExistCount = new HashMap<String,Integer>( );
				for (Map.Entry<String, Map<String,String>> entry : columnName2CategoryColumnName.entrySet())
				{
					if ( !finalDataSetNames.contains( entry.getKey( ) ) )
						continue;
					Set<String> renameCandidate = entry.getValue( ).keySet( );
					for ( String name : renameCandidate )
					{
						if ( columnNameExistCount.get( name ) == null )
							columnNameExistCount.put( name, 1 );
						else
							columnNameExistCount.put( name,
									columnNameExistCount.get( name ) + 1 );
					}
				}
				for ( Map.Entry<String, Set<String>> entry : computedColReferredColumnNames.entrySet( ) )
				{
					Set<String> referredNames = entry.getValue( );
					for ( String name : referredNames )
					{
						if ( columnNameExistCount.get( name ) != null
								&& columnNameExistCount.get( name ) > 1 )
						{
							finalDataSetNames = null;
							finalQuerySpec = null;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Per data set, the result set column names its computed column expressions reference through
	 * dataSetRow or row. Each expression must be an IScriptExpression, since it is cast to read
	 * its text.
	 */
	private Map<String,Set<String>> getComputedColumnReferredColumns(Map<String, Map<String, IBaseExpression>> unPushedDownComputedColumns) throws BirtException
	{
		Map<String, Set<String>> computedColReferredColumnNames = new HashMap<String, Set<String>>( );
		// get all computed column in the final data to check if it
		// refers to names column of selected data set.
		for ( Map.Entry<String, Map<String, IBaseExpression>> entry : unPushedDownComputedColumns.entrySet( ) )
		{
			computedColReferredColumnNames.put( entry.getKey( ),
					new HashSet<String>( ) );
			IBaseExpression[] exprs = entry.getValue( )
					.values( )
					.toArray( new IBaseExpression[0] );
			for ( int i = 0; i < exprs.length; i++ )
			{
				List<IColumnBinding> cols = ExpressionUtil.extractColumnExpressions( ( (IScriptExpression) exprs[i] ).getText( ),
						"dataSetRow" );
				cols.addAll( ExpressionUtil.extractColumnExpressions( ( (IScriptExpression) exprs[i] ).getText( ),
						"row" ) );
				for ( int j = 0; j < cols.size( ); j++ )
				{
					computedColReferredColumnNames.get( entry.getKey( ) )
							.add( cols.get( j ).getResultSetColumnName( ) );
				}
			}
		}
		return computedColReferredColumnNames;
	}
	
	/**
	 * Builds a bare query over the data set, named by the handle's element ID, from which
	 * optimizeExecution derives the data set's spec.
	 */
	private IQueryDefinition constructQuery( DataSetHandle dataset )
	{
		QueryDefinition query = new QueryDefinition( );
		query.setName( String.valueOf( dataset.getID( ) ) );
		query.setDataSetName( dataset.getQualifiedName( ) );
		return query;
	}

	/**
	 * Fills allDataSetNamesInDataModel with each original data set once and returns the originals
	 * placed under an alias whose part after the first "/" differs from the original name. E.g.
	 * alias "x/Sales" of Sales is not returned while alias "Sales2" of Sales is; without "/"
	 * indexOf gives -1 and the whole alias name is compared.
	 */
	private Set<String> populateAllDataSetNamesInDataModel(
			ILinkedDataSetDesign dataModel ) throws LinkedDataModelException
	{
		Set<String> dataSetNames = new HashSet<String>( );
		for ( IAliasDataSetDefinition aliasDataSet : dataModel.getLinkedDataModelDefinition( )
				.getDataSets( ) )
		{
            if ( !allDataSetNamesInDataModel.contains(aliasDataSet.getOriginal( ).getName( )))   
		    allDataSetNamesInDataModel.add( aliasDataSet.getOriginal( ).getName( ) );
            if (!aliasDataSet.getName( ).substring(aliasDataSet.getName( ).indexOf( "/" )+1).equals( aliasDataSet.getOriginal( ).getName( ) ))
                dataSetNames.add( aliasDataSet.getOriginal( ).getName( )  );
		}
		return dataSetNames;
	}
	
	/**
	 * Marks the plan filter as pushed down when the data set's spec already holds the same filter:
	 * the filter's optimized expression is compared with the spec's filter, with each child of an
	 * AND, or, for two NOTs, with the negated expressions. Only optimizable conditional filters of
	 * data sets with a spec are checked; any other filter stays unmarked.
	 */
	private void populateFilterPushDownStatus( Filter filter, IFilterDefinition filterDefn, String dataSetName, IDataMartDesign dataMartDesign, DataEngineContext dContext ) throws BirtException
	{
		if ( filterDefn instanceof IOptimizableFilterDefinition )
		{
			if (filterDefn.getExpression() instanceof IConditionalExpression)
			{
				QuerySpecification querySpec = querySpecMap.get( dataSetName );
				if(querySpec == null )
					return;
				FilterExpression filterExpression =querySpec.getResultSetSpecification()
				.getFilterSpecification( );
				//construct validate contexts
				OdaDataSetDesign dataSetDesign = (OdaDataSetDesign) dataMartDesign.getDataSet( dataSetName );
				List resultSet = dataSetDesign.getResultSetHints( );
				// Column map keyed by result column name, passed both as alias map and as binding
				// map to the filter optimizer.
				Map<String, IColumnDefinition> columnMap = new HashMap<String,IColumnDefinition>();
				for ( int j = 0; j < resultSet.size( ); j++ )
				{
					IColumnDefinition columnDef = (IColumnDefinition) resultSet.get( j );
					columnMap.put( columnDef.getColumnName(), columnDef );
				}
				String dataSetID =  dataSetDesign.getExtensionID( );
				String sourceID = ((OdaDataSourceDesign)dataMartDesign.getDataSource( dataSetDesign.getDataSourceName( ) )).getExtensionID( );
				DataEngineImpl dataEngineImpl = (DataEngineImpl)((DataRequestSessionImpl)interceptorContext.getRequestSession(dataSourceName)).getDataEngine();
				ValidationContext validateContext = dataEngineImpl.getValidationContext( dataEngineImpl.getDataSourceRuntime( dataSetDesign.getDataSourceName( ) ), dataSetDesign );	
				// Rebuilds the expression the ODA layer would produce for this filter; null when
				// it cannot be pushed, which does not match a non-null spec filter below.
				FilterExpression filterExpr = optimizeQueryFilterExecution( filterDefn,columnMap,columnMap,sourceID,dataSetID,validateContext.getContributor()
						.getDeclaringExtensionId( ),validateContext,dContext );
				if (filterExpression instanceof CustomExpression )
				{
					if (isSameFilterExpression(( (CustomExpression) filterExpr ), ( (CustomExpression) filterExpression )))
						filter.setPushDownable( true );
				} 
				else if ( ( filterExpression instanceof AndExpression ))
				{
					FilterExpression[] exprs = ((AndExpression)filterExpression).getChildren( );
					for ( int i = 0; i < exprs.length; i++ )
					{
						if (isSameFilterExpression(( (CustomExpression) filterExpr ),( (CustomExpression)exprs[i] )))
							filter.setPushDownable( true );
					}
				}
				else if ( ( filterExpression instanceof NotExpression ) && ( filterExpr instanceof NotExpression ) )
				{
					FilterExpression f1 = ((NotExpression) filterExpression).getNegatingExpression();
					FilterExpression f2 = ((NotExpression) filterExpr).getNegatingExpression();
					if (( f1 instanceof CustomExpression ) && ( f2 instanceof CustomExpression ))
					{
						if (isSameFilterExpression(( (CustomExpression) f1 ),( (CustomExpression) f2 )))
							filter.setPushDownable( true );
					}
				}
				
			}
		}
	}
	
	/**
	 * Two custom expressions count as equal when they are the same object, or share definition,
	 * argument string form and variable identifier; a null on only one side gives false.
	 */
	private boolean isSameFilterExpression(CustomExpression expr1, CustomExpression expr2)
	{
		if(expr1 == expr2 )
			return true;
		if ( expr1 == null || expr2 == null )
			return false;
		if (!expr1.getDefinition().equals(expr2.getDefinition()))
			return false;
		// Arguments are compared through their string form.
		if (!expr1.getArguments( ).toString( ).equals( expr2.getArguments( ).toString( ) ))
			return false;
		if (!expr1.getVariable( ).getIdentifier( ).equals( expr2.getVariable( ).getIdentifier( ) ))
			return false;
		return true;
		
		
	}
	
	/**
	 * Marks the plan computed column as pushed down when it is an adapted script expression and
	 * its name is among the spec's added result columns.
	 */
	private void populateComputedColumnPushDownStatus( String dataSetName, IDataMartDesign dataMartDesign, ComputedColumn computedCol, IComputedColumn column, DataEngineContext dContext ) throws IllegalArgumentException, OdaException, BirtException
	{
		if ( column.getExpression() instanceof IAdaptedBreScriptExpression )
		{
			QuerySpecification querySpec = querySpecMap.get( dataSetName );
			Set<ColumnIdentifier> addedColumnNames = querySpec.getResultSetSpecification( )
					.getResultProjection( )
					.getAddedResultColumns( )
					.keySet( );
			for ( ColumnIdentifier col : addedColumnNames )
			{
				if ( col.getNameExpression( )
						.equals( computedCol.getName( ) ) )
					computedCol.setPushDownable( true );
			}
		}
	}
	
	/**
	 * Builds the query plan without any data set groups: the model's category computed columns,
	 * never pushed down, plus the query's bindings and the filter models gathered earlier.
	 */
	public void setQueryPlanModelWithoutJoinPushDown(ILinkedDataSetDesign linkedDataSetDesign, IDataQueryDefinition linkedDataSetQuery) throws LinkedDataModelException, DataException
	{
		Query query = new Query();
		DataModel dataModel = new DataModel();
		dataModel.setName( linkedDataSetDesign.getDataObject( ) );
		query.setDataModel( dataModel );
		Map<String, IScriptExpression> dataModelComputedColumns = linkedDataSetDesign.getCategoryToComputedColumnMap( );
		for ( Map.Entry<String, IScriptExpression> entry : dataModelComputedColumns.entrySet( ) )
		{
			ComputedColumn cc = new ComputedColumn( );
			cc.setExpression( QueryContextVisitorUtil.getExpression( entry.getValue( ) ) );
			cc.setName( entry.getKey( ) );
			cc.setPushDownable( false );
			dataModel.addComputedColumn( cc );
		}
		if ( linkedDataSetQuery != null )
		{
			query.setName( linkedDataSetQuery.getName( ) );
			Iterator iter = getBindingMap(linkedDataSetQuery).values( ).iterator( );
			while ( iter.hasNext( ) )
			{
				query.addBinding( QueryContextVisitorUtil.createOrdinaryBindingModel( (IBinding) iter.next( ) ) );
			}
			// Filter models exist only if populatePushdownableQueryElement ran earlier on this
			// instance.
			for ( int i = 0; i < queryFiltersInQueryModel.size( ); i++ )
				query.addFilter( queryFiltersInQueryModel.get( i ) );
		}
		( (LinkedDataSetDesign) linkedDataSetDesign ).setQueryPlanModel( query );

	}
	/**
	 * Builds the query plan: model computed columns, query bindings and filters, then one entry
	 * per displayed data set with its query text, filters and computed columns with their
	 * push-down flags. Data sets in finalDataSetNames share one combined query, each other data
	 * set gets its own, so finalDataSetNames must be non-null when this runs.
	 */
	private void constructQueryPlanModel(ILinkedDataSetDesign linkedDataModel,
			IDataMartDesign dataMartDesign, DataEngineContext dContext,
			IDataQueryDefinition linkedDataSetQuery, Set<String> queryUsedDataSets) throws BirtException, IllegalArgumentException, OdaException
	{
		Query query = new Query();
		DataModel dataModel = new DataModel();
		dataModel.setName( linkedDataModel.getDataObject( ) );
		query.setDataModel( dataModel );
		Map<String, IScriptExpression> dataModelComputedColumns = linkedDataModel.getCategoryToComputedColumnMap( );
		for ( Map.Entry<String, IScriptExpression> entry : dataModelComputedColumns.entrySet( ) )
		{
			ComputedColumn cc = new ComputedColumn( );
			cc.setExpression( QueryContextVisitorUtil.getExpression( entry.getValue( ) ) );
			cc.setName( entry.getKey( ) );
			cc.setPushDownable( false );
			dataModel.addComputedColumn( cc );
		}
		if ( linkedDataSetQuery != null )
		{
			query.setName( linkedDataSetQuery.getName( ) );
			Iterator iter = getBindingMap(linkedDataSetQuery).values( ).iterator( );
			while ( iter.hasNext( ) )
			{
				query.addBinding( QueryContextVisitorUtil.createOrdinaryBindingModel( (IBinding) iter.next( ) ) );
			}
			for ( int i = 0; i < queryFiltersInQueryModel.size( ); i++ )
				query.addFilter( queryFiltersInQueryModel.get( i ) );
		}
		Set<String> displayedDataSets = new HashSet<String>( );
		// Null or empty used names show every data set of the model, as in the combined-spec path.
		if ( queryUsedDataSets == null || queryUsedDataSets.size( ) == 0 )
			displayedDataSets.addAll( allDataSetNamesInDataModel );
		else
			displayedDataSets.addAll( queryUsedDataSets );
		List<DataSet> combinedDataSet = new ArrayList<DataSet>( );
		for ( Iterator<String> iter = displayedDataSets.iterator( ); iter.hasNext( ); )
		{
			String name = iter.next( );
			DataSet dataSet = new DataSet( );
			dataSet.setName( name );
			QueryText queryText = new QueryText( );
			dataSet.setQueryText( queryText );
			// Each displayed name must resolve to a data set design of the data mart.
			IBaseDataSetDesign dataSetDesign = dataMartDesign.getDataSet( name );
			if ( dataSetDesign instanceof IOdaDataSetDesign )
			{
				queryText.setOriginal( ( (IOdaDataSetDesign) dataSetDesign ).getQueryText( ) );
			}
			List filterList = dataSetDesign.getFilters( );
			// Filters are prepared in the given script context before their models are built and
			// compared with spec filters.
			FilterPrepareUtil.prepareFilters( filterList,
					dContext.getScriptContext( ) );
			for ( int i = 0; i < filterList.size( ); i++ )
			{
				Filter filter = QueryContextVisitorUtil.createOrdinaryFilterModel( (IFilterDefinition) filterList.get( i ) );
				populateFilterPushDownStatus( filter, (IFilterDefinition) filterList.get( i ), name, dataMartDesign, dContext );
				dataSet.addFilter( filter );
			}

			List computedColumnList = dataSetDesign.getComputedColumns( );
			for ( int i = 0; i < computedColumnList.size( ); i++ )
			{
				ComputedColumn computedCol = QueryContextVisitorUtil.createOrdinaryComputedColumnModel( (IComputedColumn) computedColumnList.get( i ) );
				populateComputedColumnPushDownStatus( name,dataMartDesign, computedCol, (IComputedColumn) computedColumnList.get( i ), dContext );
				dataSet.addComputedColumn( computedCol );
			}
			// E.g. final [A, B] with displayed {A, B, C}: A and B go into one combined query, C
			// into a query of its own.
			if ( finalDataSetNames.contains( name ) )
			{
				combinedDataSet.add( dataSet );
			}
			else
			{
				Query subQuery = new Query();
				List<DataSet> ds = new ArrayList<DataSet>();
				ds.add(dataSet);
				subQuery.setDataSet(ds);
				dataModel.addQuery( subQuery );
			}
		}
		// No combined query is added when no displayed data set is in the final list.
		if ( combinedDataSet.size( ) > 0 )
		{
			Query combinedQuery = new Query();
			combinedQuery.setDataSet(combinedDataSet);
			dataModel.addQuery( combinedQuery );
		}
		( (LinkedDataSetDesign) linkedDataModel ).setQueryPlanModel( query );
	}
	
	/**
	 * Column names that a data set's filters reference through dataSetRow or row; a collection
	 * condition contributes every expression in it, and names can repeat.
	 */
	private List<String> collectDataSetFilterColumnNames(List<IFilterDefinition> filters ) throws DataException
	{
		List<String> columnNames = new ArrayList<String>( );
		for ( int i = 0; i < filters.size( ); i++ )
		{
			IFilterDefinition filter = filters.get( i );
			if ( filter.getExpression( ) instanceof CollectionConditionalExpression )
			{
				for ( IScriptExpression expr : ( (CollectionConditionalExpression) filter.getExpression( ) ).getExpr( ) )
				{
					columnNames.addAll( ExpressionCompilerUtil.extractColumnExpression( expr,
							"dataSetRow" ) );
					columnNames.addAll( ExpressionCompilerUtil.extractColumnExpression( expr,
							"row" ) );
				}
			}
			else
			{
				columnNames.addAll( ExpressionCompilerUtil.extractColumnExpression( filter.getExpression( ),
						"dataSetRow" ) );
				columnNames.addAll( ExpressionCompilerUtil.extractColumnExpression( filter.getExpression( ),
						"row" ) );
			}
		}
		return columnNames;
	}
	
	/**
	 * Column names of data set rows that query filters reference directly, resolved through the
	 * query's bindings; a filter that does not reduce to one data set row adds nothing.
	 */
	private List<String> collectQueryFilterColumnNames(List<IFilterDefinition> filters, IDataQueryDefinition query ) throws DataException
	{
		List<String> columnNames= new ArrayList<String>( );
		for ( int i = 0; i < filters.size( ); i++ )
		{
			IFilterDefinition filter = filters.get( i );
			if ( filter.getExpression( ) instanceof CollectionConditionalExpression )
			{
				for ( IScriptExpression expr : ( (CollectionConditionalExpression) filter.getExpression( ) ).getExpr( ) )
				{
					DataSetRow row = DataSetRowExprUtil.getDirectReferencedDataSetRow( expr,getBindingMap(query) );
					if ( row != null && row.getColumnName( ) != null ) 
						columnNames.add( row.getColumnName( ) );
				}
			}
			else
			{
				DataSetRow row = DataSetRowExprUtil.getDirectReferencedDataSetRow( filter.getExpression( ),getBindingMap(query) );
				if ( row != null && row.getColumnName( ) != null )
				columnNames.add( row.getColumnName( ) );
			}
		}
		return columnNames;
	}

	// For optimizing column trimming
	private boolean canTrim( IBaseDataSetDesign dataSet, IDataQueryDefinition query,
			IColumnDefinition columnDef, Set<String> queryColumns, QuerySpecification querySpec, Set<ILinkDefinition> links, Set<String> usedDataSetNames ) throws BirtException 
	{
		// A result column can be trimmed only when the query names it neither by name nor alias,
		// no query sort keeps it, no data set filter keeps it, no query filter names it, no
		// computed column the query uses refers to it, and no relevant join uses it. Every early
		// false keeps the column.
		if ( !queryColumns.contains( columnDef.getColumnName( ) )
				&& !queryColumns.contains( columnDef.getAlias( ) ) )
		{
			List sorts = null;
			if ( query instanceof IQueryDefinition )
				sorts = ( (IQueryDefinition) query ).getSorts( );
			else if ( query instanceof ICubeQueryDefinition )
				sorts = ( (ICubeQueryDefinition) query ).getSorts( );
			boolean find = true;
			// A sort on the column keeps it unless the spec's sort columns already hold that sort;
			// sorts must be non-null, so the query must be a table or cube query.
			for ( int i = 0; i < sorts.size( ); i++ )
			{
				ISortDefinition sort = (ISortDefinition) sorts.get( i );
				if ( columnDef.getColumnName( ).equals( sort.getColumn( ) ) )
				{
					find = false;
					if (querySpec != null)
					{
						ColumnIdentifier[] sortColumnsInSpec = querySpec.getResultSetSpecification( ).getSortSpecification( ).getSortColumns( );
						for (int j = 0; j < sortColumnsInSpec.length; j++)
						{
							if (sortColumnsInSpec[j].getNameExpression( ).equals( sort.getColumn( ) ))
							{
								find = true;
								break;
							}
						}
					}
					if ( find )
						break;
				}
			}
			// find carries the sort verdict forward: false here means a sort on the column keeps
			// it.
			if ( !find )
				return false;
			List<String> columnNames = collectDataSetFilterColumnNames( dataSet.getFilters( ));
			for ( String rowName : columnNames )
			{
				if ( columnDef.getColumnName( ).equals( rowName ) )
				{
					// A data set filter on the column keeps it unless the spec's filter, atomic or
					// a child of a composite, already tests that column.
					find = false;
					if (querySpec != null)
					{
					FilterExpression filterExpression = querySpec.getResultSetSpecification( )
							.getFilterSpecification( );
					if ( filterExpression instanceof AtomicExpression )
					{
						String filterColumnName = ( (ColumnValueExpression) ( (AtomicExpression) filterExpression ).getVariable( )
								.getValueExpression( ) ).getColumnReference( )
								.getNameExpression( );
						if ( filterColumnName.equals( rowName ) )
							find =true;
					}
					else if ( filterExpression instanceof CompositeExpression )
					{
						FilterExpression[] filterExpressions = ( (CompositeExpression) filterExpression ).getChildren( );
						for (int j =0 ; j < filterExpressions.length; j++)
						{
							// Each composite child is read as an atomic expression on a column
							// value.
							String filterColumnName = ((ColumnValueExpression)((AtomicExpression)filterExpressions[j]).getVariable( ).getValueExpression( )).getColumnReference( ).getNameExpression( );
							if (filterColumnName.equals( rowName ))
								find = true;
						}
						
					}
					}
					if (!find)
						return false;
				}
			}
			
			List<IFilterDefinition> queryFilter = new ArrayList<IFilterDefinition>();
			if ( query instanceof IQueryDefinition )
				queryFilter.addAll( ((IQueryDefinition)query).getFilters( ) );
			else if (query instanceof ICubeQueryDefinition)
				queryFilter.addAll( ((ICubeQueryDefinition)query).getFilters( ) );
			// Any query filter that resolves to this column keeps it.
			columnNames = collectQueryFilterColumnNames( queryFilter, query );
			for ( String rowName : columnNames )
			{
				if ( columnDef.getColumnName( ).equals( rowName ) )
					return false;
			}
			List<IComputedColumn> computedColumns = dataSet.getComputedColumns( );
			for ( int i = 0; i < computedColumns.size( ); i++ )
			{
				IComputedColumn computedColumn = computedColumns.get( i );
				List referredColumns = ExpressionCompilerUtil.extractColumnExpression( computedColumn.getExpression( ),
						"dataSetRow" );
				referredColumns.addAll( ExpressionCompilerUtil.extractColumnExpression( computedColumn.getExpression( ),
						"row" ) );
				for ( int j = 0; j < referredColumns.size( ); j++ )
				{
					// Only computed columns the query references protect the columns they use;
					// e.g. a query using Total defined as row["Price"]*2 keeps Price.
					if ( queryColumns.contains( computedColumn.getName( ) )
							&& referredColumns.get( j )
									.equals( columnDef.getColumnName( ) ) )
					{
						return false;
					}
				}
			}

			// Joins between two used data sets protect their join columns. With a combined set,
			// only links crossing its boundary count, since joins inside it are done by the
			// combined spec; without one, links with an end on this data set count. Composite join
			// columns are checked part by part.
			for ( ILinkDefinition link : links )
			{
				IAliasColumnDefinition leftColumn = link.getLeft( );
				IAliasColumnDefinition rightColumn = link.getRight( );
				IAliasDataSetDefinition leftDataSet = leftColumn.getDataSet( );
				IAliasDataSetDefinition rightDataSet = rightColumn.getDataSet( );
				if ( !usedDataSetNames.contains( leftDataSet.getOriginal( )
						.getName( ) )
						|| !usedDataSetNames.contains( rightDataSet.getOriginal( )
								.getName( ) ) )
					continue;
				// finalDataSetNames decides which links matter, as described above.
				if ( finalDataSetNames != null )
				{
					if ( finalDataSetNames.contains( leftDataSet.getOriginal( )
							.getName( ) ) )
					{
						if ( !finalDataSetNames.contains( rightDataSet.getOriginal( )
								.getName( ) ) )
						{
							// A single join column is tested on both ends against this column.
							if ( rightColumn.getOriginal( )
									.getCompositeColumns( ).size( ) == 0 )
							{
								if ( isReferredByJoinColumn( columnDef,
										rightColumn.getOriginal( ),
										computedColumns )|| isReferredByJoinColumn( columnDef,
												leftColumn.getOriginal( ),
												computedColumns ) )
									return false;
							}
							else
							{
								// For a composite right column each part is tested, then each part
								// of the left column.
								List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> columns = rightColumn.getOriginal( )
										.getCompositeColumns( );
								for ( int i = 0; i < columns.size( ); i++ )
								{
									if ( isReferredByJoinColumn( columnDef,
											columns.get( i ),
											computedColumns ) )
										return false;
								}
								columns = leftColumn.getOriginal( )
										.getCompositeColumns( );
								for ( int i = 0; i < columns.size( ); i++ )
								{
									if ( isReferredByJoinColumn( columnDef,
											columns.get( i ),
											computedColumns ) )
										return false;
								}
							}
						}
					}
					else if ( finalDataSetNames.contains( rightDataSet.getOriginal( )
							.getName( ) ) )
					{
						if ( leftColumn.getOriginal( )
								.getCompositeColumns( ).size( ) == 0 )
						{
							if ( isReferredByJoinColumn( columnDef,
									leftColumn.getOriginal( ),
									computedColumns )|| isReferredByJoinColumn( columnDef,
											rightColumn.getOriginal( ),
											computedColumns ) )
								return false;
						}
						else
						{
							List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> columns = leftColumn.getOriginal( )
									.getCompositeColumns( );
							for ( int i = 0; i < columns.size( ); i++ )
							{
								if ( isReferredByJoinColumn( columnDef,
										columns.get( i ),
										computedColumns ) )
									return false;
							}
							columns = rightColumn.getOriginal( )
									.getCompositeColumns( );
							for ( int i = 0; i < columns.size( ); i++ )
							{
								if ( isReferredByJoinColumn( columnDef,
										columns.get( i ),
										computedColumns ) )
									return false;
							}
						}
					}
				}
				else
				{
					// Without a combined set only the end belonging to this data set is tested.
					if (dataSet.getName( ).equals( leftDataSet.getOriginal( ).getName( ) ))
					{
						List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> columns = leftColumn.getOriginal( )
								.getCompositeColumns( );
						if ( columns.size( ) == 0 )
						{
							if ( isReferredByJoinColumn( columnDef,
									leftColumn.getOriginal( ),
									computedColumns ) )
								return false;
						}
						else
						{
							for ( int i = 0; i < columns.size( ); i++ )
							{
								if ( isReferredByJoinColumn( columnDef,
										columns.get( i ),
										computedColumns ) )
									return false;
							}
						}
					}
					if ( dataSet.getName( )
							.equals( rightDataSet.getOriginal( ).getName( ) ) )
					{
						List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> columns = rightColumn.getOriginal( )
								.getCompositeColumns( );
						if ( columns.size( ) == 0 )
						{
							if ( isReferredByJoinColumn( columnDef,
									rightColumn.getOriginal( ),
									computedColumns ) )
								return false;
						}
						else
						{
							for ( int i = 0; i < columns.size( ); i++ )
							{
								if ( isReferredByJoinColumn( columnDef,
										columns.get( i ),
										computedColumns ) )
									return false;
							}
						}
					}
				}
			}
		}
		else
		{
			// The query references the column, so it is kept.
			return false;
		}
		return true;
	}

	/**
	 * True when the model join column is the data set column by name or alias, or is a computed
	 * column of the data set whose expression refers to the column by name or alias.
	 */
	private boolean isReferredByJoinColumn(IColumnDefinition dataSetColumn,
			com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition dataModelColumn,
			List<IComputedColumn> dataSetComputedColumns ) throws DataException
	{
		if ( dataSetColumn.getColumnName( ).equals( dataModelColumn.getName( ) ) )
			return true;
		if ( dataSetColumn.getAlias( ) != null
				&& dataSetColumn.getAlias( )
						.equals( dataModelColumn.getName( ) ) )
			return true;
		if ( dataSetComputedColumns != null && dataSetComputedColumns.size( ) > 0 )
		{
			for ( IComputedColumn computed : dataSetComputedColumns )
			{
				if ( dataModelColumn.getName( ).equals( computed.getName( ) ) )
				{
					List referredColumns = ExpressionCompilerUtil.extractColumnExpression( computed.getExpression( ),
							"dataSetRow" );
					referredColumns.addAll( ExpressionCompilerUtil.extractColumnExpression( computed.getExpression( ),
							"row" ) );
					if ( referredColumns.contains( dataSetColumn.getColumnName( ) )
							|| ( dataSetColumn.getAlias( ) != null && referredColumns.contains( dataSetColumn.getAlias( ) ) ) )
						return true;

				}
			}
		}
		return false;
	}

	/**
	 * Fills aliasMap from the design's category-to-alias-column map, copying the original data set
	 * name, alias data set name and original column name for each category.
	 */
	private static void populateValidColumnAliasNames(
			Map<String, CategoryColumnStructure> aliasMap,
			ILinkedDataSetDesign linkedDataSetDesign )
			throws LinkedDataModelException
	{
		Map<String, IAliasColumnDefinition> map = linkedDataSetDesign.getCategoryToAliasColumMap( );
		for ( Map.Entry<String, IAliasColumnDefinition> def : map.entrySet( ) )
		{
			CategoryColumnStructure structure = new CategoryColumnStructure( );
			structure.originalDataSetName = ( def.getValue( )
					.getDataSet( )
					.getOriginal( ).getName( ) );
			structure.aliasDataSetName = def.getValue( )
					.getDataSet( )
					.getName( );
			structure.originalColumnName = ( def.getValue( )
					.getOriginal( ).getName( ) );
			aliasMap.put( def.getKey( ), structure );
		}
	}
	
	/**
	 * Merges both property sets; public properties go in second, so they replace private ones that
	 * use the same key.
	 */
	private Properties createConnProperties( IOdaDataSourceDesign dataSourceDesign )
	{
		Properties connectionProps = new Properties();
		connectionProps.putAll(dataSourceDesign.getPrivateProperties( ));
		connectionProps.putAll(dataSourceDesign.getPublicProperties( ));
		return connectionProps;
	}

	/**
	 * Two links touch when any end of one shares an alias data set name with any end of the other;
	 * getPushDownLinksCandidates grows connected sets with this test.
	 */
	private boolean intersect( ILinkDefinition candidateLink,
			ILinkDefinition member )
	{
		if ( candidateLink.getLeft( )
				.getDataSet( )
				.getName( )
				.equals( member.getLeft( )
						.getDataSet( )
						.getName( ) )
				|| candidateLink.getRight( )
						.getDataSet( )
						.getName( )
						.equals( member.getLeft( )
								.getDataSet( )
								.getName( ) )
				|| candidateLink.getLeft( )
						.getDataSet( )
						.getName( )
						.equals( member.getRight( )
								.getDataSet( )
								.getName( ) )
				|| candidateLink.getRight( )
						.getDataSet( )
						.getName( )
						.equals( member.getRight( )
								.getDataSet( )
								.getName( ) ) )
			return true;
		return false;
	}
	
	/**
	 * Whether a join column can be read from its data set's spec. False when the data set has no
	 * computedColumns entry, meaning no spec was prepared; true for a plain column; for a computed
	 * column, true only when an added result column of the spec has that identifier or alias.
	 */
	private boolean joinColumnIsPushedDown(String columnName, IAliasDataSetDefinition dataSet) throws LinkedDataModelException
	{
		Map<String,IBaseExpression> cc2Expr = computedColumns.get( dataSet.getOriginal( ).getName( ) );
		if (cc2Expr == null)
			return false;
		Set<String> computedColumnNames = cc2Expr.keySet( );
		if (!computedColumnNames.contains( columnName ))
			return true;
		QuerySpecification spec = querySpecMap.get(dataSet.getOriginal( ).getName( ));
		Map<ColumnIdentifier, ExpressionVariable> result = spec.getResultSetSpecification( )
				.getResultProjection( ).getAddedResultColumns( );
		Iterator<ExpressionVariable> iter = result.values( ).iterator( );
		while ( iter.hasNext( ) )
		{
			ExpressionVariable variable = iter.next( );
			if ( variable.getIdentifier( ).equals( columnName )
					|| variable.getAlias( ).equals( columnName ) )
				return true;
		}
		return false;
	}
	
	/**
	 * True when a link end joins on something the spec cannot supply: the single join column, or
	 * any part of a composite join column, fails joinColumnIsPushedDown.
	 */
	private boolean joinReferToNonPushedDownComputedColumn(IAliasColumnDefinition column, IAliasDataSetDefinition dataSet) throws LinkedDataModelException
	{
		List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> list = column.getOriginal( )
				.getCompositeColumns( );
		if ( list.size( ) == 0 )
		{
			String joinColumnName = column.getOriginal( ).getName( );
			if ( joinColumnIsPushedDown( joinColumnName, dataSet ) )
				return false;
			return true;
		}
		else
		{
			for ( int i = 0; i < list.size( ); i++ )
			{
				String joinColumnName = list.get( i ).getName( );
				if ( !joinColumnIsPushedDown( joinColumnName, dataSet ) )
					return true;
			}
			return false;
		}
	}

	/**
	 * Copies every computed column into the given map and reports whether any has an aggregate
	 * function; the map is filled completely either way.
	 */
	private boolean containAggregationDefn(IBaseDataSetDesign dataSet, Map<String, IBaseExpression> computedColumns)
	{
		List columns = dataSet.getComputedColumns( );
		boolean result = false;
		for ( int i = 0; i < columns.size( ); i++ )
		{
			IComputedColumn handle = (IComputedColumn) columns.get( i );
			computedColumns.put( handle.getName( ), handle.getExpression( ) );
			if ( handle.getAggregateFunction( ) != null )
				result = true;
		}
		return result;
	}

	/**
	 * Asks the first contributor registered for the source and data set extensions whether it
	 * supports dynamic combining queries; none registered, or an OdaException, gives false.
	 */
	private boolean isSupportedDataSource(String sourceID, String dataSetID)
	{
		try
		{
			ExtensionContributor[] contributors = ResultExtensionExplorer.getInstance( )
					.getContributorsOfDataSet( sourceID, dataSetID );
			if ( contributors == null || contributors.length <= 0 )
				return false;
			return contributors[0].supportsDynamicCombiningQueries( );
		}
		catch ( OdaException e )
		{
			return false;
		}
	}
	
	/**
	 * Evaluates data mart parameter values and publishes them as the params map of newContext.
	 * Supplied expressions in dataMartParams are used first, else the parameter's default values;
	 * dataMartParams must be non-null. One value gives a single ParameterAttribute value; several
	 * give an array with an equal-length array of null display texts. Parameters that are not
	 * scalar get no entry.
	 */
	public static void registerParameterValue( ScriptContext newContext,
			ScriptContext sContext, DataMartHandle dmHandle,  Map<String, List<IScriptExpression>> dataMartParams )
	{
		 
		    SlotHandle params = 
		    	dmHandle.getParameters( );

		    // With no parameters, params is left unset in newContext.
		    if ( params.getCount( ) <= 0 )
		        return;

		    Map paramsMap = new BirtHashMap( );
		    // The map is installed before filling, so it exists even when no parameter gets a
		    // value.
		    newContext.setAttribute( "params", paramsMap );      
		    
		    for ( int i = 0; i < params.getCount( ); i++ )
		    {
		    	if (params.get( i ) instanceof AbstractScalarParameterHandle)
		    	{
		    		AbstractScalarParameterHandle paramHandle = 
		    				(AbstractScalarParameterHandle)params.get( i );
		    		Object obj = null;
		    		if (dataMartParams.get( paramHandle.getName( ) ) != null)
		    		{
		    			List<IScriptExpression> exprs = dataMartParams.get( paramHandle.getName( ) );
		    			if (exprs.size( ) == 1)
		    			{
		    				// An adapted expression of a scalar parameter is evaluated; for a
		    				// dynamic filter parameter its original text is converted instead of
		    				// evaluated; any other parameter kind gets no entry.
		    				if (exprs.get( 0 ) instanceof IAdaptedBreScriptExpression)
		    				{
		    					if (paramHandle instanceof ScalarParameterHandle)
		    					{
		    					obj = evaluateExpression( sContext, exprs.get( 0 ) );
		    					// Evaluation uses the outer script context, and the value is
		    					// converted to the parameter's data type.
		    					paramsMap.put( paramHandle.getName( ),new ParameterAttribute( convertData(obj, paramHandle.getDataType( )),null));
		    					}
		    					else if (paramHandle instanceof DynamicFilterParameterHandle)
		    					{
		    						paramsMap.put(paramHandle.getName( ), new ParameterAttribute( convertData(((IAdaptedBreScriptExpression)exprs.get( 0 )).getOriginalText(),paramHandle.getDataType( )),null)  );
		    					}
		    				}
		    				else
		    				{
		    					obj = evaluateExpression( sContext, exprs.get( 0 ) );
			    				paramsMap.put( paramHandle.getName( ),new ParameterAttribute( convertData(obj, paramHandle.getDataType( )),null) );
		    				}
		    			}
		    			else
		    			{
		    				// Several supplied values become one Object[] of converted values, one
		    				// slot per expression, in the given order.
		    				Object[] result = new Object[exprs.size( )];
		    				for (int j = 0; j < result.length; j++)
		    				{
		    					if ( exprs.get( j ) instanceof IAdaptedBreScriptExpression )
			    				{
		    						if (paramHandle instanceof DynamicFilterParameterHandle)
					    			{
		    							result[j] = convertData( ( (IAdaptedBreScriptExpression) exprs.get( j ) ).getOriginalText( ), paramHandle.getDataType( ) );
					    			}else if (paramHandle instanceof ScalarParameterHandle)
					    			{
					    				obj = evaluateExpression( sContext,
												exprs.get( j ) );
					    				result[j] = convertData( obj, paramHandle.getDataType( ) );
					    			}
			    				}
		    					else
		    					{
		    						obj = evaluateExpression( sContext, exprs.get(j ) );
					    				result[j] = convertData(obj, paramHandle.getDataType( ));
		    					}
		    				}
		    				// Display texts are an array of nulls of the same length.
		    				paramsMap.put( paramHandle.getName( ),new ParameterAttribute( result,new String[result.length]) );
		    			}
		    		}else// use model default parameter value;
		    		{
		    			// No supplied value: the model's default values are evaluated; a null
		    			// default list adds no entry, and an empty one gives an empty array.
		    			List<Expression> defaultValueList = paramHandle.getDefaultValueList( );
		    			if ( defaultValueList != null )
		    			{
		    				if ( defaultValueList.size( ) == 1 )
		    				{
		    					obj = evaluateExpression( sContext,
												defaultValueList.get( 0 ) );
		    					paramsMap.put( paramHandle.getName( ),
		    							new ParameterAttribute( convertData( obj,
		    									paramHandle.getDataType( ) ),
		    									null ) );
		    				}
		    				else
		    				{
		    					Object[] result = new Object[defaultValueList.size( )];
		    					for ( int j = 0; j < result.length; j++ )
		    					{
		    						obj = evaluateExpression( sContext,
													defaultValueList.get( j ) );
		    						result[j] = convertData( obj,
		    								paramHandle.getDataType( ) );
		    					}
		    					paramsMap.put( paramHandle.getName( ),
		    							new ParameterAttribute( result,
		    									new String[result.length] ) );
		    				}
		    			}
		    		}
		    	}
		    }
	}
	
	 /**
	  * Converts to the engine type mapped from the model data type; any exception returns the
	  * value unchanged.
	  */
	 private static Object convertData(Object obj, String dataType)
	 {
	        try
	        {
	            return DataTypeUtil.convert(obj,
	                    DataAdapterUtil.adaptModelDataType( dataType ) );
	        }
	        catch ( Exception ignore )
	        {
	            return obj;
	        }	        
	  }
	 
	 /**
	  * A constant expression returns its text unevaluated; others are compiled in their script
	  * language and evaluated; a BirtException yields null.
	  */
	 private static Object evaluateExpression(ScriptContext scriptContext,
				Expression expr) {
			try {
				if (expr.getType().equals("constant"))
					return expr.getExpression();
				else
					return scriptContext.evaluate(scriptContext.compile(
							expr.getType(), null, 0, expr.getStringExpression()));
			} catch (BirtException e) {
				return null;
			}
		}
	 /**
	  * Same as the Expression overload but for engine script expressions, reading script ID and
	  * text.
	  */
	 private static Object evaluateExpression(ScriptContext scriptContext,
				IScriptExpression expr) {
			try {
				if (expr.getScriptId().equals("constant"))
					return expr.getText();
				else
					return scriptContext.evaluate(scriptContext.compile(
							expr.getScriptId(), null, 0, expr.getText()));
			} catch (BirtException e) {
				return null;
			}
		}
	
	/**
	 * Builds a validated spec for each ODA data set of the data mart that the model uses and whose
	 * extensions support dynamic combining queries. Data sets with aggregate computed columns are
	 * only recorded as such. For the rest, computed columns and the handle are recorded before the
	 * spec is attempted, so they stay recorded even when an OdaException leaves the data set
	 * without a spec.
	 */
	private void populateQuerySpecForDataSet( DataEngineSession session, IDataMartDesign dataMartDesign,DataMartHandle dataMartHandle, Map appContext, Map<String, List<IScriptExpression>> params ) throws BirtException
	{
		String sourceID = null;
		String dataSetID = null;
		SlotHandle dataSetsInDataMart = dataMartHandle.getDataSets( );
		for ( int i = 0; i < dataSetsInDataMart.getCount( ); i++ )
		{
			DataSetHandle dataSetHandle = (DataSetHandle) dataSetsInDataMart.get( i );
			if ( dataSetHandle instanceof OdaDataSetHandle )
			{
				sourceID = ( (OdaDataSourceHandle) ( (OdaDataSetHandle) dataSetHandle ).getDataSource( ) ).getExtensionID( );
				dataSetID = ( (OdaDataSetHandle) dataSetHandle ).getExtensionID( );
				// Non-ODA data sets never reach this test, as the instanceof check above skips
				// them.
				if ( !isSupportedDataSource( sourceID, dataSetID ) || !allDataSetNamesInDataModel.contains( dataSetHandle.getName( )) )
					continue;
				
				Map<String,IBaseExpression> computedColumn = new HashMap<String,IBaseExpression>( );
				// A data set with an aggregate computed column gets neither a spec nor a
				// computedColumns entry.
				if ( containAggregationDefn( dataMartDesign.getDataSet( dataSetHandle.getName( ) ),
						computedColumn ) )
				{
					dataSetContainsAggrDefn.add( dataSetHandle.getName( ) );
				}
				else
				{
					computedColumns.put( dataSetHandle.getName( ),
							computedColumn );
					dataSetInfoMap.put( dataSetHandle.getName( ), dataSetHandle );

					IQueryDefinition query = constructQuery( dataSetHandle );
					try
					{
						IOdaDataSetDesign dataSetDesign = (IOdaDataSetDesign) dataMartDesign.getDataSet( dataSetHandle.getName( ) );
						DataEngineImpl dataEngineImpl = (DataEngineImpl)((DataRequestSessionImpl)interceptorContext.getRequestSession(dataSourceName)).getDataEngine();
						ValidationContext validationContext = dataEngineImpl.getValidationContext( dataEngineImpl.getDataSourceRuntime( dataSetDesign.getDataSourceName( ) ), dataSetDesign );

						// Connection properties and query text go into the validation context only
						// when it has no connection yet.
						if ( validationContext != null
								&& validationContext.getConnection( ) == null )
						{
							validationContext.setQueryText( dataSetDesign.getQueryText( ) );
							setConnPropsToValidationContext( validationContext,
									appContext,
									(IOdaDataSourceDesign) dataMartDesign.getDataSource( dataSetHandle.getDataSourceName( ) ) );
						}
						// Native and alias name maps are filled here, before any join condition
						// reads them through getColumnIdentifierName.
						populateColumnNameInfosMap( dataSetDesign );
						// Data set filters are prepared in the session's script context before
						// optimizeExecution runs.
						FilterPrepareUtil.prepareFilters( dataSetDesign.getFilters( ),
								session.getEngineContext( )
										.getScriptContext( ) );
						QuerySpecification querySpec = OdaQueryOptimizationUtil.optimizeExecution( sourceID,
								validationContext,
								dataSetDesign,
								query,
								session,
								appContext,
								QueryContextVisitorUtil.createQueryContextVisitor( query,
										appContext ) );
						// The base query is set to the data set's own query text, making this an
						// atomic spec that later joins can combine.
						querySpec.setBaseQuery( new AtomicQuery( ( (IOdaDataSetDesign) dataMartDesign.getDataSet( dataSetHandle.getName( ) ) ).getQueryText( ) ) );
						// add the data set parameters to the query specification
						QuerySpecHelperUtil.addParameterToQuerySpecification( querySpec,
								dataSetDesign,
								sourceID,
								dataSetID,
								session.getEngineContext( ).getScriptContext( ));

						Set<ColumnIdentifier> addedColumns = querySpec.getResultSetSpecification( )
								.getResultProjection( )
								.getAddedResultColumns( )
								.keySet( );
						// Records the added result columns, i.e. computed columns the ODA layer
						// took over, for position numbering.
						for ( ColumnIdentifier identifier : addedColumns )
						{
							if ( pushedDownComputedColumns.get( dataSetHandle.getName( ) ) == null )
								pushedDownComputedColumns.put( dataSetHandle.getName( ),
										new HashSet<String>( ) );
							pushedDownComputedColumns.get( dataSetHandle.getName( ) )
									.add( identifier.getNameExpression( ) );
						}
						if ( querySpec != null )
						{
							// Validation uses the same context; an OdaException is swallowed and
							// the data set stays without a spec.
							querySpec.validate( validationContext );
							querySpecMap.put( dataSetHandle.getName( ),
									querySpec );
						}
					}
					catch ( OdaException e )
					{
					}
				}
			}
		}
	}
	
	/**
	 * Records, per data set, column name to native name where the native name differs, and alias
	 * to column name where the alias differs; positions above zero are kept for such columns. E.g.
	 * column ID with native EMP_ID at position 3 gives nativeColumnNameMap[ds][ID]=EMP_ID and
	 * columnPositionMap[ds][ID]=3.
	 */
	private void populateColumnNameInfosMap(IOdaDataSetDesign dataSetDesign)
	{
		List resultSet = dataSetDesign.getResultSetHints( );
		String dataSetName = dataSetDesign.getName( );
		for ( int i = 0; i < resultSet.size( ); i++ )
		{
			IColumnDefinition columnDef = (IColumnDefinition) resultSet.get( i );
			if ( columnDef.getColumnNativeName( ) != null
					&& !columnDef.getColumnNativeName( )
							.equals( columnDef.getColumnName( ) ) )
			{
				if ( nativeColumnNameMap.get( dataSetName ) == null )
				{
					nativeColumnNameMap.put( dataSetName,new HashMap<String, String>() );
					columnPositionMap.put( dataSetName,new HashMap<String, Integer>() );
				}
				nativeColumnNameMap.get( dataSetName )
						.put( columnDef.getColumnName( ),
								columnDef.getColumnNativeName( ) );
				if (columnDef.getColumnPosition( ) > 0)
				columnPositionMap.get( dataSetName ).put(columnDef.getColumnName( ), columnDef.getColumnPosition( ));
			}
			// Alias entries map alias to column name, while the stored position stays keyed by the
			// column name.
			if ( columnDef.getAlias( ) != null
						&& !columnDef.getAlias( )
								.equals( columnDef.getColumnName( ) ) )
			{
					if ( aliasColumnNameMap.get( dataSetName ) == null )
						aliasColumnNameMap.put( dataSetName, new HashMap<String, String>() );
					// The position map may not exist yet when the column has only an alias.
					if (columnPositionMap.get( dataSetName ) == null )
					columnPositionMap.put( dataSetName,new HashMap<String, Integer>() );
					aliasColumnNameMap.get( dataSetName ).put( columnDef.getAlias(),columnDef.getColumnName( ) );	
					if (columnDef.getColumnPosition( ) > 0)
						columnPositionMap.get( dataSetName ).put(columnDef.getColumnName( ), columnDef.getColumnPosition( ));
			}
		}
	}
	
	/**
	 * Puts the data source's merged private and public properties, with the app context, into the
	 * validation context.
	 */
	private void setConnPropsToValidationContext( ValidationContext validateContext,
			Map appContext, IOdaDataSourceDesign dataSourceDesign ) throws DataException
	{
		Properties props = createConnProperties( dataSourceDesign );
		QuerySpecHelperUtil.addConnPropertiesToValidationContext( validateContext,
				props,
				appContext );
	}
	
	/*
	 *  Removes the links whose push down is disabled in the linked data model handle
	 */
	private void removePushDownDisabledLinks( Set<ILinkDefinition> links,
			DataMartHandle dataMartHandle, String linkedDataSetName,
			Set<String> aliasDataSetsHaveSameReference )
			throws LinkedDataModelException
	{
		// Only the model handle whose name equals the linked data set name is consulted; links
		// stay untouched when none matches.
		int count = dataMartHandle.getLinkedDataModels( )
				.getContentCount( );
		for ( int i = 0; i < count; i++ )
		{
			LinkedDataModelHandle linkedDataModelHandle = dataMartHandle.getLinkedDataModels( )
					.get( i );
			if ( linkedDataModelHandle.getName( )
					.equals( linkedDataSetName ) )
			{
				Set<ILinkDefinition> unAvailableLink = new HashSet<ILinkDefinition>( );
				// A model-level switch that is off clears every link at once.
				if ( !linkedDataModelHandle.allowPushdown( ) )
				{
					links.clear( );
					return;
				}
				List<ColumnLinkHandle> columnLinkHandles = linkedDataModelHandle.getColumnLinks( );
				for ( ILinkDefinition link : links )
				{
					if ( !allowPushDown( link, columnLinkHandles ) )
						unAvailableLink.add( link );
				}
				links.removeAll( unAvailableLink );
			}
		}
	}
	
	/**
	 * Combines the allowPushdown flags of every column link handle joining the same two alias data
	 * sets, in either direction, with a logical AND; e.g. two handles for A and B with true and
	 * false give false. A link with no matching handle is not allowed.
	 */
	private boolean allowPushDown(ILinkDefinition link, List<ColumnLinkHandle> columnLinkHandles) throws LinkedDataModelException
	{
	    String leftName = link.getLeft().getDataSet().getName();
	    String rightName = link.getRight().getDataSet().getName();
	    Boolean result = null;
	    for (int i = 0 ; i < columnLinkHandles.size(); i++ )
	    {
	        ColumnLinkHandle handle = columnLinkHandles.get( i );
	        String leftHandleName = handle.getLeftAliasDataSet().getQualifiedName();
	        String rightHandleName = handle.getRightAliasDataSet().getQualifiedName();
	        if (leftName.equals(leftHandleName) && rightName.equals(rightHandleName)||(leftName.equals(rightHandleName)&& rightName.equals(leftHandleName)))
	        {
	        	if (result == null)
	        		result = handle.allowPushdown();
	        	else
	        		result = result & handle.allowPushdown();
	        }
	    }
	    if (result == null)
	       return false;
	    else
	    	return result;
	}
	
	/**
	 * Drops links with either end on a data set holding aggregate computed columns.
	 */
	private void removeLinksReferToAggregations( Set<ILinkDefinition> links )
			throws LinkedDataModelException
	{
		Set<ILinkDefinition> unAvailableLink = new HashSet<ILinkDefinition>( );
		for ( ILinkDefinition link : links )
		{
			IAliasColumnDefinition leftColumn = link.getLeft( );
			IAliasDataSetDefinition leftDataSet = leftColumn.getDataSet( );
			IAliasColumnDefinition rightColumn = link.getRight( );
			IAliasDataSetDefinition rightDataSet = rightColumn.getDataSet( );
			if ( dataSetContainsAggrDefn.contains( leftDataSet.getOriginal( )
					.getName( ) )
					|| dataSetContainsAggrDefn.contains( rightDataSet.getOriginal( )
							.getName( ) ) )
				unAvailableLink.add( link );
		}
		links.removeAll( unAvailableLink );
	}

	/**
	 * Drops links whose join column on either end cannot be read from that data set's spec; this
	 * also removes every link touching a data set without a spec.
	 */
	private void removeLinksReferToComputedCol( Set<ILinkDefinition> links )
			throws LinkedDataModelException
	{
		Set<ILinkDefinition> unAvailableLink = new HashSet<ILinkDefinition>( );
		for ( ILinkDefinition link : links )
		{
			IAliasColumnDefinition leftColumn = link.getLeft( );
			IAliasDataSetDefinition leftDataSet = leftColumn.getDataSet( );
			IAliasColumnDefinition rightColumn = link.getRight( );
			IAliasDataSetDefinition rightDataSet = rightColumn.getDataSet( );
			if ( joinReferToNonPushedDownComputedColumn( leftColumn, leftDataSet ) || joinReferToNonPushedDownComputedColumn( rightColumn, rightDataSet ))
				unAvailableLink.add(link);
		}
		links.removeAll( unAvailableLink );
	}
	
	/**
	 * Drops links joining data sets of different data sources; both handles exist because the
	 * computed column pass already ran.
	 */
	private void removeLinksFromDifferentSource( Set<ILinkDefinition> links ) throws LinkedDataModelException
	{
		Set<ILinkDefinition> unAvailableLink = new HashSet<ILinkDefinition>( );
		for ( ILinkDefinition link : links )
		{
			IAliasDataSetDefinition leftDataSet = link.getLeft( ).getDataSet( );
			IAliasDataSetDefinition rightDataSet = link.getRight( ).getDataSet( );
			DataSetHandle leftDataSetHandle = dataSetInfoMap.get( leftDataSet.getOriginal( ).getName( ) );
			DataSetHandle rightDataSetHandle = dataSetInfoMap.get( rightDataSet.getOriginal( ).getName( ) );
			if (!leftDataSetHandle.getDataSourceName( ).equals( rightDataSetHandle.getDataSourceName( ) ))
				unAvailableLink.add( link );
		}
		links.removeAll( unAvailableLink );
	}
	
	/**
	 * Splits the links into connected sets, links being connected when they share an alias data
	 * set, and empties the given set while doing so. The comparator never returns 0, so every
	 * added set is kept, ordered by size at insertion, larger first; null means no links. E.g.
	 * A–B, B–C and D–E give {A–B, B–C} and {D–E}.
	 */
	private TreeSet getPushDownLinksCandidates(
			Set<ILinkDefinition> links)
	{
		if ( links.size( ) == 0 )
			return null;
		Set<ILinkDefinition> currentLinks = new HashSet<ILinkDefinition>( );
		Iterator<ILinkDefinition> iter = links.iterator( );
		// The first link seeds the first set, which enters the series right away and keeps growing
		// afterwards.
		ILinkDefinition first = iter.next( );
		currentLinks.add( first );
		links.remove( first );
		TreeSet series = new TreeSet( new Comparator(){

			public int compare( Object o1, Object o2 )
			{
				Set set1 = (Set) o1;
				Set set2 = (Set) o2;
				if (set1.size( ) > set2.size( ))
					return -1;
				// Returning 1 for equal sizes keeps sets of the same size as separate entries, the
				// newer after the older.
				return 1;
			}});
		series.add( currentLinks );
		while ( links.size( ) > 0 )
		{
			iter = links.iterator( );
			ILinkDefinition toBeAddedLink = null;
			while ( iter.hasNext( ) )
			{
				ILinkDefinition candidateLink = iter.next( );
				// After a set is closed currentLinks is empty, so the next candidate seeds a new
				// set and then matches itself below.
				if ( currentLinks.size( ) == 0 )
					currentLinks.add( candidateLink );
				Iterator<ILinkDefinition> currentIter = currentLinks.iterator( );
				while ( currentIter.hasNext( ) )
				{
					ILinkDefinition member = currentIter.next( );
					if ( intersect(candidateLink, member) )
					{
						toBeAddedLink = candidateLink;
						break;
					}
				}
				if (toBeAddedLink != null)
				{
					currentLinks.add( toBeAddedLink );
					break;
				}
			}
			// A link joined the set: it leaves the pool, and an empty pool closes the set.
			if (toBeAddedLink != null)
			{
				links.remove( toBeAddedLink );
				if (links.size( ) == 0 )
				{
					if (! addToSeries(currentLinks, series))
						series.add( currentLinks );
				}
			} else
			{
				// No remaining link touches the set, so it is closed; addToSeries stops a set with
				// the same links, such as the first one already in the series, from being added
				// twice.
				if ( ! addToSeries(currentLinks, series) )
					series.add( currentLinks );
				currentLinks = new HashSet<ILinkDefinition>();
				
			}
		}
		return series;
	}
	
	/**
	 * True when series already holds a set with the same links; a null or empty current set gives
	 * false.
	 */
	private boolean addToSeries(Set<ILinkDefinition> current,Set<Set<ILinkDefinition>> series)
	{
		Iterator<Set<ILinkDefinition>> iter = series.iterator( );
		if (current != null && current.size( ) > 0)
		{
			while ( iter.hasNext( ) )
			{
				Set<ILinkDefinition> links = iter.next( );
				if ( links.containsAll( current ) && current.containsAll( links ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Name used for a join column in the spec: its native name if one differs, otherwise the
	 * column name mapped from an alias, otherwise the model name. Both maps are keyed by the
	 * column's own data set name.
	 */
	private String getColumnIdentifierName(com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition column) throws LinkedDataModelException
	{
		if (nativeColumnNameMap.get( column.getDataSet( ).getName( ) ) == null)
			return getColumnIdentifierNameFromAliasMap(column);
		if (nativeColumnNameMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) ) == null)
			return getColumnIdentifierNameFromAliasMap(column);
		return nativeColumnNameMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) );
	}
	
	private String getColumnIdentifierNameFromAliasMap(com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition column)
	{
		if (aliasColumnNameMap.get( column.getDataSet( ).getName( ) ) == null)
			return column.getName( );
		if (aliasColumnNameMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) ) == null)
			return column.getName( );
		return aliasColumnNameMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) );
	}

	/**
	 * Result-set position recorded for the column, or null when none was recorded.
	 */
	private Integer getColumnIdentifierPosition(com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition column) throws LinkedDataModelException
	{
		if (columnPositionMap.get( column.getDataSet( ).getName( ) ) == null)
			return null;
		if (columnPositionMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) ) == null)
			return null;
		return columnPositionMap.get( column.getDataSet( ).getName( ) ).get( column.getName( ) );
	}
	
	/**
	 * Builds the join condition as a custom expression of the given extension comparing the left
	 * column identifier with the right column value; each identifier is qualified by its own data
	 * set's spec and takes its recorded position. Composite columns give an AND of pairwise
	 * conditions.
	 */
	private FilterExpression createJoinCondition(String extensionID,
			QuerySpecification leftQuerySpec, IAliasColumnDefinition leftColumn,
			QuerySpecification rightQuerySpec, IAliasColumnDefinition rightColumn) throws IllegalArgumentException, OdaException, LinkedDataModelException
	{
		if ( leftColumn.getOriginal( ).getCompositeColumns( ).size( ) == 0 )
		{
			 ColumnIdentifier leftColumnIdentifier = new ColumnIdentifier( getColumnIdentifierName( leftColumn.getOriginal( ) ), leftQuerySpec );
			 Integer pos = getColumnIdentifierPosition( leftColumn.getOriginal( ) );
			 if (pos != null)
			 leftColumnIdentifier.setNumber( pos );
			 ColumnIdentifier rightColumnIdentifier = new ColumnIdentifier( getColumnIdentifierName( rightColumn.getOriginal( ) ),
					rightQuerySpec );
			 pos = getColumnIdentifierPosition( rightColumn.getOriginal( ) );
			 if (pos != null)
				 rightColumnIdentifier.setNumber( pos );
			 CustomExpression equalExpr = ExpressionFactory.createCustomExpression( extensionID,
					 String.valueOf( 0 ),
					new ExpressionVariable( leftColumnIdentifier ),
					new ExpressionArguments( ).addValue ( new ColumnValueExpression(rightColumnIdentifier) ));
			return equalExpr;
		}
		else
		{
			AndExpression andExpr = new AndExpression( );
			
			List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> leftList = leftColumn.getOriginal( )
					.getCompositeColumns( );
			List<com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition> rightList = rightColumn.getOriginal( )
					.getCompositeColumns( );
			// Parts are paired by index, so unequal part counts raise IllegalArgumentException.
			if ( leftList.size( ) != rightList.size( ) )
				throw new IllegalArgumentException( );
			for ( int i = 0; i < leftList.size( ); i++ )
			{
				ColumnIdentifier leftColumnIdentifier = new ColumnIdentifier(getColumnIdentifierName(leftList.get( i )), leftQuerySpec);
				 Integer pos = getColumnIdentifierPosition( leftList.get( i ) );
				 if (pos != null)
					leftColumnIdentifier.setNumber( pos );
				ColumnIdentifier rightColumnIdentifier = new ColumnIdentifier(getColumnIdentifierName( rightList.get( i ) ), rightQuerySpec);
				pos = getColumnIdentifierPosition( rightList.get( i ) );
				 if (pos != null)
					rightColumnIdentifier.setNumber( pos );
				CustomExpression equalExpr = ExpressionFactory.createCustomExpression( extensionID,String.valueOf( 0 ),
						new ExpressionVariable( leftColumnIdentifier ),
						new ExpressionArguments( ).addValue (new ColumnValueExpression(rightColumnIdentifier) ));
				andExpr.add( equalExpr );
			}
			return andExpr;
		}

	}

	/**
	 * Helper over the first contributor for the extensions; an OdaException gives null.
	 */
	private QuerySpecificationHelper getQuerySpecificationHelper(String sourceID,
			String dataSetID)
	{
		try
		{
			return new QuerySpecificationHelper( ResultExtensionExplorer.getInstance( )
					.getContributorsOfDataSet( sourceID, dataSetID )[0] );
		}
		catch ( OdaException e )
		{
			return null;
		}
	}

	/**
	 * Turns candidate link sets, in TreeSet order, into a chained join spec. For a set it lists
	 * per data set the links referring to it, starts at a data set referred to by one link, and
	 * walks the links depth-first, wrapping the accumulated spec and the next data set's spec in a
	 * CombinedQuery validated each time. The first set walked without error fixes the result, a
	 * failed join keeps the spec built so far, and a result that never got past one data set is
	 * discarded.
	 */
	private void populateFinalQuerySpec( TreeSet candidates,
			IDataMartDesign dataMartDesign, Map appContext ) throws BirtException
	{
		Iterator pushDownSets = candidates.iterator( );
		while ( pushDownSets.hasNext( ) )
		{
			ILinkDefinition[] pushDownSet = ( (Set<ILinkDefinition>) pushDownSets.next( ) ).toArray( new ILinkDefinition[0] );
			if ( pushDownSet.length == 0 )
				continue;
			Map<String, List<ILinkDefinition>> dataSetRefersLink = new HashMap<String,List<ILinkDefinition>>();
			ValidationContext validateContext = null;
			
			QuerySpecificationHelper specFactoryHelper = null;
			for ( int i = 0; i < pushDownSet.length; i++ )
			{
				ILinkDefinition def = pushDownSet[i];
				IAliasColumnDefinition leftColumn = def.getLeft( );
				IAliasDataSetDefinition leftDataSet = leftColumn.getDataSet( );
				IAliasColumnDefinition rightColumn = def.getRight( );
				IAliasDataSetDefinition rightDataSet = rightColumn.getDataSet( );
				// First link seen at this left data set: the helper, validation context and base
				// query are prepared, and its link list starts.
				if (dataSetRefersLink.get( leftDataSet.getOriginal( ).getName( ) ) == null)
				{
					OdaDataSetHandle leftDataSetHandle = (OdaDataSetHandle) dataSetInfoMap.get( leftDataSet.getOriginal( )
							.getName( ) );
					
					if (specFactoryHelper == null)
					{
						specFactoryHelper = getQuerySpecificationHelper(
								((OdaDataSourceHandle)leftDataSetHandle.getDataSource( )).getExtensionID( ),
								leftDataSetHandle.getExtensionID( ));
						// Without a helper the link is skipped; the helper comes from the first
						// usable left data set's extensions and serves every link of the set.
						if (specFactoryHelper == null)
							continue;
					}
					
					// One validation context, from the first usable left data set, validates every
					// join of the set.
					if (validateContext == null)
					{
						IOdaDataSetDesign dataSetDesign = (IOdaDataSetDesign) dataMartDesign.getDataSet( leftDataSetHandle.getName( ) );
						DataEngineImpl dataEngineImpl = (DataEngineImpl)((DataRequestSessionImpl)interceptorContext.getRequestSession(dataSourceName)).getDataEngine();
						validateContext = dataEngineImpl.getValidationContext( dataEngineImpl.getDataSourceRuntime( dataSetDesign.getDataSourceName( ) ), dataSetDesign );
						if ( validateContext != null
								&& validateContext.getConnection( ) == null )
						{
							validateContext.setQueryText( dataSetDesign.getQueryText( ) );
							setConnPropsToValidationContext( validateContext,
									appContext,
									(IOdaDataSourceDesign) dataMartDesign.getDataSource( leftDataSetHandle.getDataSourceName( ) ) );
						}
					}
					
					QuerySpecification leftQuerySpec = querySpecMap.get( leftDataSet.getOriginal( )
							.getName( ) );
					// A left data set without a spec skips the link.
					if (leftQuerySpec == null)
						continue;
					leftQuerySpec.setBaseQuery( new AtomicQuery( ( (IOdaDataSetDesign) dataMartDesign.getDataSet( leftDataSet.getOriginal( )
							.getName( ) ) ).getQueryText( ) ) );
					List<ILinkDefinition> refersLinks = new ArrayList<ILinkDefinition>();
					refersLinks.add( def );
					dataSetRefersLink.put( leftDataSet.getOriginal( ).getName( ), refersLinks );	
				}
				else
				{
					dataSetRefersLink.get( leftDataSet.getOriginal( )
							.getName( ) ).add( def );
				}
				
				if ( dataSetRefersLink.get( rightDataSet.getOriginal( )
						.getName( ) ) == null )
				{
					
					QuerySpecification rightQuerySpec = querySpecMap.get( rightDataSet.getOriginal( )
							.getName( ) );
					// A right data set without a spec gets no list entry of its own.
					if (rightQuerySpec != null)
					{
						rightQuerySpec.setBaseQuery( new AtomicQuery( ( (IOdaDataSetDesign) dataMartDesign.getDataSet( rightDataSet.getOriginal( )
								.getName( ) ) ).getQueryText( ) ) );
						List<ILinkDefinition> refersLinks = new ArrayList<ILinkDefinition>();
						refersLinks.add( def );
						dataSetRefersLink.put( rightDataSet.getOriginal( )
								.getName( ), refersLinks );	
					}
				}
				else
				{
					dataSetRefersLink.get( rightDataSet.getOriginal( )
							.getName( ) ).add( def );
				}
			}
			
			// start from a data set referred by only one link
			String[] involvedDataSetNames = dataSetRefersLink.keySet( ).toArray( new String[0]);
			// Names in the order they join; the start data set comes first and becomes the target.
			List<String> addedDataSetNames = new ArrayList<String>(); 
			String currentDataSetName = null;
			Stack<String> dataSetNameStack = new Stack<String>();
			Set<ILinkDefinition> visited = new HashSet<ILinkDefinition>( );
			for (int i = 0; i < involvedDataSetNames.length; i++)
			{
				List<ILinkDefinition> refersLinks = dataSetRefersLink.get( involvedDataSetNames[i] );
				// A data set referred to by exactly one link ends a chain; e.g. in A–B, B–C, A or
				// C qualifies and B does not.
				if (refersLinks.size( ) == 1)
				{
					currentDataSetName = involvedDataSetNames[i];
					addedDataSetNames.add( currentDataSetName );
					break;
				}
			}
			// links in a cycle have no data set to start from
			if ( currentDataSetName == null )
				continue;
			QuerySpecification currentQuerySpec = querySpecMap.get( currentDataSetName );
			dataSetNameStack.push(currentDataSetName);
			// Depth-first walk: each pass takes one unvisited link of the current data set, joins
			// the other data set and moves to it; when all its links are visited it backs up the
			// stack. Trace for A–B, B–C from A: join B, join C, then pop C, B and A, leaving names
			// [A, B, C].
			while (!dataSetNameStack.isEmpty( ))
			{
				List<ILinkDefinition> referLinks = dataSetRefersLink.get( currentDataSetName );
				// Stays true only when every link of the current data set was already visited,
				// which triggers the back-up.
				boolean allVisited = true;
				Iterator referIter = referLinks.iterator( );
				while (referIter.hasNext( ))
				{
					ILinkDefinition link = (ILinkDefinition) referIter.next( );
					if (visited.contains( link ))
						continue;
					allVisited = false;
					IAliasColumnDefinition leftColumn = link.getLeft( );
					IAliasColumnDefinition rightColumn = link.getRight( );
					FilterExpression filterExpression = null;
					CombinedQuery combinedQuery = new CombinedQuery();
					QuerySpecification currentTempQuerySpec = null;
					String otherDataSetName = null;
					try
					{
						if (leftColumn.getDataSet( )
								.getOriginal( )
								.getName( )
								.equals( currentDataSetName ))
						{
							otherDataSetName = rightColumn.getDataSet( )
									.getOriginal( )
									.getName( );
						}
						else
						{
							otherDataSetName = leftColumn.getDataSet( )
									.getOriginal( )
									.getName( );
						}
						// each column goes with its own data set's query
						filterExpression = createJoinCondition( validateContext.getContributor( )
								.getDeclaringExtensionId( ),
								querySpecMap.get( leftColumn.getDataSet( ).getOriginal( ).getName( ) ),
								leftColumn,
								querySpecMap.get( rightColumn.getDataSet( ).getOriginal( ).getName( ) ),
								rightColumn);
						// The accumulated spec is combined with the other data set's own spec, so
						// after two joins the base is ((A join B) join C).
						combinedQuery.setCombinedQuery( currentQuerySpec,
								querySpecMap.get( otherDataSetName ),combinedQuery.createCombinedCondition( filterExpression ) );
						// Each join gets a fresh spec from the helper with an empty projection,
						// whose base query is the combined query.
						currentTempQuerySpec = specFactoryHelper.createQuerySpecification( specFactoryHelper.createResultProjection( ));
						currentTempQuerySpec.setBaseQuery( combinedQuery );
						// A join that fails validation raises OdaException, handled below.
						currentTempQuerySpec.validate( validateContext );
					}
					catch ( OdaException e )
					{
						// On failure the spec before this join and the names added so far become
						// the result, and the walk of this set stops.
						finalQuerySpec = currentQuerySpec;
						finalDataSetNames = addedDataSetNames;
						break;
					}
					currentQuerySpec = currentTempQuerySpec;
					
					// A data set reached again through a second link is listed once.
					if (!addedDataSetNames.contains( otherDataSetName ))
						addedDataSetNames.add( otherDataSetName );
					visited.add( link );
					dataSetNameStack.push( otherDataSetName );
					currentDataSetName = otherDataSetName;
					// continue the walk from the newly joined data set
					break;
				}
				// A recorded failure ends the walk.
				if ( finalQuerySpec != null )
					break;
				// All links visited: back up to the previous data set, which goes on with its
				// unvisited links using the current accumulated spec.
				if ( allVisited )
				{
					dataSetNameStack.pop( );
					if ( !dataSetNameStack.isEmpty( ) )
						currentDataSetName = dataSetNameStack.peek( );
				}
			}
			// The first set that completes sets the result and ends the method.
			if ( finalQuerySpec == null )
			{
				finalQuerySpec = currentQuerySpec;
				finalDataSetNames = addedDataSetNames;
				return;
			} else 
			{
				// An earlier result kept after a failed join is replaced only by one that joined
				// more data sets.
				if (addedDataSetNames.size( ) > finalDataSetNames.size( ) )
				{
					finalQuerySpec = currentQuerySpec;
					finalDataSetNames = addedDataSetNames;
					return;
				}
			}
		}
		if ( finalQuerySpec != null )
		{
			// An atomic base query means no join succeeded, so push-down is given up.
			if ( finalQuerySpec.getBaseQuery( ) instanceof AtomicQuery )
			{
				finalQuerySpec = null;
				finalDataSetNames = null;
			}
		}
	}
	
	/**
	 * Decides per column of each used data set whether it can be trimmed, records trimmed columns
	 * in the hints, and hides them from the combined projection when their data set is combined.
	 * Kept columns are collected by position and numbered by populatePositionHintsMap. Queries
	 * that need auto binding are not trimmed.
	 */
	private void queryTrimming( IDataMartDesign dataMartDesign,
			DataMartHandle dataMartHandle, IDataQueryDefinition query,
			ILinkedDataSetDesign design, Set<String> queryReferredColumns, Set<String> queryUsedDataSetNames ) throws BirtException, LinkedDataModelException, OdaException
	{
		// All model links are checked here, not only push-down ones, because any join may need a
		// column.
		Set<ILinkDefinition> links = design.getLinkedDataModelDefinition( )
				.getLinks( );
		if(query instanceof IQueryDefinition && ( (IQueryDefinition) query ).needAutoBinding( ))
			return;
		ResultProjection resultProjection = null;
		// Null without a combined spec; it is only used when finalDataSetNames is set, and the two
		// are set together.
		if (finalQuerySpec != null)
			resultProjection = finalQuerySpec.getResultSetSpecification( )
				.getResultProjection( );
    		Map<String, Set<IColumnDefinition>> reservedColumns = new HashMap<String,Set<IColumnDefinition>>();
			for ( int i = 0; i < allDataSetNamesInDataModel.size( ); i++ )
			{
				String dataSetName = allDataSetNamesInDataModel.get( i );
				if ( queryUsedDataSetNames.contains( dataSetName ) )
				{
					IBaseDataSetDesign dataSetDesign = dataMartDesign.getDataSet( dataSetName );
					List resultColumns = dataSetDesign.getResultSetHints( );

					for ( int j = 0; j < resultColumns.size( ); j++ )
					{
						IColumnDefinition columnDef = (IColumnDefinition) resultColumns.get( j );
						if ( canTrim( dataSetDesign,
								query,
								columnDef,
								queryReferredColumns,
								querySpecMap.get(dataSetName),
								links,
								queryUsedDataSetNames ) )
						{
							if ( queryOptimizeHints.getTrimmedColumns( )
									.get( dataSetName ) == null )
							{
								List<IColumnDefinition> identifiers = new ArrayList<IColumnDefinition>( );
								queryOptimizeHints.getTrimmedColumns( )
										.put( dataSetName, identifiers );
							}
							queryOptimizeHints.getTrimmedColumns( )
									.get( dataSetName )
									.add( columnDef );
							if (finalDataSetNames != null && finalDataSetNames.contains( dataSetName ))
							{
								/*
								 * If this is in push down set, and be trimmed, we have to hide it
								 */
								resultProjection.hideResultColumn( new ColumnIdentifier( columnDef.getColumnName( ),
										querySpecMap.get( dataSetName ) ) );
							}
						}
						else
						{
							if ( reservedColumns.get( dataSetName ) == null )
							{
								// Kept columns sorted by result-set position; the comparator never
								// returns 0, so columns sharing a position are all kept.
								reservedColumns.put(dataSetName, new TreeSet(new Comparator(){

									public int compare( Object o1, Object o2 )
									{
										IColumnDefinition col1 = (IColumnDefinition) o1;
										IColumnDefinition col2 = (IColumnDefinition) o2;
										if (col1.getColumnPosition( ) > col2.getColumnPosition( ))
											return 1;
										else
											return -1;
									}}));
							}
							reservedColumns.get( dataSetName ).add( columnDef );
						}
					}
				}
			}
	    // Runs even when nothing was kept; it only acts when at least two data sets are combined.
	    populatePositionHintsMap( reservedColumns, dataMartDesign );
	}

	
	/**
	 * Folds the combined data sets into the first one. It stores the combined spec under the
	 * target name, records combined and invalid alias names per query, rewrites result set hints
	 * with positions from positionHintsMap, appends other data sets' parameters and bindings to
	 * the target, and records which computed columns and filters are pushed down or must be
	 * merged. Names occurring in more than one combined data set are renamed to category names
	 * before the optimized model is built or reused.
	 */
	private void reconstructDataSet( IDataMartDesign dataMartDesign,
			Map appContext, ILinkedDataSetDesign linkedDataSetDesign,
			List optimizeDataSets, List generatedDataSets, IDataQueryDefinition query,
			Set<IAliasDataSetDefinition> queryUsedDataSets, DataEngineContext dContext ) throws OdaException, BirtException
	{
		// The target is the first data set the join walk added.
		OdaDataSetDesign targetDataSet = (OdaDataSetDesign) dataMartDesign.getDataSet( finalDataSetNames.get( 0 ) );
		
		queryOptimizeHints.getOptimizedCombinedQuerySpec( )
				.put( targetDataSet.getName( ), finalQuerySpec );
		// Both records are keyed by the query identifier in the shared outer hints, so a later run
		// for the same query can find them.
		combinedDataSetsHints.getCombinedDataSets( ).put( getQueryIdentifier(query),finalDataSetNames );
		combinedDataSetsHints.getInvalidAliasDataSetNames( ).put( getQueryIdentifier(query),invalidAliasDataSetNames );
		Map<String, Map<String, String>> column2CategoryNameMap = populateColumnName2CategoryColumnNameMap( linkedDataSetDesign,
				nativeColumnNameMap,
				finalDataSetNames,invalidAliasDataSetNames,aliasColumnNameMap );
		Map<String, List<IColumnDefinition>> columnRenameCandidate = new HashMap<String,List< IColumnDefinition >>();
		Map<String,Integer> columnNameExistCount = new HashMap<String,Integer>(); 

		for ( int i = 0; i < finalDataSetNames.size( ); i++ )
		{
			// Each combined data set starts with empty lists of pushed-down computed columns and
			// filter indexes.
			queryOptimizeHints.getPushedDownComputedColumns( )
					.put( finalDataSetNames.get( i ),
							new ArrayList( ) );
			queryOptimizeHints.getPushedDownDataSetFilters( )
			.put( finalDataSetNames.get( i ),
					new ArrayList<Integer>( ) );
			OdaDataSetDesign singleDataSet = null;
			if ( i == 0 )
				singleDataSet = targetDataSet;
			else
				singleDataSet = (OdaDataSetDesign) dataMartDesign.getDataSet( finalDataSetNames.get( i ) );
			List resultSetHints = singleDataSet.getResultSetHints( );
			// Every combined data set gets a candidate list, even an empty one.
			columnRenameCandidate.put( singleDataSet.getName( ), new ArrayList<IColumnDefinition>() );
			for ( int j = 0; j < resultSetHints.size( ); j++ )
			{
				ColumnDefinition columnDef = (ColumnDefinition) resultSetHints.get( j );
				// Counts each column name over all combined data sets; a count above one marks a
				// clash that needs renaming.
				if (columnNameExistCount.get( columnDef.getColumnName( ) ) == null)
					columnNameExistCount.put(columnDef.getColumnName( ),1);
				else
					columnNameExistCount.put( columnDef.getColumnName( ),columnNameExistCount.get( columnDef.getColumnName( ) )+1);
				// A column with both a category name and a position keeps that position and
				// becomes a rename candidate; any other column gets position 0.
				if ( column2CategoryNameMap.get( singleDataSet.getName( ) ) != null
						&& column2CategoryNameMap.get( singleDataSet.getName( ) )
								.get( columnDef.getColumnName( ) ) != null
						&& positionHintsMap.get( singleDataSet.getName( ) ) != null
						&& positionHintsMap.get( singleDataSet.getName( ) )
								.get( columnDef.getColumnName( ) ) != null )
					{
						columnRenameCandidate.get( singleDataSet.getName( ) ).add( columnDef );
						// The hint's position is rewritten to its slot in the combined result.
						columnDef.setColumnPosition( positionHintsMap.get( singleDataSet.getName( ) )
								.get( columnDef.getColumnName( ) ) );
					}
					else
					{
						columnDef.setColumnPosition( 0 );
					}
					// Every hint of every combined data set joins the combined result set hints,
					// in data set order.
					queryOptimizeHints.getResultSetsForCombinedQuery( )
							.add( columnDef );
				
			}
			if ( !singleDataSet.getName( )
					.equals( targetDataSet.getName( ) ) )
			{
				// Parameters of each further data set are numbered after the target's current ones
				// and appended; e.g. a target with 2 and a next data set with 3 gives positions 3,
				// 4, 5, and a third data set then starts at 6.
				int maxPosition = targetDataSet.getParameters( ).size( ) + 1;
				List currentParamList = singleDataSet.getParameters( );
				for ( int j = 0; j < currentParamList.size( ); j++ )
				{
					( (ParameterDefinition) currentParamList.get( j ) ).setPosition( maxPosition );
					maxPosition++;
					targetDataSet.addParameter( (IParameterDefinition) currentParamList.get( j ) );
				}
				// Input parameter bindings move to the target with their parameters.
				targetDataSet.getInputParamBindings( )
						.addAll( singleDataSet.getInputParamBindings( ) );
			}
			List computedColumns = singleDataSet.getComputedColumns( );
			List resultSets = singleDataSet.getResultSetHints( );

			// Result hints named like a computed column take that column's data type.
			for ( int j = 0; j < computedColumns.size( ); j++ )
			{
				IComputedColumn computedColumn = (IComputedColumn) computedColumns.get( j );
				String name = computedColumn.getName( );
				int dataType = computedColumn.getDataType( );
				for ( int k = 0; k < resultSets.size( ); k++ )
				{
					ColumnDefinition columnDef = (ColumnDefinition) resultSets.get( k );
					if ( name.equals( columnDef.getColumnName( ) ) )
						columnDef.setDataType( dataType );
				}
			}

			// Computed columns found among the spec's added result columns are recorded as pushed
			// down by name; the others of non-target data sets are recorded as unpushed.
			for ( int j = 0; j < computedColumns.size( ); j++ )
			{
				Set<ColumnIdentifier> addedNames = querySpecMap.get( singleDataSet.getName( ) )
						.getResultSetSpecification( )
						.getResultProjection( )
						.getAddedResultColumns( )
						.keySet( );
				boolean find = false;
				for ( ColumnIdentifier adName : addedNames )
				{
					if ( adName.getNameExpression( )
							.equals( ( (IComputedColumn) computedColumns.get( j ) ).getName( ) ) )
					{
						( (List) queryOptimizeHints.getPushedDownComputedColumns( )
								.get( finalDataSetNames.get( i ) ) )
								.add( adName.getNameExpression( ) );
						find = true;
					}
				}
				if ( !find
						&& !singleDataSet.getName( )
								.equals( targetDataSet.getName( ) )
						/*
						 * This row-level computed column will be accessed by
						 * target data set, so we only record those needed by
						 * other origin column
						 */)
				{
					queryOptimizeHints.getUnpushedDownComputedColumnInCombinedQuery( )
							.add( (IComputedColumn) computedColumns.get( j ) );
				}
			}
			// push down filter
			if ( singleDataSet.getFilters( ).size( ) > 0 )
			{
				// The spec's filter for this data set is the reference every data set filter is
				// compared with.
				FilterExpression filterExpressions = querySpecMap.get( singleDataSet.getName( ) )
						.getResultSetSpecification( )
						.getFilterSpecification( );
				List resultSet = singleDataSet.getResultSetHints( );
				Map<String, IColumnDefinition> columnMap = new HashMap<String,IColumnDefinition>();
				for ( int a = 0; a < resultSet.size( ); a++ )
				{
					IColumnDefinition columnDef = (IColumnDefinition) resultSet.get( a );
					columnMap.put( columnDef.getColumnName(), columnDef );
				}
				String dataSetID =  singleDataSet.getExtensionID( );
				String sourceID = ((OdaDataSourceDesign)dataMartDesign.getDataSource( singleDataSet.getDataSourceName( ) )).getExtensionID( );
				DataEngineImpl dataEngineImpl = (DataEngineImpl)((DataRequestSessionImpl)interceptorContext.getRequestSession(dataSourceName)).getDataEngine();
				ValidationContext validateContext = dataEngineImpl.getValidationContext( dataEngineImpl.getDataSourceRuntime( singleDataSet.getDataSourceName( ) ), singleDataSet );
	
				// Each data set filter is optimized again and compared with the spec filter,
				// directly for custom expressions or by negated expression for two NOTs; matches
				// are recorded by index, and an unmatched filter of a non-target data set is
				// recorded for merging.
				for ( int j = 0; j < singleDataSet.getFilters( ).size( ); j++ )
				{
					FilterExpression filterExpr = optimizeQueryFilterExecution( (IFilterDefinition) singleDataSet.getFilters( )
							.get( j ), columnMap,columnMap,sourceID,dataSetID,validateContext.getContributor()
									.getDeclaringExtensionId( ),validateContext,dContext );
					boolean isPushedDown = false;
					if (filterExpr instanceof CustomExpression && filterExpressions instanceof CustomExpression && isSameFilterExpression((CustomExpression)filterExpr,(CustomExpression)filterExpressions))
					{
						queryOptimizeHints.getPushedDownDataSetFilters( )
						.get(singleDataSet.getName()).add(j);
						isPushedDown = true;
					}
					if (filterExpr instanceof NotExpression && filterExpressions instanceof NotExpression)
					{
						FilterExpression c1 = ((NotExpression) filterExpr).getNegatingExpression();
						FilterExpression c2 = ((NotExpression) filterExpressions).getNegatingExpression();
						if (c1 instanceof CustomExpression && c2 instanceof CustomExpression && isSameFilterExpression((CustomExpression)c1,(CustomExpression)c2))
						{
							queryOptimizeHints.getPushedDownDataSetFilters( )
							.get(singleDataSet.getName()).add(j);
							isPushedDown = true;
						}
					}
					if ((!isPushedDown) && !singleDataSet.getName( )
									.equals( targetDataSet.getName( ) ) )
					{
						queryOptimizeHints.getFilterNeededMerge().add((IFilterDefinition) singleDataSet.getFilters( )
								.get( j ));
					}
				}
			}
		}
		// For the column duplicate mapping from original column name to category name
		for (Map.Entry<String, List<IColumnDefinition>> candidate :columnRenameCandidate.entrySet( ))
		{
			List<IColumnDefinition> defs = candidate.getValue( );
			for (int i = 0; i < defs.size( ); i++)
			{
				ColumnDefinition def = (ColumnDefinition) defs.get( i );
				// Candidates whose name occurs more than once take their category name; unique
				// ones are removed from the mapping so refactorLinkedDataSetDesign leaves them as
				// they are. E.g. ID in both Orders and Customers becomes OrderID and CustomerID
				// when those are their category names.
				if (columnNameExistCount.get( def.getColumnName( ) ) > 1)
					def.setColumnName( column2CategoryNameMap.get( candidate.getKey( ) )
							.get( def.getColumnName( ) ) );
				else
					column2CategoryNameMap.get( candidate.getKey( ) ).remove( def.getColumnName( ) );
			}
		}
		// Parameters are renamed param_1, param_2, ... by position in the target's list, and
		// bindings get the same names index by index, so the target needs at least as many
		// bindings as parameters.
		List parameters = targetDataSet.getParameters( );
		for(int i = 0; i < parameters.size( ); i++)
			((ParameterDefinition)parameters.get( i )).setName( "param_"+(i+1) );
		InputParameterBinding[] parameterBindings = 
			(InputParameterBinding[])targetDataSet.getInputParamBindings( ).toArray( new InputParameterBinding[0] );
		for (int i = 0; i < parameters.size( ); i++)
			parameterBindings[i].setName( "param_"+(i+1) );
		
		// Without an optimized model for this query the design is refactored; otherwise the data
		// set names come from the shared hints and the existing model, the first combined data set
		// first.
		if ( ( (LinkedDataSetDesign) linkedDataSetDesign ).getOptimizedDataModel( getQueryIdentifier(query) ) == null )
			refactorLinkedDataSetDesign( finalDataSetNames,
					linkedDataSetDesign,
					optimizeDataSets,
					column2CategoryNameMap,
					null,generatedDataSets, query ,invalidAliasDataSetNames,queryUsedDataSets);
		else
		{
			// The shared hints hold combined data sets for this query, recorded at the start of
			// this method.
			IQueryOptimizeHints hints = (IQueryOptimizeHints) outerContext.getAppContext().get("org.eclipse.birt.data.internal.optimize.hints");
			List dataSets = (List) hints.getCombinedDataSets().get(getQueryIdentifier(query));
			if (dataSets.size( ) > 0)
				optimizeDataSets.add( (String) dataSets.get( 0 ) );
			Set<IAliasDataSetDefinition> ds =( (LinkedDataSetDesign)linkedDataSetDesign).getOptimizedDataModel( getQueryIdentifier(query) ).getDataSets( );
			for (IAliasDataSetDefinition def: ds)
			{
				if (!optimizeDataSets.contains( def.getOriginal().getName() ))
				optimizeDataSets.add( def.getOriginal( ).getName( ) );
			}
		}
	}

	
	/**
	 * Builds the design's optimized model for a query from a clone: invalid alias data sets and
	 * data sets the query does not use are removed with their links, the combined data sets are
	 * folded into the target's alias data set with columns moved and renamed, crossing links
	 * retargeted and inner links dropped, then the model and a cloned category map are stored.
	 * Returns at once when a model for this query exists; a null column2CategoryNameMap is rebuilt
	 * from dataMartHandle's handles.
	 */
	public static void refactorLinkedDataSetDesign( List<String> finalDataSetNames,
			ILinkedDataSetDesign linkedDataSetDesign, List optimizeDataSets,
			Map<String, Map<String, String>> column2CategoryNameMap,
			DataMartHandle dataMartHandle, List<String>generatedDataSets, IDataQueryDefinition query,Set<String> invalidAliasDataSetNames, Set<IAliasDataSetDefinition> queryUsedDataSet ) throws BirtException
	{
		if ( ( (LinkedDataSetDesign) linkedDataSetDesign ).getOptimizedDataModel( getQueryIdentifier(query) ) != null )
			return;
		LinkedDataModel optimizedModel = (LinkedDataModel) LinkedDataModelCloneUtil.clone( linkedDataSetDesign.getLinkedDataModelDefinition( ) );
		// Invalid alias data sets and every link touching them go first.
		if ( invalidAliasDataSetNames != null && invalidAliasDataSetNames.size( ) > 0 )
		{
			Set<IAliasDataSetDefinition> dataSets = optimizedModel.getDataSets( );
			Set<IAliasDataSetDefinition> toBeRemoved = new HashSet<IAliasDataSetDefinition>();
			for (IAliasDataSetDefinition dataSet : dataSets)
			{
				if ( invalidAliasDataSetNames.contains( dataSet.getName( ) ) )
				{
					toBeRemoved.add( dataSet );
				}
			}
			dataSets.removeAll( toBeRemoved );
			Set<ILinkDefinition> links = optimizedModel.getLinks( );
			Set<ILinkDefinition> toBeRemovedLinks = new HashSet<ILinkDefinition>( ); 
			for (ILinkDefinition link : links)
			{
				if (invalidAliasDataSetNames.contains( link.getLeft( ).getDataSet( ).getName( ) ))
					toBeRemovedLinks.add( link );
				if (invalidAliasDataSetNames.contains( link.getRight( ).getDataSet( ).getName( ) ))
					toBeRemovedLinks.add( link );
			}
			links.removeAll( toBeRemovedLinks );
		}
		// Used alias data sets are recomputed from the query when none are passed in.
		if ( queryUsedDataSet == null )
		{
			Map<String, CategoryColumnStructure> aliasNameMap = new HashMap<String,CategoryColumnStructure>();
			populateValidColumnAliasNames( aliasNameMap, linkedDataSetDesign );
			if ( query != null )
			{
				queryUsedDataSet = QueryTrimmingUtil.findDataSetInQuery( query,
						linkedDataSetDesign,
						aliasNameMap );
			}
		}
		// An empty used set leaves every data set in place; otherwise data sets and links outside
		// it are removed, comparing alias definitions rather than names.
		if ( queryUsedDataSet.size( ) > 0)
		{
			Set<IAliasDataSetDefinition> dataSets = optimizedModel.getDataSets( );
			Set<IAliasDataSetDefinition> toBeRemoved = new HashSet<IAliasDataSetDefinition>();
			for (IAliasDataSetDefinition dataSet : dataSets)
			{
				if ( !queryUsedDataSet.contains( dataSet ) )
					toBeRemoved.add( dataSet );
			}
			dataSets.removeAll( toBeRemoved );
			Set<ILinkDefinition> links = optimizedModel.getLinks( );
			Set<ILinkDefinition> toBeRemovedLinks = new HashSet<ILinkDefinition>( ); 
			for (ILinkDefinition link : links)
			{
				if (!queryUsedDataSet.contains( link.getLeft( ).getDataSet( ) ))
					toBeRemovedLinks.add( link );
				if (!queryUsedDataSet.contains( link.getRight( ).getDataSet( ) ))
					toBeRemovedLinks.add( link );
			}
			links.removeAll( toBeRemovedLinks );
		}
		// Cloned against the reduced data sets so category columns point at the clone's
		// definitions.
		Map<String, IAliasColumnDefinition> optimizeAliasColumnMap = LinkedDataModelCloneUtil.cloneAliasColumnMap( linkedDataSetDesign.getCategoryToAliasColumMap( ),
				optimizedModel.getDataSets( ) );
		
		// Rebuilds the rename map from model handles: result and computed column names are counted
		// over the combined data sets, native names and alias hints are collected, and names
		// counted once are then dropped so only clashing names get category names.
		if (column2CategoryNameMap == null)
		{
			Set<IAliasDataSetDefinition> dataSets = optimizedModel.getDataSets( );
			Map<String, Map<String, String>> nativeColumnNameMap = new HashMap<String,Map<String,String>>();
			Map<String, Map<String, String>> aliasColumnNameMap = new HashMap<String,Map<String,String>>();
			Map<String, DataSetHandle> dataSetHandles = new HashMap<String,DataSetHandle>();
			SlotHandle slot = dataMartHandle.getDataSets();
			for (int i = 0; i < slot.getCount( ); i++)
			{
				DataSetHandle dataSetHandle = (DataSetHandle) slot.get( i );
				dataSetHandles.put( dataSetHandle.getName( ), dataSetHandle );
			}
			Map<String,Integer> columnNameExistCount = new HashMap<String,Integer>(); 
			for ( IAliasDataSetDefinition dataSet : dataSets )
			{
				DataSetHandle dataSetHandle = dataSetHandles.get( dataSet.getOriginal( ).getName( ) );
				if ( dataSetHandle instanceof OdaDataSetHandle )
				{
					List resultSet = dataSetHandle.getListProperty( "resultSet" );
					String dataSetName = dataSetHandle.getName( );
					for ( int i = 0; i < resultSet.size( ); i++ )
					{
						OdaResultSetColumn columnDef = (OdaResultSetColumn) resultSet.get( i );
						// Only columns of combined data sets are counted; other data sets still
						// contribute native names and alias hints.
						if (finalDataSetNames.contains( dataSetHandle.getName( ) ))
						{
						if (columnNameExistCount.get( columnDef.getColumnName( ) ) == null)
							columnNameExistCount.put(columnDef.getColumnName( ),1);
						else
							columnNameExistCount.put( columnDef.getColumnName( ),columnNameExistCount.get( columnDef.getColumnName( ) )+1);
						}
						if ( columnDef.getNativeName( ) != null
								&& !columnDef.getNativeName( )
										.equals( columnDef.getColumnName( ) ) )
						{
							if ( nativeColumnNameMap.get( dataSetName ) == null )
							{
								nativeColumnNameMap.put( dataSetName,
										new HashMap<String, String>( ) );
							}
							nativeColumnNameMap.get( dataSetName )
									.put( columnDef.getColumnName( ),
											columnDef.getNativeName( ) );
						}
					}
					
					PropertyHandle columnHints = dataSetHandle.getPropertyHandle( "columnHints" );
					if (columnHints != null && columnHints.getListValue( ) != null)
					{
						for (int i = 0;i < columnHints.getListValue( ).size( );i++)
						{
							ColumnHint hint = (ColumnHint) columnHints.getListValue().get( i );
							// Alias hints that differ from their column name are kept as alias to
							// column name.
							String alias = hint.getStringProperty( columnHints.getModule( ), "alias" );
							if ( alias != null )
							{
								String columnName = hint.getStringProperty( columnHints.getModule( ),
										"columnName" );
								if ( !alias.equals( columnName ) )
								{
									if ( aliasColumnNameMap.get( dataSetName ) == null )
										aliasColumnNameMap.put( dataSetName,
												new HashMap<String, String>( ) );
									aliasColumnNameMap.get( dataSetName )
											.put( alias, columnName );
								}
							}
						}
					}
					List computedColumns = dataSetHandle.getListProperty( "computedColumns" );
					if ( computedColumns != null )
					{
						for ( int i = 0; i < computedColumns.size( ); i++ )
						{
							org.eclipse.birt.report.model.api.elements.structures.ComputedColumn computedCol = (org.eclipse.birt.report.model.api.elements.structures.ComputedColumn) computedColumns.get( i );
							if (finalDataSetNames.contains( dataSetHandle.getName( ) ))
							{
								// Computed column names are counted with result columns, so a
								// computed column clashing with another data set's column is
								// renamed too.
								if (columnNameExistCount.get( computedCol.getName( ) ) == null)
									columnNameExistCount.put(computedCol.getName( ),1);
								else
									columnNameExistCount.put( computedCol.getName( ),columnNameExistCount.get( computedCol.getName( ) )+1);
							}
						}
					}
					
				}
			}
			column2CategoryNameMap = populateColumnName2CategoryColumnNameMap( linkedDataSetDesign,
					nativeColumnNameMap,
					finalDataSetNames ,invalidAliasDataSetNames,aliasColumnNameMap);
			for (Map.Entry<String, Map<String,String>> entry : column2CategoryNameMap.entrySet( ))
			{
				Map<String,String> names = entry.getValue( );
				Set<String> toBeRemovedKeys = new HashSet<String>( );
				for (Map.Entry<String, String> name : names.entrySet( ))
				{
				// A name counted once keeps its own name; names counted more than once, or not
				// counted, stay mapped.
				if (columnNameExistCount.get( name.getKey( ) ) != null && columnNameExistCount.get( name.getKey( ) ) == 1)
				{
					toBeRemovedKeys.add( name.getKey( ) );
				}
				}
				for (String key : toBeRemovedKeys)
				{
					column2CategoryNameMap.get( entry.getKey( ) ).remove( key );
				}
			}
		}
		// The target is the first combined data set.
		String targetDataSetName = finalDataSetNames.get( 0 );
		IAliasDataSetDefinition[] dataSetInLinkedDataSet = optimizedModel.getDataSets( )
				.toArray( new IAliasDataSetDefinition[0] );
		Map<String,IAliasDataSetDefinition> aliasDataSetMap = new HashMap<String, IAliasDataSetDefinition>();
		// The target goes into optimizeDataSets first.
		if (optimizeDataSets != null )
			optimizeDataSets.add(finalDataSetNames.get( 0 ));
		for ( int i = 0; i < dataSetInLinkedDataSet.length; i++ )
		{
			aliasDataSetMap.put( dataSetInLinkedDataSet[i].getOriginal( )
					.getName( ), dataSetInLinkedDataSet[i] );
			/*
			 * Data sets outside the combined ones are recorded as optimized
			 * data sets unless they are generated data sets.
			 */
			if ( finalDataSetNames.contains( dataSetInLinkedDataSet[i].getOriginal( )
					.getName( ) ) )
			{
				// Combined data sets other than the target leave the model; their columns move to
				// the target below.
				if ( !dataSetInLinkedDataSet[i].getOriginal( ).getName( )
						.equals( targetDataSetName ) )
					optimizedModel.getDataSets( )
							.remove( dataSetInLinkedDataSet[i] );
			}
			else
			{
				if ( optimizeDataSets != null && generatedDataSets != null )
				{
					if ( !generatedDataSets.contains( dataSetInLinkedDataSet[i].getOriginal( )
							.getName( ) ) )
						optimizeDataSets.add( dataSetInLinkedDataSet[i].getOriginal( )
								.getName( ) );
				}
			}
		}

		Iterator<String> iters = finalDataSetNames.iterator( );
		IAliasDataSetDefinition targetAliasDataSetDef = aliasDataSetMap.get( targetDataSetName );
		IDataSetDefinition dataSetOriginalDef = targetAliasDataSetDef.getOriginal( );
		while ( iters.hasNext( ) )
		{
			String finalName = iters.next( );
			// Columns of each combined data set are renamed where the map says so, and those of
			// non-target data sets are reassigned to the target's alias and original definitions.
			List<IAliasColumnDefinition> columns = aliasDataSetMap.get( finalName ).getColumns( );
			for ( int i = 0; i < columns.size( ); i++ )
			{
				AliasColumnDefinition columnDef = (AliasColumnDefinition) columns.get( i );
				com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition columnOriginalDef = (com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition) columnDef.getOriginal( );
				
				if ( column2CategoryNameMap.get( columnOriginalDef.getDataSet( )
						.getName( ) ) != null
						&& column2CategoryNameMap.get( columnOriginalDef.getDataSet( )
								.getName( ) )
								.get( columnOriginalDef.getName( ) ) != null )
				{
					String newName = column2CategoryNameMap.get( columnOriginalDef.getDataSet( )
							.getName( ) )
							.get( columnOriginalDef.getName( ) );
					columnOriginalDef.setName( newName );
					columnDef.setName( newName );
				}
				// Only non-target columns move; the target's own columns stay where they are.
				if ( !finalName.equals( targetDataSetName ) )
				{
					columnDef.setDataSet( targetAliasDataSetDef );
					columnOriginalDef.setDataSet( dataSetOriginalDef );
					targetAliasDataSetDef.addColumn( columnDef );
				}
			}
		}
		ILinkDefinition[] linksInLinkedDataSet = optimizedModel.getLinks( )
				.toArray( new ILinkDefinition[0] );
		Set<ILinkDefinition> refactoredLinks = new HashSet<ILinkDefinition>( );
		// A link with exactly one end in the combined set has that end moved to the target; links
		// with both ends inside are left out, since the combined query already joins them.
		for ( int i = 0; i < linksInLinkedDataSet.length; i++ )
		{
			String leftName = linksInLinkedDataSet[i].getLeft( )
					.getDataSet( )
					.getOriginal( )
					.getName( );
			String rightName = linksInLinkedDataSet[i].getRight( )
					.getDataSet( )
					.getOriginal( )
					.getName( );
			if ( finalDataSetNames.contains( leftName ) )
			{
				// Only the combined end is moved; the other end keeps its data set.
				if ( !finalDataSetNames.contains( rightName ) )
				{
					( (AliasColumnDefinition) linksInLinkedDataSet[i].getLeft( ) ).setDataSet( targetAliasDataSetDef );
					refactoredLinks.add( linksInLinkedDataSet[i] );
				}
			}
			else
			{
				if ( finalDataSetNames.contains( rightName ) )
				{
					( (AliasColumnDefinition) linksInLinkedDataSet[i].getRight( ) ).setDataSet( targetAliasDataSetDef );
					refactoredLinks.add( linksInLinkedDataSet[i] );
				} 
				else 
				{
					/*
					 * Neither side belongs to the combined data sets, so the
					 * link is kept unchanged
					 */
					refactoredLinks.add( linksInLinkedDataSet[i] );
				}
			}
		}
		// Replacing the link set drops the inner links; the model and category map are stored
		// under the query identifier.
		optimizedModel.setLinks( refactoredLinks );
		( (LinkedDataSetDesign) linkedDataSetDesign ).setOptimizedDataModel( getQueryIdentifier(query), optimizedModel );
		( (LinkedDataSetDesign) linkedDataSetDesign ).setOptmizedCategory2AliasMap( getQueryIdentifier(query), optimizeAliasColumnMap );
	}
	
	/**
	 * Numbers kept columns of the combined data sets 1, 2, 3, ... in finalDataSetNames order: per
	 * data set its plain columns in position order, then its pushed-down computed columns;
	 * unpushed computed columns of all data sets follow at the end, in data set order. E.g. A with
	 * id, name and pushed computed c, then B with key: id=1, name=2, c=3, key=4. Nothing happens
	 * with fewer than two combined data sets.
	 */
	private void populatePositionHintsMap(Map<String, Set<IColumnDefinition>> reservedColumns, IDataMartDesign dataMartDesign ) throws BirtException
	{
		int columnPosition = 1;
		if ( finalDataSetNames != null && finalDataSetNames.size( ) > 1 )
		{
			// Without trimming data, every result set hint of each combined data set counts as
			// kept.
			if (reservedColumns == null)
			{
				reservedColumns = new HashMap<String, Set<IColumnDefinition>>();
				for (String dataSetName : finalDataSetNames)
				{
					if (reservedColumns.get( dataSetName ) == null)
					reservedColumns.put(dataSetName, new TreeSet(new Comparator(){

						public int compare( Object o1, Object o2 )
						{
							IColumnDefinition col1 = (IColumnDefinition) o1;
							IColumnDefinition col2 = (IColumnDefinition) o2;
							if (col1.getColumnPosition( ) > col2.getColumnPosition( ))
								return 1;
							else
								return -1;
						}}));
					List<IColumnDefinition> columns = dataMartDesign.getDataSet( dataSetName )
							.getResultSetHints( );
					for ( int i = 0; i < columns.size( ); i++ )
						reservedColumns.get( dataSetName ).add( columns.get( i ) );
				}
			}
			// LinkedHashMap keeps data set order for the trailing unpushed computed columns.
			Map<String,List<String>> computedCols = new LinkedHashMap<String, List<String>>();
			for ( int i = 0; i < finalDataSetNames.size( ); i++ )
			{
				String dataSetName = finalDataSetNames.get( i );
				if ( positionHintsMap.get( dataSetName ) == null )
					positionHintsMap.put( dataSetName,
							new HashMap<String, Integer>( ) );
				// Positions given to each data set are also collected in the hints.
				queryOptimizeHints.getPositionsInCombinedQuery( )
						.put( dataSetName, new HashSet<Integer>( ) );
				if ( reservedColumns.get( dataSetName ) != null )
				{
					IColumnDefinition[] columnNames = reservedColumns.get( dataSetName )
							.toArray( new IColumnDefinition[0] );
					for ( int j = 0; j < columnNames.length; j++ )
					{
							// Every combined data set has a computedColumns entry, since it had a
							// spec.
							if ( !computedColumns.get( dataSetName )
									.keySet( )
									.contains( columnNames[j].getColumnName( ) ) )
							{
								positionHintsMap.get( dataSetName )
										.put( columnNames[j].getColumnName( ),
												columnPosition );
								queryOptimizeHints.getPositionsInCombinedQuery( )
										.get( dataSetName )
										.add( columnPosition );
								columnPosition++;
							}
							else
							{
								if ( computedCols.get( dataSetName ) == null )
									computedCols.put( dataSetName,
											new ArrayList<String>( ) );
								computedCols.get( dataSetName )
										.add( columnNames[j].getColumnName( ) );
							}
					}
					if ( computedCols.get( dataSetName ) != null )
					{
						Set<String> toBeRemovedNames = new HashSet<String>();
						for (String columnName : computedCols.get( dataSetName ))
						{
							// Pushed-down computed columns come right after the data set's plain
							// columns.
							if (pushedDownComputedColumns.get( dataSetName) !=null&&
							pushedDownComputedColumns.get( dataSetName).contains( columnName))
							{
								queryOptimizeHints.getPositionsInCombinedQuery( )
								.get( dataSetName )
								.add( columnPosition );
								positionHintsMap.get( dataSetName )
								.put( columnName,
										columnPosition );
								columnPosition++;
								toBeRemovedNames.add( columnName );
							}
						}
						computedCols.get( dataSetName ).removeAll( toBeRemovedNames );
					}
				}
			}
			// Unpushed computed columns go after all other columns of all combined data sets.
			for ( Map.Entry<String, List<String>> entry : computedCols.entrySet( ) )
			{
				if ( entry.getValue( ).size( ) > 0 )
				{
					for ( int i = 0; i < entry.getValue( ).size( ); i++ )
					{
						queryOptimizeHints.getPositionsInCombinedQuery( )
								.get( entry.getKey( ) )
								.add( columnPosition );
						positionHintsMap.get( entry.getKey( ) )
								.put( entry.getValue( ).get( i ),
										columnPosition );
						columnPosition++;
					}
				}
			}
		}
	}
	
	/**
	 * Maps, per combined data set, original column names to the category names the model gives
	 * them, only when at least two data sets are combined. A category named like its column is
	 * kept only when the column has a differing native name, kept as is, or is a recorded alias,
	 * translated to its column name; a differently named category translates a recorded alias to
	 * its column name. E.g. category CustID on column ID of Orders with final [Orders, Customers]
	 * gives maps[Orders][ID]=CustID.
	 */
	private static Map<String, Map<String,String>> populateColumnName2CategoryColumnNameMap(ILinkedDataSetDesign linkedDataSetDesign, Map<String, Map<String,String>> nativeColumnNameMap,
			List<String> finalDataSetNames,Set<String> invalidAliasDataSetNames, Map<String,Map<String,String>> aliasNameMap ) throws LinkedDataModelException
	{
		Map<String, Map<String,String>> maps = new HashMap<String, Map<String,String>>();
		Map<String, IAliasColumnDefinition> columns = linkedDataSetDesign.getCategoryToAliasColumMap( );
		for (Map.Entry<String, IAliasColumnDefinition> column : columns.entrySet( ))
		{
			// Categories on invalid alias data sets are skipped.
			if (invalidAliasDataSetNames != null && invalidAliasDataSetNames.contains( column.getValue( ).getDataSet( ).getName( ) ))
				continue;
			String categoryColumnName = column.getKey( );
			String originalName = column.getValue( ).getOriginal( ).getName( );
			String dataSetName = column.getValue( ).getDataSet( ).getOriginal( ).getName( );
			if (categoryColumnName.equals( originalName ))
			{
				if ( nativeColumnNameMap.get( dataSetName ) == null
						|| ! nativeColumnNameMap.get( dataSetName ).containsKey( originalName ) )
				{
					if ( aliasNameMap.get( dataSetName ) == null
							|| ! aliasNameMap.get( dataSetName ).containsKey( originalName ) )
						continue;
					else
						originalName = aliasNameMap.get( dataSetName ).get( originalName );
				}
			}
			else
			{
				if ( aliasNameMap.get( dataSetName ) != null
						&& aliasNameMap.get( dataSetName ).containsKey( originalName ) )
					originalName = aliasNameMap.get( dataSetName ).get( originalName );
			}
			// Entries are made only for combined data sets and only when at least two are
			// combined; otherwise the map stays empty.
			if ( finalDataSetNames != null
					&& finalDataSetNames.contains( dataSetName )
					&& finalDataSetNames.size( ) > 1 )
			{
				if ( maps.get( dataSetName ) == null )
					maps.put( dataSetName, new HashMap<String,String>( ) );
				maps.get( dataSetName ).put( originalName,categoryColumnName );
			}
		}
		return maps;
	}
	
	/**
	 * Produces the ODA filter expression for a filter, or null when the filter does not update
	 * aggregation, is not optimizable, yields no expression or fails validation. Both maps handed
	 * to the filter are built from the same column map, and optimizable filters are marked as
	 * needing push-down even when null is returned.
	 */
	private static FilterExpression optimizeQueryFilterExecution(
			IFilterDefinition filter, Map<String,IColumnDefinition> aliasColumnNameMap, Map<String,IColumnDefinition> validColumnBindingNames, String dataSourceId, String dataSetId, String contributorExtensionId, ValidationContext validationContext, DataEngineContext dataEngineContext) {
			if ( !filter.updateAggregation( ) ) {
				return null;
			}
			Map<String,ColumnOrExpressionVariable> alias = new HashMap<String,ColumnOrExpressionVariable>();
			Iterator<Map.Entry<String, IColumnDefinition>> iter = aliasColumnNameMap.entrySet().iterator( );
			while (iter.hasNext( ))
			{
				Map.Entry<String, IColumnDefinition> entry = iter.next( );
				alias.put( entry.getKey( ), new ColumnOrExpressionVariable( entry.getValue( ) ) );
			}			
			Map<String,ColumnOrExpressionVariable> bindings = new HashMap<String,ColumnOrExpressionVariable>();
			Iterator<Map.Entry<String, IColumnDefinition>> iter0 = aliasColumnNameMap.entrySet().iterator( );
			while (iter0.hasNext( ))
			{
				Map.Entry<String, IColumnDefinition> entry = iter0.next( );
				bindings.put( entry.getKey( ), new ColumnOrExpressionVariable( entry.getValue( ) ) );
			}

			if ( filter instanceof IOptimizableFilterDefinition ) {
				( (IOptimizableFilterDefinition) filter ).setNeedPushDown( true );
				IOptimizableFilterDefinition of = (IOptimizableFilterDefinition) filter;
				FilterExpression filterExpr = of.getOptimizedFilterExpression( dataSourceId,
						dataSetId,
						contributorExtensionId,
						alias,
						bindings,
						validationContext,
						dataEngineContext,
						true);
				try {
					if ( filterExpr != null ) {
						// Validation runs against the data set's context; an OdaException gives
						// null.
						filterExpr.validate( validationContext );
					}
				} catch ( OdaException e ) {
					return null;
				}
				
				if ( filterExpr != null ) {
					return filterExpr;
				}
			}

			return null;
	}
	
	/**
	 * Pushes eligible filters of a table query down to data set specs. Every filter gets a plan
	 * model, first marked not pushed. A filter is pushed when it updates aggregation, is
	 * conditional, refers directly to an undecorated column mapped to a category column, and that
	 * column's data set has a spec; it is rewritten onto the original column, converted, qualified
	 * by the data set's spec and removed from the query. Filters for data sets outside the
	 * combined set are also kept as filters in advance.
	 */
	private void populatePushdownableQueryElement( IDataQueryDefinition query, IDataMartDesign dataMartDesign, DataEngineContext dContext, Map appContext ) throws BirtException, OdaException 
	{
		if ( !( query instanceof IQueryDefinition ) )
			return;
		List queryFilters = ( (IQueryDefinition) query ).getFilters( );
		FilterPrepareUtil.prepareFilters( queryFilters,
				outerContext.getDataEngineContext( ).getScriptContext( ) );
		
		List<FilterExpression> filters = new ArrayList<FilterExpression>( );
		// Plan models are appended in query filter order; index i below relies on this list
		// starting empty.
		for ( int i = 0; i < queryFilters.size( ); i++ ) {
			Filter filter = QueryContextVisitorUtil.createOrdinaryFilterModel( (IFilterDefinition) queryFilters.get( i ) );
			queryFiltersInQueryModel.add(  filter );
			filter.setPushDownable( false );
		}
		List toBeRemovedFilters = new ArrayList( );
		for ( int i = 0; i < queryFilters.size( ); i++ ) {
			IFilterDefinition filter = (IFilterDefinition) queryFilters.get( i );
			if (!filter.updateAggregation( ) || !(filter.getExpression() instanceof IConditionalExpression) )
				continue;
			DataSetRow columnRef = DataSetRowExprUtil.getDirectReferencedDataSetRow( ( (IConditionalExpression) filter.getExpression( ) ).getExpression( ),
					getBindingMap( query ) );
			
			// Only undecorated direct references qualify; the category name is then mapped to the
			// original data set and column.
			if ( columnRef != null && columnRef.getDecorator( ) == IColumnMeta.ColumnDecorator.NONE )
			{
				String columnName = columnRef.getColumnName( );
				if ( columnName != null && aliasNameMap.get( columnName ) != null )
				{
					String dataSetName = aliasNameMap.get( columnName ).originalDataSetName;
					columnName = aliasNameMap.get( columnName ).originalColumnName;
					QuerySpecification querySpec = querySpecMap.get( dataSetName );
					if ( querySpec == null )
						continue;
					// The filter is rebuilt as a new optimizable filter whose expression tests the
					// original column, so the optimizer sees a data set column rather than a
					// category.
					if (filter instanceof OptimizableFilterDefinition)
					{
						DataRequestSession session = DataRequestSession.newSession( outerContext );
						IConditionalExpression newFilterExpr = getConvertedSimpleFilter(filter,null,query,outerContext.getDataEngineContext( ).getScriptContext() , columnName , false);
						filter = new OptimizableFilterDefinition(session.getModelAdaptor(), ((OptimizableFilterDefinition)filter).getModelFilter(), true);
						((FilterDefinition)filter).setExpression( newFilterExpr );
						session.shutdown();
					}
					OdaDataSetDesign dataSetDesign = (OdaDataSetDesign) dataMartDesign.getDataSet( dataSetName );
					List resultSet = dataSetDesign.getResultSetHints( );
					Map<String, IColumnDefinition> columnMap = new HashMap<String,IColumnDefinition>();
					for ( int j = 0; j < resultSet.size( ); j++ )
					{
						IColumnDefinition columnDef = (IColumnDefinition) resultSet.get( j );
						columnMap.put( columnDef.getColumnName(), columnDef );
					}
					String dataSetID =  dataSetDesign.getExtensionID( );
					String sourceID = ((OdaDataSourceDesign)dataMartDesign.getDataSource( dataSetDesign.getDataSourceName( ) )).getExtensionID( );
					DataEngineImpl dataEngineImpl = (DataEngineImpl)((DataRequestSessionImpl)interceptorContext.getRequestSession(dataSourceName)).getDataEngine();
					ValidationContext validateContext = dataEngineImpl.getValidationContext( dataEngineImpl.getDataSourceRuntime( dataSetDesign.getDataSourceName( ) ), dataSetDesign );

					FilterExpression filterExpr = optimizeQueryFilterExecution( filter, columnMap , columnMap, sourceID, dataSetID, validateContext.getContributor()
							.getDeclaringExtensionId( ), validateContext,dContext );
					if (filterExpr != null)
					{
					
						// The column reference is qualified by the data set's spec, for a custom
						// expression or the custom expression inside a NOT, so the combined query
						// knows its source.
						if (filterExpr instanceof CustomExpression)
						((ColumnValueExpression)((CustomExpression)filterExpr).getVariable( ).getValueExpression( )).getColumnReference( ).setQueryQualifier( querySpec );
						else if (filterExpr instanceof NotExpression )
							((ColumnValueExpression)((CustomExpression)((NotExpression)filterExpr).getNegatingExpression( )).getVariable( ).getValueExpression( )).getColumnReference( ).setQueryQualifier( querySpec );
						filters.add( filterExpr );
						toBeRemovedFilters.add( filter );
						queryFiltersInQueryModel.get( i )
								.setPushDownable( true );
						// Data sets not in the combined set apply the filter in advance; the hints
						// keep the filter and its expression text per data set.
						if ( finalDataSetNames == null
								|| !finalDataSetNames.contains( dataSetName ) )
						{
							if ( queryOptimizeHints.getFiltersInAdvance( )
									.get( dataSetName ) == null )
							{
								queryOptimizeHints.getFiltersInAdvance( )
										.put( dataSetName,
												new ArrayList<IFilterDefinition>( ) );
								queryOptimizeHints.getOptimizedFilterExpr( )
									.put( dataSetName,
											new ArrayList<String>( ) );
								
							}
							
							queryOptimizeHints.getFiltersInAdvance( )
									.get( dataSetName )
									.add( filter );
							queryOptimizeHints.getOptimizedFilterExpr( )
								.get( dataSetName )
								.add( ( (IConditionalExpression) filter.getExpression( ) ).getExpression( )
								.getText());
						}
					}
				}
			}
		}
		( (IQueryDefinition) query ).getFilters( ).removeAll( toBeRemovedFilters );
		// Every pushed expression goes into the combined spec's filter: one as is, several joined
		// by AND.
		if ( finalQuerySpec != null )
		{
			if ( filters.size( ) == 1 )
			{
				finalQuerySpec.getResultSetSpecification( )
						.setFilterSpecification( filters.get( 0 ) );
			} else if ( filters.size( ) > 1 )
			{
				AndExpression andExpression = new AndExpression( );
				for ( int i = 0; i < filters.size( ); i++ )
				{
					andExpression.add( filters.get( i ) );
				}
				finalQuerySpec.getResultSetSpecification( ).setFilterSpecification(andExpression);
			}
		}
	}

	/**
	 * Rewrites a simple conditional filter as a condition on row[columnName] with operands
	 * evaluated to constants. A null columnName is found from the expression, for data set filters
	 * directly and otherwise through the query binding, whose aggregation gives null; columnNames
	 * must then contain it. Top and bottom N or percent operators, unsupported operands and any
	 * exception, including a multi-value operand for a single-value operator, give null.
	 */
	public static IConditionalExpression getConvertedSimpleFilter(IFilterDefinition filter,
			Map columnNames, IDataQueryDefinition query, ScriptContext sContext, String columnName, boolean dSetFilter) {

		if ( !filter.updateAggregation( ) ) {
			return null;
		}
		if(filter.getExpression() instanceof IConditionalExpression)
		{
			IConditionalExpression expr = (IConditionalExpression)filter.getExpression();
			try
			{
				if (expr.getOperator() == IConditionalExpression.OP_BOTTOM_N || expr.getOperator() == IConditionalExpression.OP_BOTTOM_PERCENT 
						|| expr.getOperator() == IConditionalExpression.OP_TOP_N|| expr.getOperator( ) == IConditionalExpression.OP_TOP_PERCENT)
					return null;
				if ( columnName == null )
				{
					columnName = ExpressionUtil.getColumnBindingName( expr.getExpression( )
							.getText( ) );
					if ( columnName == null && dSetFilter )
						return null;
					if ( !dSetFilter )
					{
						if ( columnName != null )
						{
							IBinding binding = constructBindingMap( query )
									.get( columnName );
							if ( binding == null )
								throw new DataException( "invalid.binding.expression",
										columnName );
							if ( binding.getAggrFunction( ) != null )
								return null;
							IScriptExpression bindingExpr = (IScriptExpression) binding.getExpression( );
							columnName = ExpressionUtil.getColumnName( bindingExpr.getText( ) );
						}
						else
						{
							columnName = ExpressionUtil.getColumnName( expr.getExpression( )
									.getText( ) );
						}

						if ( columnName == null )
							return null;
					}
					if ( !columnNames.containsKey( columnName ) )
						return null;
				}
				try
				{
					if (expr.getOperand1() instanceof IScriptExpression)
					{
						IScriptExpression[] op = getScriptExpression( (IScriptExpression) expr.getOperand1( ), sContext );
						checkOperand(op, expr.getOperator( ));
						// An empty evaluation gives a null operand, e.g. a missing second operand
						// yields a condition whose operand2 is null.
						IScriptExpression operand1 = op.length > 0 ? op[0] : null;
						op = getScriptExpression( (IScriptExpression) expr.getOperand2( ), sContext );
						checkOperand(op, expr.getOperator( ));
						IScriptExpression operand2 = op.length > 0 ? op[0] : null;
						return new ConditionalExpression( new ScriptExpression( ExpressionUtil.createJSRowExpression( columnName ) ), expr.getOperator( ), operand1, operand2 );
					}
					else if ( expr.getOperand1( ) instanceof IExpressionCollection )
					{
						// Collection operands are evaluated and flattened into one value list, as
						// used for IN.
						List<IScriptExpression> value = new ArrayList<IScriptExpression>( );
						IExpressionCollection exprCollection = (IExpressionCollection) expr.getOperand1( );
						for ( Object subExpr : exprCollection.getExpressions( ) )
						{
							IScriptExpression[] o = getScriptExpression( (IScriptExpression) subExpr, sContext );
							value.addAll( Arrays.asList( o ) );
						}
						return new ConditionalExpression( new ScriptExpression( ExpressionUtil.createJSRowExpression( columnName ) ), expr.getOperator( ), value );
					}
					else if ( expr.getOperand1( ) == null )
					{
						return new ConditionalExpression( new ScriptExpression( ExpressionUtil.createJSRowExpression( columnName ) ), expr.getOperator( ), null );
					}
					else
					{
						return null;
					}
				}
				catch(Exception e)
				{}
			}
			catch ( Exception e )
			{
				return null;
			}
		}
		return null;
	}
	/**
	 * Rejects several values for any operator other than IN and NOT IN; e.g. values [1, 2] with an
	 * equality operator throw an error quoting "1, 2...".
	 */
	private static void checkOperand(IScriptExpression[] op, int operator) throws LinkedDataModelException
    {
        if(operator!= IConditionalExpression.OP_IN && operator!= IConditionalExpression.OP_NOT_IN) 
        {
            if(op !=null && op.length >1)
            {
                    throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.BAD_COMPARE_SINGLE_WITH_MULITI, new Object[]{ toStringForMultiValues(op)});
            }
        }
    }
	/**
	 * Short text of a multi-value array: the first two items and an ellipsis, e.g. {1, 2, 3} gives
	 * "1, 2..."; anything else uses toString.
	 */
	private static String toStringForMultiValues( Object o )
    {
        if ( o.getClass( ).isArray( ) && Array.getLength( o ) > 1 )
        {
            StringBuilder buf = new StringBuilder( );
            buf.append( Array.get( o, 0 ) );
            buf.append( ", " );
            buf.append( Array.get( o, 1 ) );
            buf.append( "..." );
            return buf.toString( );
        }
        return o.toString( );
    }
	/**
	 * Turns an operand into constant expressions: null gives none, a constant is returned as is,
	 * and any other expression is evaluated in sContext, an array result being flattened into one
	 * constant per element, null elements giving null text. E.g. a value {1, {2, 3}} gives
	 * constants 1, 2 and 3.
	 */
	private static IScriptExpression[] getScriptExpression(IScriptExpression expr, ScriptContext sContext) throws BirtException {
		if (expr == null)
			return new IScriptExpression[0];
		if (expr instanceof IScriptExpression) {
			if ("constant".equals(expr.getScriptId()))
				return new IScriptExpression[] { expr };
			Object value = sContext.evaluate(sContext.compile(
					expr.getScriptId(), null, 0, expr.getText()));
			IScriptExpression[] exprs = new ScriptExpression[1];
			if(value != null && value.getClass().isArray())
			{
				List flattenedValues = flattenArrays(value);
				exprs = new ScriptExpression[flattenedValues.size()];
				for( int i=0; i< flattenedValues.size(); i++ )
					exprs[i] = ScriptExpressionUtil.createConstantExpression( (flattenedValues.get(i)==null)?(String)null: flattenedValues.get(i).toString());
			}
			else
				exprs[0] = ScriptExpressionUtil.createConstantExpression( value == null ? (String) null : value.toString( ) );
			return exprs;
		}
		return new IScriptExpression[0];
	}
	/**
	 * Flattens nested arrays into one list in order; a non-array value, null included, becomes a
	 * one-item list.
	 */
	private static List<Object> flattenArrays(Object obj)
	{
		List<Object> result = new ArrayList<Object>( );
		if ( obj != null && obj.getClass( ).isArray( ) )
		{
			int length = Array.getLength( obj );
			for ( int i = 0; i < length; i++ )
			{
				Object o = Array.get( obj, i );
				if ( obj != null && obj.getClass( ).isArray( ) )
				{
					result.addAll( flattenArrays( o ) );
				}
				else
				{
					result.add( o );
				}
			}
		}
		else
		{
			result.add( obj );
		}
		return result;
	}
}
