/*
 * Stand-in for the members the product's report model added to BIRT's
 * ElementFactory and ReportDesignHandle: it creates the data-object elements
 * of a module and keeps its linked data models.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.ModuleHandle;

public class DataObjectElementFactory
{

	private ModuleHandle module;
	private LinkedDataModelList linkedDataModels;

	public DataObjectElementFactory( ModuleHandle module )
	{
		this.module = module;
		linkedDataModels = module instanceof DataMartHandle
				? ( (DataMartHandle) module ).getAllLinkedDataModels( )
				: new LinkedDataModelList( );
	}

	public DataMartDataSourceHandle newDataMartDataSource( String name )
	{
		return new DataMartDataSourceHandle.DataMartDataSource( name ).getHandle( module.getModule( ) );
	}

	public DataMartDataSetHandle newDataMartDataSet( String name )
	{
		return new DataMartDataSetHandle.DataMartDataSet( name ).getHandle( module.getModule( ) );
	}

	public DataMartLinkedDataModelHandle newDataMartLinkedDataModel( String name )
	{
		return new DataMartLinkedDataModelHandle( name, module );
	}

	public LinkedDataModelDataSetHandle newLinkedDataModelDataSetHandle(
			LinkedDataModelHandle linkedDataModel )
	{
		LinkedDataModelDataSetHandle dataSet = new LinkedDataModelDataSetHandle.LinkedDataModelDataSet( linkedDataModel.getName( ) ).getHandle( module.getModule( ) );
		dataSet.setLinkedDataModel( linkedDataModel );
		return dataSet;
	}

	/**
	 * @return the linked data models of the module
	 */
	public LinkedDataModelList getLinkedDataModels( )
	{
		return linkedDataModels;
	}
}
