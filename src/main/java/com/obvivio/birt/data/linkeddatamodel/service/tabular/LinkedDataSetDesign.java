/*
 * Keeps, beside the BIRT base data set design, the linked data model, category maps and data mart
 * settings set through ILinkedDataSetDesign. It also keeps per-query results keyed by query id: a
 * trimmed linked data model and the category-to-alias map that points into it. All fields are
 * plain references with no checks. Setters store the maps they are given without copying them, so
 * later changes by the caller show through the getters.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.queryplan.model.Query;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * The data engine's design of a data set over a linked data model, with
 * what the join push-down made of it for each query.
 */
public class LinkedDataSetDesign extends BaseDataSetDesign
		implements
			ILinkedDataSetDesign
{

	private ILinkedDataModelDefinition linkedDataModel;
	/**
	 * Category name to alias column of linkedDataModel; getOptmizedCategory2AliasMap gives the
	 * per-query version of this map.
	 */
	private Map<String, IAliasColumnDefinition> categoryToAliasColumn;
	private Map<String, IScriptExpression> categoryToComputedColumn;
	/**
	 * Reverse lookup from column name to category name. Only the setter and getter touch it here.
	 */
	private Map<String, String> columnToCategory;
	private String dataObject;
	private String accessType;
	private String dataMartUrl;
	private int dataMartVersion;
	private SecurityModel securityModel;
	private Map<String, List<IScriptExpression>> dataMartParameters;
	private List<String> originalDataSets;
	private Query queryPlanModel;
	/**
	 * Keyed by query id. Entries are only added or replaced, never removed, so the map holds one
	 * model per distinct id ever set. An id that was never set yields null from
	 * getOptimizedDataModel.
	 */
	private Map<String, LinkedDataModel> optimizedDataModels = new HashMap<String, LinkedDataModel>( );
	/**
	 * Keyed by query id like optimizedDataModels, but filled by a separate setter, so a query id
	 * may have an entry in one map and not in the other.
	 */
	private Map<String, Map<String, IAliasColumnDefinition>> optimizedCategoryMaps = new HashMap<String, Map<String, IAliasColumnDefinition>>( );

	public LinkedDataSetDesign( String name )
	{
		super( name );
	}

	public ILinkedDataModelDefinition getLinkedDataModelDefinition( )
	{
		return linkedDataModel;
	}

	public void setLinkedDataModeDefinition( ILinkedDataModelDefinition definition )
	{
		this.linkedDataModel = definition;
	}

	public Map<String, IAliasColumnDefinition> getCategoryToAliasColumMap( )
	{
		return categoryToAliasColumn;
	}

	public void setCategoryToAliasColumnMap( Map<String, IAliasColumnDefinition> map )
	{
		this.categoryToAliasColumn = map;
	}

	public Map<String, IScriptExpression> getCategoryToComputedColumnMap( )
	{
		return categoryToComputedColumn;
	}

	public void setCategoryToComputedColumnMap( Map<String, IScriptExpression> map )
	{
		this.categoryToComputedColumn = map;
	}

	public Map<String, String> getColumnToCategoryMap( )
	{
		return columnToCategory;
	}

	public void setColumnToCategoryMap( Map<String, String> map )
	{
		this.columnToCategory = map;
	}

	public String getDataObject( )
	{
		return dataObject;
	}

	public void setDataObject( String dataObject )
	{
		this.dataObject = dataObject;
	}

	/**
	 * No field of its own: the value is the data source name kept by BaseDataSetDesign.
	 */
	public String getDataSource( )
	{
		return getDataSourceName( );
	}

	public String getAccessType( )
	{
		return accessType;
	}

	public void setAccessType( String accessType )
	{
		this.accessType = accessType;
	}

	public String getDataMartUrl( )
	{
		return dataMartUrl;
	}

	public void setDataMartUrl( String url )
	{
		this.dataMartUrl = url;
	}

	public int getDataMartVersion( )
	{
		return dataMartVersion;
	}

	public void setDataMartVersion( int version )
	{
		this.dataMartVersion = version;
	}

	public SecurityModel getSecurityModel( )
	{
		return securityModel;
	}

	public void setSecurityModel( SecurityModel securityModel )
	{
		this.securityModel = securityModel;
	}

	public Map<String, List<IScriptExpression>> getDataMartParameters( )
	{
		return dataMartParameters;
	}

	public void setDataMartParameters( Map<String, List<IScriptExpression>> parameters )
	{
		this.dataMartParameters = parameters;
	}

	public List<String> getOriginalDataSets( )
	{
		return originalDataSets;
	}

	public void setOriginalDataSets( List<String> originalDataSets )
	{
		this.originalDataSets = originalDataSets;
	}

	public Query getQueryPlanModel( )
	{
		return queryPlanModel;
	}

	public void setQueryPlanModel( Query queryPlanModel )
	{
		this.queryPlanModel = queryPlanModel;
	}

	/**
	 * @return the linked data model trimmed for the query, or null
	 */
	public LinkedDataModel getOptimizedDataModel( String queryId )
	{
		return optimizedDataModels.get( queryId );
	}

	public void setOptimizedDataModel( String queryId, LinkedDataModel model )
	{
		// A second call with the same query id replaces the earlier model. HashMap also accepts a
		// null id.
		optimizedDataModels.put( queryId, model );
	}

	public Map<String, IAliasColumnDefinition> getOptmizedCategory2AliasMap(
			String queryId )
	{
		return optimizedCategoryMaps.get( queryId );
	}

	public void setOptmizedCategory2AliasMap( String queryId,
			Map<String, IAliasColumnDefinition> map )
	{
		// As with setOptimizedDataModel, a second call with the same id replaces the earlier map.
		optimizedCategoryMaps.put( queryId, map );
	}
}
