package com.adventnet.ncm.api.impl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler{

	private static final Logger LOGGER= Logger.getLogger(ComplianceRESTApiModule.class.getName());

public void associateToPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
	String msgKey = "ncm.addCompliancePolicyAssocaitedSuccess";
	
	boolean isSuccessMsg = true;
	String successString ="";
	Map result = new HashMap();
        try {
        	List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
    		// The request is refused only when a role list exists and lacks FullAccessAdmin. A
    		// null role list passes.
    		if(role !=null && !role.contains("FullAccessAdmin")) {
            	result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction"));
            	result.put("isSuccess", false);
                params.resp.sendMapResponse(params, result);
                return;
    		}
        	String ruleGrpIdStr = params.request.getParameter("COMPRULEGROUP_IDS");
		    List<Long> ruleGrpIds = null;
		    if(ruleGrpIdStr != null && !ruleGrpIdStr.equalsIgnoreCase("")){
		    	ruleGrpIds = RESTApiQueryUtil.getInstance().getAsLongList(ruleGrpIdStr);
		    }

		    String policyIds = params.request.getParameter("COMPPOLICY_IDS");
		    List<Long> policyIdsList = null;
		    if(policyIds != null && !policyIds.equalsIgnoreCase("")){
		    	policyIdsList = RESTApiQueryUtil.getInstance().getAsLongList(policyIds);
		    }

		    Boolean createNew = Boolean.valueOf(params.request.getParameter("CREATE_NEW"));

		    if(createNew){
		    	HashMap tmap = new HashMap();
		    	tmap.put("UserName", params.csUName);

		    	Map paramMap = params.request.getParameterMap();
		    	Iterator iter = paramMap.entrySet().iterator();

		    	while(iter.hasNext()){

		    		// Only the first value of each parameter is kept. COMPRULEGROUP_ID is then
		    		// replaced with the parsed list, and a COMPPOLICY_ID parameter makes
		    		// addCompPolicy edit rather than add.
		    		Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iter.next();
		    		String key = entry.getKey();
		    		String value = entry.getValue()[0];
		    		tmap.put(key, value);
		    		LOGGER.log(Level.SEVERE,"Key :" +key + " Value :" + value);
		    	}

		    	tmap.put("COMPRULEGROUP_ID",ruleGrpIds);
		    	Map resultMap = addCompPolicy(tmap);
		    	// isSuccess is always set by addCompPolicy. Its own response is sent when it
		    	// failed or when there are no policies to associate. Otherwise its message is kept
		    	// as a prefix for the final one.
		    	if(!(Boolean) resultMap.get("isSuccess") || policyIdsList == null || policyIdsList.size() == 0){
		    		params.resp.sendMapResponse(params, resultMap);
		    		return;
		    	}
		    	successString = (String)resultMap.get( "statusMsg")+ ". ";
		    }
		    if(policyIdsList != null && policyIdsList.size() > 0){
		    	for (int i = 0; i < policyIdsList.size(); i++) {
		    		DataObject compPolicyDO = getPolicyData(new Long(policyIdsList.get(i)));
		    		LOGGER.finest("Existing Policy DO : "+compPolicyDO);
		    		Row compPolicyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
		    		List<Long> newRGList = new ArrayList<Long>();
		    		// COMPRULEGROUP_IDS must be given whenever COMPPOLICY_IDS is. A null list
		    		// throws here, which lands in the catch and marks the transaction for
		    		// rollback.
		    		newRGList.addAll(ruleGrpIds);

		        	Iterator policyRGMapItr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
	        		Row policyRGMapRow = null;
	        		Long rgId = null;

	        		while(policyRGMapItr.hasNext()) {
	        			policyRGMapRow = (Row) policyRGMapItr.next();
	        			rgId = (Long) policyRGMapRow.get("COMPRULEGROUP_ID");
	        			if(newRGList.contains(rgId)){
		    				// rgId is a Long, so remove(Object) runs and drops the matching value,
		    				// not an index. Example: existing 7, requested [5, 7, 9]: only 5 and 9
		    				// get new rows. Existing mappings are never removed on this path.
		    				newRGList.remove(rgId);
		    			}
	        		}

		    		for (Long nrGroup : newRGList) {
		    			policyRGMapRow = new Row("NCMPolicyToRuleGrpMap");
		    			policyRGMapRow.set("COMPPOLICY_ID",compPolicyRow.get("COMPPOLICY_ID"));
		    			policyRGMapRow.set("COMPRULEGROUP_ID", nrGroup);
		    			compPolicyDO.addRow(policyRGMapRow);
		    		}
		    		LOGGER.finest("Policy DO to be updated "+compPolicyDO);
		    		NCMLookupUtil.getInstance().getPersistence().update(compPolicyDO);
				}
		    }

		    boolean association=true;

		    // A missing forceUpdate keeps association true. Boolean.valueOf yields true only for
		    // "true" in any case, so any other value also keeps it.
		    if(params.request.getParameter("forceUpdate") != null)
		    {
		    	association=!Boolean.valueOf(params.request.getParameter("forceUpdate"));
		    }

		    if(!association)
		    {
		    	// Only the first rule group is detached. Every policy mapped to it but not listed
		    	// in COMPPOLICY_IDS loses that mapping and is stamped with the current user.
		    	// COMPRULEGROUP_IDS must hold at least one ID when forceUpdate is "true".
		    	DataObject ruleGDO = getRuleGroupPolicyData(new Long(ruleGrpIds.get(0)));
		    	Iterator ruleGrpRulMapItr = ruleGDO.getRows("NCMPolicyToRuleGrpMap");
		    	Row rulepolicyRuleGMapRow = null;
		    	while(ruleGrpRulMapItr.hasNext())
		    	{
		    		rulepolicyRuleGMapRow = (Row)ruleGrpRulMapItr.next();
		    		Long policyId = (Long) rulepolicyRuleGMapRow.get("COMPPOLICY_ID");
		    		if(policyIdsList == null || !policyIdsList.contains(policyId))
		    		{
		    			Row comppolicyRow = ruleGDO.getRow("NCMCompliancePolicy",new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),policyId,0)); 
		    			comppolicyRow.set("LAST_MODIFIED_BY", params.csUName);
		    			ruleGDO.updateRow(comppolicyRow);
		    			ruleGrpRulMapItr.remove();
		    		}
		    	}
		    	NCMLookupUtil.getInstance().getPersistence().update(ruleGDO);
		    }

		 }   catch(Exception e){
      	LOGGER.log(Level.SEVERE, "Exception while adding/editing compliance policy", e);
      	msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
      	isSuccessMsg = false;
      	NCMClientUtil.markTransactionForRollback();
      }
		
		// After a failure the status can still begin with the add message from addCompPolicy.
		result.put("statusMsg", successString+I18N.getMsg(msgKey));
    	result.put("isSuccess", isSuccessMsg);
        params.resp.sendMapResponse(params, result);
      return;
}



