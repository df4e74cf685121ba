/*
 * Bare holder of three package-visible strings naming data sets and a column.
 */
package com.obvivio.birt.data.adapter;

class CategoryColumnStructure {
    String originalDataSetName;
    String originalColumnName;
    String aliasDataSetName;
}
