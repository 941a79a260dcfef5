/*
 * Creates or edits a compliance rule group and the rules linked to it from a submitted form.
 * processPreRendering puts an existing group and its rule mapping rows into the request when a
 * group id is given. On submit, processEventInTxn inserts a group row plus one mapping row per
 * selected rule, or updates an existing group and reconciles its mapping rows with the selection.
 * Both methods read through getRuleGroupData and the Persistence handle fetched in the
 * constructor.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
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

public class AddCompRuleGrpViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger(AddCompRuleGrpViewController.class.getName());
	private Persistence persistence = null;
	
	public AddCompRuleGrpViewController()
    {
    	try
        {
    		persistence = NCMLookupUtil.getInstance().getPersistence();
        }
    	catch (Exception e)
        {
    		// Only logged: the controller is still built, but persistence stays null.
    		logger.log(Level.SEVERE, "Exception while initializing AddCompRuleGrpViewController", e);
        }
    }
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)
    throws Exception
    {
    	String compRuleGrpId = request.getParameter("COMPRULEGROUP_ID");
    	logger.finest("processPreRendering in AddCompRuleGrpViewController called, rulegrpid : "+compRuleGrpId);
    	// Without COMPRULEGROUP_ID nothing is queried and COMP_RULEGROUP_DATA is not set.
    	if (compRuleGrpId != null)
        {
    		DataObject compRuleGrpDO = getRuleGroupData(new Long(compRuleGrpId));
    		logger.finest("Compliance Rule Group Data DO : "+compRuleGrpDO);
    		request.setAttribute("COMP_RULEGROUP_DATA", compRuleGrpDO);
        }
    	return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
	
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
    throws Exception
    {
    	logger.finest("processEventInTxn in AddCompRuleGrpViewController called");
    	String msgKey = "ncm.addComplianceRuleGroupSuccess";
    	boolean isSuccessMsg = true;
    	String ruleGrpName = request.getParameter("RULEGROUP_NAME");
    	// Read outside the try block because the closing message takes the name as its argument
    	// whether the save worked or not.
    	ruleGrpName = ruleGrpName.trim();
    	
    	try
        {
    		// Demo users are turned back with a restriction message before any row is built.
    		if (NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
            {
            	NCMClientUtil.addMsg("ncm.DemoRestriction", false,request);
            	return new ActionForward(WebViewAPI.getRootViewURL(request));            	
            }
    		String descr = request.getParameter("RULEGROUP_DESCR");
    		descr = descr.trim();
    		String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
    		// Null when no rule is selected; the later length read then throws inside the try,
    		// giving the failure message and rollback.
    		String[] ruleIds = request.getParameterValues("COMPRULE_ID");
    		String ruleGroupId = request.getParameter("COMPRULEGROUP_ID");
    		
    		// A missing group id means a new group; otherwise the id selects the group to edit and
    		// the message key becomes the edit key.
    		if (ruleGroupId == null)
            {
    			logger.finest("Adding new Rule Group "+ruleGrpName);
    			DataObject dObj = persistence.constructDataObject();
    			// Create Rule Group DO
    			Row compRuleGrpRow = new Row("NCMCompRuleGroup");
    			compRuleGrpRow.set("COMPRULEGROUP_NAME", ruleGrpName);
    			compRuleGrpRow.set("DESCRIPTION", descr);
    			compRuleGrpRow.set("CREATED_BY", loginName);
    			compRuleGrpRow.set("LAST_MODIFIED_BY", loginName);
    			dObj.addRow(compRuleGrpRow);
    			
    			int noOfRules = ruleIds.length;
        		Row ruleGrpRuleMapRow = null;
        		for (int i=0; i<noOfRules; i++)
                {
        			ruleGrpRuleMapRow = new Row("NCMRuleGroupToRuleMap");
        			// Each mapping row takes COMPRULEGROUP_ID from the new group row, linking it
        			// to the group saved in the same persistence.add call.
        			ruleGrpRuleMapRow.set("COMPRULEGROUP_ID", compRuleGrpRow.get("COMPRULEGROUP_ID"));
        			ruleGrpRuleMapRow.set("COMPRULE_ID", new Long(ruleIds[i]));
        			dObj.addRow(ruleGrpRuleMapRow);
                }
        		logger.finest("New Compliance Rule Group DO "+dObj);
        		persistence.add(dObj);
            }
    		else
            {
    			msgKey = "ncm.editComplianceRuleGroupSuccess";
    			logger.finest("Editing existing Rule Group : "+ruleGrpName);
    			// getRuleGroupData joins with an inner join, so a group with no mapping rows
    			// returns no group row and the edit fails into the catch block.
    			DataObject ruleGrpDO = getRuleGroupData(new Long(ruleGroupId));
    			logger.finest("Existing Rule Group Data : "+ruleGrpDO);
    			
    			// Only DESCRIPTION and LAST_MODIFIED_BY are rewritten; the submitted name is not
    			// stored and only appears in the message.
    			Row compRuleGrpRow = ruleGrpDO.getFirstRow("NCMCompRuleGroup");
    			compRuleGrpRow.set("DESCRIPTION", descr);
    			compRuleGrpRow.set("LAST_MODIFIED_BY", loginName);
    			ruleGrpDO.updateRow(compRuleGrpRow);
    			
    			int noOfRules = ruleIds.length;
    			ArrayList newRuleList = new ArrayList();
    			for (int i=0; i<noOfRules; i++)
                {
    				newRuleList.add(new Long(ruleIds[i]));
                }
    			logger.finest("New RuleList to be updated : "+newRuleList);
    			// Stored rules found in the submitted list stay and are struck off it, the others
    			// are removed through the iterator, and leftovers become new rows; stored {4, 5}
    			// with submitted {5, 6} keeps 5, removes 4 and adds 6.
    			Iterator ruleGrpRulMapItr = ruleGrpDO.getRows("NCMRuleGroupToRuleMap");
    			Row ruleGrpRuleMapRow = null;
    			Long ruleId = null;
    			while (ruleGrpRulMapItr.hasNext())
                {
    				ruleGrpRuleMapRow = (Row) ruleGrpRulMapItr.next();
    				ruleId = (Long) ruleGrpRuleMapRow.get("COMPRULE_ID");
    				if (newRuleList.contains(ruleId) == true)
                    {
    					// ruleId is a Long, so remove(Object) drops one matching entry instead of
    					// removing by index.
    					newRuleList.remove(ruleId);
                    }
    				else
                    {
    					ruleGrpRulMapItr.remove();
                    }
                }
    			noOfRules = newRuleList.size();
    			for (int i=0; i<noOfRules; i++)
                {
    				ruleGrpRuleMapRow = new Row("NCMRuleGroupToRuleMap");
    				ruleGrpRuleMapRow.set("COMPRULEGROUP_ID", compRuleGrpRow.get("COMPRULEGROUP_ID"));
    				ruleGrpRuleMapRow.set("COMPRULE_ID", newRuleList.get(i));
    				ruleGrpDO.addRow(ruleGrpRuleMapRow);
                }
    			logger.finest("RuleGroup DO to be updated : "+ruleGrpDO);
    			// A single update writes the changed group row along with the removed and added
    			// mapping rows.
    			persistence.update(ruleGrpDO);
            }
        }
    	catch (Exception e)
        {
    		logger.log(Level.SEVERE, "Exception while adding/editing compliance rule group", e);
    		msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
    		isSuccessMsg = false;
    		// The transaction is marked for rollback, and the message key goes through
    		// removeSuccessWithFailure to be shown as a non-success message.
    		NCMClientUtil.markTransactionForRollback();
        }
    	NCMClientUtil.addMsg(msgKey, new String[]{ruleGrpName}, isSuccessMsg, request);
	    return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
	
	/**
	 * Fetches the group row with all its NCMRuleGroupToRuleMap rows in one query on
	 * COMPRULEGROUP_ID; the inner join returns nothing for a group without mappings.
	 */
	private DataObject getRuleGroupData(Long compRuleGrpId) throws Exception
    {
		SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCompRuleGroup"));
	    queryImpl.addSelectColumn(new Column("NCMCompRuleGroup", "*"));
	    queryImpl.addSelectColumn(new Column("NCMRuleGroupToRuleMap", "*"));
	    Join join = new Join("NCMCompRuleGroup", "NCMRuleGroupToRuleMap", new String[]{"COMPRULEGROUP_ID"}, new String[]{"COMPRULEGROUP_ID"}, Join.INNER_JOIN);
	    queryImpl.addJoin(join);
	    Criteria criteria = new Criteria(new Column("NCMCompRuleGroup", "COMPRULEGROUP_ID"), compRuleGrpId, QueryConstants.EQUAL);
	    queryImpl.setCriteria(criteria);
	    DataObject compPolicyDO = persistence.get(queryImpl);
	    
    	return compPolicyDO;
    }
	
}
