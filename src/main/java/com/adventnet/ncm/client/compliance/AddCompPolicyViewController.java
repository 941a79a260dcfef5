/*
 * Creates or edits a compliance policy and the set of rule groups linked to it, driven by a
 * submitted form. Before rendering, processPreRendering loads an existing policy and its
 * rule-group mapping rows into the request when a policy id is given. On submit, processEventInTxn
 * either inserts a policy row plus one mapping row per selected rule group, or rewrites an
 * existing policy and reconciles its mapping rows with the selection. Both methods read through
 * getPolicyData and the Persistence handle fetched in the constructor.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AddCompPolicyViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger(AddCompPolicyViewController.class.getName());
	private Persistence persistence = null;
	
	public AddCompPolicyViewController()
    {
    	try
        {
    		persistence = NCMLookupUtil.getInstance().getPersistence();
        }
    	catch (Exception e)
        {
    		// The failure is only logged, so the controller is still built but persistence stays
    		// null and later queries fail.
    		logger.log(Level.SEVERE, "Exception while initializing AddCompPolicyViewController", e);
        }
    }
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)
    throws Exception
    {
    	String compPolicyId = request.getParameter("COMPPOLICY_ID");
    	logger.finest("processPreRendering in AddCompPolicyViewController called, policyId : "+compPolicyId);
    	// Only edit requests carry COMPPOLICY_ID; when it is absent nothing is queried and
    	// COMP_POLICY_DATA is not set.
    	if (compPolicyId != null)
        {
    		DataObject compPolicyDO = getPolicyData(new Long(compPolicyId));
    		logger.finest("Compliance Policy Data DO : "+compPolicyDO);
    		request.setAttribute("COMP_POLICY_DATA", compPolicyDO);
        }
    	return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
	
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
    throws Exception
    {
    	logger.finest("processEventInTxn in AddCompPolicyViewController called");
    	String msgKey = "ncm.addCompliancePolicySuccess";
    	boolean isSuccessMsg = true;
    	// The name is read before the try block because the final message uses it in both the
    	// success and the failure case.
    	String policyName = request.getParameter("COMPPOLICY_NAME");
    	policyName = policyName.trim();
    	
    	try
        {
    		// Demo users get a restriction message and go back to the root view before any row is
    		// built or written.
    		if (NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
            {
            	NCMClientUtil.addMsg("ncm.DemoRestriction", false,request);
            	return new ActionForward(WebViewAPI.getRootViewURL(request));            	
            }
    		String descr = request.getParameter("COMPPOLICY_DESCR");
    		descr = descr.trim();
    		String configType = request.getParameter("CONFIG_TYPE");
    		String complianceCriteria = request.getParameter("COMP_CRITERIA");
    		String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
    		
    		String policyId = request.getParameter("COMPPOLICY_ID");
    		// No COMPPOLICY_ID means a new policy; otherwise the id picks the policy to edit and
    		// the message key switches to the edit variant.
    		if (policyId == null)
            {
    			logger.finest("Adding new Policy "+policyName);
    			DataObject dObj = persistence.constructDataObject();
    			// Create Policy DO
    			Row compPolicyRow = new Row("NCMCompliancePolicy");
    			compPolicyRow.set("COMPPOLICY_NAME",policyName);
    			compPolicyRow.set("DESCRIPTION", descr);
    			compPolicyRow.set("CONFIG_TYPE", configType);
    			compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
    			compPolicyRow.set("CREATED_BY", loginName);
    			compPolicyRow.set("LAST_MODIFIED_BY", loginName);
    			dObj.addRow(compPolicyRow);
    			
    			String[] ruleGrpIds = request.getParameterValues("COMPRULEGROUP_ID");
        		// getParameterValues returns null when no rule group is selected, so the length
        		// read throws inside the try and the request ends with the failure message and
        		// rollback.
        		int len = ruleGrpIds.length;
        		Row policyRuleGrpMapRow = null;
        		for (int i=0; i<len; i++)
                {
        			policyRuleGrpMapRow = new Row("NCMPolicyToRuleGrpMap");
        			// Each mapping row copies the COMPPOLICY_ID held by the new policy row, tying
        			// it to the policy written by the same persistence.add call.
        			policyRuleGrpMapRow.set("COMPPOLICY_ID", compPolicyRow.get("COMPPOLICY_ID"));
        			policyRuleGrpMapRow.set("COMPRULEGROUP_ID", new Long(ruleGrpIds[i]));
        			dObj.addRow(policyRuleGrpMapRow);
                }
        		logger.finest("New Compliance Policy DO "+dObj);
        		persistence.add(dObj);
            }
    		else
            {
    			msgKey = "ncm.editCompliancePolicySuccess";
    			logger.finest("Editing existing policy "+policyName);
    			// getPolicyData uses an inner join, so a policy left with no mapping rows comes
    			// back without its policy row and the steps below fail into the catch block.
    			DataObject compPolicyDO = getPolicyData(new Long(policyId));
    			logger.finest("Existing Policy DO : "+compPolicyDO);
    			
    			// The policy name is never changed on edit. Only the description, type, criteria
    			// and LAST_MODIFIED_BY are rewritten.
    			Row compPolicyRow = compPolicyDO.getFirstRow("NCMCompliancePolicy");
    			compPolicyRow.set("DESCRIPTION", descr);
    			compPolicyRow.set("CONFIG_TYPE", configType);
    			compPolicyRow.set("COMPLIANCE_CRITERIA", complianceCriteria);
    			compPolicyRow.set("LAST_MODIFIED_BY", loginName);
    			compPolicyDO.updateRow(compPolicyRow);
    			
    			String[] ruleGrpIds = request.getParameterValues("COMPRULEGROUP_ID");
        		int len = ruleGrpIds.length;
        		ArrayList newRGList = new ArrayList();
        		for (int i=0; i<len; i++)
                {
        			newRGList.add(new Long(ruleGrpIds[i]));
                }
        		logger.finest("RuleGroup List to be updated : "+newRGList);
        		// Stored mappings that were resubmitted are kept and struck off the list, the rest
        		// are removed through the iterator, and what remains in the list becomes new rows;
        		// stored {1, 2} with submitted {2, 3} keeps 2, removes 1 and adds 3.
        		Iterator policyRGMapItr = compPolicyDO.getRows("NCMPolicyToRuleGrpMap");
        		Row policyRGMapRow = null;
        		Long rgId = null;
        		while (policyRGMapItr.hasNext())
                {
        			policyRGMapRow = (Row) policyRGMapItr.next();
        			rgId = (Long) policyRGMapRow.get("COMPRULEGROUP_ID");
        			if (newRGList.contains(rgId) == true)
                    {
        				// rgId is a Long, so this is remove(Object), which drops one equal entry
        				// rather than removing by index.
        				newRGList.remove(rgId);
                    }
        			else
                    {
        				policyRGMapItr.remove();
                    }
                }
        		len = newRGList.size();
        		for (int i=0; i<len; i++)
                {
        			policyRGMapRow = new Row("NCMPolicyToRuleGrpMap");
        			policyRGMapRow.set("COMPPOLICY_ID", compPolicyRow.get("COMPPOLICY_ID"));
        			policyRGMapRow.set("COMPRULEGROUP_ID", newRGList.get(i));
        			compPolicyDO.addRow(policyRGMapRow);
                }
        		logger.finest("Policy DO to be updated "+compPolicyDO);
        		// One update writes the changed policy row together with the removed and added
        		// mapping rows.
        		persistence.update(compPolicyDO);
            }
        }
    	catch (Exception e)
        {
    		logger.log(Level.SEVERE, "Exception while adding/editing compliance policy", e);
    		msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
    		isSuccessMsg = false;
    		// The transaction is marked for rollback, and the message key is passed through
    		// removeSuccessWithFailure and shown as a non-success message.
    		NCMClientUtil.markTransactionForRollback();
        }
    	NCMClientUtil.addMsg(msgKey, new String[]{policyName}, isSuccessMsg, request);
	    return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
	
	
	/**
	 * Loads the policy row and its NCMPolicyToRuleGrpMap rows in one query on COMPPOLICY_ID; with
	 * the inner join, a policy that has no mapping rows yields no rows at all.
	 */
	private DataObject getPolicyData(Long compPolicyId) throws Exception
    {
    	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
        queryImpl.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
        queryImpl.addSelectColumn(new Column("NCMPolicyToRuleGrpMap", "*"));
        Join join = new Join("NCMCompliancePolicy", "NCMPolicyToRuleGrpMap", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        Criteria criteria = new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"), compPolicyId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        DataObject compPolicyDO = persistence.get(queryImpl);
        
    	return compPolicyDO;
    }
	
}
