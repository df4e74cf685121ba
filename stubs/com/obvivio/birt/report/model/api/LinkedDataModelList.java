/*
 * Stand-in for the product's model property that holds the linked data
 * models of a module.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;

public class LinkedDataModelList extends ArrayList<LinkedDataModelHandle>
{

	private static final long serialVersionUID = 1L;

	public int getContentCount( )
	{
		return size( );
	}
}
