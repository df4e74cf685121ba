package org.eclipse.birt.data.engine.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IOdaDataSetDesign;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;

/**
 * Gives the ODA query specification a data set runs with. It replaces the
 * runtime's class of the same name, whose members return nothing: a driver
 * that declares dynamic result sets gets a specification with an empty result
 * projection, which the join push-down fills; nothing else is pushed down.
 */
public class OdaQueryOptimizationUtil
{

	public static QuerySpecification optimizeExecution( String dataSourceId,
			ValidationContext validationContext, IOdaDataSetDesign dataSetDesign,
			IQueryDefinition query, DataEngineSession session, Map appContext,
			IQueryContextVisitor visitor ) throws DataException
	{
		if ( validationContext == null )
			return null;
		QuerySpecificationHelper helper = new QuerySpecificationHelper( validationContext.getContributor( ) );
		return helper.createQuerySpecification( helper.createResultProjection( ) );
	}

	public static Set<String> populateDirectDataSetColumnReferenceBindings(
			List<IBinding> bindings, List<String> dataSetColumns )
	{
		return null;
	}
}
