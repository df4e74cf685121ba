/*
 * Stand-in for the product's column link of a linked data model: a column of
 * one alias data set joined to a column of another.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;

public class ColumnLinkHandle
{

	private AliasDataSetHandle leftAliasDataSet;
	private ResultSetColumnHandle left;
	private AliasDataSetHandle rightAliasDataSet;
	private ResultSetColumnHandle right;
	private boolean allowPushdown = true;

	public ColumnLinkHandle( AliasDataSetHandle leftAliasDataSet,
			ResultSetColumnHandle left, AliasDataSetHandle rightAliasDataSet,
			ResultSetColumnHandle right )
	{
		this.leftAliasDataSet = leftAliasDataSet;
		this.left = left;
		this.rightAliasDataSet = rightAliasDataSet;
		this.right = right;
	}

	public ModuleHandle getModuleHandle( )
	{
		return leftAliasDataSet.getOriginDataSet( ).getModuleHandle( );
	}

	public AliasDataSetHandle getLeftAliasDataSet( )
	{
		return leftAliasDataSet;
	}

	public ResultSetColumnHandle getLeft( )
	{
		return left;
	}

	public AliasDataSetHandle getRightAliasDataSet( )
	{
		return rightAliasDataSet;
	}

	public ResultSetColumnHandle getRight( )
	{
		return right;
	}

	public boolean allowPushdown( )
	{
		return allowPushdown;
	}

	public void setAllowPushdown( boolean allowPushdown )
	{
		this.allowPushdown = allowPushdown;
	}

	public String toString( )
	{
		return leftAliasDataSet.getName( ) + "." + left.getColumnName( ) + " = " //$NON-NLS-1$ //$NON-NLS-2$
				+ rightAliasDataSet.getName( ) + "." + right.getColumnName( ); //$NON-NLS-1$
	}
}
