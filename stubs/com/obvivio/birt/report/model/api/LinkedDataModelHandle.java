/*
 * Stand-in for the product's linked data model element: alias data sets
 * joined by column links, with categories, drill paths and a security model,
 * all kept in plain fields.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Keeps a linked data model's name and module, a security model, a pushdown flag starting true,
 * and lists that getters hand out live for callers to fill.
 */
public class LinkedDataModelHandle
{

	private String name;
	private ModuleHandle module;
	private List<AliasDataSetHandle> aliasDataSets = new ArrayList<AliasDataSetHandle>( );
	private List<ColumnLinkHandle> columnLinks = new ArrayList<ColumnLinkHandle>( );
	private List<CategoryHandle> categories = new ArrayList<CategoryHandle>( );
	private List<DrillPathHandle> drillPaths = new ArrayList<DrillPathHandle>( );
	private SecurityModelHandle securityModel;
	private boolean allowPushdown = true;

	public LinkedDataModelHandle( String name, ModuleHandle module )
	{
		this.name = name;
		this.module = module;
	}

	public String getName( )
	{
		return name;
	}

	public String getQualifiedName( )
	{
		return name;
	}

	public ModuleHandle getModuleHandle( )
	{
		return module;
	}

	public DataObjectElementFactory getElementFactory( )
	{
		return new DataObjectElementFactory( module );
	}

	public List<AliasDataSetHandle> getAliasDataSets( )
	{
		return aliasDataSets;
	}

	public List<ColumnLinkHandle> getColumnLinks( )
	{
		return columnLinks;
	}

	public List<CategoryHandle> getCategories( )
	{
		return categories;
	}

	public List<DrillPathHandle> getDrillPaths( )
	{
		return drillPaths;
	}

	public SecurityModelHandle getSecurityModel( )
	{
		return securityModel;
	}

	public void setSecurityModel( SecurityModelHandle securityModel )
	{
		this.securityModel = securityModel;
	}

	public boolean allowPushdown( )
	{
		return allowPushdown;
	}

	public void setAllowPushdown( boolean allowPushdown )
	{
		this.allowPushdown = allowPushdown;
	}
}
