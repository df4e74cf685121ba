/*
 * Builds BIRT report designs and libraries whose JDBC data sets run on the in-memory Derby
 * database that DerbyFixture provides. A test calls newDesign first, then addDataSet for each data
 * set, and may then call addResultSetColumns and addFilter to give a data set declared columns and
 * filters. All data sets in one module share a single data source named "src".
 */
package com.obvivio.birt.data.test;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.OdaResultSetColumn;

import com.ibm.icu.util.ULocale;

/**
 * Report designs with BIRT JDBC data sets on in-memory Derby.
 */
public class ReportFixture
{

	public static ReportDesignHandle newDesign( ) throws Exception
	{
		// The platform is started before the design engine is created, and the design comes back
		// empty in its own English session.
		DerbyFixture.startBirt( );
		return new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
	}

	/**
	 * Adds the JDBC data source "src" on the database and a data set.
	 */
	public static OdaDataSetHandle addDataSet( ModuleHandle design,
			String db, String name, String query ) throws Exception
	{
		ElementFactory factory = design.getElementFactory( );
		// The source is created only on the first call for a module and reused later, so a later
		// call's db argument has no effect.
		if ( design.findDataSource( "src" ) == null )
		{
			OdaDataSourceHandle source = factory.newOdaDataSource( "src",
					DerbyFixture.SOURCE_EXT );
			source.setProperty( "odaDriverClass", DerbyFixture.DRIVER );
			source.setProperty( "odaURL", DerbyFixture.url( db ) );
			design.getDataSources( ).add( source );
		}
		OdaDataSetHandle set = factory.newOdaDataSet( name, DerbyFixture.SET_EXT );
		set.setDataSource( "src" );
		set.setQueryText( query );
		design.getDataSets( ).add( set );
		return set;
	}

	/**
	 * Adds ODA result set columns (name, model data type pairs) to the data
	 * set's "resultSet" property.
	 */
	public static void addResultSetColumns( DataSetHandle set,
			String... namesAndTypes ) throws Exception
	{
		// Arguments come in name and type pairs, so their count must be even, since an odd count
		// makes i + 1 run past the end. Positions are 1-based: the pairs at i = 0, 2 and 4 get
		// positions 1, 2 and 3.
		for ( int i = 0; i < namesAndTypes.length; i += 2 )
		{
			OdaResultSetColumn column = new OdaResultSetColumn( );
			column.setColumnName( namesAndTypes[i] );
			column.setNativeName( namesAndTypes[i] );
			column.setDataType( namesAndTypes[i + 1] );
			column.setPosition( i / 2 + 1 );
			set.getPropertyHandle( OdaDataSetHandle.RESULT_SET_PROP )
					.addItem( column );
		}
	}

	/**
	 * Adds a filter to the data set and gives its handle.
	 */
	public static FilterConditionHandle addFilter( OdaDataSetHandle set,
			Expression expr, String operator, String value1 ) throws Exception
	{
		FilterCondition filter = new FilterCondition( );
		filter.setExpressionProperty( FilterCondition.EXPR_MEMBER, expr );
		filter.setOperator( operator );
		// A null value1 suits unary operators such as is-true and leaves the value unset.
		if ( value1 != null )
			filter.setValue1( value1 );
		set.addFilter( filter );
		// The loop walks the data set's filters and keeps the last handle, which the caller takes
		// to be the filter just added.
		FilterConditionHandle handle = null;
		for ( java.util.Iterator it = set.filtersIterator( ); it.hasNext( ); )
			handle = (FilterConditionHandle) it.next( );
		return handle;
	}
}
