/*
 * Wraps a storage with a security flag fixed at construction; the unique id comes from the wrapped
 * storage, so two wrappers of one storage share an id whatever their flags.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

/**
 * A data mart storage with its security turned on or off.
 */
public class SecuredDataMartStorage implements IDataMartStorage
{

	private IDataMartStorage storage;
	private boolean securityEnabled;

	public SecuredDataMartStorage( IDataMartStorage storage,
			boolean securityEnabled )
	{
		this.storage = storage;
		this.securityEnabled = securityEnabled;
	}

	public String getUniqueId( )
	{
		return storage.getUniqueId( );
	}

	public boolean isSecurityEnabled( )
	{
		return securityEnabled;
	}
}
