package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A link that joins a column of one alias data set to a column of another.
 */
public interface ILinkDefinition
{

	IAliasColumnDefinition getLeft( );

	IAliasColumnDefinition getRight( );
}
