/*
 * Deletes the custom configuration templates whose TEMPLATE_ID values arrive in the request,
 * inside the transaction that TxnAction provides. Demo users are turned away with a restriction
 * message. If any selected template is still referenced by a schedule, nothing is deleted.
 * Otherwise the templates are removed by id, and for non-Administrator users only those whose
 * OWNER_NAME equals the login name are removed. The outcome becomes one message key added to the
 * request before forwarding to the root view, and a failure marks the transaction for rollback.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemoveTemplateAction extends TxnAction
{    
	private static Logger logger = Logger.getLogger(RemoveTemplateAction.class.getName());
	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Demo accounts return here before any database read or delete.
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
        {
            NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
		logger.log(Level.FINEST, "execute called in RemoveTemplateAction");

		// msgKey and isSuccessMsg are carried through every branch and turned into a single
		// message at the end.
		String msgKey = "ncm.removeCustomTemplateSuccess";
		boolean isSuccessMsg = true;
		String templateNames = "";
		try 
		{
			String[] templateIdArray = request.getParameterValues("TEMPLATE_ID");
			// A request with no TEMPLATE_ID gives null here, so reading length throws and the
			// catch block reports the failure.
			int len=templateIdArray.length;
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			int[] templateIds = new int[len];
			for(int i=0;i<len;i++)
			{
				logger.finest("Template Id is : "+templateIdArray[i]);
				// Each id must parse as an int; a value such as "12a" throws
				// NumberFormatException, which the catch block turns into a failure message and a
				// rollback.
				templateIds[i]=new Integer(templateIdArray[i]).intValue();
			}
			// The IN criteria covers all selected ids together. If even one of them has a row in
			// NCMScheduleTemplate, the returned DataObject contains that table and none of the
			// templates is deleted.
			Criteria criteria = new Criteria(new Column("NCMScheduleTemplate","TEMPLATE_ID"),(Object) templateIds ,QueryConstants.IN);
			DataObject scheduledTemplateDO = persistence.get("NCMScheduleTemplate",criteria);
			if(scheduledTemplateDO.containsTable("NCMScheduleTemplate"))
			{
				msgKey = "ncm.TemplateScheduled";
				isSuccessMsg = false;
			}
			else
			{
				// Administrators delete every selected id with this criteria unchanged.
				criteria = new Criteria(new Column("NCMTemplate","TEMPLATE_ID"), templateIds, QueryConstants.IN);
				if(!request.isUserInRole("Administrator")) //NO i18N
				{
					SelectQuery sq = new SelectQueryImpl(new Table("NCMTemplate"));
					sq.addSelectColumn(new Column("NCMTemplate", "*")); //NO i18N
					sq.setCriteria(criteria);
					// Loads the selected template rows so that their owners can be compared with
					// the current user.
					DataObject dObj = persistence.get(sq);
					Row tempRow = null;
					String ownerName = "";
					templateIds = new int[len];
					String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
		            Iterator it;
		            List<String> newList = new ArrayList<String>();
		            it = dObj.getRows("NCMTemplate"); //NO i18N
		            while(it.hasNext())
		            {
		            	tempRow = (Row)it.next();
		            	ownerName = (String) tempRow.get("OWNER_NAME"); //NO i18N
		            	// Only templates owned by the current login are kept. For example, if ids
		            	// 3 and 5 are selected and only 5 is owned, the criteria becomes IN ("5")
		            	// and template 3 stays.
		            	if(ownerName.equals(loginName))
		            	{
		            		newList.add(Integer.toString((Integer)tempRow.get("TEMPLATE_ID")));
		            	}
		            	
		            }
		            String[] newTempList = newList.toArray(new String[newList.size()]);
		            criteria = new Criteria(new Column("NCMTemplate","TEMPLATE_ID"), newTempList, QueryConstants.IN);
		            // The non-admin path always reports with this key, even when every selected
		            // template was owned.
		            msgKey = "ncm.UserRoleBasedTemplateDeleted";
				}
				// A single delete runs with whichever criteria the branch above left.
				persistence.delete(criteria);

			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Remove Template action", e);
			isSuccessMsg = false;
			// A mapped error key takes precedence; otherwise the current key is turned into its
			// failure form by removeSuccessWithFailure.
			String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			if(errorKey!=null){
				msgKey = errorKey;
			}
			else
                	msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
			// Rolls back the transaction so that no deletion made in it is kept.
			NCMClientUtil.markTransactionForRollback();
		}
		
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
