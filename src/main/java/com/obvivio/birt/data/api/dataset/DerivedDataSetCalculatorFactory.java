package com.obvivio.birt.data.api.dataset;

/**
 * Gives the calculator of a derived data set.
 */
public interface DerivedDataSetCalculatorFactory
{

	DerivedDataSetCalculator getCalculator( DerivedDataSetDesign design );
}
