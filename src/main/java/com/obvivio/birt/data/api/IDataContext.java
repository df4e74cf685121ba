package com.obvivio.birt.data.api;

/**
 * The data context the host hands in through the app context, under this
 * interface's name.
 */
public interface IDataContext
{

	IDataMartRepository getDataMartRepository( );

	void setDataMartRepository( IDataMartRepository repository );
}
