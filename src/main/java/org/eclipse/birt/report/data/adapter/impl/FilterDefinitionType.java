package org.eclipse.birt.report.data.adapter.impl;

/**
 * Who can run a filter: BIRT only, the ODA extension only, or either through
 * the mapping of BIRT's operators to the extension's.
 */
public enum FilterDefinitionType {
	/**
	 * The constants' order fixes their ordinal( ) and compareTo( ) results.
	 */
	BIRT_SUPPORT_ONLY, EXTENSION_SUPPORT_ONLY, EXPR_MAPPING_SUPPORTED
}
