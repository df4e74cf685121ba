package com.obvivio.common.breparser.api;

/**
 * Parser of BRE expressions.
 */
public interface IBirtExpressionParser
{

	/**
	 * What the bindings of an expression refer to: row["name"] in a table,
	 * data["name"] in a cube.
	 */
	enum BindingType {
		TABLE, CUBE
	}

	/**
	 * @param brdExpr
	 * @return the expression tree of the text, or null when it is not valid
	 */
	IExpressionTreeNode getBrdTree( String brdExpr );
}
