/*
 * Works out the result-set columns of a data set without running a report. For data mart data sets
 * it copies the structures of the selected columns, or falls back to cached metadata. For derived
 * data sets it opens a temporary direct-presentation session and builds the derived design. It
 * then asks that design's calculator which source data sets it needs, matches those names to the
 * handle's input data sets, and feeds their metadata to the calculator. Finally it turns the
 * calculator's metadata into new column structures. Any unsupported handle, missing metadata or
 * exception yields null.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.adapter.DerivedDataSetAdapter;
import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculatorFactory;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.derivedDataSet.DerivedDataSetManager;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.data.engine.api.IBaseResultMetaData;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DerivedDataSetHandle;
import org.eclipse.birt.report.model.api.MemberHandle;
import org.eclipse.birt.report.model.api.OdaResultSetColumnHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.elements.structures.OdaResultSetColumn;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;

public class MetaDataUtil
{

	/**
	 * Returns the result set columns of a data mart data set or a derived
	 * data set.
	 * 
	 * @param dataSetHandle
	 * @return the columns, or null if they cannot be determined
	 */
	
	public static List<ResultSetColumn> getResultPropertyHandle( DataSetHandle dataSetHandle )
	{
		if( dataSetHandle instanceof DataMartDataSetHandle )
		{
			// When the module is a data mart, the selected columns are read without a null or
			// empty check, and each element must be an OdaResultSetColumnHandle or the cast fails.
			if ( dataSetHandle.getModuleHandle() instanceof DataMartHandle )
			{
				List<ResultSetColumn> resultSetColumn = new ArrayList<ResultSetColumn>( );
				Iterator selectedColumns = ( (DataMartDataSetHandle) dataSetHandle ).selectedColumns( );
				while ( selectedColumns.hasNext( ) )
				{
					OdaResultSetColumnHandle column = (OdaResultSetColumnHandle) selectedColumns.next( );
					resultSetColumn.add( (ResultSetColumn) column.getStructure( ) );
				}
				return resultSetColumn;
			}
			else if ( dataSetHandle instanceof DataMartDataSetHandle )
			{
				List<ResultSetColumn> resultSetColumn = new ArrayList<ResultSetColumn>( );
				Iterator selectedColumns = ( (DataMartDataSetHandle) dataSetHandle ).selectedColumns( );
				// An absent or empty selection falls through to the cached metadata; if that is
				// also null, control reaches the final return null.
				if ( selectedColumns != null && selectedColumns.hasNext( ) )
				{
					while ( selectedColumns.hasNext( ) )
					{
						OdaResultSetColumnHandle column = (OdaResultSetColumnHandle) selectedColumns.next( );
						resultSetColumn.add( (ResultSetColumn) column.getStructure( ) );
					}
					return resultSetColumn;
				}
				else
				{
					if(dataSetHandle.getCachedMetaDataHandle( ) != null)
					{
						MemberHandle handle = dataSetHandle.getCachedMetaDataHandle( )
								.getResultSet( );
						Iterator iter = handle.iterator( );
						while ( iter.hasNext( ) )
						{
							resultSetColumn.add( (ResultSetColumn) ( ( (ResultSetColumnHandle) iter.next( ) ).getStructure( ) ) );
						}
						return resultSetColumn;
					}
				}
			}
		}
		else if( dataSetHandle instanceof DerivedDataSetHandle	)
		{
			// Declared outside the try so the finally block can shut the session down even when a
			// later step throws.
			DataRequestSessionImpl session = null;
			try
			{
				session = new DataRequestSessionImpl( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
				IModelAdapter adapter = session.getModelAdaptor( );
				final DerivedDataSetDesign dataSetDesign = new DerivedDataSetAdapter( (DerivedDataSetHandle) dataSetHandle, (ModelAdapter) adapter );
				final DerivedDataSetCalculatorFactory factory = DerivedDataSetManager.getInstance( )
						.getCalculatorFactory( dataSetDesign.getExtensionID( ) );
				final DerivedDataSetCalculator calculator = factory.getCalculator( dataSetDesign );

				final String[] dataSetNames = calculator.getSourceDataSets( );
				// Slots are filled in the order of dataSetNames; a name with no matching input
				// data set is skipped, which leaves the trailing slots of the array null.
				final IBaseResultMetaData[] baseResultMetaData = new IBaseResultMetaData[dataSetNames.length];
				List<DataSetHandle> joinDataSets = findDataSetHandle( dataSetNames,
						(DerivedDataSetHandle) dataSetHandle );
				int i = 0;
				for ( DataSetHandle joinDataSetHandle : joinDataSets )
					baseResultMetaData[i++] = MetaDataPopulator.retrieveResultMetaData( joinDataSetHandle );
				calculator.prepare( baseResultMetaData );
				IBaseResultMetaData metadata = calculator.getMetaData( );
				List<ResultSetColumn> resultSetColumn = new ArrayList<ResultSetColumn>( );
				HashSet<String> uniqueColumnNameSet = new HashSet<String>( );
				// Metadata columns are 1-based, so n is used as the column position while n - 1 is
				// passed as a 0-based index.
				for ( int n = 1; n <= metadata.getColumnCount( ); n++ )
				{
					int dataType = metadata.getColumnType( n );
					OdaResultSetColumn rsColumn = new OdaResultSetColumn( );
					// uniqueColumnNameSet holds the names chosen for earlier columns (added
					// below), so two source columns that are both named "ID" are resolved against
					// each other.
					String uniqueName = MetaDataPopulator.getUniqueName( new HashSet<String>( ),
							uniqueColumnNameSet,
							metadata.getColumnName( n ),
							n - 1 );
					rsColumn.setColumnName( uniqueName );
					rsColumn.setDataType( DataAdapterUtil.adapterToModelDataType( dataType ) );
					rsColumn.setPosition( n );
					uniqueColumnNameSet.add( uniqueName );
					resultSetColumn.add( rsColumn );
				}
				return resultSetColumn;
			}
			catch (Exception ignore)
			{}
			finally
			{
				if ( session != null )
					session.shutdown( );
			}
		}
		return null;
	}

	/**
	 * For each name, in order, takes the first input data set whose qualified name equals it;
	 * unmatched names add nothing and repeated names add the same handle again.
	 */
	private static List<DataSetHandle> findDataSetHandle( String[] dataSetNames, DerivedDataSetHandle dataSetHandle )
	{
		List<DataSetHandle> joinDataSets = new ArrayList<DataSetHandle>( );
		List<DataSetHandle> inputDataSets = dataSetHandle.getInputDataSets( );
		for ( String dataSetName : dataSetNames )
		{
			for ( DataSetHandle inputDataSet : inputDataSets )
			{
				if ( dataSetName.equals( inputDataSet.getQualifiedName( ) ) )
				{
					joinDataSets.add( inputDataSet );
					break;
				}
			}
		}
		return joinDataSets;
	}
}
