/*
 * Stand-in for the product's security assignment: the conditions that
 * secure a category column in a scope ("row", "column", "meta", "value").
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.activity.SemanticException;

public class SecurityAssignmentHandle
{

	private String category;
	private String column;
	private String scope;
	private List<ConditionHandle> conditions = new ArrayList<ConditionHandle>( );

	public SecurityAssignmentHandle( String category, String column,
			String scope )
	{
		this.category = category;
		this.column = column;
		this.scope = scope;
	}

	public String getCategory( )
	{
		return category;
	}

	public String getColumn( )
	{
		return column;
	}

	public String getScope( )
	{
		return scope;
	}

	public List<ConditionHandle> getConditions( )
	{
		return conditions;
	}

	public void addCondition( ConditionHandle condition )
			throws SemanticException
	{
		conditions.add( condition );
	}
}
