package com.obvivio.birt.data.api.dataset;

import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * A data set computed from other data sets by the calculator of its
 * extension.
 */
public abstract class DerivedDataSetDesign extends BaseDataSetDesign
{

	public DerivedDataSetDesign( String name )
	{
		super( name );
	}

	/**
	 * @return the id of the extension whose calculator computes the data set
	 */
	public abstract String getExtensionID( );

	/**
	 * @return the qualified names of the input data sets
	 */
	public abstract String[] getSourceDataSetNames( );
}
