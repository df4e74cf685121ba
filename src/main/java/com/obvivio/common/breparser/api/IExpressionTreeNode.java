package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.engine.expr.IBreExpression;

import java.util.List;

/**
 * A node of the tree of a BRE expression. Its type is "leaf" (a binding, a
 * data set column or a constant, the value being its BRE text),
 * "ComparisonOperator", "operator" or "function" (the value being the
 * operator or the function name, the children its operands).
 */
public interface IExpressionTreeNode
{

	String getNodeType( );

	String getNodeValue( );

	void setNodeValue( String value );

	List<IExpressionTreeNode> getChildren( );

	IBreExpression getBreExpression( );

	/**
	 * @return the names of the bindings the node refers to
	 */
	List<String> getAllColumnNames( );
}
