/*
 * Collects access-control lists for a tabular cube's metadata and saves them once the cube has
 * been processed. start evaluates the ACL expressions of the cube and its measures, builds a
 * CubeMetaACLHolder and records the cube's dimension names. process(DimensionHandle) then adds a
 * dimension holder with its levels, process(String, DataSetIterator) adds member entries row by
 * row, and end hands the result to ACLUtil. Every ACL name found is also registered in a
 * name-to-index map taken from the data engine session. If start returns early, all later calls do
 * nothing.
 */
package org.eclipse.birt.report.data.adapter.impl;

import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.datamart.MeasureACLHolder;
import com.obvivio.birt.data.impl.datamart.MemberACLHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularHierarchyHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;

public class SecurityListener
{
	private DataRequestSession session;
	/**
	 * Replaced in start by the data engine session's map, so every index assigned later goes into
	 * that map.
	 */
	private Map<String,Integer> acls = new HashMap<String,Integer>();
	/**
	 * Null until start passes its engine-option check; every other public method returns at once
	 * while it is null.
	 */
	private CubeMetaACLHolder cubeHolder = null;
	/**
	 * Filled in start with the names of the cube's dimensions and passed to ACLUtil in end.
	 */
	private List<String> dimNames = new ArrayList<String>(); 
	public SecurityListener( DataRequestSessionImpl session )
	{
		this.session = session;
	}
	
	public void start( TabularCubeHandle cubeHandle ) throws BirtException
	{
		// ACL collection runs only when the engine option equals 5; otherwise cubeHolder stays
		// null and the listener does nothing.
		if ( session.getDataSessionContext( ).getDataEngineContext( ).getDataEngineOption( ) != 5 )
			return;
		ScriptContext context = session.getDataSessionContext( )
				.getDataEngineContext( )
				.getScriptContext( );
		IScriptExpression expr = session.getModelAdaptor( )
				.adaptExpression( (Expression) cubeHandle.getACLExpression( )
						.getValue( ) );
		String aclResult = null;
		if ( expr != null )
		{
			// The expression is compiled and evaluated in the engine's script context, and its
			// result must be a String of comma-separated names, or the cast fails.
			aclResult = (String) context.evaluate( context.compile( expr.getScriptId( ),
					null,
					0,
					expr.getText( ) ) );
		}
		// The holders built below all receive this same map together with their own ACL list.
		acls = ( (DataEngineImpl) ( (DataRequestSessionImpl) this.session ).getDataEngine( ) ).getSession( ).getACLs( );
		// When the adapted expression is null, the cube gets an empty list and its holder is still
		// built.
		List<String> cubeACLs = aclResult == null ? new ArrayList<String>( )
				: this.getACLs( aclResult );
		this.cubeHolder = new CubeMetaACLHolder( cubeHandle.getName( ), cubeACLs, acls );
		this.addToACL( acls, cubeACLs );
		
		// get measure acl information
		this.populateMeasureACLs( cubeHandle, context );
		List<DimensionHandle> dimHandles = cubeHandle.getContents( "dimensions" );
		for( DimensionHandle dimHandle : dimHandles )
			dimNames.add( dimHandle.getName( ) );
	}
	
	/**
	 * Must follow start; called once per dimension to add its holder and level holders to the cube
	 * holder.
	 */
	public void process( DimensionHandle dimHandle ) throws BirtException
	{
		if ( this.cubeHolder == null )
			return;
		this.populateDimensionACLs( dimHandle, this.session.getDataSessionContext( )
				.getDataEngineContext( )
				.getScriptContext( ) );
	}
	
	/**
	 * Called for each row of a dimension's data set. For each level of the named dimension that
	 * has a member ACL expression, it reads that level's ACL column and value column from the
	 * current row and records one member entry. A name matching no dimension holder adds nothing.
	 */
	public void process(String dimName, DataSetIterator iterator) throws BirtException
	{
		if ( this.cubeHolder == null )
			return;
		for ( DimensionACLHolder holder : cubeHolder.getDimensions( ) )
		{
			if ( holder.getName( ).equals( dimName ) )
			{
				for ( LevelACLHolder lvlHolder : holder.getLevels( ) )
				{
					// Only levels given a member ACL expression in populateLevelACLs get
					// per-member entries.
					if ( lvlHolder.getACLExpression( ) == null )
						continue;
					//parse member  as acl 
					String lvlName = lvlHolder.getName( );
					// The ACL column name is derived from the level name by DataSetIterator, and
					// its value is split like any other comma-separated ACL list.
					String aclValues = DataTypeUtil.toString( iterator.getValue( iterator.getFieldIndex(  DataSetIterator.createLevelACLName(lvlName) ) ) );
					List<String> stringAcls = this.getACLs( aclValues );
					addToACL( acls, stringAcls  );
					// The member value uses toLocaleNeutralString, while the ACL value above uses
					// toString.
					String lvlMemberValue = DataTypeUtil.toLocaleNeutralString( iterator.getValue( iterator.getFieldIndex(  lvlName ) ) );
					MemberACLHolder memHolder = new MemberACLHolder( lvlMemberValue, stringAcls, acls );
					lvlHolder.addMemberACLHolder( memHolder );
				}
			}
		}
	}
	
