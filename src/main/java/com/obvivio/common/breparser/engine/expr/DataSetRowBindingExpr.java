/*
 * Holds the qualifier and column of a [qualifier].[column] reference. Only the column name is
 * exposed, and toString rebuilds the bracketed form from both parts.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A reference to a data set column: [DATASET].[column].
 */
public class DataSetRowBindingExpr implements IBreExpression
{

	private String qualifier;
	private String dataSetColumnName;

	public DataSetRowBindingExpr( String qualifier, String dataSetColumnName )
	{
		this.qualifier = qualifier;
		this.dataSetColumnName = dataSetColumnName;
	}

	public String getDataSetColumnName( )
	{
		return dataSetColumnName;
	}

	public String toString( )
	{
		return "[" + qualifier + "].[" + dataSetColumnName + "]";
	}
}
