/*
 * Stand-in for the product's data mart data source (its report model's
 * data-object element): a BIRT data source over a data mart, whose URL,
 * access type, version, parameter bindings and parameter values are plain
 * fields.
 */
package com.obvivio.birt.report.model.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.OdaDataSource;

public class DataMartDataSourceHandle extends DataSourceHandle
{

	private DataMartHandle dataMart;
	private String dataMartURL;
	private String accessType;
	private int dataMartVersion;
	private List<ParamBindingHandle> paramBindings = new ArrayList<ParamBindingHandle>( );
	private Map<String, List<Expression>> parameterValues = new HashMap<String, List<Expression>>( );

	DataMartDataSourceHandle( Module module, DataMartDataSource element )
	{
		super( module, element );
	}

	/**
	 * @return the data mart set on this data source, else the one the
	 *         session's resource locator finds for its URL (the product's
	 *         locators declare findDatamart)
	 */
	public DataMartHandle getDataMart( )
	{
		if ( dataMart != null )
			return dataMart;
		Object locator = getModule( ).getSession( ).getResourceLocator( );
		try
		{
			Method find = locator.getClass( ).getMethod( "findDatamart", //$NON-NLS-1$
					ModuleHandle.class,
					String.class,
					int.class,
					String.class );
			find.setAccessible( true );
			return (DataMartHandle) find.invoke( locator,
					getModuleHandle( ),
					dataMartURL,
					dataMartVersion,
					accessType );
		}
		catch ( ReflectiveOperationException e )
		{
			return null;
		}
	}

	public void setDataMart( DataMartHandle dataMart )
	{
		this.dataMart = dataMart;
	}

	public String getDataMartURL( )
	{
		return dataMartURL;
	}

	public void setDataMartURL( String dataMartURL )
	{
		this.dataMartURL = dataMartURL;
	}

	public String getAccessType( )
	{
		return accessType;
	}

	public void setAccessType( String accessType )
	{
		this.accessType = accessType;
	}

	public int getDataMartVersion( )
	{
		return dataMartVersion;
	}

	public void setDataMartVersion( int dataMartVersion )
	{
		this.dataMartVersion = dataMartVersion;
	}

	public Iterator<ParamBindingHandle> paramBindingsIterator( )
	{
		return paramBindings.iterator( );
	}

	public void addParamBinding( ParamBindingHandle binding )
	{
		paramBindings.add( binding );
	}

	public List<Expression> getDatamartParameterValues( String paramName )
	{
		return parameterValues.get( paramName );
	}

	public void setDatamartParameterValues( String paramName,
			List<Expression> values )
	{
		parameterValues.put( paramName, values );
	}

	/**
	 * The element: a BIRT ODA data source whose handle is this one.
	 */
	static class DataMartDataSource extends OdaDataSource
	{

		DataMartDataSource( String name )
		{
			super( name );
		}

		public DataMartDataSourceHandle getHandle( Module module )
		{
			if ( handle == null )
				handle = new DataMartDataSourceHandle( module, this );
			return (DataMartDataSourceHandle) handle;
		}
	}
}
