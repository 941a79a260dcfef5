/*
 * A servlet that performs administrative changes chosen by an "action" request parameter: deleting
 * a device, creating, deleting or editing users, storing mail and proxy settings, and applying a
 * license file. doPost forwards to doGet, which hands the request to one handler by matching the
 * action. Each handler reports its outcome as a java.util.Properties text body whose RESULT key is
 * "true" or "false", under a header comment naming the operation. In deleteDevice and
 * updateUserCredentials, an exception before that point leaves the body empty. Operator users
 * depend on a device group named "Operator Group": addUser creates it when missing through
 * createDefaultOperatorGrp, and updateUserCredentials looks it up through
 * getDefaultOperatorGroupId.
 */
package com.adventnet.ncm.plugin.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.importusers.PasswordGenerator;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginRequestHandler  extends HttpServlet 
{
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST and GET are handled the same way, so parameters may arrive in the query string or
		// in a form body.
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		try {
			String action = request.getParameter("action");
			logger.log(Level.INFO, "action ::: "+action);
			// A missing action ends the request without writing a body. An action that matches no
			// branch below does the same.
			if(action ==null )
			{
				return;
			}
			// Matching is exact and case-sensitive. Note that "addMailServerSettings" is routed to
			// updateMailSettings.
			if(action.equals("deleteDevice")){
				deleteDevice(request, response);
			}else if(action.equals("updateUserCredentials")){
				updateUserCredentials(request, response);
			}else if(action.equals("addMailServerSettings")){
				updateMailSettings(request, response);
			}else if(action.equals("addUser")){
				addUser(request, response);
			}else if(action.equals("deleteUser")){
				deleteUser(request, response);
			}else if(action.equals("addProxyServerSettings")){
				addProxyServerSettings(request, response);
			}else if(action.equals("applyLicense")){
				applyLicense(request, response);
			}
		} catch (Exception ex) {
			// An exception that escapes a handler is only logged here. The client then receives
			// whatever the handler had already written, which may be nothing.
			logger.log(Level.SEVERE, "Exception while handling the request from opmanager ", ex);
		}
	}


	/**
	 * Creates an account for the given login, email and role, and writes RESULT=true only if
	 * UserManagementUtil.createUser returns without throwing. A password is generated only for the
	 * "Operator" and "Administrator" roles; any other role keeps the empty string.
	 */
	public void addUser(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		boolean isSuccess = false;
		try
		{
			String loginName = request.getParameter("loginName");
			String emailaddress = request.getParameter("emailaddress");
			String roleName = request.getParameter("roles");
			logger.log(Level.INFO,loginName+emailaddress+roleName);
			// Boolean.valueOf(String) is true only for "true", ignoring case, so an absent or
			// different value turns email sending off.
			boolean sendEmail = Boolean.valueOf(request.getParameter("SEND_EMAIL"));		
			String password = "";
			// A missing roles parameter throws NullPointerException here; the catch below logs it
			// and RESULT stays false.
			if(roleName.equals("Operator")){
				password = PasswordGenerator.generatePassword();
				// This must run before the lookup below so that the "Operator Group" row exists
				// when it is queried.
				createDefaultOperatorGrp(request);
			}else if(roleName.equals("Administrator")){
				password = PasswordGenerator.generatePassword();
			}
			if(roleName.equals("Operator")){			
				Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
				SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDeviceGroup"));
				selectquery.addSelectColumn(new Column("NCMDeviceGroup","*"));
				Criteria  cri = new Criteria(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"),"Operator Group",QueryConstants.EQUAL);
				selectquery.setCriteria(cri);
				DataObject DO = persistence.get(selectquery);
				// Takes DEVICE_GROUP_ID from the first matching group row. It is placed on the
				// request as DEVICEGROUPSELECTION, and that request is passed to createUser below.
				Object Devgrp_List = DO.getFirstValue("NCMDeviceGroup","DEVICE_GROUP_ID");
				request.setAttribute("DEVICEGROUPSELECTION", Devgrp_List);
				request.getAttribute("DEVICEGROUPSELECTION").toString(); 
			}
			UserManagementUtil.createUser(loginName, password, roleName, sendEmail, emailaddress, request);
			logger.log(Level.INFO, loginName + " account created successfully");
			isSuccess = true;
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while adding new user",e);
			e.printStackTrace();
		}
		// The result is written whether creation succeeded or not. Properties.store emits the
		// header comment, a timestamp comment, and then RESULT=true or RESULT=false.
		ServletOutputStream out = response.getOutputStream();
		Properties prop = new Properties();
		prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		prop.store(out, "NCM_ADD_USER_RESULT");		
	}
	

	//logic to create a operator_group as a default operator group if ot not present when user changes role as Operator
	 public void createDefaultOperatorGrp(HttpServletRequest request)
	  {
		  try{

			  Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			  SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDeviceGroup"));
			  selectquery.addSelectColumn(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME")); 
			  Criteria  cri = new Criteria(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"),"Operator Group",QueryConstants.EQUAL);
			  selectquery.setCriteria(cri);
			  DataObject DO = persistence.get(selectquery);		 
				  	   // A group is built only when no row has the name "Operator Group"; if one
				  	   // exists, the database is left unchanged.
				  	   if(DO.isEmpty()){

				  	     String dg_name = "Operator Group";
				  	     String dg_desc = "";
				  	     Boolean isGlobalDG = Boolean.FALSE;
						 DataObject dobj = persistence.constructDataObject();	
						 Row dg_row = null;
						 Row sq_row = null;

					// The group is defined by a stored select query. It starts from
					// NCMUserMgmtUtil's resource query, limited to primary interfaces, and is then
					// AND-ed with a criterion on the resource name.
					SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
				    Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface","ISPRIMARY"),Boolean.TRUE,QueryConstants.EQUAL);
				    sq.setCriteria(neInterfaceCriteria);
				    Column col = new Column("Resources", "RESOURCENAME");
				    String value = "operator group";
				    int opConst = 0;
		    	    Criteria cri1 = new Criteria(col, value, opConst);
			        Criteria sqCriteria = sq.getCriteria();
		            // and() returns the combined criteria rather than changing the existing one,
		            // so the result must be set back on the query for the name filter to apply.
		            sqCriteria = sqCriteria.and(cri1);
		            sq.setCriteria(sqCriteria);			    
						  NCMUserMgmtUtil.getInstance().getLoginID(request);
						  // The query rows are stored in dobj, and the returned row supplies the
						  // QUERYID that the group row references. This lets the single
						  // persistence.add below write the query and the group together.
						  sq_row = QueryUtil.addSelectQueryIntoDO(sq,dobj);
						  Object sq_id = sq_row.get("QUERYID");
						  dg_row = new Row("NCMDeviceGroup");
						  dg_row.set("DEVICE_GROUP_NAME",dg_name);
						  dg_row.set("DESCRIPTION",dg_desc);
						  dg_row.set("SELECTQUERYID",sq_id);
						  dg_row.set("GLOBAL_GROUP",isGlobalDG);
						  dg_row.set("LOGIN_ID",NCMUserMgmtUtil.getInstance().getLoginID("admin")); //If any new user is created and it changes the role first created default profile group(Operator group)
						                                                                                    // should not get the created by property so set as admin(get_login_id)
						  dg_row.set("DEVICE_GROUP_TYPE","Static_Group");
						  dobj.addRow(dg_row);
						  dobj = persistence.add(dobj);
						}
				  	
		  }catch(Exception e){
			  // Failures are only logged; addUser carries on with its own group lookup and user
			  // creation regardless.
			  logger.log(Level.SEVERE,"Exception while adding new operator user. Unable to create new default operator group",e);
		  }
	 }
	 
	 /**
	  * Deletes the account named by userName, but only when the caller's principal is not a demo
	  * user. UserManagementUtil.allowUserDeletion must also approve that user id for the caller's
	  * name. RESULT is true only after deleteUsers returns.
	  */
	 public void deleteUser(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		 boolean isSuccess = false;
		 try
		 {	
			 // getUserPrincipal() returns null on an unauthenticated request. The resulting
			 // exception is caught, and RESULT stays false.
			 if( !NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
				 String userName = request.getParameter("userName");
				 logger.log(Level.INFO,"UserName : " + userName);
				 String username = request.getUserPrincipal().getName();			 
				 Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
				 Column col = new Column("AaaLogin","NAME");
				 Criteria crit = new Criteria(col,new String(userName),QueryConstants.EQUAL);
				 DataObject userLoginDo = persistence.get("AaaLogin",crit);
				 if(!userLoginDo.isEmpty()){
					 // The user-management calls take USER_ID, not the login's own id. It is
					 // passed to them as a one-element string array.
					 Row row = userLoginDo.getRow("AaaLogin");
					 Long userId = (Long) row.get("USER_ID");
					 //check authorization...Let admin not be deleted & user being deleted should be child account created by the user
					 if(UserManagementUtil.allowUserDeletion(new String[]{userId.toString()},username))
					 {
						 UserManagementUtil.deleteUsers(new String[]{userId.toString()});
						 logger.log(Level.INFO,userName  + " account removed successfully");
						 isSuccess = true;
					 }
				 }
				 else{
					 logger.log(Level.INFO,"Not able to find the user Credential for the user " + userName + " to delete.");					 
				 }
			 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE, "Exception while removing user account.",e);				
		 }
		 // Written on every path, including demo callers, unknown names and refused deletions, all
		 // of which report false.
		 ServletOutputStream out = response.getOutputStream();
		 Properties prop = new Properties();
		 prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		 prop.store(out, "NCM_DELETE_USER_RESULT");	
	}

	
	/**
	 * Removes resources whose RESOURCENAME equals the trimmed deviceName, then calls
	 * DeviceMgmtUtils.updateLCDetails. RESULT is true only when both the delete and the refresh
	 * succeed.
	 */
	private void deleteDevice(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// The stream is obtained outside the inner try. A missing deviceName makes trim()
			// throw, so the outer catch handles it and no body is written.
			ServletOutputStream out = response.getOutputStream();
			String deviceName = request.getParameter("deviceName").trim();
			logger.log(Level.INFO, "deviceName ::: "+deviceName);
		    boolean isSuccess = false;
		    // This inner try keeps database failures local, so a RESULT=false body is still
		    // written for them.
		    try
			{
				Criteria cri = new Criteria(new Column("Resources", "RESOURCENAME"), deviceName, QueryConstants.EQUAL);
				persistence.delete(cri);
				DeviceMgmtUtils.getInstance().updateLCDetails();
				isSuccess = true;
			} 
		    catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while updating Resource", e);							
			}
		    Properties prop = new Properties();
		    prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		    prop.store(out, "DELETE_DEVICE_RESULT");			
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while deleting a device  ", ex);
		}	
	}
	
	/**
	 * Copies one set of mail settings into the Mail_Server row named NCM_MailServer and the first
	 * ACMailConfig row, then stores the sender address in Email_Task_Input and the client
	 * properties. When isMailServerEnabled is not "true", empty strings and nulls are written,
	 * which clears the settings.
	 */
	private void updateMailSettings(HttpServletRequest request, HttpServletResponse response) throws IOException
	{	
		boolean isSuccess = false;
		Properties prop = new Properties(); 
		ServletOutputStream out = response.getOutputStream();
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			String isMailServerEnabled = request.getParameter("isMailServerEnabled");
			
			String mailServerName = "";
			String mailServerPort = "";
			// These stay null unless requiresauth is "true", so turning authentication off erases
			// the stored credentials.
			String mailAccountUserName = null;
			String mailAccountPassword = null;
			String fromEmailId = "";
			String toEmailId = "";
			
			if(isMailServerEnabled.equals("true")){	
				mailServerName = request.getParameter("mailservername");
				mailServerPort = request.getParameter("mailserverport");
				String isAuth = request.getParameter("requiresauth");
				if(isAuth.equals("true")){
					mailAccountUserName = request.getParameter("mailusername");
					mailAccountPassword = request.getParameter("mailpassword");
				}
				
				fromEmailId = request.getParameter("fromEmailId");
				toEmailId = request.getParameter("toEmailId");
			}
		 	Criteria cri = new Criteria(new Column("Mail_Server","NAME"),"NCM_MailServer",QueryConstants.EQUAL);
		 	DataObject dobj = persistence.get("Mail_Server", cri);
		 	Row row = dobj.getFirstRow("Mail_Server");
		 	row.set("SERVER_NAME",mailServerName);
		 	// An empty port leaves the stored port unchanged. A non-numeric or missing port makes
		 	// new Integer throw before any table is updated, so RESULT is false and nothing is
		 	// written.
		 	if(!"".equals(mailServerPort)){
		 		row.set("PORT", new Integer(mailServerPort));
		 	}
		 	row.set("USER_NAME",mailAccountUserName);
		 	row.set("PASSWORD",mailAccountPassword);
		 	dobj.updateRow(row);
		 	// Each table is updated by a separate call. A failure at a later step leaves the
		 	// earlier tables already changed while RESULT reports false.
		 	persistence.update(dobj);
		
		 	//Update ACMailConfig
			DataObject acmaildata = persistence.get("ACMailConfig",(Criteria) null);
			Row acmailrow = acmaildata.getFirstRow("ACMailConfig");
			acmailrow.set("SERVER",mailServerName);
			if(!"".equals(mailServerPort)){
				acmailrow.set("PORT",new Integer(mailServerPort));
			}
			acmailrow.set("FROMADDRESS",fromEmailId);
			acmailrow.set("TOADDRESS",toEmailId);
			acmailrow.set("USERNAME",mailAccountUserName);
			acmailrow.set("PASSWORD",mailAccountPassword);
			acmaildata.updateRow(acmailrow);
			persistence.update(acmaildata);

			// Update Email_Task_Input
			DataObject dataObject = persistence.get("Email_Task_Input",(Criteria) null);
			dataObject.set("Email_Task_Input","FROM_ADDRESS",fromEmailId);
			persistence.update(dataObject);

			// This runs after the database updates, so it is skipped if any of them throws.
			NCMClientUtil.getInstance().updateClientProps("FROM_MAIL_ADDRESS", fromEmailId);
		 	isSuccess = true;
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception Occurred :", ex);
		}
		prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		prop.store(out, "UPDATE_MAIL_SERVER_SETTINGS_RESULT");
	}
	
	/**
	 * Stores proxy settings as client properties. directConnection is stored exactly as sent. The
	 * host, port, user name and password are stored only when it does not parse as true; otherwise
	 * earlier proxy values are left as they were.
	 */
	private void addProxyServerSettings(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		boolean isSuccess = false;
		Properties prop = new Properties(); 
		ServletOutputStream out = response.getOutputStream();
		try{
			logger.log(Level.INFO, "Inside addProxyServerSettings.");
			NCMClientUtil clientUtil = NCMClientUtil.getInstance();
			
			String directConnection = request.getParameter("directConnection");
			clientUtil.updateClientProps("DIRECT_CONNECTION_TO_INTERNET", directConnection);
			
			// A missing directConnection parses as false, so the four proxy fields are still
			// written from their parameters.
			if(!Boolean.valueOf(directConnection)){
				clientUtil.updateClientProps("PROXY_HOST", request.getParameter("host"));
				clientUtil.updateClientProps("PROXY_PORT", request.getParameter("port"));
				clientUtil.updateClientProps("PROXY_USERNAME", request.getParameter("proxyUN"));
				clientUtil.updateClientProps("PROXY_PASSWORD", request.getParameter("proxyPWD"));
			}
			isSuccess = true;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception ",e);
		}
		prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		prop.store(out, "ADD_PROXY_SETTINGS_RESULT");
	}
	
	/**
	 * Changes the user's role, then, if a login with that name exists, reassigns the user's device
	 * group to "Operator Group" and stores the new email address. The reassignment happens
	 * whatever role was requested.
	 */
	private void updateUserCredentials(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String roleName = request.getParameter("roles");
			new UserManagementUtil();

            String emailId = request.getParameter("emailId");
            boolean isSuccess = false;
            String userName = request.getParameter("userName");
            // This runs before and apart from the lookup and updates below.
            UserManagementUtil.changeUserRole(userName, roleName);
			// All four tables are fetched under one AaaLogin name criterion, so the contact row
			// belonging to that login comes back in the same DataObject.
			List tables = new ArrayList();
			tables.add("AaaLogin");
			tables.add("AaaUser");
			tables.add("AaaUserContactInfo");
			tables.add("AaaContactInfo");
			Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject dobj = persistence.get(tables, criteria);
			if(!dobj.isEmpty())
			{
				Long loginId = (Long)dobj.getFirstValue("AaaLogin", "LOGIN_ID");
				updateUserDGInfo(loginId);
				// Only the first AaaContactInfo row receives the new address.
				Row row = dobj.getFirstRow("AaaContactInfo");
				row.set("EMAILID", emailId);
				dobj.updateRow(row);
				logger.log(Level.INFO, "Emailid updated successfully : ");
				persistence.update(dobj);
				isSuccess = true;
			}else
			{
				logger.log(Level.INFO,"Not able to find the User Credential for the user " + userName + " to update.");
			}
			// A body is written for both the found and the not-found cases, but not after an
			// exception.
			ServletOutputStream out = response.getOutputStream();
			Properties prop = new Properties();
			prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
			prop.store(out, "UPDATE_USER_CREDENTIALS");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while updating user credentials ", ex);
		}
	}
	/**
	 * Sets DEVICE_GROUP_ID to the "Operator Group" id on the NCMUserDeviceGroupInfo data fetched
	 * for this login, then saves it. A DataAccessException propagates to updateUserCredentials,
	 * whose catch ends the request without a body.
	 */
	private void  updateUserDGInfo(Long loginId) throws DataAccessException
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Criteria cri = new Criteria(new Column("NCMUserDeviceGroupInfo", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		DataObject dobj = persistence.get("NCMUserDeviceGroupInfo", cri);
		Long dgId = getDefaultOperatorGroupId();
		dobj.set("NCMUserDeviceGroupInfo", "DEVICE_GROUP_ID", dgId);
		persistence.update(dobj);
		logger.log(Level.INFO, "User role updated successfully");
	}
	/**
	 * Returns DEVICE_GROUP_ID from the first NCMDeviceGroup row named "Operator Group". The value
	 * is cast to Long.
	 */
	private Long getDefaultOperatorGroupId() throws DataAccessException
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Criteria cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), "Operator Group", QueryConstants.EQUAL);
		DataObject dobj = persistence.get("NCMDeviceGroup", cri);
		Long dgId = (Long)dobj.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_ID");
		return dgId;	
	}

	/**
	 * Applies the license file found at the server path given in fileName. If no file exists
	 * there, nothing else is done and RESULT is false. Otherwise the file is validated for the
	 * first user listed in it, and copied into the server directory on success. validateInvoke,
	 * doLVCheck and updateLCDetails run whether validation passed or not.
	 */
	private void applyLicense(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Properties prop = new Properties();
		ServletOutputStream out = response.getOutputStream();
		boolean isSuccess = false;
		try{
			String licFileName = request.getParameter("fileName");
			System.out.println("licFileName : "+licFileName);
			File licFile = new File(licFileName);
			if(licFile.exists()){
				CMDClass cmd = new CMDClass();
				Wield w = Wield.getInstance();
				Validation valid = Validation.getInstance();
				// elementAt(0) throws when the file lists no users. The catch below then writes
				// RESULT=false.
				String user = (String)cmd.getUserList(licFileName).elementAt(0);		
				String existing_license_dir = System.getProperty("server.dir")+File.separator;
				// isSuccess holds the validation outcome from here on, so an exception in the
				// steps that follow still reports true if validation passed.
				isSuccess = valid.doValidation(existing_license_dir, user, licFileName, false);
				if(isSuccess == true){
					valid.copyLicenseFile(existing_license_dir, licFileName);
					w.validateInvoke("Configuration");
					request.setAttribute("message", "License successfully upgraded");
					logger.log(Level.INFO, "License successfully upgraded");
				}
				else{
						w.validateInvoke("Configuration");
						logger.log(Level.INFO, "License validation Failure.");
					}
				NCMClientUtil.doLVCheck();
				DeviceMgmtUtils.getInstance().updateLCDetails();
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while applying license file ", ex);
		}
		prop.setProperty("RESULT", Boolean.valueOf(isSuccess).toString());
		prop.store(out, "APPLY_LICENSE_RESULT");
	}
	/**
	 * An instance field named after this class. It is initialized when the servlet is constructed,
	 * so it is ready before any handler runs, even though it is declared last.
	 */
	private Logger logger = Logger.getLogger(PluginRequestHandler.class.getName());
}