public Map addCompPolicy(HashMap map) throws Exception{
	HashMap result = new HashMap();
  	String msgKey = "ncm.addCompliancePolicySuccess";
  	boolean isSuccessMsg = true;
  	String policyName = (String)map.get("COMPPOLICY_NAME");
	// The name is trimmed outside the try, so a missing COMPPOLICY_NAME throws to the caller
	// without a rollback mark or a status map.
	policyName  = policyName.trim();
	String loginName = (String)map.get("UserName");
	try
	{	
		// Demo users get an early failure message, formatted without the policy name.
		if(NCMClientUtil.isDemo(loginName)){
			result.put("statusMsg", I18N.getMsg("js.commonstr.SettingsModelAlert9"));
	    	result.put("isSuccess", false);
	        return result;
		}
		String descr = (String)map.get("COMPPOLICY_DESCR");
		descr  = descr.trim();
		String configType = (String)map.get("CONFIG_TYPE");
		String complianceCriteria = (String)map.get("COMP_CRITERIA");
		String policyId = (String) map.get("COMPPOLICY_ID");

		// A COMPPOLICY_ID in the map selects edit. Editing never changes the name and skips the
		// uniqueness check.
		if(policyId!=null)
		{
			msgKey = "ncm.editCompliancePolicySuccess";
			LOGGER.finest("Editing existing policy "+policyName);
			DataObject compPolicyDO = getPolicyData(new Long(policyId));
			LOGGER.finest("Existing Policy DO : "+compPolicyDO);
			Row compPolicyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
			compPolicyRow.set("DESCRIPTION", descr);
			compPolicyRow.set("CONFIG_TYPE", configType);
			compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
			compPolicyRow.set("LAST_MODIFIED_BY",loginName);
			compPolicyDO.updateRow(compPolicyRow);
			List<Long> newRGList = (List<Long>) map.get("COMPRULEGROUP_ID");

			Iterator policyRGMapItr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
			Row policyRGMapRow = null;
			Long rgId = null;

			while(policyRGMapItr.hasNext()) {
				policyRGMapRow = (Row) policyRGMapItr.next();
				rgId = (Long) policyRGMapRow.get("COMPRULEGROUP_ID");
				if(newRGList.contains(rgId)) {
					// newRGList is the caller's own list and is shrunk in place. associateToPolicy
					// passes its ruleGrpIds here and reads that same list again afterwards. Each
					// entry already mapped is dropped from the list, and each existing mapping not
					// in it is removed through the iterator. Example: existing 7 and 11, requested
					// [5, 7, 9]: 11 is removed, 7 is kept, 5 and 9 are added below.
					newRGList.remove(rgId);
				}
				else{
					policyRGMapItr.remove();
				}
			}

			for (Long nrGroup : newRGList) {
				policyRGMapRow = new Row("NCMPolicyToRuleGrpMap");
				policyRGMapRow.set("COMPPOLICY_ID",compPolicyRow.get("COMPPOLICY_ID"));
				policyRGMapRow.set("COMPRULEGROUP_ID", nrGroup);
				compPolicyDO.addRow(policyRGMapRow);
			}
			LOGGER.finest("Policy DO to be updated "+compPolicyDO);
			NCMLookupUtil.getInstance().getPersistence().update(compPolicyDO);
			// A failed grid notification is only logged. It does not fail the edit or mark a
			// rollback.
			try{
				List array = new ArrayList();
				Map gridRow = new HashMap();
				gridRow.put("id",policyId);
				Map columns = new HashMap();
				columns.put("NCMCompliancePolicy__DESCRIPTION", descr);
				columns.put("NCMCompliancePolicy__CONFIG_TYPE", configType);
				columns.put("NCMCompliancePolicy__LAST_MODIFIED_BY",loginName);
				gridRow.put("columns", columns);
				array.add(gridRow);
				Map obj = new HashMap();
				obj.put("data", array);
				NCMPushNotificationUtil.getInstance().alertInstantlyNCMGrid(obj,"NCMCompliancePolicy");
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error due to , ", e);
			}
		}
		else
		{
			// Names are unique only on add. A duplicate writes nothing and returns the
			// duplicate-name message.
			boolean uniqueFlag = RESTApiQueryUtil.getInstance().isUniqueColumn("NCMCompliancePolicy", "COMPPOLICY_NAME", policyName);
			if(uniqueFlag) {
				LOGGER.finest("Adding new Policy " + policyName);
				DataObject dObj = NCMLookupUtil.getInstance().getPersistence().constructDataObject();
				Row compPolicyRow = new Row("NCMCompliancePolicy");
				compPolicyRow.set("COMPPOLICY_NAME", policyName);
				compPolicyRow.set("DESCRIPTION", descr);
				compPolicyRow.set("CONFIG_TYPE", configType);
				compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
				compPolicyRow.set("CREATED_BY", loginName);
				compPolicyRow.set("LAST_MODIFIED_BY", loginName);
				dObj.addRow(compPolicyRow);

				List<Long> ruleGrpIds = (List<Long>) map.get("COMPRULEGROUP_ID");
				Row policyRuleGrpMapRow = null;

				for (Long grpId : ruleGrpIds) {
					policyRuleGrpMapRow = new Row("NCMPolicyToRuleGrpMap");
					policyRuleGrpMapRow.set("COMPPOLICY_ID", compPolicyRow.get("COMPPOLICY_ID"));
					policyRuleGrpMapRow.set("COMPRULEGROUP_ID", grpId);
					dObj.addRow(policyRuleGrpMapRow);
				}

				LOGGER.finest("New Compliance Policy DO " + dObj);
				NCMLookupUtil.getInstance().getPersistence().add(dObj);
				result.put("NEW_POLICY_ID",dObj.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_ID"));

				NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMCompliancePolicy", true);
			}
			else {
				msgKey = "webclient.ncm.compliane.validatePolicy.DulplicateNamealert";
				isSuccessMsg = false;
			}
		}
	}
	catch(Exception e)
	{
		LOGGER.log(Level.SEVERE, "Exception while adding/editing compliance policy", e);
		msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		isSuccessMsg = false;
		NCMClientUtil.markTransactionForRollback();
	}

  	result.put("statusMsg", I18N.getMsg(msgKey, new Object[]{policyName}));
  	result.put("isSuccess", isSuccessMsg);
    return result;
}

/**
 * Loads the policy together with its rule-group mapping rows, so the mappings can be edited and
 * updated as one DataObject.
 */
private DataObject getPolicyData(Long compPolicyId) throws Exception {
	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
	queryImpl.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));

	Join join = new Join("NCMCompliancePolicy", "NCMPolicyToRuleGrpMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, 1);
	queryImpl.addJoin(join);

	Criteria criteria = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),compPolicyId,0);
	queryImpl.setCriteria(criteria);
	return NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
}


