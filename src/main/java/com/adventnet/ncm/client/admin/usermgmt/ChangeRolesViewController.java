/*
 * Handles a bulk role change submitted from the user management view. The login names to reassign
 * arrive in three multi-valued parameters, Admin, PowerUser and Operator. Each name goes to
 * UserManagementUtil.changeUserRole with the matching role, in that order. Demo accounts are
 * refused before any parameter is read. An exception stops the remaining changes, turns the
 * message key into its failure form and marks the transaction for rollback; the result message is
 * then queued and control returns to the root view URL.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ChangeRolesViewController extends TxnViewController 
{
	private static Logger logger=Logger.getLogger(ChangeRolesViewController.class.getName());
	/**
	 * Adds nothing to the inherited pre-rendering.
	 */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewURL) throws Exception 
	{	
		return super.processPreRendering(viewCtx, request, response, viewURL);
	}
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception 
	{
	logger.log(Level.FINEST,"processEvent called in ChangeRolesViewController");
	// A demo account gets a restriction message, and no role is touched.
	if(NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
	{
		NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	String msgKey="ncm.changeUserRolesSuccess";
	boolean isSuccessMsg=true;
	String []admins=request.getParameterValues("Admin");
	String []powerUsers=request.getParameterValues("PowerUser");
	String []operators=request.getParameterValues("Operator");
	try
	{
		String roleName=null,loginName=null;
		logger.log(Level.FINEST,"Administrators="+admins+", PowerUsers="+powerUsers+", Operators="+operators);
		// A missing parameter gives null and an empty selection gives nothing to do, so both are
		// skipped. A login name listed under two roles ends with the later one: Operator is
		// applied after PowerUser, which is applied after Administrator.
		if(admins!=null && admins.length>0)
		{
			roleName="Administrator";
			for(int i=0;i<admins.length;i++)
			{
				loginName=admins[i];
				logger.log(Level.FINEST,"Going to change the AccessLevel of the user with loginName="+loginName+"to "+roleName);
				UserManagementUtil.changeUserRole(loginName, roleName);
				logger.log(Level.FINEST,"Successfully changed the AccessLevel of the user with loginName="+loginName);				
			}
		}
		if(powerUsers!=null && powerUsers.length>0)
		{
			roleName="PowerUser";
			for(int i=0;i<powerUsers.length;i++)
			{
				loginName=powerUsers[i];
				logger.log(Level.FINEST,"Going to change the AccessLevel of the user with loginName="+loginName+"to "+roleName);
				UserManagementUtil.changeUserRole(loginName, roleName);
				logger.log(Level.FINEST,"Successfully changed the AccessLevel of the user with loginName="+loginName);				
			}
		}
		if(operators!=null && operators.length>0)
		{
			roleName="Operator";
			for(int i=0;i<operators.length;i++)
			{
				loginName=operators[i];
				logger.log(Level.FINEST,"Going to change the AccessLevel of the user with loginName="+loginName+"to "+roleName);
				UserManagementUtil.changeUserRole(loginName, roleName);
				logger.log(Level.FINEST,"Successfully changed the AccessLevel of the user with loginName="+loginName);				
			}
		}
	}
	catch(Exception e)
	{
		logger.log(Level.SEVERE,"Exception while bulk asssigning roles",e);
	     	isSuccessMsg = false;
	     	// The failure key is derived from the success key by NCMClientUtil instead of being
	     	// written out here.
	     	msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
	     	// Role changes made before the failing name belong to the same transaction that is
	     	// marked for rollback here.
	     	NCMClientUtil.markTransactionForRollback();
	}
	NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
	return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
