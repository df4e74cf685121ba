/*
 * Stand-in for the product's data mart data set (its report model's
 * data-object element): a BIRT data set that reads a data object of a data
 * mart. Its selected columns are the ODA result set columns of its element.
 */
package com.obvivio.birt.report.model.api;

import java.util.Iterator;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.OdaDataSet;

public class DataMartDataSetHandle extends DataSetHandle
{

	private String dataObject;

	DataMartDataSetHandle( Module module, DataMartDataSet element )
	{
		super( module, element );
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
	 * @return the OdaResultSetColumnHandles of the selected columns
	 */
	public Iterator selectedColumns( )
	{
		return getPropertyHandle( OdaDataSetHandle.RESULT_SET_PROP ).iterator( );
	}

	/**
	 * The element: a BIRT ODA data set whose handle is this one.
	 */
	static class DataMartDataSet extends OdaDataSet
	{

		DataMartDataSet( String name )
		{
			super( name );
		}

		public DataMartDataSetHandle getHandle( Module module )
		{
			if ( handle == null )
				handle = new DataMartDataSetHandle( module, this );
			return (DataMartDataSetHandle) handle;
		}
	}
}