public void deleteCompPolicy(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
	HashMap tMap = new HashMap();
	HashMap result = new HashMap();
	String msgKey = "ncm.deletePolicySuccess";
	String msgData = null;
	boolean isSuccessMsg = true;
	List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
	if(role !=null && !role.contains("FullAccessAdmin")) {
		result.put("statusMsg", I18N.getMsg("ncm.AuthorizationRestriction"));
		result.put("isSuccess", false);
		params.resp.sendMapResponse(params, result);
		return;
	}
	String policyIdsStr = params.request.getParameter("COMP_POLICYIDS");
	// When COMP_POLICYIDS is absent or empty, nothing is written to the response.
	if (policyIdsStr != null && !policyIdsStr.equalsIgnoreCase("")) {
		try {
			if(NCMClientUtil.isDemo(params.csUName)){
				msgKey = "js.commonstr.SettingsModelAlert9";
				isSuccessMsg = false;
			}
			else{
				Long ruleGrpIds[] = RESTApiQueryUtil.getInstance().getAsLongArray(policyIdsStr);
				// Holds the policy IDs parsed from COMP_POLICYIDS. A non-null msgData means some
				// policies are in use, and their names fill the message.
				msgData = deletePolicies(ruleGrpIds);
				if(msgData != null){
					msgKey = "ncm.deleteUsedPoliciesFailure";
					isSuccessMsg = false;
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Advanced filter is not well formatted", e);
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		if (msgData == null) {
			result.put("statusMsg", I18N.getMsg(msgKey));
		} else {
			result.put("statusMsg",
					I18N.getMsg(msgKey, new Object[] { msgData }));
		}
		result.put("isSuccess", isSuccessMsg);
		params.resp.sendMapResponse(params, result);

		return;
	}

}


/** method to delete compliance policies
 * @param policyIds
 * @return names of the policies still in use, or null when the deletion was done
 * @throws Exception
 */
private String deletePolicies(Long[] policyIds) throws Exception{

	int len = policyIds.length;
	long[] policyIdArray = new long[len];

	for(int i = 0; i < len; i++){
		// A null element in policyIds throws when unboxed.
		policyIdArray[i] = new Long( policyIds[i]);
	}

	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));
	queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
	queryImpl.addSelectColumn(new Column("NCMPolicyResourceMap", "*"));
	queryImpl.addSelectColumn(new Column("NCMPolicyDGMap", "*"));
	queryImpl.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"));
	queryImpl.addSelectColumn(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"));

	Join join = new Join("NCMCompliancePolicy", "NCMPolicyResourceMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, 1);
	queryImpl.addJoin(join);

	join = new Join("NCMCompliancePolicy", "NCMPolicyDGMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, 1);
	queryImpl.addJoin(join);

	join = new Join("NCMCompliancePolicy", "NCMResourcePolicyMap",new String[] { "COMPPOLICY_ID" }, 
			new String[] { "COMPPOLICY_ID" }, 1);
	queryImpl.addJoin(join);

	Criteria cri = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"),policyIdArray, 8);
	queryImpl.setCriteria(cri);
	DataObject dObj = persistence.get(queryImpl);
	LOGGER.finest("Policies mapped DO : "+dObj);

	// If any selected policy has a resource or device group mapping, nothing is deleted for any of
	// them. The names built from dObj are returned instead.
	boolean isPolicyUsed = 
			dObj.containsTable("NCMPolicyResourceMap") ||
			dObj.containsTable("NCMPolicyDGMap");
	LOGGER.finest("isPolicyUsed : "+isPolicyUsed);

	if(isPolicyUsed){

		String usedPolicyNames = getCompPolicyNames(dObj);

		return usedPolicyNames;
	}

	Iterator resPolicyMapItr = dObj.getRows("NCMResourcePolicyMap");

	ArrayList runtimePolicyList = new ArrayList();
	Long policyId = null;
	// Collects each policy ID with runtime resource rows once, however many such rows it has.
	while(resPolicyMapItr.hasNext()){
		policyId = (Long) ((Row) resPolicyMapItr.next()).get("COMPPOLICY_ID");
		if(!runtimePolicyList.contains(policyId)){
			runtimePolicyList.add(policyId);
		}
	}
	LOGGER.finest("Policies with runtime data : "+runtimePolicyList);

	/** Step 1 : delete policies with no data in runtime **/

	int size = runtimePolicyList.size();
	long[] runtimePolicyArr = new long[size];
	for(int i = 0; i < size; i++){
		runtimePolicyArr[i] = (Long) runtimePolicyList.get(i);
	}

	Column compPolicyIdCol = new Column("NCMCompliancePolicy", "COMPPOLICY_ID");

	// Example: IDs 3, 4, 5 with runtime rows only for 4: rows 3 and 5 are deleted, and 4 is marked
	// below with its rule-group mappings removed.
	cri = new Criteria(compPolicyIdCol, runtimePolicyArr, 9);
	dObj.deleteRows("NCMCompliancePolicy", cri);

	/** Step 2 : Mark policies for deletion **/

	cri = new Criteria(compPolicyIdCol, runtimePolicyArr, 8);

	Iterator compPolicyItr = dObj.getRows("NCMCompliancePolicy", cri);
	Boolean mfdStatus = Boolean.TRUE;
	Row compPolicyRow = null;

	while(compPolicyItr.hasNext()){
		compPolicyRow = (Row) compPolicyItr.next();
		compPolicyRow.set("MARKED_FOR_DELETE", mfdStatus);
		dObj.updateRow(compPolicyRow);
	}

	/** Step 3 : Delete mappings of policies **/

	Criteria delCri = new Criteria(new Column("NCMPolicyToRuleGrpMap",
			"COMPPOLICY_ID"), runtimePolicyArr, 8);

	// This delete runs at once, before dObj is written by the update below. It removes only the
	// rule-group mappings of the policies being marked.
	persistence.delete(delCri);

	LOGGER.finest("DO to be updated : "+dObj);
	persistence.update(dObj);

	NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMCompliancePolicy", true);
	// null tells deleteCompPolicy that deletion went through.
	return null;
}

}
