package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * A script expression converted from BRE, which keeps its BRE text.
 */
public interface IAdaptedBreScriptExpression extends IScriptExpression
{

	String getOriginalText( );
}
