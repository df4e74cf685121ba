package com.obvivio.birt.data.api.queryplan.model;

/**
 * A computed column in a query plan: its name, expression, and whether the
 * data source computes it.
 */
public class ComputedColumn
{

	private String name;
	private Object expression;
	private boolean pushDownable;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Object getExpression( )
	{
		return expression;
	}

	public void setExpression( Object expression )
	{
		this.expression = expression;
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
