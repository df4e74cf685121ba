/*
 * Stand-in for the product's data mart module handle (its report model's
 * data-object element, which cannot be had). A BIRT library-based module:
 * its data sources, data sets and parameters live in BIRT's slots; its linked
 * data models and ACL switch are plain fields.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.core.DesignSessionImpl;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.Library;

import com.ibm.icu.util.ULocale;

public class DataMartHandle extends LibraryHandle
{

	private LinkedDataModelList linkedDataModels = new LinkedDataModelList( );
	private boolean enableACL;

	private DataMartHandle( DataMartModule module )
	{
		super( module );
	}

	/**
	 * Creates an empty data mart.
	 */
	public static DataMartHandle create( ULocale locale )
	{
		DataMartModule module = new DataMartModule( new DesignSessionImpl( locale ) );
		return module.getHandle( module );
	}

	public LinkedDataModelList getAllLinkedDataModels( )
	{
		return linkedDataModels;
	}

	public LinkedDataModelList getLinkedDataModels( )
	{
		return linkedDataModels;
	}

	public boolean isEnableACL( )
	{
		return enableACL;
	}

	public void setEnableACL( boolean enableACL )
	{
		this.enableACL = enableACL;
	}

	/**
	 * The module element of a data mart: a BIRT library whose handle is the
	 * data mart handle.
	 */
	static class DataMartModule extends Library
	{

		DataMartModule( DesignSessionImpl session )
		{
			super( session );
		}

		public DataMartHandle getHandle( Module module )
		{
			if ( handle == null )
				handle = new DataMartHandle( this );
			return (DataMartHandle) handle;
		}
	}
}
