/*
 * Hands out one storage and one design, both fixed at construction, whatever name, URL or version
 * is requested. Storage lookups wrap the held storage in a SecuredDataMartStorage carrying the
 * current security flag. createDatamartStorage returns the bare storage, and releasing does
 * nothing.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;

import java.util.HashMap;

import org.eclipse.birt.data.engine.core.DataException;

public class TransientDataMartRepository implements IDataMartRepository
{
	private IDataMartStorage storage;
	/**
	 * Starts true. Each lookup reads it at call time, so a change affects only wrappers created
	 * afterward.
	 */
	private boolean enableSecurity = true;
	private IDataMartDesign design;

	public TransientDataMartRepository(IDataMartStorage storage,
			IDataMartDesign design)
	{
		this.storage = storage;
		this.design = design;
	}

	public void enableSecurity(boolean security)
	{
		this.enableSecurity = security;
	}

	public IDataMartStorage getDatamartStorage(String dataMartName)
			throws DataException
	{
		// A new wrapper is built on every call, and dataMartName is not consulted.
		return new SecuredDataMartStorage(storage, enableSecurity);
	}

	public void releaseDataStorage(IDataMartStorage storage)
			throws DataException
	{
	}

	public IDataMartStorage getDatamartStorage(String dataMartName, String url,
			String accessType, int version) throws DataException
	{
		// The url, accessType and version arguments do not affect the result.
		return getDatamartStorage(dataMartName);
	}
	
	/**
	 * create DatamartStorage.
	 */
	public IDataMartStorage createDatamartStorage( String uri, HashMap<String,Object> parameters ) throws DataException
	{
		// The storage is returned without the security wrapper, and uri and parameters are not
		// used.
		return this.storage;
	}
	
	/**
	 * get datamart design from repository 
	 */
	public IDataMartDesign getDatamartDesign( String dataMartName ) throws DataException
	{
		return design;
	}

}
