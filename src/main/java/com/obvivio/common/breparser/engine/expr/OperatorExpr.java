package com.obvivio.common.breparser.engine.expr;

/**
 * An operator applied to its operands: AND, OR, comparisons, arithmetic,
 * concatenation (&amp;), or a unary minus (one operand).
 */
public class OperatorExpr implements IBreExpression
{

	private String operator;
	private IBreExpression[] operands;

	public OperatorExpr( String operator, IBreExpression... operands )
	{
		this.operator = operator;
		this.operands = operands;
	}

	public String getOperator( )
	{
		return operator;
	}

	public IBreExpression[] getOperands( )
	{
		return operands;
	}

	public String toString( )
	{
		if ( operands.length == 1 )
			return operator + operands[0];
		return operands[0] + " " + operator + " " + operands[1];
	}
}
