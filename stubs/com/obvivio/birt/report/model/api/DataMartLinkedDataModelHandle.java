/*
 * Stand-in for the product's reference, in a report, to a linked data model
 * of a data mart: the data mart data source and the data object (the linked
 * data model's name) it stands for.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;

public class DataMartLinkedDataModelHandle extends LinkedDataModelHandle
{

	private String dataSource;
	private String dataObject;

	public DataMartLinkedDataModelHandle( String name, ModuleHandle module )
	{
		super( name, module );
	}

	public DataSourceHandle getDataSource( )
	{
		return getModuleHandle( ).findDataSource( dataSource );
	}

	public void setDataSource( String dataSource )
	{
		this.dataSource = dataSource;
	}

	public String getDataObject( )
	{
		return dataObject;
	}

	public void setDataObject( String dataObject )
	{
		this.dataObject = dataObject;
	}

	/**
	 * @return the linked data model of the data mart that this one refers to
	 */
	public LinkedDataModelHandle getDataObjectInstance( )
	{
		DataMartHandle dataMart = ( (DataMartDataSourceHandle) getDataSource( ) ).getDataMart( );
		for ( LinkedDataModelHandle model : dataMart.getAllLinkedDataModels( ) )
		{
			if ( model.getName( ).equals( dataObject ) )
				return model;
		}
		return null;
	}
}
