/*
 * Declares what a linked data set design carries: the linked data model, category names mapped
 * either to alias columns or to computed expressions, the reverse map from column to category, and
 * the data mart settings (data object, source, access type, URL, version, security model,
 * parameters). Several settings have setters only here; LinkedDataSetDesign adds the matching
 * getters.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkedDataModelDefinition;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * A data set over a linked data model of a data mart: its categories map to
 * alias columns or computed columns.
 */
public interface ILinkedDataSetDesign
{

	ILinkedDataModelDefinition getLinkedDataModelDefinition( );

	void setLinkedDataModeDefinition( ILinkedDataModelDefinition definition );

	Map<String, IAliasColumnDefinition> getCategoryToAliasColumMap( );

	void setCategoryToAliasColumnMap( Map<String, IAliasColumnDefinition> map );

	Map<String, IScriptExpression> getCategoryToComputedColumnMap( );

	void setCategoryToComputedColumnMap( Map<String, IScriptExpression> map );

	void setColumnToCategoryMap( Map<String, String> map );

	String getDataObject( );

	void setDataObject( String dataObject );

	/**
	 * No setter is declared for the data source; LinkedDataSetDesign answers it from the data
	 * source name of its BIRT base design.
	 */
	String getDataSource( );

	void setDataSource( String dataSource );

	void setAccessType( String accessType );

	void setDataMartUrl( String url );

	void setDataMartVersion( int version );

	void setSecurityModel( SecurityModel securityModel );

	void setDataMartParameters( Map<String, List<IScriptExpression>> parameters );
}
