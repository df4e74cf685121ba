package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;

import java.util.Iterator;

import org.eclipse.birt.data.engine.api.querydefn.ColumnDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.impl.ModelAdapter;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetParameterHandle;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;

/**
 * Adapts what a derived data set shares with other data sets. BIRT's
 * internal DataAdapterUtil.adaptBaseDataSet refuses a data set without a data
 * source unless it is a joint data set, so the parts are adapted here, each
 * by the model adapter.
 */
public class DerivedAdapterUtil
{

	private DerivedAdapterUtil( )
	{
	}

	/**
	 * Adapts the parameters, computed columns, filters, column hints and row
	 * limit of the handle into the design.
	 */
	public static void adaptBaseDataSet( DerivedDataSetHandle handle,
			DerivedDataSetDesign design, ModelAdapter adapter )
			throws AdapterException
	{
		for ( Iterator it = handle.parametersIterator( ); it.hasNext( ); )
			design.addParameter( adapter.adaptParameter( (DataSetParameterHandle) it.next( ) ) );
		for ( Iterator it = handle.computedColumnsIterator( ); it.hasNext( ); )
			design.addComputedColumn( adapter.adaptComputedColumn( (ComputedColumnHandle) it.next( ) ) );
		for ( Iterator it = handle.filtersIterator( ); it.hasNext( ); )
			design.addFilter( adapter.adaptFilter( (FilterConditionHandle) it.next( ) ) );
		for ( Iterator it = handle.columnHintsIterator( ); it.hasNext( ); )
		{
			ColumnHintHandle hint = (ColumnHintHandle) it.next( );
			ColumnDefinition column = new ColumnDefinition( hint.getColumnName( ) );
			column.setAlias( hint.getAlias( ) );
			design.addResultSetHint( column );
		}
		design.setRowFetchLimit( handle.getRowFetchLimit( ) );
	}
}
