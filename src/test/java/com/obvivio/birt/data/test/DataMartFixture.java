package com.obvivio.birt.data.test;

import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.report.model.api.DataMartHandle;

/**
 * Data marts built with the model stand-ins over BIRT JDBC data sources and
 * data sets on in-memory Derby.
 */
public class DataMartFixture
{

	/**
	 * A data mart with a JDBC data source "src" on the database and one
	 * data set per name and query.
	 */
	public static DataMartHandle dataMart( String db, String... namesAndQueries )
			throws Exception
	{
		// Starts the platform before any model handle is created.
		DerbyFixture.startBirt( );
		DataMartHandle dataMart = DataMartHandle.create( ULocale.ENGLISH );
		ElementFactory factory = dataMart.getElementFactory( );
		OdaDataSourceHandle source = factory.newOdaDataSource( "src",
				DerbyFixture.SOURCE_EXT );
		source.setProperty( "odaDriverClass", DerbyFixture.DRIVER );
		source.setProperty( "odaURL", DerbyFixture.url( db ) );
		dataMart.getDataSources( ).add( source );
		// The arguments come in pairs of name and query; an odd count throws
		// ArrayIndexOutOfBoundsException at i + 1.
		for ( int i = 0; i < namesAndQueries.length; i += 2 )
		{
			OdaDataSetHandle set = factory.newOdaDataSet( namesAndQueries[i],
					DerbyFixture.SET_EXT );
			// Every data set refers to the single source by its name "src".
			set.setDataSource( "src" );
			set.setQueryText( namesAndQueries[i + 1] );
			dataMart.getDataSets( ).add( set );
		}
		return dataMart;
	}
}
