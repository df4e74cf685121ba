package com.obvivio.birt.data.linkeddatamodel.service.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IInputParameterBinding;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IParameterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;

/**
 * Fills what an ODA driver needs to run a pushed-down query.
 */
public class QuerySpecHelperUtil
{

	private QuerySpecHelperUtil( )
	{
	}

	/**
	 * Sets the values of the data set's input parameters in the query
	 * specification: the bound ones from their binding expressions, the
	 * others from their default values.
	 */
	public static void addParameterToQuerySpecification(
			QuerySpecification querySpec, IOdaDataSetDesign dataSetDesign,
			String dataSourceId, String dataSetId, ScriptContext cx )
			throws BirtException
	{
		// Holds parameter names, or the boxed positions of unnamed bindings, so both kinds of key
		// can be checked at 706.
		Set<Object> bound = new HashSet<Object>( );
		for ( Object o : dataSetDesign.getInputParamBindings( ) )
		{
			IInputParameterBinding binding = (IInputParameterBinding) o;
			// Evaluated in cx with the default script id, so binding expressions may use anything
			// cx defines.
			Object value = ScriptEvalUtil.evalExpr( binding.getExpr( ),
					cx,
					org.eclipse.birt.core.script.ScriptExpression.defaultID,
					0 );
			setParameterValue( querySpec, binding.getName( ), binding.getPosition( ), value );
			bound.add( binding.getName( ) != null ? binding.getName( ) : (Object) binding.getPosition( ) );
		}
		for ( Object o : dataSetDesign.getParameters( ) )
		{
			IParameterDefinition param = (IParameterDefinition) o;
			// Skipped: parameters that are not input parameters, ones already bound by name or
			// position, and ones with no default.
			if ( !param.isInputMode( ) || bound.contains( param.getName( ) )
					|| bound.contains( param.getPosition( ) )
					|| param.getDefaultInputValue( ) == null )
				continue;
			// The default text is evaluated as a script, so a string default must be written as a
			// quoted literal.
			Object value = ScriptEvalUtil.evalExpr( new ScriptExpression( param.getDefaultInputValue( ) ),
					cx,
					org.eclipse.birt.core.script.ScriptExpression.defaultID,
					0 );
			setParameterValue( querySpec, param.getName( ), param.getPosition( ), value );
		}
	}

	/**
	 * Sets a parameter by its name, or by its position when it has none.
	 */
	private static void setParameterValue( QuerySpecification querySpec,
			String name, int position, Object value )
	{
		// The name takes precedence; the position is used only for unnamed parameters.
		if ( name != null )
			querySpec.setParameterValue( name, value );
		else
			querySpec.setParameterValue( position, value );
	}

	/**
	 * Gives the validation context a connection with the data source's
	 * properties, and the app context under "appContext".
	 */
	public static void addConnPropertiesToValidationContext(
			ValidationContext validationContext, Properties connProperties,
			Map appContext )
	{
		// Connection is an inner class of ValidationContext, so it must be created through an
		// instance.
		validationContext.setConnection( validationContext.new Connection( connProperties ) );
		validationContext.setData( "appContext", appContext ); //$NON-NLS-1$
	}
}
