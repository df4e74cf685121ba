package com.obvivio.birt.data.api;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;

import java.util.Map;

import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;

/**
 * A filter that can be pushed down to an ODA driver.
 */
public interface IOptimizableFilterDefinition
{

	/**
	 * @return the ODA filter expression of the filter, or null when it
	 *         cannot be pushed down
	 */
	FilterExpression getOptimizedFilterExpression( String dataSourceId,
			String dataSetId, String filterContributorExtensionId,
			Map<String, ColumnOrExpressionVariable> dataSetColumnNameMap,
			Map<String, ColumnOrExpressionVariable> validBindingColumnMap,
			ValidationContext validationContext,
			DataEngineContext dataEngineContext, boolean isRowMode );

	void setNeedPushDown( boolean needPushDown );
}
