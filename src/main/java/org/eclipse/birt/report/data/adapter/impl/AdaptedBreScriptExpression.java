package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.api.IAdaptedBreScriptExpression;

import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;

/**
 * The JavaScript converted from a BRE expression, with the BRE text it came
 * from.
 */
public class AdaptedBreScriptExpression extends ScriptExpression
		implements
			IAdaptedBreScriptExpression
{

	private String originalText;

	public AdaptedBreScriptExpression( String jsText, String originalText )
	{
		super( jsText );
		this.originalText = originalText;
	}

	public String getOriginalText( )
	{
		return originalText;
	}
}
