package com.obvivio.birt.data.api;

import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * A filter whose condition is the value of a dynamic filter parameter; an
 * empty value leaves it inactive.
 */
public interface IOptionalFilterDefinition
{

	/**
	 * Reads the parameter value and sets the condition from it.
	 */
	void populate( ScriptContext cx ) throws DataException;

	boolean active( );
}
