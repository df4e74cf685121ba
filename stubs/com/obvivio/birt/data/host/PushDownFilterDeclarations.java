/*
 * Stand-in for the filter declarations of an ODA driver that supports filter
 * push-down. BIRT's own drivers declare none, and BIRT 4.6's
 * OdaFilterExprHelper lists only the definitions its ODA provider factory
 * creates for BIRT's operators; this factory, registered before the model
 * starts, maps each BIRT operator to the driver's filter expression of the
 * same id.
 */
package com.obvivio.birt.data.host;

import org.eclipse.birt.report.model.api.filterExtension.FilterExprDefinition;
import org.eclipse.birt.report.model.api.filterExtension.interfaces.IFilterExprDefinition;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.extension.oda.IODAProviderFactory;
import org.eclipse.birt.report.model.extension.oda.ODAProvider;
import org.eclipse.birt.report.model.extension.oda.ODAProviderFactory;
import org.eclipse.birt.report.model.plugin.ODABaseProviderFactory;

public class PushDownFilterDeclarations implements IODAProviderFactory
{

	/**
	 * The extension id of the push-down driver's filter expressions.
	 */
	public static final String EXTENSION_ID = "com.obvivio.birt.data.host.pushdown"; //$NON-NLS-1$

	private IODAProviderFactory base = new ODABaseProviderFactory( );

	/**
	 * Registers the declarations; call it before the design engine starts.
	 */
	public static void register( )
	{
		ODAProviderFactory.initeTheFactory( new PushDownFilterDeclarations( ) );
	}

	public ODAProvider createODAProvider( DesignElement element,
			String extensionId )
	{
		return base.createODAProvider( element, extensionId );
	}

	public IFilterExprDefinition createFilterExprDefinition( )
	{
		return base.createFilterExprDefinition( );
	}

	public IFilterExprDefinition createFilterExprDefinition(
			final String birtFilterExprId )
	{
		return new FilterExprDefinition( birtFilterExprId ) {

			public String getExtFilterExprId( )
			{
				return birtFilterExprId;
			}

			public String getProviderExtensionId( )
			{
				return EXTENSION_ID;
			}

			public int expressionSupportedType( )
			{
				return EXPR_MAPPING_SUPPORTED;
			}
		};
	}
}
