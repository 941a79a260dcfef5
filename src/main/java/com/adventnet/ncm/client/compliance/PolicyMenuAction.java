/*
 * Handles the compliance menu's delete requests for rules, rule groups and policies. executeInTxn
 * picks a helper from the ACTION_TYPE parameter. Each helper loads the selected records and their
 * mapping tables in one left-joined query. If any selected record is still referenced by a
 * blocking mapping table, the helper changes nothing for the whole batch. Otherwise it deletes
 * records that have no runtime rows and only flags the rest as MARKED_FOR_DELETE. A helper returns
 * null on success, or a comma-joined list of the blocking names, which becomes the argument of a
 * failure message shown on the root view.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PolicyMenuAction extends TxnAction implements WebConstants {
    
    private static Logger logger = Logger.getLogger (PolicyMenuAction.class.getName ());
    /**
     * Looked up once per instance in the constructor. If that lookup fails it stays null, so every
     * delete throws and executeInTxn takes its rollback path.
     */
    private Persistence persistence = null;
  
    public PolicyMenuAction () {
        try {
	    persistence = NCMLookupUtil.getInstance ().getPersistence ();
        }
        catch (Exception e) {
	    logger.log (Level.SEVERE, "Exception while initializing PolicyMenuAction", e);
	}
    }

    /**
     * Every path ends by forwarding to the root view URL. An exception from a helper is caught
     * here, marks the transaction for rollback and turns the message into a failure.
     */
    public ActionForward executeInTxn (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String          msgKey = "";
        boolean     	isSuccessMsg = true;
        String      	msgData = null;
        
        try {
            // Demo users get a restriction notice and are sent back before ACTION_TYPE is read, so
            // nothing is changed for them.
            if (NCMClientUtil.isDemo(request.getUserPrincipal ().getName ())) {
		NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
            }

            String action_type = request.getParameter ("ACTION_TYPE");
            logger.finest ("In PolicyMenuAction, actionType : " + action_type);
        
            // ACTION_TYPE must be present, because a null value throws here and takes the rollback
            // path. Types other than the three deletes do no work.
            if (action_type.equals ("COMPRULE_DELETE")) {

                msgKey = "ncm.deleteCompRuleSuccess";
                String[] ruleIds = request.getParameterValues ("COMPRULE_ID");
 
                // A non-null result means nothing was deleted. The blocking names are passed as
                // the message argument under a failure key.
                msgData = deleteRules (ruleIds);
                if (msgData != null) {
                    msgKey = "ncm.deleteUsedCompRulesFailure";
                    isSuccessMsg = false;
                }
            }
            else if (action_type.equals ("COMPRULEGROUP_DELETE")) {

                msgKey = "ncm.deleteRuleGroupSuccess";
                String[] ruleGrpIds = request.getParameterValues ("COMPRULEGROUP_ID");

                msgData = deleteRuleGroups (ruleGrpIds);
                if (msgData != null) {
                    msgKey = "ncm.deleteUsedRuleGroupsFailure";
                    isSuccessMsg = false;
                }
            }
            else if (action_type.equals ("COMPPOLICY_DELETE")) {

		msgKey = "ncm.deletePolicySuccess";
		String[] policyIds = request.getParameterValues ("COMPPOLICY_ID");

		msgData = deletePolicies (policyIds);
		if (msgData != null) {
		    msgKey = "ncm.deleteUsedPoliciesFailure";
		    isSuccessMsg = false;
		}
            }
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in PolicyMenuAction", e);
	    isSuccessMsg = false;
	    // Derives the failure key from whichever success key was chosen before the exception. The
	    // rollback also covers direct persistence deletes a helper already issued.
	    msgKey = NCMClientUtil.removeSuccessWithFailure (msgKey);
	    NCMClientUtil.markTransactionForRollback ();
	}

	if (msgData == null) {
	    NCMClientUtil.addMsg (msgKey, isSuccessMsg, request);
	}
        else {
	    NCMClientUtil.addMsg (msgKey, new String[] {msgData}, isSuccessMsg, request);
	}
	return new ActionForward (WebViewAPI.getRootViewURL (request));
    }
    
    /**
     * Takes the COMPRULE_ID request values. A null array or a non-numeric id throws, and the
     * caller's rollback path handles it.
     */
    private String deleteRules (String[] ruleIds) throws Exception {
   
	int len = ruleIds.length;
        long[] ruleIdArray = new long[len];
        for (int i = 0; i < len; i++) {
	    ruleIdArray[i] = new Long (ruleIds[i]).longValue ();
	}
    
	SelectQuery queryImpl = new SelectQueryImpl (new Table ("NCMComplianceRule"));
	queryImpl.addSelectColumn (new Column ("NCMComplianceRule", "COMPRULE_ID"));
	queryImpl.addSelectColumn (new Column ("NCMComplianceRule", "COMPRULE_NAME"));
	queryImpl.addSelectColumn (new Column ("NCMComplianceRule", "MARKED_FOR_DELETE"));
	// Left joins keep rules that have no group or runtime mapping in the result, so an absent
	// mapping row means the rule is free.
	queryImpl.addSelectColumn (new Column ("NCMRuleGroupToRuleMap", "*"));
	queryImpl.addSelectColumn (new Column ("NCMResourceRuleMap", "RESOURCE_RULE_ID"));
	queryImpl.addSelectColumn (new Column ("NCMResourceRuleMap", "COMPRULE_ID"));
     
	Join join = new Join ("NCMComplianceRule", "NCMRuleGroupToRuleMap", new String [] {"COMPRULE_ID"}, new String [] {"COMPRULE_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	join = new Join ("NCMComplianceRule", "NCMResourceRuleMap", new String [] {"COMPRULE_ID"}, new String [] {"COMPRULE_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	Criteria cri = new Criteria (new Column ("NCMComplianceRule", "COMPRULE_ID"), ruleIdArray, QueryConstants.IN);             
	queryImpl.setCriteria (cri);

	// One fetch brings the rules and all their mapping rows together, so the checks below need no
	// further queries.
	DataObject dObj = persistence.get (queryImpl);
	logger.finest ("Rule DO : "+dObj);

	// A group mapping on any one selected rule blocks the whole batch. Deletions are applied only
	// when no such mapping exists.
	if (!dObj.containsTable ("NCMRuleGroupToRuleMap")) {

            // Rules to be deleted physically lies in dObj
            
	    Iterator resRuleMapItr = dObj.getRows ("NCMResourceRuleMap");

	    // Distinct ids of rules that have NCMResourceRuleMap rows. A rule can have several such
	    // rows, so each id is added once.
	    ArrayList runtimeRulesList = new ArrayList ();
	    Long ruleId = null;
	    while (resRuleMapItr.hasNext ()) {
	        ruleId = (Long)((Row)resRuleMapItr.next ()).get ("COMPRULE_ID");
		if (!runtimeRulesList.contains (ruleId)) {
		    runtimeRulesList.add (ruleId);
		}
	    }

	    logger.finest ("Rules with runtime data : "+runtimeRulesList);
      
	    int size = runtimeRulesList.size ();
	    long[] runtimeRulesArr = new long[size];

	    for (int i = 0; i < size; i++) {
	        runtimeRulesArr[i] = ((Long)runtimeRulesList.get (i)).longValue ();
	    }
	   
	    Column compRuleIdCol = new Column ("NCMComplianceRule", "COMPRULE_ID");
	    // Example: selected ids 5, 7 and 9, with runtime rows only for 7. Rows 5 and 9 are removed
	    // from the DataObject here. Rule 7 keeps its row, and the loop below sets its
	    // MARKED_FOR_DELETE to true.
	    cri = new Criteria (compRuleIdCol, runtimeRulesArr, QueryConstants.NOT_IN);

	    dObj.deleteRows ("NCMComplianceRule", cri);

            cri = new Criteria (compRuleIdCol, runtimeRulesArr, QueryConstants.IN);

	    Iterator compRuleItr = dObj.getRows ("NCMComplianceRule", cri);
	    Boolean mfdStatus = new Boolean ("true");
	    Row compRuleRow = null;

	    while (compRuleItr.hasNext ()) {
	    	compRuleRow = (Row)compRuleItr.next ();
		compRuleRow.set ("MARKED_FOR_DELETE", mfdStatus);
		dObj.updateRow (compRuleRow);
	    }

	    logger.finest ("DO to be updated : "+dObj);
	    // Writes both the row deletions and the flag updates recorded in the DataObject in one
	    // call.
	    persistence.update (dObj);

            return null;
	}

	String usedRuleNames = getCompRuleNames (dObj);
	return usedRuleNames;
    }
    
    /**
     * Builds the names of rules referenced by the group map, for the failure message. Each map row
     * is matched to its rule row in the same DataObject.
     */
    private String getCompRuleNames (DataObject dObj) throws Exception {

	Iterator itr = dObj.getRows ("NCMRuleGroupToRuleMap");

	String compRuleName = null;
	Row ruleGrpRuleMapRow = null, compRuleRow = null;
	String usedRuleNames = null, ruleName = null;

	while (itr.hasNext ()) {
            ruleGrpRuleMapRow = (Row)itr.next ();
	    compRuleRow = dObj.getRow ("NCMComplianceRule", ruleGrpRuleMapRow);
	    ruleName = (String)compRuleRow.get ("COMPRULE_NAME");

            if (usedRuleNames != null) {
		// Wrapping both sides in commas matches whole names only. With the list "acl,ntp", adding
		// "nt" searches ",nt," in ",acl,ntp,", finds nothing and appends. Adding "ntp" again is
		// skipped.
		if (("," + usedRuleNames + ",").indexOf ("," + ruleName + ",") == -1) {
		    usedRuleNames += ","+ruleName;
		}
	    }
            else {
		usedRuleNames = ruleName;
	    }
	}
	return usedRuleNames;
    }
    
    /**
     * Same flow as deleteRules, one level up. Groups referenced by NCMPolicyToRuleGrpMap block the
     * batch, and the others are deleted or flagged depending on NCMResourceRGroupMap rows.
     */
    private String deleteRuleGroups (String[] ruleGrpIds) throws Exception {
      
	int len = ruleGrpIds.length;
	long[] ruleGrpIdArray = new long[len];
        for (int i = 0; i < len; i++) {
	    ruleGrpIdArray[i] = new Long (ruleGrpIds[i]).longValue ();
	}

	SelectQuery queryImpl = new SelectQueryImpl (new Table ("NCMCompRuleGroup"));
	queryImpl.addSelectColumn (new Column ("NCMCompRuleGroup", "COMPRULEGROUP_ID"));
	queryImpl.addSelectColumn (new Column ("NCMCompRuleGroup", "COMPRULEGROUP_NAME"));
	queryImpl.addSelectColumn (new Column ("NCMCompRuleGroup", "MARKED_FOR_DELETE"));
	queryImpl.addSelectColumn (new Column ("NCMPolicyToRuleGrpMap", "*"));
	queryImpl.addSelectColumn (new Column ("NCMResourceRGroupMap", "RESOURCE_RULEGROUP_ID"));
	queryImpl.addSelectColumn (new Column ("NCMResourceRGroupMap", "COMPRULEGROUP_ID"));
     
	Join join = new Join ("NCMCompRuleGroup", "NCMPolicyToRuleGrpMap", new String [] {"COMPRULEGROUP_ID"}, new String [] {"COMPRULEGROUP_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	join = new Join ("NCMCompRuleGroup", "NCMResourceRGroupMap", new String [] {"COMPRULEGROUP_ID"}, new String [] {"COMPRULEGROUP_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	Criteria cri = new Criteria (new Column ("NCMCompRuleGroup", "COMPRULEGROUP_ID"), ruleGrpIdArray, QueryConstants.IN);             
	queryImpl.setCriteria (cri);

	DataObject dObj = persistence.get (queryImpl);
	logger.finest ("Rule Group DO : "+dObj);

	if (!dObj.containsTable ("NCMPolicyToRuleGrpMap")) {

            // Rule Groups to be deleted physically lies in dObj

  	    Iterator resRGrpMapItr = dObj.getRows ("NCMResourceRGroupMap");

            ArrayList runtimeRGList = new ArrayList ();
	    Long ruleGrpId = null;        

	    while (resRGrpMapItr.hasNext ()) {
	        ruleGrpId = (Long)((Row)resRGrpMapItr.next ()).get ("COMPRULEGROUP_ID");
		if (!runtimeRGList.contains (ruleGrpId)) {
		    runtimeRGList.add (ruleGrpId);
		}
	    }
            
	    logger.finest ("Rule Groups with runtime data : "+runtimeRGList);

	    int size = runtimeRGList.size ();
	    long[] runtimeRGArr = new long[size];

	    for (int i = 0; i < size; i++) {
	        runtimeRGArr[i] = ((Long)runtimeRGList.get (i)).longValue ();
	    }
	   
	    Column compRuleGrpIdCol = new Column ("NCMCompRuleGroup", "COMPRULEGROUP_ID");
	    cri = new Criteria (compRuleGrpIdCol, runtimeRGArr, QueryConstants.NOT_IN);

	    dObj.deleteRows ("NCMCompRuleGroup", cri);

            cri = new Criteria (compRuleGrpIdCol, runtimeRGArr, QueryConstants.IN);

	    Iterator compRuleGrpItr = dObj.getRows ("NCMCompRuleGroup", cri);
	    Boolean mfdStatus = new Boolean ("true");
	    Row compRuleGrpRow = null;

	    while (compRuleGrpItr.hasNext ()) {
	    	compRuleGrpRow = (Row) compRuleGrpItr.next ();
		compRuleGrpRow.set ("MARKED_FOR_DELETE", mfdStatus);
		dObj.updateRow (compRuleGrpRow);
	    }
	   
	    // Flagged groups stay in NCMCompRuleGroup, so their rule memberships are removed
	    // separately. This delete goes straight to persistence, before the DataObject update.
	    Criteria delCri = new Criteria (new Column ("NCMRuleGroupToRuleMap", "COMPRULEGROUP_ID"), runtimeRGArr, QueryConstants.IN);                 
	    persistence.delete (delCri);

	    logger.finest ("DO to be updated : "+dObj);
	    persistence.update (dObj);

            return null;
	}

	String usedRuleGrpNames = getCompRuleGroupNames (dObj);
	return usedRuleGrpNames;
    }

    /**
     * Collects names of groups mapped to policies, comma-joined without duplicates as in
     * getCompRuleNames.
     */
    private String getCompRuleGroupNames (DataObject dObj) throws Exception {

	Iterator itr = dObj.getRows ("NCMPolicyToRuleGrpMap");

	String compRuleGrpName = null;
	Row policyRuleGrpMapRow = null, compRGRow = null;
	String usedRuleGrpNames = null, ruleGrpName = null;

	while (itr.hasNext ()) {
            policyRuleGrpMapRow = (Row)itr.next ();
	    compRGRow = dObj.getRow ("NCMCompRuleGroup", policyRuleGrpMapRow);
	    ruleGrpName = (String)compRGRow.get ("COMPRULEGROUP_NAME");

	    if (usedRuleGrpNames != null) {
		if (("," + usedRuleGrpNames + ",").indexOf ("," + ruleGrpName + ",") == -1) {
		    usedRuleGrpNames += ","+ruleGrpName;
		}
	    }
            else {
		usedRuleGrpNames = ruleGrpName;
	    }
	}
	return usedRuleGrpNames;
    }

    /**
     * A policy counts as used when it has NCMPolicyResourceMap or NCMPolicyDGMap rows.
     * NCMResourcePolicyMap rows only decide between deleting and flagging.
     */
    private String deletePolicies (String[] policyIds) throws Exception {

	int len = policyIds.length;
	long[] policyIdArray = new long[len];
	for (int i = 0; i < len; i++) {
	    policyIdArray[i] = new Long (policyIds[i]).longValue ();
	}

	SelectQuery queryImpl = new SelectQueryImpl (new Table ("NCMCompliancePolicy"));
	queryImpl.addSelectColumn (new Column ("NCMCompliancePolicy", "COMPPOLICY_ID"));
	queryImpl.addSelectColumn (new Column ("NCMCompliancePolicy", "COMPPOLICY_NAME"));
	queryImpl.addSelectColumn (new Column ("NCMPolicyResourceMap", "*"));
	queryImpl.addSelectColumn (new Column ("NCMPolicyDGMap", "*"));
	queryImpl.addSelectColumn (new Column ("NCMResourcePolicyMap", "RESOURCE_POLICY_ID"));
	queryImpl.addSelectColumn (new Column ("NCMResourcePolicyMap", "COMPPOLICY_ID"));

	Join join = new Join ("NCMCompliancePolicy", "NCMPolicyResourceMap", new String [] {"COMPPOLICY_ID"}, new String [] {"COMPPOLICY_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	join = new Join ("NCMCompliancePolicy", "NCMPolicyDGMap", new String [] {"COMPPOLICY_ID"}, new String [] {"COMPPOLICY_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	join = new Join ("NCMCompliancePolicy", "NCMResourcePolicyMap", new String [] {"COMPPOLICY_ID"}, new String [] {"COMPPOLICY_ID"}, Join.LEFT_JOIN);
	queryImpl.addJoin (join);

	Criteria cri = new Criteria (new Column ("NCMCompliancePolicy", "COMPPOLICY_ID"), policyIdArray, QueryConstants.IN);             
	queryImpl.setCriteria (cri);

	DataObject dObj = persistence.get (queryImpl);
	logger.finest ("Policies mapped DO : "+dObj);

	boolean isPolicyUsed = (dObj.containsTable ("NCMPolicyResourceMap") || dObj.containsTable ("NCMPolicyDGMap"));
	logger.finest ("isPolicyUsed : "+isPolicyUsed);

	if (isPolicyUsed) {
            String usedPolicyNames = getCompPolicyNames (dObj);
            return usedPolicyNames;
	}

	// Reached only when no selected policy is used. Policies with NCMResourcePolicyMap rows are
	// kept and flagged, and the rest are deleted.
	Iterator resPolicyMapItr = dObj.getRows ("NCMResourcePolicyMap");

	ArrayList runtimePolicyList = new ArrayList ();
	Long policyId = null;        

	while (resPolicyMapItr.hasNext ()) {
	    policyId = (Long)((Row)resPolicyMapItr.next ()).get ("COMPPOLICY_ID");
	    if (!runtimePolicyList.contains (policyId)) {
		runtimePolicyList.add (policyId);
	    }
	}

	logger.finest ("Policies with runtime data : "+runtimePolicyList);

	int size = runtimePolicyList.size ();
	long[] runtimePolicyArr = new long[size];

	for (int i = 0; i < size; i++) {
	    runtimePolicyArr[i] = ((Long)runtimePolicyList.get (i)).longValue ();
	}

	Column compPolicyIdCol = new Column ("NCMCompliancePolicy", "COMPPOLICY_ID");
	cri = new Criteria (compPolicyIdCol, runtimePolicyArr, QueryConstants.NOT_IN);

	dObj.deleteRows ("NCMCompliancePolicy", cri);

	cri = new Criteria (compPolicyIdCol, runtimePolicyArr, QueryConstants.IN);

	Iterator compPolicyItr = dObj.getRows ("NCMCompliancePolicy", cri);
	Boolean mfdStatus = new Boolean ("true");
	Row compPolicyRow = null; 

	while (compPolicyItr.hasNext ()) {
	    compPolicyRow = (Row) compPolicyItr.next ();
	    compPolicyRow.set ("MARKED_FOR_DELETE", mfdStatus);
	    dObj.updateRow (compPolicyRow);
	}

	// Flagged policies lose their rule-group mappings directly in persistence, mirroring the
	// membership cleanup in deleteRuleGroups.
	Criteria delCri = new Criteria (new Column ("NCMPolicyToRuleGrpMap", "COMPPOLICY_ID"), runtimePolicyArr, QueryConstants.IN);                 
	persistence.delete (delCri);

	logger.finest ("DO to be updated : "+dObj);
	persistence.update (dObj);

        return null;
    }

    /**
     * Merges names from both blocking maps into one comma list. A policy mapped both ways is
     * listed once, because the second loop uses the same whole-name check.
     */
    private String getCompPolicyNames (DataObject dObj) throws Exception {

	Iterator itr = dObj.getRows ("NCMPolicyResourceMap");

	String compPolicyName = null;
	Row policyResMapRow = null, compPolicyRow = null;
	String usedPolicyNames = null, policyName = null;

	while (itr.hasNext ()) {
            policyResMapRow = (Row) itr.next ();
	    compPolicyRow = dObj.getRow ("NCMCompliancePolicy", policyResMapRow);
	    policyName = (String)compPolicyRow.get ("COMPPOLICY_NAME");

            if (usedPolicyNames != null) {
		if (("," + usedPolicyNames + ",").indexOf ("," + policyName + ",") == -1) {
		    usedPolicyNames += ","+policyName;
		}
	    }
            else {
	        usedPolicyNames = policyName;
	    }
	}

	// Policies referenced through NCMPolicyDGMap are appended to the same list.
	itr = dObj.getRows ("NCMPolicyDGMap");

	Row policyDGMapRow = null;

	while (itr.hasNext ()) {
            policyDGMapRow = (Row) itr.next ();
	    compPolicyRow = dObj.getRow ("NCMCompliancePolicy", policyDGMapRow);
	    policyName = (String) compPolicyRow.get ("COMPPOLICY_NAME");

	    if (usedPolicyNames != null) {
		if (("," + usedPolicyNames + ",").indexOf ("," + policyName + ",") == -1) {
		    usedPolicyNames += ","+policyName;
		}
	    }
            else {
		usedPolicyNames = policyName;
	    }	
	}
	return usedPolicyNames;
    }
}
