/*
 * Turns a report-model security model handle into the data engine's SecurityModel.
 * adaptSecurityModel first compiles each rule's expression into a static name-to-expression map.
 * It then folds assignments that share category, column and scope into one handle, and converts
 * each remaining handle, whose rule conditions look their expressions up in that map. The map and
 * the expression adapter are static and shared across calls, and the entry method is synchronized;
 * the private helpers rely on the map filled during the current call.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.security.ISecurityCondition;
import com.obvivio.birt.data.api.security.SecurityAssignment;
import com.obvivio.birt.data.api.security.SecurityAssignment.SecurityScope;
import com.obvivio.birt.data.api.security.SecurityAssignmentUtil;
import com.obvivio.birt.data.api.security.SecurityLogicCondition;
import com.obvivio.birt.data.api.security.SecurityModel;
import com.obvivio.birt.data.api.security.SecurityRuleCondition;
import com.obvivio.birt.report.model.api.ConditionHandle;
import com.obvivio.birt.report.model.api.RuleConditionHandle;
import com.obvivio.birt.report.model.api.SecurityAssignmentHandle;
import com.obvivio.birt.report.model.api.SecurityModelHandle;
import com.obvivio.birt.report.model.api.SecurityRuleHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataModelAdapter;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.util.StringUtil;

public class SecurityModelAdapterUtil
{
	/**rules map for cached.*/
	private static Map<String, IScriptExpression> rules;
	/**data model adapter for expression.*/
	private static DataModelAdapter dmAdapter = null;
	/**
	 * Convert model SecurityModelHandle to SecurityModel
	 * @param smHandle model SecurityModelHandle
	 * @return SecurityModel
	 * @throws BirtException 
	 */
	public static synchronized SecurityModel adaptSecurityModel( SecurityModelHandle smHandle) throws BirtException
	{
		// A null handle yields null, while a handle with no assignments yields a model built with
		// a null list.
		if( null == smHandle )
		{
			return null;
		}
		if( null == smHandle.getAssignments() || smHandle.getAssignments().size() == 0 )
		{
			return new SecurityModel(null);
		}
		List<SecurityAssignment> assignments = new ArrayList<SecurityAssignment>();
		List<SecurityAssignmentHandle> originalAssignments = smHandle.getAssignments();
		
		Map<String,SecurityAssignmentHandle> uniqueAssignments = new HashMap<String,SecurityAssignmentHandle>();
		// Clearing keeps the shared map but drops rules left over from a previously adapted model.
		if(rules != null){
			rules.clear();
		}else{
			rules = new HashMap<String,IScriptExpression>();
		}
		
		if(dmAdapter==null){
			dmAdapter = new DataModelAdapter( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION ));
		}
		
		for( SecurityRuleHandle rule : smHandle.getRules())
		{
			ScriptExpression expr = null;
			// Rules without an expression are not put in the map, so conditions naming them later
			// get null from the lookup.
			if( rule.getExpression() != null ){
				expr = dmAdapter.adaptExpression(rule.getExpression());
				rules.put(rule.getName(), expr);
			}
		}
		//merge all the conditions to a assignment
		for( SecurityAssignmentHandle assignmentHandle : originalAssignments)
		{
			
			SecurityScope scope = adaptScope( assignmentHandle );
			
			// Example: two assignments on the same category and column, both with scope "row",
			// give the same key; the first is kept and the second only contributes conditions.
			String key = SecurityAssignmentUtil.getKey(assignmentHandle.getCategory(), assignmentHandle.getColumn(), scope);
			if( uniqueAssignments.containsKey(key) )
			{
				//merge conditions,ignore expression.
				for (ConditionHandle conditionHandle : assignmentHandle.getConditions())
				{
					try{
						String expr = conditionHandle.getStringProperty("expression");
						// Only conditions with a blank expression property are copied onto the
						// kept handle; those with an expression are skipped.
						if(!StringUtil.isBlank(expr)){
							continue;
						}else{
							uniqueAssignments.get(key).addCondition(conditionHandle);
						}
					}catch( SemanticException se){
						
					}

				}
			}
			else
			{
				uniqueAssignments.put(key, assignmentHandle);
			}
		}
		
		// Output order follows HashMap iteration, not the order of assignments in the design.
		for(SecurityAssignmentHandle assignmentHandle : uniqueAssignments.values() )
		{
			assignments.add( adaptSecurityAssignment(assignmentHandle) );
		}
		return new SecurityModel(assignments);
	}
	/**
	 * Convert an assignment handle to a SecurityAssignment of its scope, row scoped by default.
	 * @param assignmentHandle
	 * @return SecurityAssignment
	 */
	private static SecurityAssignment adaptSecurityAssignment( SecurityAssignmentHandle assignmentHandle )
	{
		SecurityLogicCondition condition = adaptCondition( assignmentHandle.getConditions());
		return new SecurityAssignment( adaptScope( assignmentHandle ), assignmentHandle.getCategory(),assignmentHandle.getColumn(), condition);
	}
	/**
	 * The scope an assignment handle names, row by default.
	 * @param assignmentHandle
	 * @return SecurityScope
	 */
	private static SecurityScope adaptScope( SecurityAssignmentHandle assignmentHandle )
	{
		// Example: "column" maps to COLUMN, while null or an unlisted string such as "cell" stays
		// ROW; the comparisons are case-sensitive.
		SecurityScope scope = SecurityScope.ROW;
		
		if ("row".equals(assignmentHandle.getScope()))
		{
			scope = SecurityScope.ROW;
		}
		else if ("column".equals(assignmentHandle.getScope()))
		{
			scope = SecurityScope.COLUMN;
		}
		else if ("meta".equals(assignmentHandle.getScope()))
		{
			scope = SecurityScope.META;
		}
		else if ("value".equals(assignmentHandle.getScope()))
		{
			scope = SecurityScope.VALUE;
		}
		return scope;
	}
	/**
	 * Collect the rule conditions of the given handles into a logic condition.
	 * @param conditionHandles
	 * @return SecurityLogicCondition
	 */
	private static SecurityLogicCondition adaptCondition( List<ConditionHandle> conditionHandles) {
		List<ISecurityCondition> conditionsAndRules = new ArrayList<ISecurityCondition>();
		// Only RuleConditionHandle instances are kept; other condition kinds are left out of the
		// result.
		for(ConditionHandle conditionHandle : conditionHandles){
			if(conditionHandle instanceof RuleConditionHandle){
				conditionsAndRules.add(adaptRuleCondition((RuleConditionHandle)conditionHandle) );
			}
		}
		return new SecurityLogicCondition(conditionsAndRules);
	}
	private static SecurityRuleCondition adaptRuleCondition(RuleConditionHandle ruleConditionHandle){
		// Reads the static map filled by adaptSecurityModel; a name absent from it gives a
		// condition holding null.
		return new SecurityRuleCondition(rules.get(ruleConditionHandle.getRuleName()));
	}
	
}
