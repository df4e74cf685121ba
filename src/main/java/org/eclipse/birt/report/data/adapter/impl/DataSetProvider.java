/*
 * Lists a derived data set's columns in order: first the result columns from the result metadata
 * BIRT computes, with model type names, then, if asked, the computed columns declared on the
 * handle. One shared instance serves every caller and holds no state.
 */
package org.eclipse.birt.report.data.adapter.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;

/**
 * Gives the result columns of data sets, as BIRT computes their metadata.
 */
public class DataSetProvider
{

	private static final DataSetProvider INSTANCE = new DataSetProvider( );

	public static DataSetProvider getCurrentInstance( )
	{
		return INSTANCE;
	}

	/**
	 * @param includeComputedColumns
	 *            whether the data set's computed columns follow its result
	 *            columns
	 */
	public DataSetColumnInfo[] getColumns( DerivedDataSetHandle handle,
			boolean includeComputedColumns ) throws DataException
	{
		List<DataSetColumnInfo> columns = new ArrayList<DataSetColumnInfo>( );
		try
		{
			IResultMetaData meta = MetaDataPopulator.retrieveResultMetaData( handle );
			// Metadata columns are numbered from 1. Null metadata adds none, so the array may hold
			// only computed columns, or nothing at all.
			for ( int i = 1; meta != null && i <= meta.getColumnCount( ); i++ )
				columns.add( new DataSetColumnInfo( meta.getColumnName( i ),
						meta.getColumnAlias( i ),
						DataAdapterUtil.adapterToModelDataType( meta.getColumnType( i ) ) ) );
		}
		catch ( BirtException e )
		{
			// On failure no computed columns are added; the whole call fails with the wrapped
			// exception.
			throw DataException.wrap( e );
		}
		if ( includeComputedColumns )
		{
			for ( Iterator it = handle.computedColumnsIterator( ); it.hasNext( ); )
			{
				ComputedColumnHandle column = (ComputedColumnHandle) it.next( );
				// Computed columns carry no alias, and they take their declared data type from the
				// model rather than from the metadata.
				columns.add( new DataSetColumnInfo( column.getName( ),
						null,
						column.getDataType( ) ) );
			}
		}
		return columns.toArray( new DataSetColumnInfo[columns.size( )] );
	}
}
