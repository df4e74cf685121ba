/*
 * Formats this adapter's messages: looks up a pattern by key in a bundle loaded once with the
 * class, then fills it with MessageFormat.
 */
package com.obvivio.birt.data.adapter.nls;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the data adapter, from messages.properties.
 */
public class Messages
{

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( "com.obvivio.birt.data.adapter.nls.messages" ); //$NON-NLS-1$

	private Messages( )
	{
	}

	public static String getFormattedString( String key, Object[] arguments )
	{
		// An unknown key makes ResourceBundle throw MissingResourceException; the arguments fill
		// placeholders such as {0} in order.
		return MessageFormat.format( RESOURCE_BUNDLE.getString( key ), arguments );
	}
}
