package com.obvivio.birt.data.api.datamart;

/**
 * The stored data of a data mart.
 */
public interface IDataMartStorage
{

	/**
	 * @return the id of the storage, the same each time it is opened
	 */
	String getUniqueId( );
}
