package com.obvivio.birt.data.api.queryplan.model;

/**
 * The query text of a data set in a query plan.
 */
public class QueryText
{

	private String original;

	public String getOriginal( )
	{
		return original;
	}

	public void setOriginal( String original )
	{
		this.original = original;
	}
}
