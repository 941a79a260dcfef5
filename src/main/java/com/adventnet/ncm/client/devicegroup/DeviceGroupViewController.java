/*
 * Backs the add/edit device group form. processPreRendering fills request attributes before the
 * form is drawn, and processEventInTxn saves the submitted form inside a transaction. Both methods
 * branch on the IS_EDIT_VIEW parameter: edit works on the NCMDeviceGroup row found by
 * DEVICE_GROUP_ID, while create inserts a new row linked to a select query built by
 * DeviceChooserUtil. After saving, a result message is queued and the user is forwarded either
 * back to this view with the outcome in the URL, or to the root view.
 */
package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.view.web.StateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DeviceGroupViewController extends TxnViewController{
    
    private static Logger logger= Logger.getLogger(DeviceGroupViewController.class.getName());
    
    /**
     * String.valueOf turns null into the text "null", so an absent name or description is sent as
     * that word; e.g. "Core Routers" becomes "Core+Routers".
     */
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
    
    
    /**
     * This method handles all user event after successful view initialization
     * If any exceptions occurs removes success message from request and mark txn for rollback
     * @param viewCtx
     * @param request
     * @param response
     * @param eventType
     * @return ActionForward 
     * @throws java.lang.Exception
     */
    public ActionForward processEventInTxn (ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception{
        // Starts as the create message; the edit branch switches it to the update key, and a
        // failure passes it through removeSuccessWithFailure.
        String msgKey = "ncm.addDeviceGroupSuccess";
        boolean isSuccessMsg = true;
        String dg_name = null;
        String dg_desc= null;
        Object dg_id=null;
        try{
			Persistence persistence  = NCMLookupUtil.getInstance().getPersistence();
            dg_name = request.getParameter("DEVICE_GROUP_NAME");
            dg_desc = request.getParameter("DG_DESCRIPTION");
			// new Boolean(String) is true only for "true", ignoring case, so a missing or other
			// value means a non-global group.
			Boolean isGlobalDG = new Boolean(request.getParameter("GLOBAL_DEVICE_GROUP"));
            DataObject dobj = persistence.constructDataObject();

			boolean isEditView = new Boolean(request.getParameter("IS_EDIT_VIEW"));
			Row dg_row = null;
			if(isEditView){
				
				msgKey = "ncm.updateDeviceGroupSuccess";
                // A missing or non-numeric id throws NumberFormatException here; the catch below
                // turns that into a failure message and a rollback.
                dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
				dg_row = new Row("NCMDeviceGroup");
				dg_row.set("DEVICE_GROUP_ID",dg_id);
				dobj  = persistence.get("NCMDeviceGroup",dg_row);
				// findRow returns the row held inside the fetched DataObject, so the later set
				// calls change the row that updateRow and update will write.
				dg_row = dobj.findRow(dg_row);
				dg_row.set("DESCRIPTION",dg_desc);
				boolean existingGlobalSetting = (Boolean)dg_row.get("GLOBAL_GROUP");
				// A group that is already global stays global: an existing true with form false is
				// left alone, while false with form true sets the flag and hands ownership to the
				// admin login.
				if( ! existingGlobalSetting ) {
					dg_row.set("GLOBAL_GROUP",isGlobalDG);
					if(isGlobalDG){
						dg_row.set("LOGIN_ID", NCMUserMgmtUtil.getInstance().getLoginID("admin"));
					}
				}
				// The type is recomputed on every edit, so a group can switch between
				// Criteria_Group and Static_Group.
				boolean isCriteriaBased=DeviceChooserUtil.getInstance().isCriteriaComponentSelected(request);
				if(isCriteriaBased){
					dg_row.set("DEVICE_GROUP_TYPE", "Criteria_Group");
				}
				else{
					dg_row.set("DEVICE_GROUP_TYPE","Static_Group");
				}
				dobj.updateRow(dg_row);
				persistence.update(dobj);
				// The stored select query is updated in a separate call after the group row is
				// persisted.
				DeviceChooserUtil.getInstance().updateSelectQueryInDB(request);
				dg_id = dg_row.get("DEVICE_GROUP_ID");
			}else{
				//new
				SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
				Long login_id = NCMUserMgmtUtil.getInstance().getLoginID(request);
				// The select query rows go into the same DataObject as the group row, so one
				// persistence.add stores both, with QUERYID linked as SELECTQUERYID.
				Row sq_row = QueryUtil.addSelectQueryIntoDO(sq,dobj);
				Object sq_id = sq_row.get("QUERYID");
				
				dg_row = new Row("NCMDeviceGroup");
				dg_row.set("DEVICE_GROUP_NAME", dg_name);
				dg_row.set("DESCRIPTION", dg_desc);
				dg_row.set("SELECTQUERYID",sq_id);
				dg_row.set("GLOBAL_GROUP",isGlobalDG);
				if(isGlobalDG){
					dg_row.set("LOGIN_ID", NCMUserMgmtUtil.getInstance().getLoginID("admin"));
				}else{
					dg_row.set("LOGIN_ID", login_id);
				}
				
				boolean isCriteriaBased=DeviceChooserUtil.getInstance().isCriteriaComponentSelected(request);
				if(isCriteriaBased){
					dg_row.set("DEVICE_GROUP_TYPE", "Criteria_Group");
				}
				else{
					dg_row.set("DEVICE_GROUP_TYPE","Static_Group");
				}
				dobj.addRow(dg_row);
				// The DataObject returned by add is kept, and the new DEVICE_GROUP_ID is read from
				// it for the forward URL.
				dobj = persistence.add(dobj);
				dg_id = dobj.getFirstValue("NCMDeviceGroup",
                                                "DEVICE_GROUP_ID");
			}        
		}catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while add/update the DeviceGroup ", e);
            // The message is downgraded and the transaction rolled back rather than rethrowing, so
            // the user still gets a forward and a failure message.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
		// Runs on success and failure alike; dg_name is null if the failure came before the
		// parameters were read.
		NCMClientUtil.addMsg(msgKey,new String[]{dg_name},isSuccessMsg,request);
		String uniqueId = viewCtx.getModel().getViewName();

		// When this view's name equals the _RVID state stored under _REQS, the result is sent back
		// to this view as a popup; otherwise the user goes to the root view URL.
		if(uniqueId.equals((String)StateAPI.getRequiredState("_REQS","_RVID"))) {
            if(isSuccessMsg) {
    			// For name "Core Routers" and id 42 this yields
    			// /<view>.cc?&IS_EDIT_VIEW=false&IS_POPUP=true&IS_SUCCESS=true&DEVICE_GROUP_NAME=Core+Routers&DG_ID=42&DG_DESC=...;
    			// the id is numeric, so it is not encoded.
    			return new ActionForward("/"+uniqueId+".cc"+"?&"+"IS_EDIT_VIEW=false"+"&"+
    					"IS_POPUP=true"+"&"+"IS_SUCCESS="+"true"+"&DEVICE_GROUP_NAME="+encodeParam(dg_name)+"&DG_ID="+dg_id+"&DG_DESC="+encodeParam(dg_desc));
            }
            else {
                // A failed save returns only the outcome flag, without any group data.
                return new ActionForward("/"+uniqueId+".cc"+"?&"+"IS_EDIT_VIEW=false"+"&"+
                        "IS_POPUP=true"+"&"+"IS_SUCCESS="+"false");
            }
        }
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
    
    /**
     * Method to Get Device Group Details
     * @param viewCtx
     * @param request
     * @param response
     * @throws java.lang.Exception
     * @return 
     */
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String viewUrl) throws Exception{                
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            boolean isEditView = new Boolean(request.getParameter("IS_EDIT_VIEW"));
            if(isEditView) {
                // Edit mode copies the stored row into request attributes so the form opens filled
                // in; CREATED_BY is the login name for the row's LOGIN_ID.
                Object dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
                Row dg_row = new Row("NCMDeviceGroup");
                dg_row.set("DEVICE_GROUP_ID",dg_id);
                DataObject dg_details = persistence.get("NCMDeviceGroup",dg_row);
                dg_row = dg_details.getFirstRow("NCMDeviceGroup");
                String dg_name = (String) dg_row.get("DEVICE_GROUP_NAME");
				String dg_description = (String) dg_row.get("DESCRIPTION");
				String dg_type = (String) dg_row.get("DEVICE_GROUP_TYPE");
                Boolean isGlobalDG =(Boolean) dg_row.get("GLOBAL_GROUP");
                Long login_id = (Long) dg_row.get("LOGIN_ID");
                String createdBy = NCMUserMgmtUtil.getInstance().getLoginName(login_id);
				Long query_id =(Long) dg_row.get("SELECTQUERYID");
				// Gives the chooser the group's saved query id; create mode passes null instead.
				DeviceChooserUtil.getInstance().fillCriteriaChooserSQInfo(request,query_id);
                request.setAttribute("DEVICE_GROUP_NAME",dg_name);
				request.setAttribute("DG_DESCRIPTION",dg_description);
				request.setAttribute("GLOBAL_DEVICE_GROUP",isGlobalDG );
				request.setAttribute("DG_TYPE",dg_type);
				request.setAttribute("QUERYID",query_id);
                request.setAttribute("DEVICE_GROUP_ID",dg_id);
                request.setAttribute("CREATED_BY", createdBy);
            }else {
	            // Create mode lists group names and ids, limited by the user criteria on LOGIN_ID,
	            // and exposes them as deviceGroupNameDO.
	            SelectQuery sq1 = new SelectQueryImpl(new Table("NCMDeviceGroup"));
				sq1.addSelectColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"));
				sq1.addSelectColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_ID"));
				
				Criteria criteria =  NCMUserMgmtUtil.getInstance().getUserCriteria("NCMDeviceGroup","LOGIN_ID",request);
				sq1.setCriteria(criteria);
				
				DataObject deviceGroupNameDO = persistence.get(sq1);
				request.setAttribute("deviceGroupNameDO", deviceGroupNameDO);
	
				DeviceChooserUtil.getInstance().fillCriteriaChooserSQInfo(request,null);
				request.setAttribute("DeviceByCriteria",new Boolean(false));
                String viewname = viewCtx.getModel().getViewName();
                // Host maps are built only for the NCMDynamicDeviceGroupAddView view.
                if(viewname.equals("NCMDynamicDeviceGroupAddView")) {
                        HashMap selectedHostMap=new HashMap();
                        HashMap allUnSelectedHostMap=new HashMap();
                        // Checks whether the parameter is absent, not whether it is false: when
                        // absent, RESOURCEID is one comma-separated string, e.g. "101,205" gives
                        // keys "101" and "205" mapped to their resource names.
                        if (request.getParameter("IS_EDIT_VIEW")==null){
                            String resString = request.getParameter("RESOURCEID");
                            // An empty string skips parsing, so the map stays empty.
                            if(!resString.equals("")){
                                String[] stringArr = resString.split(",");
                                for(String s:stringArr){
                                    Long resId = Long.parseLong(s);
                                    String resName = NCMClientUtil.getInstance().getResourceName(resId);
                                    selectedHostMap.put(s, resName);
                                }
                            }
                            String unSelectedRes = request.getParameter("UNSELECTED_RESOURCEID");
                            if(!unSelectedRes.equals("")){
                                String[] stringArr = unSelectedRes.split(",");
                                for(String s:stringArr){
                                    Long resId = Long.parseLong(s);
                                    String resName = NCMClientUtil.getInstance().getResourceName(resId);
                                    allUnSelectedHostMap.put(s, resName);
                                }
                            }
                            
                        }
                        else{
                            // When IS_EDIT_VIEW is present, RESOURCEID is read as repeated values
                            // and the unselected map stays empty.
                            String[] stringArr =request.getParameterValues("RESOURCEID");
                            for(String s:stringArr){
                                Long resId = Long.parseLong(s);
                                String resName = NCMClientUtil.getInstance().getResourceName(resId);
                                selectedHostMap.put(s, resName);
                            }
                        }

                        request.setAttribute("UnselectedHostMap",allUnSelectedHostMap);
                        request.setAttribute("SelectedHostMap",selectedHostMap);
                        // The same unselected map is published under two attribute names.
                        request.setAttribute("AllUnselectedHostMap",allUnSelectedHostMap);
                }
            }
            // Reached in both modes, so the superclass always renders with the attributes set
            // above.
            return super.processPreRendering(viewCtx,request,response,viewUrl);
    }
    
    /**
     * Returns the default view title
     * @param viewCtx 
     * @throws java.lang.Exception
     * @return 
     */
    public String getTitle(ViewContext viewCtx) throws Exception {
        // Adds nothing to the superclass title.
        return super.getTitle(viewCtx);
    }
}
