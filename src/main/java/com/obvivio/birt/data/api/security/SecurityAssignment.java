/*
 * Ties a security condition to a category, a column and a scope; the constructor sets all four
 * once and the class only reads them afterward.
 */
package com.obvivio.birt.data.api.security;

/**
 * The condition that secures a column of a category, in a scope.
 */
public class SecurityAssignment
{

	/**
	 * The scope an assignment can have; the constructor does not check it for null.
	 */
	public enum SecurityScope {
		ROW, COLUMN, META, VALUE
	}

	private SecurityScope scope;
	private String category;
	private String column;
	private SecurityLogicCondition condition;

	public SecurityAssignment( SecurityScope scope, String category,
			String column, SecurityLogicCondition condition )
	{
		this.scope = scope;
		this.category = category;
		this.column = column;
		this.condition = condition;
	}

	public SecurityScope getScope( )
	{
		return scope;
	}

	public String getCategory( )
	{
		return category;
	}

	public String getColumn( )
	{
		return column;
	}

	public SecurityLogicCondition getCondition( )
	{
		return condition;
	}
}
