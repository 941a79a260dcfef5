/*
 * Lets a user attach one or more change-management rules to a single device or to a device group,
 * then closes the dialog and refreshes the owning view. processPreRendering only resolves and
 * exposes the display name of the target chosen by the CONTEXT parameter. processEventInTxn
 * performs the writes inside the transaction supplied by TxnViewController. On any failure it
 * marks that transaction for rollback, so no partial mapping survives.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AssociateRulesViewController extends TxnViewController{
    
    private static Logger logger = Logger.getLogger(AssociateRulesViewController.class.getName());
	
	public AssociateRulesViewController(){
		super();
	}

    /**
     * Copies the target id and its resolved name into request attributes for the page; any other
     * or absent CONTEXT value adds nothing. A missing or non-numeric id makes new Long throw
     * NumberFormatException before rendering.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        String context = request.getParameter("CONTEXT");
        
        if(context != null && context.equals("DEVICEPROP")){
            String resId = request.getParameter("RESOURCEID");
            String resName = NCMClientUtil.getInstance().getResourceName(new Long(resId));
            request.setAttribute("RESOURCEID",resId);
            request.setAttribute("RESOURCENAME",resName);
        }
        else if(context != null && context.equals("DEVICEGROUP")){
		   String dgId = request.getParameter("DEVICE_GROUP_ID");
           String dgName = NCMClientUtil.getInstance().getDeviceGroupName(new Long(dgId));
           request.setAttribute("DEVICE_GROUP_ID",dgId); 
           request.setAttribute("DEVICE_GROUP_NAME",dgName);
        }
    	return super.processPreRendering(viewCtx,request,response,viewUrl);
    }
	
	/**
	 * Both the resource branch and the device-group branch run when both ids are present. Each
	 * branch is skipped when no RULE_ID values were submitted, which still reports success.
	 */
	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {
		
		logger.finest("processEventInTxn called in AssociateRulesViewController");
		
		Long loginId = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
		String msgKey = "ncm.associateRuleSuccess";
        boolean isSuccessMsg = true;
        String[] ruleIds = request.getParameterValues("RULE_ID");
        String resId = request.getParameter("RESOURCEID");
        String dgId = request.getParameter("DEVICE_GROUP_ID");
        // This flag only decides which view is refreshed afterwards; the writes themselves depend
        // on which ids are non-null.
        boolean isResourceSpecific = (dgId == null);
        
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dObj = persistence.constructDataObject();
            // Adds a fresh mapping row per rule id without first reading existing mappings for the
            // device.
            if(resId != null && ruleIds != null){
                int len = ruleIds.length;
                for(int i=0;i<len; i++){
                    Row ruleResMapRow = new Row("NCMCMRuleResourceMap");
                    ruleResMapRow.set("RULE_ID",new Long(ruleIds[i]));
                    ruleResMapRow.set("RESOURCEID",new Long(resId));
                    dObj.addRow(ruleResMapRow);
                }
                logger.finest("Rule Resource Map DO : "+dObj);
                persistence.add(dObj);
            }
            
            if(dgId != null && ruleIds != null){
                SelectQueryImpl selQuery = new SelectQueryImpl(new Table("NCMCMRuleDGMap"));
                selQuery.addSelectColumn(new Column("NCMCMRuleDGMap","*"));
                
                Criteria  dgCriteria = new Criteria(new Column("NCMCMRuleDGMap","DEVICE_GROUP_ID"), dgId, QueryConstants.EQUAL);
                selQuery.setCriteria(dgCriteria);
                
                // Every mapping row already held by the group is loaded once, so the loop below
                // can match rules in memory instead of querying per rule.
                DataObject ruleDGDO = persistence.get(selQuery);
                
                int len = ruleIds.length;
                Long ruleId = null;
                for(int i=0;i<len; i++){
                    ruleId = new Long(ruleIds[i]);
                    Row ruleDGMapRow  = new Row("NCMCMRuleDGMap");
                    
                    dgCriteria = new Criteria(new Column("NCMCMRuleDGMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
                    Row rowToUpdate = null;
                    
                    // Matches within the loaded rows. For example, with RULE_ID 5 and 7 and an
                    // existing row only for rule 5, rule 5's row gets the current login as
                    // ASSOCIATED_BY_ID and a new row is added for rule 7.
                    rowToUpdate = ruleDGDO.getRow("NCMCMRuleDGMap",dgCriteria);
                    if(rowToUpdate != null){
                        rowToUpdate.set("ASSOCIATED_BY_ID",new Long(loginId.longValue()));
                        ruleDGDO.updateRow(rowToUpdate);
                    }
                    else{
                        ruleDGMapRow  = new Row("NCMCMRuleDGMap");
                        ruleDGMapRow.set("RULE_ID",ruleId);
                        ruleDGMapRow.set("DEVICE_GROUP_ID",new Long(dgId));
                        ruleDGMapRow.set("ASSOCIATED_BY_ID",new Long(loginId.longValue()));
                        ruleDGDO.addRow(ruleDGMapRow);
                    }
                }
                logger.finest("Rule DG Map DO : "+ruleDGDO);
                // A single update writes both the modified and the added rows.
                persistence.update(ruleDGDO);
            }
        }
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception while associating rules", e);
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            // Rolling back undoes any rows already written by the resource branch when the
            // device-group branch fails later.
            NCMClientUtil.markTransactionForRollback();
        }
      
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
 
  	    String viewName = "NCMDeviceGroupCMView";
  	    String dacName = "DeviceGroupContentArea";;
  	    
  	    // The device-group view is the default; it is replaced only when no DEVICE_GROUP_ID was
  	    // sent.
  	    if(isResourceSpecific){
        	viewName = "NCMDevicePropCMView";
        	dacName = "DevicePropertiesContentArea";;
        }

    	DynamicContentAreaAPI.updateDynamicContentArea(request, viewName, viewName,dacName, null, false, false); 
    	return DynamicContentAreaAPI.closeView(viewCtx, request);
	}
}
