package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

/**
 * A drill path of a linked data model: its columns, from the coarsest.
 */
public interface IDrillPathDefinition
{

	String getName( );

	List getColumns( );
}
