package com.obvivio.common.breparser.engine.expr;

/**
 * A node of a parsed BRE expression. Its toString( ) gives the BRE text of
 * the node back.
 */
public interface IBreExpression
{
}
