/*
 * Handles a form post that enables, disables, deletes or disassociates the change management rules
 * whose ids arrive as RULE_ID request parameters, choosing the branch from ACTION_TYPE. Every
 * branch reads or writes through the same Persistence handle and sets a message key. One shared
 * exit adds that key as a success or failure message and forwards to the root view URL. Any
 * exception inside the work is logged, turned into a failure message and marks the transaction for
 * rollback. getRuleNames builds the comma separated list of names shown when a delete is refused.
 */
package com.adventnet.ncm.client.changemgmt;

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
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Performs the enable, disable, delete and disassociate operations on the
 * change management rules selected in the table view.
 */

public class ChangeMgmtMenuAction extends TxnAction implements WebConstants {


	private static Logger logger = Logger.getLogger(ChangeMgmtMenuAction.class.getName());

public ChangeMgmtMenuAction(){
    super();
}

public ActionForward executeInTxn(ActionMapping mapping,ActionForm form,
        HttpServletRequest request ,HttpServletResponse response)
throws Exception {
	 // Demo logins are turned away before any request parameter is read, with the restriction
	 // message and a forward to the root view.
	 if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
		 NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
		 return new ActionForward(WebViewAPI.getRootViewURL(request));
 	 }
	logger.log(Level.FINEST,"execute called in ChangeMgmtMenuAction");
	// msgKey, isSuccessMsg and msgData carry the outcome from whichever branch runs to the single
	// message call after the try block; msgData stays null unless the message needs an argument.
	String msgKey = "";
	boolean isSuccessMsg = true;
	String msgData = null;
	try{
        NCMUserMgmtUtil userMgmtUtil = NCMUserMgmtUtil.getInstance();
		long loginId = userMgmtUtil.getLoginID(request);
		// Get values from UI request
		String[] ruleIds = request.getParameterValues("RULE_ID");
		String action_type = request.getParameter("ACTION_TYPE");

		// create the int array
		int len = ruleIds.length;
		int[] ruleIdArray = new int[len];

		// A missing RULE_ID parameter fails on ruleIds.length and a non-numeric id fails here;
		// both land in the catch block as a failure message with rollback.
		for(int i=0;i<len;i++){
			ruleIdArray [i] = new Integer(ruleIds[i]).intValue();
		}

		NCMLookupUtil ncmLULocal = NCMLookupUtil.getInstance();
		Persistence persistence = ncmLULocal.getPersistence();

		// ENABLE stores STATUS 1 and DISABLE stores 0 on every selected rule row.
		if(action_type.equals("ENABLE") || action_type.equals("DISABLE")){
			Integer status = null;
            if(action_type.equals("ENABLE")){
            	msgKey = "ncm.ruleEnableSuccess";
            	status = new Integer(1);
            } else if(action_type.equals("DISABLE")){
            	msgKey = "ncm.ruleDisableSuccess";
            	status = new Integer(0);
            }

			// Only RULE_ID and STATUS are selected because STATUS is the only column changed; the
			// IN criteria fetches all selected rules in one query.
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_ID"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "STATUS"));
			Criteria cri = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID") ,ruleIdArray ,QueryConstants.IN);
			queryImpl.setCriteria(cri);
		    DataObject dObj = persistence.get(queryImpl);

	    	Iterator itr = dObj.getRows("NCMChangeMgmtRule");
			Row ruleRow = null;
			while(itr.hasNext()){
				ruleRow = (Row)itr.next();

            	ruleRow.set("STATUS",status);
            	// Update the row in DO
	    		dObj.updateRow(ruleRow);
			}
		    // update operation
        	logger.finest("DO with updated status : "+dObj);
			// The single update call writes all the changed rows of the data object together.
			persistence.update(dObj);
		} else if(action_type.equals("DELETE")){
			msgKey = "ncm.deleteRuleSuccess";
			if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
				 NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
				 return new ActionForward(WebViewAPI.getRootViewURL(request));
		 	 }

			// Rules still mapped to a resource or a device group are not deleted
			SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_ID"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_NAME"));
			// The inner join keeps only rules with at least one NCMCMRuleResourceMap row, so this
			// result holds just the selected rules mapped to some resource.
			Join join = new Join("NCMChangeMgmtRule", "NCMCMRuleResourceMap",
													new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);
			Criteria cri = new Criteria(new Column("NCMChangeMgmtRule", "RULE_ID") ,ruleIdArray ,QueryConstants.IN);
			queryImpl.setCriteria(cri);

			DataObject ruleResMapDO = persistence.get(queryImpl);
			logger.finest("Rules mapped to resource DO : "+ruleResMapDO);

            // The second query repeats the pattern against NCMCMRuleDGMap, reusing the same
            // RULE_ID criteria, to find the selected rules mapped to a device group.
            queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_ID"));
			queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule", "RULE_NAME"));
			join = new Join("NCMChangeMgmtRule", "NCMCMRuleDGMap",
													new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);
            queryImpl.setCriteria(cri);
            DataObject ruleDGMapDO = persistence.get(queryImpl);
            logger.finest("Rules mapped to device group DO : "+ruleDGMapDO);
			// containsTable is true as soon as either join returned a rule row, so one mapped rule
			// blocks the whole delete and none of the selected rules are removed.
			boolean isRuleUsed = ruleResMapDO.containsTable("NCMChangeMgmtRule") ||
									ruleDGMapDO.containsTable("NCMChangeMgmtRule");
			logger.finest("isRuleUsed : "+isRuleUsed);
			if(isRuleUsed){
				// Names from both results are merged, the second call skipping names already
				// listed, and the list becomes the message argument.
				String usedRulesNames = getRuleNames(ruleResMapDO, null);
				usedRulesNames = getRuleNames(ruleDGMapDO, usedRulesNames);
				msgKey = "ncm.deleteUsedRulesFailure";
				msgData = usedRulesNames;
				isSuccessMsg = false;
			} else{
				// The criteria is on NCMChangeMgmtRule.RULE_ID, so this deletes the selected rule
				// rows themselves.
				persistence.delete(cri);
			}
		} else if(action_type.equals("DISASSOCIATE")){
			String context = request.getParameter("CONTEXT");
			msgKey = "ncm.disassociateRuleSuccess";
			// In the device property context only the mapping rows linking the selected rules to
			// the given RESOURCEID are removed.
			if(context.equals("DEVICEPROP")) {

				Criteria cri = new Criteria(new Column("NCMCMRuleResourceMap", "RULE_ID") ,ruleIdArray ,QueryConstants.IN);
				String resId = request.getParameter("RESOURCEID");
				cri = cri.and(new Column("NCMCMRuleResourceMap", "RESOURCEID") ,new Long(resId) ,QueryConstants.EQUAL);
				DataObject ruleDGDO = persistence.get("NCMCMRuleResourceMap", cri);
				// When no direct resource mapping row matches, nothing is deleted and the message
				// explaining the device group association replaces the success key.
				if(!ruleDGDO.containsTable("NCMCMRuleResourceMap")){
					logger.finest("Disassociation blocked because rule is associated to a device group. ");
					msgKey = "ncm.cantDisassociateRuleAssociatedToDG";
				} else {
					logger.finest("Disassociate resource criteria : "+cri);
					persistence.delete(cri);
				}
			}
			else if(context.equals("DEVICEGROUP")) {
				// In the device group context the mapping rows for the given DEVICE_GROUP_ID are
				// deleted without a prior existence check.
				Criteria cri = new Criteria(new Column("NCMCMRuleDGMap", "RULE_ID") ,ruleIdArray ,QueryConstants.IN);
				String dgId = request.getParameter("DEVICE_GROUP_ID");
				cri = cri.and(new Column("NCMCMRuleDGMap", "DEVICE_GROUP_ID") ,new Long(dgId) ,QueryConstants.EQUAL);
				logger.finest("Disassociate device group criteria : "+cri);
				persistence.delete(cri);
			}
		}
    } catch(Exception e){
        logger.log(Level.SEVERE,"Exception while performing change mgmt menu action",e);
        isSuccessMsg = false;
        // The failure key is derived from whatever success key the branch had set before failing,
        // so the message names the operation that was attempted.
        msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
        NCMClientUtil.markTransactionForRollback();
    }
	if(msgData == null) NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
	else NCMClientUtil.addMsg(msgKey,new String[]{msgData},isSuccessMsg,request);
	return new ActionForward(WebViewAPI.getRootViewURL(request));
}

	/**
	 * Appends the RULE_NAME of each NCMChangeMgmtRule row in dObj to usedRulesNames, which may be
	 * null or an earlier comma separated list, and returns the result, still null when both are
	 * empty.
	 */
	private String getRuleNames(DataObject dObj, String usedRulesNames) throws Exception{
		Iterator itr = dObj.getRows("NCMChangeMgmtRule");
        String ruleName = null;
        while(itr.hasNext()){

			// Get the row from DO
		    ruleName = (String)((Row)itr.next()).get("RULE_NAME");
     		// Append the name unless already listed
     		if(usedRulesNames != null){
     			// Wrapping both sides in commas matches whole names only: with list "Cfg1" and
     			// name "Cfg", ",Cfg1," does not contain ",Cfg,", so the result is "Cfg1,Cfg"; a
     			// repeated "Cfg1" is found and skipped.
     			if((","+usedRulesNames+",").indexOf(","+ruleName+",") == -1) usedRulesNames = usedRulesNames+","+ruleName;
     		} else{
	     		usedRulesNames = ruleName;
     		}
     	}
     	return usedRulesNames;
	}

}
