/*
 * Stand-in for the product's data set that offers a linked data model of a
 * data mart (its report model's data-object element).
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.OdaDataSet;

public class LinkedDataModelDataSetHandle extends DataSetHandle
{

	private LinkedDataModelHandle linkedDataModel;

	LinkedDataModelDataSetHandle( Module module, LinkedDataModelDataSet element )
	{
		super( module, element );
	}

	public LinkedDataModelHandle getLinkedDataModel( )
	{
		return linkedDataModel;
	}

	void setLinkedDataModel( LinkedDataModelHandle linkedDataModel )
	{
		this.linkedDataModel = linkedDataModel;
	}

	/**
	 * The element: a BIRT data set whose handle is this one.
	 */
	static class LinkedDataModelDataSet extends OdaDataSet
	{

		LinkedDataModelDataSet( String name )
		{
			super( name );
		}

		public LinkedDataModelDataSetHandle getHandle( Module module )
		{
			if ( handle == null )
				handle = new LinkedDataModelDataSetHandle( module, this );
			return (LinkedDataModelDataSetHandle) handle;
		}
	}
}
