package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * What a query knows of a column it refers to.
 */
public interface IColumnMeta
{

	/**
	 * How a data set row reference is decorated; NONE for a plain column.
	 */
	enum ColumnDecorator {
		NONE
	}
}
