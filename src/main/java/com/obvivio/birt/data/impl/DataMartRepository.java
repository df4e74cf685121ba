/*
 * Looks up data mart designs and storages by name in two maps handed to the constructor; the maps
 * are kept as given, not copied, so later changes to them show in lookups.
 */
package com.obvivio.birt.data.impl;

import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.util.Map;

/**
 * The designs and storages of data marts, by data mart name.
 */
public class DataMartRepository implements IDataMartRepository
{

	private Map<String, IDataMartDesign> designs;
	private Map<String, IDataMartStorage> storages;

	public DataMartRepository( Map<String, IDataMartDesign> designs,
			Map<String, IDataMartStorage> storages )
	{
		this.designs = designs;
		this.storages = storages;
	}

	public IDataMartStorage getDatamartStorage( String dataMartName )
	{
		// An unknown name gives null.
		return storages.get( dataMartName );
	}

	/**
	 * Not part of IDataMartRepository, so a caller needs this class to reach the designs.
	 */
	public IDataMartDesign getDatamartDesign( String dataMartName )
	{
		return designs.get( dataMartName );
	}
}
