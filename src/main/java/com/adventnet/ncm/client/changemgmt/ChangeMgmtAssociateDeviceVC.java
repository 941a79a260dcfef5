/*
 * Manages which devices and global device groups a single change-management rule applies to.
 * processPreRendering builds parallel id and name lists that split the devices visible to the
 * user, and all global groups, into assigned and available. processEventInTxn receives the user's
 * final selection and syncs the rule's mapping tables to it: it adds new mappings, keeps or
 * refreshes matching ones, and deletes the rest. Both methods use the Persistence handle obtained
 * in the constructor and scope device access with the user's device criteria.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ChangeMgmtAssociateDeviceVC extends TxnViewController{
   
    private static Logger logger = Logger.getLogger(ChangeMgmtAssociateDeviceVC.class.getName());

    /**
     * Looked up once per instance; if the lookup fails it stays null and every later query here
     * fails with a NullPointerException.
     */
    private Persistence persistence = null;

    public  ChangeMgmtAssociateDeviceVC(){
		super();
		try {
            persistence = NCMLookupUtil.getInstance().getPersistence();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while initializing ChangeMgmtAssociateDeviceVC", e);
		} 
    }

    /**
     * Requires a numeric RULE_ID parameter. The rule row is exposed as RULE_DATA, and each id list
     * shares its order with its name list, so index i of one matches index i of the other.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {

        String ruleIdStr = request.getParameter("RULE_ID");
        Long ruleId = new Long(ruleIdStr);
		logger.finest("processPreRendering in ChangeMgmtDeviceAssociationVC called, ruleId : "+ruleId);

        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
    	queryImpl.addSelectColumn(new Column("NCMChangeMgmtRule","*"));

    	Criteria criteria = new Criteria(new Column("NCMChangeMgmtRule","RULE_ID"), ruleId, QueryConstants.EQUAL);
    	queryImpl.setCriteria(criteria);

        DataObject ruleDO = persistence.get(queryImpl);
    	logger.finest("Rule Data DO : "+ruleDO);
        request.setAttribute("RULE_DATA",ruleDO);
        
        Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
        Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId);
        
        queryImpl = (SelectQueryImpl) NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
        queryImpl.setCriteria(userDeviceCr);


        SortColumn sortColumn = new SortColumn(new Column("Resources","RESOURCENAME"), true);


        /**
         * RESOURCEID ASSOCIATION FOR RULE STARTS
         */
        DataObject resourcesDO = persistence.get(queryImpl);
        
        // Loads every resource mapping of the rule once, so each visible device can be classified
        // with an in-memory lookup.
        criteria = new Criteria(new Column("NCMCMRuleResourceMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
    	
        DataObject ruleResMapDO = persistence.get("NCMCMRuleResourceMap",criteria);
    	  
    	ArrayList assignedResNameList = new ArrayList();
        ArrayList assignedResIdList  = new ArrayList();
    	
        ArrayList availableResNameList    = new ArrayList();
        ArrayList availableResIdList     = new ArrayList();
    	
        Iterator itr = resourcesDO.getRows("Resources");
        Row resRow = null;
    	Long resId = null;
    	String resName = null;
        
        Row ruleResRow = null;
    	while(itr.hasNext()){
    	    resRow = (Row)itr.next();
    	    resId = (Long)resRow.get("RESOURCEID");
    	    resName = (String)resRow.get("RESOURCENAME");
    	    
            // A template row carrying RULE_ID and RESOURCEID is used for the lookup; findRow
            // returns null when no mapping holds that pair, which puts the device in the available
            // lists.
            ruleResRow = new Row("NCMCMRuleResourceMap");
            ruleResRow.set("RULE_ID",ruleId);
            ruleResRow.set("RESOURCEID",resId);
            ruleResRow = ruleResMapDO.findRow(ruleResRow);
            
            if(ruleResRow != null){
                assignedResIdList.add(resId);
    	   		assignedResNameList.add(resName);
    	    }
    	    else{
    	 	    availableResIdList.add(resId);
    	 	    availableResNameList.add(resName);
    	    } 
    	}
    	 
    	logger.finest("Assigned ResourceId List : "+assignedResIdList);
    	  
    	request.setAttribute("ASSIGNED_RESID_LIST",assignedResIdList);
    	request.setAttribute("ASSIGNED_RESNAME_LIST",assignedResNameList);  
    	request.setAttribute("AVAILABLE_RESID_LIST",availableResIdList);
    	request.setAttribute("AVAILABLE_RESNAME_LIST",availableResNameList);
        /**
         * RESOURCEID ASSOCIATION FOR RULE ENDS 
         */


        /**
         * DEVICEGROUPID ASSOCIATION FOR RULE STARTS
         */
        queryImpl = new SelectQueryImpl(new Table("NCMDeviceGroup"));
    	queryImpl.addSelectColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_ID"));
    	queryImpl.addSelectColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"));
        // Only global groups are offered, in ascending name order.
        Criteria dgGlobalCri = new Criteria(new Column("NCMDeviceGroup","GLOBAL_GROUP"), Boolean.TRUE, QueryConstants.EQUAL);
    	queryImpl.setCriteria(dgGlobalCri); 
        sortColumn = new SortColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"), true);
    	queryImpl.addSortColumn(sortColumn);
    	
        DataObject ruleDGMapDO = null;
        ArrayList  assignedDGNameList = new ArrayList();
        ArrayList  assignedDGIdList   = new ArrayList();

        ArrayList availableDGNameList = new ArrayList();
        ArrayList availableDGIdList   = new ArrayList();
        Row dgRow = null;
        Long dgId = null;
        String dgName = null;
        
        DataObject dgDO = persistence.get(queryImpl);
        criteria   = new Criteria(new Column("NCMCMRuleDGMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
        itr = dgDO.getRows("NCMDeviceGroup");
        
        while(itr.hasNext()){
            dgRow = (Row)itr.next();
            dgId = (Long)dgRow.get("DEVICE_GROUP_ID");
            dgName = (String)dgRow.get("DEVICE_GROUP_NAME");
            
            // One query per group filters on both rule and group; the criteria is reset right
            // after, so the next group's condition is not added to this group's.
            criteria = criteria.and(new Criteria(new Column("NCMCMRuleDGMap","DEVICE_GROUP_ID"), dgId, QueryConstants.EQUAL));
            ruleDGMapDO = persistence.get("NCMCMRuleDGMap",criteria);
            criteria   = new Criteria(new Column("NCMCMRuleDGMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
            
            // The table is present in the result only when at least one mapping row matched, which
            // marks the group as assigned.
            if(ruleDGMapDO.containsTable("NCMCMRuleDGMap")){
	    		  assignedDGIdList.add(dgId);
	    		  assignedDGNameList.add(dgName);
		    }
            else{
    	 		availableDGIdList.add(dgId);
    	 		availableDGNameList.add(dgName);
    	    }
        }

	    logger.finest("Assigned DeviceGroupId List : "+assignedDGIdList);
	    request.setAttribute("ASSIGNED_DGID_LIST",assignedDGIdList);
	    request.setAttribute("ASSIGNED_DGNAME_LIST",assignedDGNameList);  
	    request.setAttribute("AVAILABLE_DGID_LIST",availableDGIdList);
	    request.setAttribute("AVAILABLE_DGNAME_LIST",availableDGNameList);
        /**
         * DEVICEGROUPID ASSOCIATION FOR RULE ENDS 
         */

    	return super.processPreRendering(viewCtx,request,response,viewUrl);
    	
    }

	/**
	 * Demo users get a restriction message and no writes. Otherwise resource and device-group
	 * mappings are synced in turn within one transaction. Any exception marks that transaction for
	 * rollback, so neither sync persists alone.
	 */
	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {

		logger.finest("processEventInTxn in ChangeMgmtAssociateDeviceVC called");
		String msgKey = "ncm.ruleDeviceAssociationSuccess";
        boolean isSuccessMsg = true;
        String ruleName = "";
        
        try {
			if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
				NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
				return new ActionForward(WebViewAPI.getRootViewURL(request));
			}
        	

			Long ruleId = new Long(request.getParameter("RULE_ID"));
	    	logger.finest("Rule Id : "+ruleId);
	    	
	    	Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
	    	
			Criteria criteria = new Criteria(new Column("NCMChangeMgmtRule","RULE_ID"), ruleId, QueryConstants.EQUAL);
	    	DataObject ruleDO = persistence.get("NCMChangeMgmtRule",criteria);
	    	// The rule name is used only as the argument of the final message; it stays empty if a
	    	// failure happens before this point.
	    	ruleName = (String)ruleDO.getFirstValue("NCMChangeMgmtRule","RULE_NAME");
	    	DataObject ruleResMapDO = null;
        	
        	// The query loads the rule's existing resource mappings through inner joins down to
        	// vendor, state and address tables, limited to devices the user may see. A mapping
        	// whose device lacks a row in any joined table, or lies outside the user's scope, is
        	// not loaded, so the sync below neither keeps nor removes it.
        	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
       		queryImpl.addSelectColumn(new Column("NCMCMRuleResourceMap","*"));
       		
       		Join join  = new Join("NCMChangeMgmtRule","NCMCMRuleResourceMap",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.INNER_JOIN);
       		queryImpl.addJoin(join);
       		join  = new Join("NCMCMRuleResourceMap","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
       		queryImpl.addJoin(join);
       		join  = new Join("Resources","NEComponent",new String[]{"RESOURCEID"},new String[]{"NETWORKELEMENTID"},Join.INNER_JOIN);
       		queryImpl.addJoin(join);
       		join  = new Join("NEComponent","NEInterface",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
       		queryImpl.addJoin(join);
       		join  = new Join("NEInterface","IPv4Address",new String[]{"NEINTERFACEADDRESSID"},new String[]{"ADDRESSID"},Join.INNER_JOIN);
       		queryImpl.addJoin(join);
       		join  = new Join("Resources","NCMResourcesInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
	   		join  = new Join("NCMResourcesInfo","NCMDeviceTemplate",new String[]{"DEVICETEMPLATEID"},new String[]{"DEVICETEMPLATEID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
	   		join  = new Join("NCMDeviceTemplate","NCMVendorDevice",new String[]{"DEVICETEMPLATEID"},new String[]{"DEVICETEMPLATEID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
	   		join  = new Join("NCMVendorDevice","NCMVendor",new String[]{"VENDORID"},new String[]{"VENDORID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
	   		join  = new Join("NCMResourcesInfo","NCMResourceStateHolder",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
	   		join  = new Join("Resources","NCMResource",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
	   		queryImpl.addJoin(join);
       		
       		Criteria userDeviceCr = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId);
       		queryImpl.setCriteria(criteria.and(userDeviceCr));
	    	
	    	ruleResMapDO = persistence.get(queryImpl);
	    	
	    	logger.finest("Existing Resource-Resource Mapping : "+ruleResMapDO);
	    	ArrayList newResList = new ArrayList();
	    	String[] resourceIds = request.getParameterValues("ASSIGNED_RESOURCES");
	    	
	    	// Submitted ids are kept only if they belong to the user's visible resources, so the
	    	// form cannot map devices outside that scope. A missing ASSIGNED_RESOURCES leaves the
	    	// list empty, which removes every loaded mapping.
	    	if(resourceIds != null){
	    		SelectQueryImpl userResQuery = (SelectQueryImpl) NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
	    		userResQuery.setCriteria(userDeviceCr);
	    		DataObject userResDO = persistence.get(userResQuery);
	    		ArrayList userResIdList = new ArrayList();
	    		Iterator userResItr = userResDO.getRows("Resources");
	    		while(userResItr.hasNext()){
	    			userResIdList.add(((Row)userResItr.next()).get("RESOURCEID"));
	    		}
	    		int len = resourceIds.length;
	    		for(int i=0; i<len; i++){
	    			Long newResId = new Long(resourceIds[i]);
	    			if(userResIdList.contains(newResId)){
	    				newResList.add(newResId);
	    			}
	    		}
	    	}
	    	
	    	logger.finest("Newly assigned resource list : "+newResList);
	    	 
	    	Iterator ruleResMapItr = ruleResMapDO.getRows("NCMCMRuleResourceMap");
	    	Row ruleResourceMapRow = null;
			Long resId =null;
			
	    	while(ruleResMapItr.hasNext()){
	    		ruleResourceMapRow = (Row)ruleResMapItr.next();
			    resId = (Long)ruleResourceMapRow.get("RESOURCEID");
			    
			    // For example, with existing mappings {10, 11} and submitted {11, 12}, mapping 10
			    // is removed, 11 is kept, and only 12 remains in newResList to be added. The
			    // remove call passes a Long, so it removes by value, not by index.
			    if(newResList.contains(resId)){
                    newResList.remove(resId);
			    }
			    else{
			    	ruleResMapItr.remove();
			    }
			}
		   	int len = newResList.size();
		   	
		   	for(int i=0; i<len;i++){
				ruleResourceMapRow = new Row("NCMCMRuleResourceMap");
				ruleResourceMapRow.set("RULE_ID",ruleId);
				ruleResourceMapRow.set("RESOURCEID",newResList.get(i));
				ruleResMapDO.addRow(ruleResourceMapRow);
			}
			
			logger.finest("Rule Resource Map DO to be updated : "+ruleResMapDO);
            // This single update applies both the removals made through the iterator and the added
            // rows.
            persistence.update(ruleResMapDO);
	    	
            criteria = new Criteria(new Column("NCMCMRuleDGMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
					
            DataObject ruleDGMapDO  = persistence.get("NCMCMRuleDGMap",criteria);
	    	
            logger.finest("Existing Rule-DG Mapping : "+ruleDGMapDO);
	    	HashMap prevAssociatedDGMap = new HashMap();
	    	
            Iterator itr = ruleDGMapDO.getRows("NCMCMRuleDGMap");
            Row ruleDGMapRow = null;
	    
            while(itr.hasNext()){
                ruleDGMapRow = (Row)itr.next();
                // Keys are the group id as text, so they can be compared directly with the string
                // values from the request. A submitted value that differs in text, such as a
                // leading zero, takes the add path instead.
                prevAssociatedDGMap.put(ruleDGMapRow.get("DEVICE_GROUP_ID").toString(), ruleDGMapRow);
            } 
	    
            String[] dgIds = request.getParameterValues("ASSIGNED_DEVICEGROUP");
	    
            if(dgIds != null) {
                List   dgIdList = Arrays.asList(dgIds);
                logger.finest("Newly assigned devicegroup list : "+dgIdList);
                String dgID = null ;
                DataObject dObject = null;
                Row ruleDGMapDORow = null;
                ruleDGMapRow = null;
	    	
                Iterator itr1 = dgIdList.iterator();
                while(itr1.hasNext()){						
                    dgID = (String)itr1.next();
                    // Removing the key keeps this mapping out of the deletion pass below. The row
                    // is then located in ruleDGMapDO so that its ASSOCIATED_BY_ID can be set to
                    // the current login.
                    if(prevAssociatedDGMap.containsKey(dgID)){					
                        prevAssociatedDGMap.remove(dgID) ;
                        criteria = new Criteria(new Column("NCMCMRuleDGMap","RULE_ID"), ruleId, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(new Column("NCMCMRuleDGMap","DEVICE_GROUP_ID"), dgID, QueryConstants.EQUAL));
                        dObject  = persistence.get("NCMCMRuleDGMap", criteria);
                        ruleDGMapDORow = dObject.getFirstRow("NCMCMRuleDGMap");
                        ruleDGMapRow = ruleDGMapDO.findRow(ruleDGMapDORow);
                        ruleDGMapRow.set("ASSOCIATED_BY_ID", loginId);
                        ruleDGMapDO.updateRow(ruleDGMapRow);
                    } 
                    else{
                        ruleDGMapRow = new Row("NCMCMRuleDGMap");
                        ruleDGMapRow.set("RULE_ID", ruleId);
                        ruleDGMapRow.set("DEVICE_GROUP_ID", new Long(dgID));
                        ruleDGMapRow.set("ASSOCIATED_BY_ID", loginId);
                        ruleDGMapDO.addRow(ruleDGMapRow);
                    }
                }
            }
	    	else{
	    		 logger.finest("No DeviceGroup selected for association of the ruleid="+ruleId);
	    	}
			// Whatever remains in the map was not submitted again and is deleted; when no group
			// was submitted at all, this removes every existing group mapping of the rule.
			Iterator itr1 = prevAssociatedDGMap.keySet().iterator();				
            while(itr1.hasNext()){								
                ruleDGMapDO.deleteRow((Row)prevAssociatedDGMap.get(itr1.next()));
            }
            persistence.update(ruleDGMapDO);
        }
        catch (Exception e) {
            // The success key is turned into its failure form, and the transaction is marked so
            // that the resource changes already written are rolled back as well.
            logger.log(Level.SEVERE, "Exception while associating device & device group to rule ",e);
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
		}
    	
	   // The rule name fills the message's placeholder; either way control returns to the root
	   // view.
	   NCMClientUtil.addMsg(msgKey,new String[]{ruleName}, isSuccessMsg, request);
       return new ActionForward(WebViewAPI.getRootViewURL(request));      
	}
}
