/*
 * Reads and saves the NCM_MailServer mail settings. Before rendering, setAttributesIntheContext
 * copies the stored server, port and account into MAIL_SERVER_SETTINGS and replaces a stored
 * password with the placeholder "not_to_display". On submit, processEventInTxn either tests the
 * submitted settings and returns at once, or writes them to the Mail_Server and ACMailConfig rows.
 * It also writes the from address to the client properties and Email_Task_Input, then records a
 * user audit entry. The placeholder comes back in the form, so the stored password is kept unless
 * a new one is typed.
 */
package com.adventnet.ncm.client.admin.mail;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.MailServerUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class MailViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger(MailViewController.class.getName());

	public String processPreRendering(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception 
	{
		setAttributesIntheContext(request);
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}
	
	public void setAttributesIntheContext(HttpServletRequest request)throws Exception
	{
	   Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
       String mail_name = "NCM_MailServer";
       Criteria cri=new Criteria(new Column("Mail_Server","NAME"),mail_name,QueryConstants.EQUAL);
       DataObject dobj=persistence.get("Mail_Server",cri);
       // Requires a Mail_Server row named NCM_MailServer.
       Row row=dobj.getFirstRow("Mail_Server");
       HashMap map_mail = new HashMap();
       map_mail.put("SERVER_NAME",row.get("SERVER_NAME"));
       map_mail.put("SERVER_PORT",row.get("PORT"));
       map_mail.put("ACCOUNT_NAME",row.get("USER_NAME"));
	   String acpassword=(String)row.get("PASSWORD");  
       // A null or empty stored password yields an empty field instead of the placeholder.
       if((acpassword!=null) && (acpassword.length()>0)) {
    	   map_mail.put("ACCOUNT_PASSWORD","not_to_display");
	   }
       else {
    	   map_mail.put("ACCOUNT_PASSWORD","");
	   }  
       request.setAttribute("MAIL_SERVER_SETTINGS",map_mail);
       request.setAttribute("FROM_ADDRESS",NCMClientUtil.getInstance().getDefaultFromAddress());
	}
	
	
	 public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception 
	 { 
		 String msgKey = "ncm.MailServerUpdateSuccess";
		 boolean isSuccessMsg = true;
		 try{
		 Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
	     String from_address=request.getParameter("FROM_ADDRESS");
	     String to_address=request.getParameter("TO_ADDRESS");
	     String mailServerName=request.getParameter("MAIL_SERVER_NAME");
	     // A missing or non-numeric port throws here, which ends in the failure message before
	     // anything is written.
	     int mailServerPort=Integer.parseInt(request.getParameter("MAIL_SERVER_PORT"));
		 String authenticationStr=request.getParameter("REQ_AUTH");  
		 String mailAccountName = null;
		 String mailAccountPassword = null;
		 boolean authentication = false;
		 if(authenticationStr != null){
			 // Boolean.valueOf treats only "true", in any letter case, as true.
			 authentication = Boolean.valueOf(authenticationStr);
		 }
		 // Without authentication the account name and password stay null, and the save below
		 // writes null for both, which clears any stored credentials.
		 if(authentication){
		    mailAccountPassword=request.getParameter("MAIL_ACCOUNT_PASSWORD");
		    mailAccountName=request.getParameter("MAIL_ACCOUNT_NAME");
		 }
		 String testMailServer=request.getParameter("TEST_MAIL_SERVER");
		 if(testMailServer!=null && testMailServer.equalsIgnoreCase("true"))
		 {
			 // When the form sends back the placeholder, the test reads and uses the stored
			 // password instead.
			 if("not_to_display".equals(mailAccountPassword)) {
				 Criteria pwdCri=new Criteria(new Column("Mail_Server","NAME"),"NCM_MailServer",QueryConstants.EQUAL);
				 mailAccountPassword=(String)persistence.get("Mail_Server",pwdCri).getFirstRow("Mail_Server").get("PASSWORD");
			 }
			 boolean mailTestResult=MailServerUtil.testMailServer(mailServerName,mailServerPort,mailAccountName, mailAccountPassword, from_address, to_address);
			 // The test path returns here, so nothing is saved, audited or reported through
			 // addMsg.
			 return WebViewAPI.sendResponse(request, response, mailTestResult, null, null);
		 }
		 String mail_name="NCM_MailServer";
		 Criteria cri=new Criteria(new Column("Mail_Server","NAME"),mail_name,QueryConstants.EQUAL);
		 DataObject dobj=persistence.get("Mail_Server",cri);
		 Row row=dobj.getFirstRow("Mail_Server");
		 row.set("SERVER_NAME",mailServerName);
		 row.set("PORT",new Integer(mailServerPort));
		 row.set("USER_NAME",mailAccountName);
		 // ACMailConfig is read without criteria, and its first row is kept in step with the
		 // Mail_Server row.
		 DataObject acmaildata=persistence.get("ACMailConfig",(Criteria)null); 
		 Row acmailrow=acmaildata.getFirstRow("ACMailConfig"); 
		 acmailrow.set("SERVER",mailServerName);
		 acmailrow.set("USERNAME",mailAccountName);
		 acmailrow.set("PORT",new Integer(mailServerPort));
		 acmailrow.set("FROMADDRESS",from_address);
		 // A placeholder password leaves both stored passwords unchanged; any other value,
		 // including null or empty, replaces them.
		 if(!("not_to_display".equals(mailAccountPassword))) {
			 row.set("PASSWORD",mailAccountPassword);
			 acmailrow.set("PASSWORD",mailAccountPassword); 
		 }
		 dobj.updateRow(row); 
		 acmaildata.updateRow(acmailrow); 
		 persistence.update(dobj);
		 persistence.update(acmaildata); 
		 NCMClientUtil.getInstance().updateClientProps("FROM_MAIL_ADDRESS",from_address); 
		 DataObject dataObject=persistence.get("Email_Task_Input",(Criteria)null);  
		 dataObject.set("Email_Task_Input","FROM_ADDRESS",from_address); 
		 persistence.update(dataObject);
		 String userName = request.getUserPrincipal().getName();
		   String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
			            ImportUsersUtil.userAudit(userName, "N/A", ipAddress, "",I18N.getMsg("ncm.mailserver.useraudit"));
		 
		 		            
		 }
		 catch(Exception e){
		         logger.log(Level.SEVERE, "Exception in MailServer Settings update", e);
		         isSuccessMsg = false;
		         msgKey = "ncm.MailServerUpdateFailure";
		         // Flags the surrounding transaction for rollback, which covers the updates
		         // already issued earlier in this method.
		         NCMClientUtil.markTransactionForRollback();
		 }
		 NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		 // Success and failure both end here, after the message is queued, with the outcome flag
		 // passed to sendResponse.
		 return  WebViewAPI.sendResponse(request, response, isSuccessMsg, null, null);	  
	} 
}
