package com.obvivio.birt.data.linkeddatamodel;

import com.obvivio.birt.data.adapter.nls.Messages;

import org.eclipse.birt.core.exception.BirtException;

/**
 * An error in a linked data model or in a query over it.
 */
public class LinkedDataModelException extends BirtException
{

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		/** a single value compared with several */
		BAD_COMPARE_SINGLE_WITH_MULITI,
		/** alias data sets that no links join */
		NO_LINK_PATH
	}

	public LinkedDataModelException( ErrorCode code, Object[] args )
	{
		super( Messages.getFormattedString( "LinkedDataModelException." + code.name( ), args ) ); //$NON-NLS-1$
	}
}
