package com.obvivio.birt.data.derivedDataSet;

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculatorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The calculator factories of derived data sets, by extension id.
 */
public class DerivedDataSetManager
{

	private static final DerivedDataSetManager INSTANCE = new DerivedDataSetManager( );

	private Map<String, DerivedDataSetCalculatorFactory> factories = new HashMap<String, DerivedDataSetCalculatorFactory>( );

	private DerivedDataSetManager( )
	{
		factories.put( UnionCalculatorFactory.EXTENSION_ID,
				new UnionCalculatorFactory( ) );
	}

	public static DerivedDataSetManager getInstance( )
	{
		return INSTANCE;
	}

	/**
	 * @return the factory of the extension, or null when none is known
	 */
	public DerivedDataSetCalculatorFactory getCalculatorFactory(
			String extensionID )
	{
		return factories.get( extensionID );
	}
}
