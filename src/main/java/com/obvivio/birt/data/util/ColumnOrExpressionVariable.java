package com.obvivio.birt.data.util;

import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;

/**
 * What a filter pushed down to an ODA driver refers to: a column of the data
 * set, or an expression the driver evaluates.
 */
public class ColumnOrExpressionVariable
{

	private String columnName;
	private String aliasName;
	private int position;
	private int dataType;
	private ExpressionVariable expressionVariable;

	public ColumnOrExpressionVariable( IColumnDefinition column )
	{
		this.columnName = column.getColumnName( );
		this.aliasName = column.getAlias( );
		this.position = column.getColumnPosition( );
		this.dataType = column.getDataType( );
	}

	public ColumnOrExpressionVariable( String name,
			ExpressionVariable expressionVariable, int dataType )
	{
		this.columnName = name;
		this.expressionVariable = expressionVariable;
		this.dataType = dataType;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public String getAliasName( )
	{
		return aliasName;
	}

	/**
	 * @return the name the driver knows the column by
	 */
	public String getColumnQualifiedName( )
	{
		return columnName;
	}

	public int getPosition( )
	{
		return position;
	}

	public int getDataType( )
	{
		return dataType;
	}

	public ExpressionVariable getExpressionVariable( )
	{
		return expressionVariable;
	}

	public boolean isColumnIdentifier( )
	{
		return expressionVariable == null;
	}
}