	private void populateDimensionACLs( DimensionHandle dimHandle, ScriptContext context ) throws BirtException
	{
		// Stays empty when the dimension has no ACL expression, and the dimension holder is still
		// added.
		List<String> dimACLs = new ArrayList<String>( );
		if ( dimHandle.getACLExpression( ) != null
				&& dimHandle.getACLExpression( ).getValue( ) != null )
		{
			IScriptExpression dimExpr = session.getModelAdaptor( )
					.adaptExpression( (Expression) dimHandle.getACLExpression( )
							.getValue( ) );
			dimACLs = this.getACLs( (String) context.evaluate( context.compile( dimExpr.getScriptId( ),
							null,
							0,
							dimExpr.getText( ) ) ) );
		}
		this.addToACL( acls, dimACLs );
		DimensionACLHolder dimHolder = new DimensionACLHolder( dimHandle.getName( ), dimACLs, acls );
		cubeHolder.addDimension( dimHolder );
		//get level acl information
		this.populateLevelACLs( context, dimHandle, dimHolder );
	}
	
	private void populateLevelACLs( ScriptContext context, DimensionHandle dimHandle, DimensionACLHolder dimHolder ) throws BirtException
	{
		List hiers = dimHandle.getContents( "hierarchies" );
		List<String> hierExprs = new ArrayList<String>( );
		for( int j =0; j < hiers.size( ); j++ )
		{
			TabularHierarchyHandle hierhandle = (TabularHierarchyHandle) hiers.get( j );
			List levels = hierhandle.getContents( "levels" );
			for ( int k = 0; k < levels.size( ); k++ )
			{
				TabularLevelHandle level = (TabularLevelHandle) levels.get( k );
				
				IScriptExpression lvlExpr = session.getModelAdaptor( )
						.adaptExpression( (Expression) level.getACLExpression( )
								.getValue( ) );
				List<String> lvlACLs = lvlExpr == null ? new ArrayList<String>( )
						: this.getACLs( (String) context.evaluate( context.compile( lvlExpr.getScriptId( ),
								null,
								0,
								lvlExpr.getText( ) ) ) );
				IScriptExpression lvlMemberExpr = session.getModelAdaptor( )
						.adaptExpression( (Expression) level.getMemberACLExpression( )
								.getValue( ) );
				// A level with neither level ACLs nor a member ACL expression gets no holder, so
				// process later finds nothing to fill for it.
				if ( lvlACLs.isEmpty( ) && lvlMemberExpr == null )
					continue;
				LevelACLHolder laHolder = new LevelACLHolder( level.getName( ),
						lvlACLs,
						acls );
				dimHolder.addLevel( laHolder );
				// process checks for this expression to decide whether to read per-member ACL
				// columns for the level.
				laHolder.setACLExpression( lvlMemberExpr );
				this.addToACL( acls, lvlACLs );
			}
		}		
	}
	
	private void populateMeasureACLs( TabularCubeHandle cubeHandle, ScriptContext context) throws BirtException
	{
		List measureGroups = cubeHandle.getContents( "measureGroups" );
		for ( int i = 0; i < measureGroups.size( ); i++ )
		{
			MeasureGroupHandle mgh = (MeasureGroupHandle) measureGroups.get( i );
			List measures = mgh.getContents( "measures" );
			for ( int j = 0; j < measures.size( ); j++ )
			{
				MeasureHandle measure = (MeasureHandle) measures.get( j );
				List<String> measureACLs = new ArrayList<String>( );
				if ( measure.getACLExpression( ) != null
						&& measure.getACLExpression( ).getValue( ) != null )
				{
					IScriptExpression measureExpr = session.getModelAdaptor( )
							.adaptExpression( (Expression) measure.getACLExpression( )
									.getValue( ) );
					measureACLs = this.getACLs( (String) context.evaluate( context.compile( measureExpr.getScriptId( ),
									null,
									0,
									measureExpr.getText( ) ) ) );
				}
				// Each measure gets a holder, even one whose ACL list is empty.
				this.addToACL( acls, measureACLs );
				cubeHolder.addMeasure( new MeasureACLHolder( measure.getName( ),
						measureACLs,
						acls ) );					
			}
		}
	}
	
	/**
	 * Adds each not yet known ACL with the next free index.
	 */
	private void addToACL( Map<String, Integer> acls, List<String> tobeAdded )
	{
		// Indexes follow first-seen order, starting at the current size: with {ADMIN=0} and input
		// [SALES, ADMIN, HR], the map becomes ADMIN=0, SALES=1, HR=2.
		for ( String acl : tobeAdded )
		{
			if ( !acls.containsKey( acl ) )
			{
				int size = acls.size( );
				acls.put( acl, size );
			}
		}
	}
	
	/**
	 * Splits a comma separated ACL value into upper-case entries, skipping
	 * blank ones.
	 */
	private List<String> getACLs( String aclValue )
	{
		List<String> result = new ArrayList<String>( );
		if ( aclValue == null )
			return result;
		// For "admin,,sales" the parts are "admin", "" and "sales"; the empty part is dropped,
		// giving [ADMIN, SALES]. Kept parts are upper-cased but not trimmed.
		String[] acls = aclValue.split( "," );
		for ( int i = 0; i < acls.length; i++ )
		{
			if ( acls[i] == null || acls[i].trim( ).length( ) == 0 )
				continue;
			result.add( acls[i].toUpperCase( ) );
		}
		return result;
	}

	
	/**
	 * Saves the collected cube holder and dimension names through ACLUtil in the engine context;
	 * an IOException is rethrown as a DataException.
	 */
	public void end( ) throws BirtException
	{
		try
		{
			if ( this.cubeHolder == null )
				return;
			ACLUtil.saveCubeMetaACLs( this.cubeHolder, this.dimNames,  this.session.getDataSessionContext( )
					.getDataEngineContext( ) );
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}

	}
}
