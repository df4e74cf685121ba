package com.obvivio.birt.data.api.queryplan.model;

/**
 * A filter in a query plan: its expression, and whether the data source
 * runs it.
 */
public class Filter
{

	private Object expression;
	private boolean pushDownable;

	public Filter( Object expression )
	{
		this.expression = expression;
	}

	public Object getExpression( )
	{
		return expression;
	}

	public boolean isPushDownable( )
	{
		return pushDownable;
	}

	public void setPushDownable( boolean pushDownable )
	{
		this.pushDownable = pushDownable;
	}
}
