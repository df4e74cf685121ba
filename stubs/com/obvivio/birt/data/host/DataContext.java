/*
 * Stand-in for the data context that the product's host hands in through
 * the app context, under "com.obvivio.birt.data.api.IDataContext".
 */
package com.obvivio.birt.data.host;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;

public class DataContext implements IDataContext
{

	private IDataMartRepository repository;

	public IDataMartRepository getDataMartRepository( )
	{
		return repository;
	}

	public void setDataMartRepository( IDataMartRepository repository )
	{
		this.repository = repository;
	}
}
