/*
 * Holds the two alias columns a link joins, set once by the constructor; left and right keep the
 * order given to it.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A link that joins two alias columns.
 */
public class LinkDefinition implements ILinkDefinition
{

	private IAliasColumnDefinition left;
	private IAliasColumnDefinition right;

	public LinkDefinition( IAliasColumnDefinition left,
			IAliasColumnDefinition right )
	{
		this.left = left;
		this.right = right;
	}

	public IAliasColumnDefinition getLeft( )
	{
		return left;
	}

	public IAliasColumnDefinition getRight( )
	{
		return right;
	}
}
