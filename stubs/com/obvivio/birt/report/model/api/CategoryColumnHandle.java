/*
 * Stand-in for the product's category column: either a column of an alias
 * data set, or a computed column (an expression and its data type).
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;

public class CategoryColumnHandle
{

	private String name;
	private ModuleHandle module;
	private AliasDataSetHandle aliasDataSet;
	private ResultSetColumnHandle resultSetColumn;
	private Expression expression;
	private String dataType;

	public CategoryColumnHandle( String name, AliasDataSetHandle aliasDataSet,
			ResultSetColumnHandle resultSetColumn )
	{
		this.name = name;
		this.aliasDataSet = aliasDataSet;
		this.resultSetColumn = resultSetColumn;
		this.module = aliasDataSet.getOriginDataSet( ).getModuleHandle( );
	}

	public CategoryColumnHandle( String name, ModuleHandle module,
			Expression expression, String dataType )
	{
		this.name = name;
		this.module = module;
		this.expression = expression;
		this.dataType = dataType;
	}

	public String getName( )
	{
		return name;
	}

	public ModuleHandle getModuleHandle( )
	{
		return module;
	}

	public AliasDataSetHandle getAliasDataSet( )
	{
		return aliasDataSet;
	}

	public ResultSetColumnHandle getResultSetColumn( )
	{
		return resultSetColumn;
	}

	public Expression getExpression( )
	{
		return expression;
	}

	public String getDataType( )
	{
		return dataType;
	}
}
