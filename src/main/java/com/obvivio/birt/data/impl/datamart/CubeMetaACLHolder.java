/*
 * Collects the ACL holders of a cube: its own ACL names through ACLHolder, and the measures and
 * dimensions added to it. ACLUtil writes the measures into the cube's stream in this list order.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ACLs of a cube, of its measures and of its dimensions.
 */
public class CubeMetaACLHolder extends ACLHolder
{

	/**
	 * Each dimension here gets a stream of its own when saved; the dimension names in the cube
	 * stream are passed to ACLUtil separately.
	 */
	private List<DimensionACLHolder> dimensions = new ArrayList<DimensionACLHolder>( );
	private List<MeasureACLHolder> measures = new ArrayList<MeasureACLHolder>( );

	public CubeMetaACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		super( name, aclNames, allACLs );
	}

	public void addDimension( DimensionACLHolder dimension )
	{
		dimensions.add( dimension );
	}

	public List<DimensionACLHolder> getDimensions( )
	{
		return dimensions;
	}

	public void addMeasure( MeasureACLHolder measure )
	{
		measures.add( measure );
	}

	public List<MeasureACLHolder> getMeasures( )
	{
		return measures;
	}
}
