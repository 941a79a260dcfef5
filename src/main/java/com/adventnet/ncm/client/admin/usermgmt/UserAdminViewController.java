/*
 * Prepares the user add/edit form and handles its submission. processPreRendering always lists
 * every login holding the Administrator or PowerUser role as a candidate approver. When a LOGIN_ID
 * is supplied, it also loads that user's name, role, email and device or device-group assignment
 * into request attributes, and for an Operator it moves the already recorded approvers from the
 * unselected map to the selected one. processEventInTxn creates a user when LOGIN_ID is absent and
 * updates it otherwise. On failure it switches to a failure message and marks the transaction for
 * rollback instead of rethrowing.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class UserAdminViewController extends TxnViewController
{
    private static Logger logger = Logger.getLogger(UserAdminViewController.class.getName());
    
    /**
     * Builds every request attribute the form reads, then defers to the superclass. The approver
     * maps are keyed by LOGIN_ID, and each value is a map holding LOGIN_NAME and ROLE.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl) throws Exception {
        logger.log(Level.FINEST,"processPreRendering called in UserAdminViewController");

        String loginId = request.getParameter("LOGIN_ID");
        logger.finest(("Login Id is : "+loginId));

        HashMap devicechooserMap = new HashMap();
        boolean isDeviceGroupSelected = false;

        HashMap unselectedUserMap = new HashMap();
        HashMap selectedUserMap = new HashMap();

         //get the available user information and put them in the map
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // Declared outside the try so the finally block can release the connection whichever way
        // the query ends.
        Connection conn = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
            sq.addSelectColumn(new Column("AaaLogin","LOGIN_ID"));
            sq.addSelectColumn(new Column("AaaLogin","NAME"));
            sq.addSelectColumn(new Column("AaaRole","NAME"));
            sq.addSortColumn(new SortColumn("AaaLogin","NAME", true));
            
            // Inner joins drop logins without an account or an authorized role. A login with both
            // listed roles yields two rows, and the second overwrites the first in
            // unselectedUserMap, because the map is keyed by login id.
            sq.addJoin(new Join("AaaLogin","AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaAccount","AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaAuthorizedRole","AaaRole",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));

            //only users with the Administrator or PowerUser role are listed
            Criteria criteria = new Criteria(new Column("AaaRole", "NAME"), new String[]{"Administrator","PowerUser"}, QueryConstants.IN);
            sq.setCriteria(criteria);
            DataSet dataset = null;
            try {
                dataset = relapi.executeQuery(sq, conn);
                while(dataset.next()) {
                    HashMap map = new HashMap();
                    // Column positions follow the order of addSelectColumn: 1 is
                    // AaaLogin.LOGIN_ID, 2 is AaaLogin.NAME and 3 is AaaRole.NAME.
                    map.put("LOGIN_NAME",dataset.getValue(2));
                    map.put("ROLE",(String) dataset.getValue(3));
                    unselectedUserMap.put((Long) dataset.getValue(1), map);
                }
            } catch (Exception dex) {
                logger.log(Level.SEVERE, "Exception while fetching available users info from DB", dex);
                // Rethrown after closing the dataset in finally; the outer catch logs it a second
                // time and rethrows again.
                throw dex;
            } finally {
                if (dataset != null) {
                    dataset.close();
                }
            }
        } catch (Exception uex) {
            logger.log(Level.SEVERE, "Exception while fetching available users info from DB", uex);
            throw uex;
        } finally {
            NCMServerUtil.closeConnection(conn);
        }

        // Edit mode only; for a new user the form gets just the approver list and default chooser
        // settings.
        if (loginId != null) {
            List tables = new ArrayList();
            tables.add("AaaLogin");
            tables.add("AaaAccount");
            tables.add("AaaAuthorizedRole");
            tables.add("AaaRole");
            tables.add("AaaUser");
            tables.add("AaaUserContactInfo");
            tables.add("AaaContactInfo");
            tables.add("NCMUserDevicesInfo");
            tables.add("NCMUserDeviceGroupInfo");

            // Marking these tables optional lets a user with no contact, device or device-group
            // rows still come back in the DataObject, which is why the containsTable checks below
            // are needed.
            List optionaltables = new ArrayList();
            optionaltables.add("NCMUserDevicesInfo");
            optionaltables.add("NCMUserDeviceGroupInfo");
            optionaltables.add("AaaUserContactInfo");
            optionaltables.add("AaaContactInfo");

            // A non-numeric LOGIN_ID throws NumberFormatException here, which escapes
            // processPreRendering.
            Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), new Long(loginId), QueryConstants.EQUAL);
            DataObject dObj = persistence.get(tables, optionaltables, criteria);
            logger.finest(("DataObject is : "+dObj));

            String loginName = (String) dObj.getFirstValue("AaaLogin", "NAME");
            request.setAttribute("LoginName", loginName);
            
            String roleName = (String) dObj.getFirstValue("AaaRole", "NAME");
            request.setAttribute("RoleName", roleName);

            String emailId = "";
            if(dObj.containsTable("AaaContactInfo")) {
                emailId = (String)dObj.getFirstValue("AaaContactInfo", "EMAILID");
            }
            request.setAttribute("EmailId", emailId);
            String role = (String)dObj.getFirstValue("AaaRole", "NAME");
            if (!role.equals("Administrator")) {
                //device chooser is not applicable only for the admin
                if (dObj.containsTable("NCMUserDevicesInfo")) {
                    Object sqId = dObj.getFirstValue("NCMUserDevicesInfo", "QUERY_ID");
                    devicechooserMap.put("QueryId", sqId );
                } else {
                    isDeviceGroupSelected = true;
                    Object dg_id = dObj.getFirstValue("NCMUserDeviceGroupInfo", "DEVICE_GROUP_ID");
                    devicechooserMap.put("SelectedDeviceGroup", dg_id );
                }
                
                if(role.equals("Operator")){
                    criteria = new Criteria(new Column("NCMApprovalUsers", "OPERATOR_LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    DataObject appDO = persistence.get("NCMApprovalUsers", criteria);
                    java.util.Iterator itr = appDO.getRows("NCMApprovalUsers");
                    
                    while(itr.hasNext()){
                        Object apprLoginID = ((Row)itr.next()).get("APPROVER_LOGIN_ID");
                        // Moves each recorded approver from the unselected to the selected map. An
                        // approver not in the listed roles is absent from unselectedUserMap, so it
                        // is put with a null value.
                        selectedUserMap.put(apprLoginID,(HashMap)unselectedUserMap.get(apprLoginID));
                        unselectedUserMap.remove(apprLoginID);
                    }
                    
                }
            }
        }
        
        // Stays false for new users and Administrators, because only the non-Administrator branch
        // sets it.
        devicechooserMap.put("IsDeviceGroupSelected", new Boolean(isDeviceGroupSelected) );

        request.setAttribute("SHOW_ONLY_PUBLIC_DEVICE_GROUP", new Boolean(true) );

        DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request, devicechooserMap);
        
        request.setAttribute("UnSelectedUserMap", unselectedUserMap);
        request.setAttribute("SelectedUserMap", selectedUserMap);
        
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        logger.log(Level.FINEST,"processEvent called in UserAdminViewController");
        
        // Demo accounts get a restriction message and are sent to the root view before any user
        // data is read or written.
        if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
            NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }

        NCMLookupUtil.getInstance().getPersistence();

        String loginId = request.getParameter("LOGIN_ID");

        logger.finest(("Login Id is : "+loginId));

        // No LOGIN_ID means the form was submitted for a new user; otherwise the id selects the
        // user to edit.
        if (loginId == null) {
            //new User
            String msgKey = "ncm.createNewUserSuccess";
            boolean isSuccessMsg = true;
            String loginName = request.getParameter("loginName");
            try {
                
                String emailaddress = request.getParameter("emailaddress");
                String roleName = request.getParameter("roles");
                String password = request.getParameter("password");
                // new Boolean(String) is true only for "true" in any case, so a missing SEND_EMAIL
                // parameter means no email.
                boolean sendEmail = new Boolean(request.getParameter("SEND_EMAIL")).booleanValue();
                UserManagementUtil.createUser(loginName, password, roleName, sendEmail, emailaddress,request);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding new user", e);
                isSuccessMsg = false;
                // The exception is not rethrown: the failure message key and the rollback mark are
                // the only ways the error reaches the user and the transaction.
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                NCMClientUtil.markTransactionForRollback();
            }
            NCMClientUtil.addMsg(msgKey, new String[]{loginName}, isSuccessMsg, request);
        } else {
            //edit
            String msgKey = "ncm.editUserSuccess";
            boolean isSuccessMsg = true;
            String loginName = request.getParameter("loginName");
            String roleName = request.getParameter("roles");
            String emailaddress = request.getParameter("emailaddress");
            try {
                // The Long conversion sits inside the try, so a non-numeric LOGIN_ID also ends in
                // the failure message and rollback.
                UserManagementUtil.updateUser(new Long(loginId),loginName,roleName,emailaddress,request);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while editing user", e);
                isSuccessMsg = false;
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                NCMClientUtil.markTransactionForRollback();
            }
            NCMClientUtil.addMsg(msgKey, new String[]{loginName}, isSuccessMsg, request);
        }

        // Both paths close the dialog view after queuing their message, whether the change
        // succeeded or not.
        return DynamicContentAreaAPI.closeView(viewCtx, request);
    }
    
}
