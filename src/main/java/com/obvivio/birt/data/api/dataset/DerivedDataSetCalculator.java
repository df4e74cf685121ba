package com.obvivio.birt.data.api.dataset;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseResultMetaData;

/**
 * Computes a derived data set from its input data sets.
 */
public interface DerivedDataSetCalculator
{

	/**
	 * @return the names of the input data sets, in the order prepare takes
	 *         their metadata
	 */
	String[] getSourceDataSets( );

	void prepare( IBaseResultMetaData[] sourceMetaData ) throws BirtException;

	/**
	 * @return the result metadata of the derived data set
	 */
	IBaseResultMetaData getMetaData( );
}
