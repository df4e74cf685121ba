/*
 * Tests that adaptSecurityModel turns a security model handle into a SecurityModel, merging
 * assignments that share category, column and scope. It also checks that a null handle gives null
 * and an empty handle gives no assignments.
 */
package com.obvivio.birt.data.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.birt.report.model.api.Expression;
import org.junit.Test;

import com.obvivio.birt.data.api.security.ISecurityCondition;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.api.security.SecurityRuleCondition;
import com.obvivio.birt.data.test.DerbyFixture;
import com.obvivio.birt.report.model.api.ConditionHandle;
import com.obvivio.birt.report.model.api.RuleConditionHandle;
import com.obvivio.birt.report.model.api.SecurityAssignmentHandle;
import com.obvivio.birt.report.model.api.SecurityModelHandle;
import com.obvivio.birt.report.model.api.SecurityRuleHandle;

public class SecurityModelAdapterUtilTest
{

	@Test
	public void assignmentsOfTheSameColumnAreMerged( ) throws Exception
	{
		DerbyFixture.startBirt( );
		SecurityModelHandle model = new SecurityModelHandle( );
		model.getRules( ).add( new SecurityRuleHandle( "east",
				new Expression( "row[\"REGION\"] == 'east'", "javascript" ) ) );
		model.getRules( ).add( new SecurityRuleHandle( "cheap",
				new Expression( "row[\"PRICE\"] < 10", "javascript" ) ) );
		// first and second share category, column and scope, so their conditions should merge into
		// one assignment. other differs in column and scope and stays separate.
		SecurityAssignmentHandle first = new SecurityAssignmentHandle( "Sales", "REGION", "row" );
		first.addCondition( new RuleConditionHandle( "east" ) );
		SecurityAssignmentHandle second = new SecurityAssignmentHandle( "Sales", "REGION", "row" );
		second.addCondition( new RuleConditionHandle( "cheap" ) );
		// This plain "true" condition is absent from the expected list, and every condition read
		// below is cast to SecurityRuleCondition.
		second.addCondition( new ConditionHandle( "true" ) );
		SecurityAssignmentHandle other = new SecurityAssignmentHandle( "Sales", "PRICE", "column" );
		other.addCondition( new RuleConditionHandle( "cheap" ) );
		model.getAssignments( ).add( first );
		model.getAssignments( ).add( second );
		model.getAssignments( ).add( other );

		SecurityModel adapted = SecurityModelAdapterUtil.adaptSecurityModel( model );

		Map<String, List<String>> byColumn = new TreeMap<String, List<String>>( );
		for ( SecurityAssignment assignment : adapted.getAssignments( ) )
		{
			assertEquals( "Sales", assignment.getCategory( ) );
			List<String> rules = new ArrayList<String>( );
			for ( ISecurityCondition condition : assignment.getCondition( )
					.getConditions( ) )
				rules.add( ( (SecurityRuleCondition) condition ).getExpression( )
						.getText( ) );
			// Keyed by column and scope, and the scope comes back upper case, row as ROW. The
			// TreeMap puts PRICE before REGION, so the expected string is fixed.
			byColumn.put( assignment.getColumn( ) + " " + assignment.getScope( ), rules );
		}
		// Rule names are replaced by their rules' expressions, kept in the order the conditions
		// were added: east, then cheap.
		assertEquals( "{PRICE COLUMN=[row[\"PRICE\"] < 10], REGION ROW=[row[\"REGION\"] == 'east', row[\"PRICE\"] < 10]}",
				byColumn.toString( ) );
	}

	@Test
	public void nullAndEmptyModels( ) throws Exception
	{
		assertNull( SecurityModelAdapterUtil.adaptSecurityModel( null ) );
		assertTrue( SecurityModelAdapterUtil.adaptSecurityModel( new SecurityModelHandle( ) )
				.getAssignments( )
				.isEmpty( ) );
	}
}
