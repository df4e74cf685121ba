/*
 * Holds a column name with its decorator and gives value equality on both, so rows can serve as
 * keys in hash collections. A null decorator becomes NONE, so two rows built with null and with
 * NONE are equal.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;

/**
 * A data set column that a query refers to.
 */
public class DataSetRow
{

	private String columnName;
	private ColumnDecorator decorator;

	/**
	 * @param decorator
	 *            null for none
	 */
	public DataSetRow( String columnName, ColumnDecorator decorator )
	{
		this.columnName = columnName;
		this.decorator = decorator == null ? ColumnDecorator.NONE : decorator;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public ColumnDecorator getDecorator( )
	{
		return decorator;
	}

	public boolean equals( Object o )
	{
		return o instanceof DataSetRow
				&& String.valueOf( columnName ).equals( String.valueOf( ( (DataSetRow) o ).columnName ) )
				&& decorator == ( (DataSetRow) o ).decorator;
	}

	/**
	 * Hashes only the name, which stays consistent with equals because equal rows have equal
	 * names. String.valueOf makes a null name hash and compare as the text "null".
	 */
	public int hashCode( )
	{
		return String.valueOf( columnName ).hashCode( );
	}

	public String toString( )
	{
		return columnName;
	}
}
