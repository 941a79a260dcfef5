/*
 * Deletes the users whose ids arrive in the multi-valued USER_ID parameter, after refusing demo
 * accounts and checking UserManagementUtil.allowUserDeletion against the logged-in user. The ids
 * are resolved to user names first, so the audit entries can still name the users after deletion.
 * When deletion is not allowed, a generic error naming one login is shown and the method returns
 * without auditing. Otherwise deleteUsers runs and a failure rolls the transaction back. One audit
 * entry is written for each resolved name, whether or not the delete succeeded.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUserAction extends TxnAction implements WebConstants
{
 private static Logger logger=Logger.getLogger(DeleteUserAction.class.getName());

 public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
 {
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
		{
			NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
	 String msgKey="ncm.deleteUserSuccess";
	 boolean isSuccessMsg=true;
         logger.finest("execute called in DeleteUserAction");
	 String loginName="";	
	 List userNames = new ArrayList();
	 try
	 {
	 	 String[] userIds=request.getParameterValues("USER_ID");	
		 // With no USER_ID parameter the array is null and this loop throws, which the catch
		 // reports as a failed delete.
		 for(int i=0;i<userIds.length;i++)
	 	{
			 // A non-numeric id throws NumberFormatException, which the same catch handles.
			 Long userId=Long.valueOf(userIds[i]);
		  userNames.add(ImportUsersUtil.getUserName(userId));
		 }
         String userName=request.getUserPrincipal().getName();
		if(!UserManagementUtil.allowUserDeletion(userIds,userName))
		{
			// Picks the login to name in the refusal. For one selected id it is that user. For
			// several it is the current user when their own login id is in the selection, and
			// otherwise the literal admin.
			if(userIds.length==1){
			  loginName=NCMUserMgmtUtil.getInstance().getLoginName(new Long(userIds[0]));
			}
			else{
			                 String loginID=NCMUserMgmtUtil.getInstance().getLoginID(userName).toString();
					 ArrayList list = new ArrayList();
					 for(String id : userIds)
					  {
						list.add(id);
					  }
					if(list.contains(loginID))
					 {					
					   loginName=userName;
					 } 
					else 
					{
					  loginName="admin";
					} 
			  }			
				msgKey="ncm.genericError";
				NCMClientUtil.addMsg(msgKey,new String[]{"You are not authorised to delete the user "+loginName},false,request);
				return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		UserManagementUtil.deleteUsers(userIds);
	 }
	 catch(Exception e)
	 {
	     logger.log(Level.SEVERE,"Exception while deleting user",e);
	    isSuccessMsg=false;
	    msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
	    NCMClientUtil.markTransactionForRollback();
	 }
		// loginName is set only in the refusal branch, which has already returned, so the success
		// and failure messages get an empty argument.
		NCMClientUtil.addMsg(msgKey,new String[]{loginName},isSuccessMsg,request);
		String userName=request.getUserPrincipal().getName();
		String ipAddress=ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
		request.getParameterValues("USER_ID");
		// Names resolved before an exception are still audited as deleted, even when the delete
		// itself failed or never ran.
		for(int i=0;i<userNames.size();i++){
		String deletedUser = (String)userNames.get(i);
		ImportUsersUtil.userAudit(userName,"N/A",ipAddress,"",I18N.getMsg("ncm.usermgmt.deleteuser",new Object[]{deletedUser}));
		}
        return new ActionForward(WebViewAPI.getRootViewURL(request));
 }	
}
