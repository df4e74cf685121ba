package com.obvivio.birt.data.derivedDataSet;

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculatorFactory;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;

import org.eclipse.birt.data.engine.api.IBaseResultMetaData;

/**
 * The derived data set that is the union of its input data sets: their rows
 * one after another, in the columns of the first input.
 */
public class UnionCalculatorFactory implements DerivedDataSetCalculatorFactory
{

	public static final String EXTENSION_ID = "com.obvivio.birt.data.derivedDataSet.union"; //$NON-NLS-1$

	public DerivedDataSetCalculator getCalculator(
			final DerivedDataSetDesign design )
	{
		return new DerivedDataSetCalculator( ) {

			private IBaseResultMetaData metaData;

			public String[] getSourceDataSets( )
			{
				return design.getSourceDataSetNames( );
			}

			public void prepare( IBaseResultMetaData[] sourceMetaData )
			{
				metaData = sourceMetaData[0];
			}

			public IBaseResultMetaData getMetaData( )
			{
				return metaData;
			}
		};
	}
}
