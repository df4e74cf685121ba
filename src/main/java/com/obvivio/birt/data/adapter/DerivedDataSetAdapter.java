/*
 * Turns a report-model derived data set handle into a DerivedDataSetDesign. The constructor copies
 * the module, query text, extension ID and input data sets from the handle, then hands itself to
 * DerivedAdapterUtil.adaptBaseDataSet. The getters return those copied values.
 * getQualifiedDataSetName maps a name to its qualified form, first through the flattened report
 * design and then against the inputs' simple names.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;

import java.util.List;

import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.impl.ModelAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class DerivedDataSetAdapter extends DerivedDataSetDesign
{
	
	private String queryText;
	private List<DataSetHandle> dataSets;
	private ModuleHandle moduleHandle;
	private String extensionID;
	
	private DerivedDataSetHandle handle;
	
	public DerivedDataSetAdapter( DerivedDataSetHandle handle, ModelAdapter adapter )
			throws AdapterException
	{
		// The handle's qualified name becomes this design's name.
		super( handle.getQualifiedName( ) );
		moduleHandle = handle.getModuleHandle( );
		queryText = handle.getQueryText( );
		extensionID = handle.getStringProperty( "extensionID" );
		dataSets = handle.getInputDataSets( );
		this.handle = handle;

		// Called last, so it receives an adapter whose fields are already filled.
		DerivedAdapterUtil.adaptBaseDataSet( handle, this, adapter );
	}
	
	@Override
	public String getExtensionID( )
	{
		return extensionID;
	}

	public String getQueryText( )
	{
		return queryText;
	}

	public String[] getSourceDataSetNames( )
	{
		// The result keeps the input list's order, and an empty input list gives an empty array.
		String[] sourceNames = new String[dataSets.size( )];
		for ( int i = 0; i < dataSets.size( ); i++ )
		{
			sourceNames[i] = dataSets.get( i ).getQualifiedName( );
		}
		return sourceNames;
	}

	public String getQualifiedDataSetName( String name )
	{
		// Null or blank names come back unchanged, which also keeps null away from the equals call
		// below.
		if ( name == null || name.trim( ).length( ) == 0 )
			return name;

		if ( moduleHandle instanceof ReportDesignHandle )
		{
			// This lookup runs only when the module is a report design; a found flattened element
			// replaces name with that element's qualified name.
			DesignElementHandle eltHandle = ( (ReportDesignHandle) handle.getModuleHandle( ) ).getFlattenElement( handle, name );
			if ( eltHandle != null ) 
			{
				name = eltHandle.getQualifiedName( );
			}
		}

		// The inputs are read again from the handle here, not from the stored list, and the first
		// input whose simple name equals name supplies its qualified name.
		List<DataSetHandle> dataSets = handle.getInputDataSets();
		for (int i = 0; i < dataSets.size(); i++) {
			if (name.equals(dataSets.get(i).getName())) {
				return dataSets.get(i).getQualifiedName();
			}
		}

		return name;

	}
}
