/*
 * Holds the ACL names of a level, an optional ACL expression, and the member holders added to it.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * The ACLs of a level, its member ACL expression and the ACLs of its members.
 */
public class LevelACLHolder extends ACLHolder
{

	/**
	 * Null until set; ACLUtil does not write it, only the level's name, ACL indexes and members.
	 */
	private IScriptExpression aclExpression;
	private List<MemberACLHolder> members = new ArrayList<MemberACLHolder>( );

	public LevelACLHolder( String name, List<String> aclNames,
			Map<String, Integer> allACLs )
	{
		super( name, aclNames, allACLs );
	}

	public IScriptExpression getACLExpression( )
	{
		return aclExpression;
	}

	public void setACLExpression( IScriptExpression aclExpression )
	{
		this.aclExpression = aclExpression;
	}

	/**
	 * Members keep insertion order, which is the order ACLUtil writes them, after the member
	 * count.
	 */
	public void addMemberACLHolder( MemberACLHolder member )
	{
		members.add( member );
	}

	public List<MemberACLHolder> getMembers( )
	{
		return members;
	}
}
