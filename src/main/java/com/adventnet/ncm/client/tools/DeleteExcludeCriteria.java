/*
 * Struts action that deletes exclude criteria rows by the CRITERIA_ID request values inside a
 * transaction. Demo users are refused with a restriction message and nothing is deleted. Otherwise
 * any failure is logged, marks the transaction for rollback and turns the message into its failure
 * form, and both outcomes redirect to the root view.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteExcludeCriteria extends TxnAction implements WebConstants
{
    private static Logger logger = Logger.getLogger(DeleteExcludeCriteria.class.getName());
	public DeleteExcludeCriteria()
	{
	}

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
		{
			NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		String msgKey = "ncm.deleteiCriteriaSuccess";
		boolean isSuccessMsg = true;
		try
		{
			// If no CRITERIA_ID is sent, getParameterValues returns null and reading length
			// throws, which lands in the catch and rolls the transaction back.
			String criteriaIds[] = request.getParameterValues("CRITERIA_ID");
			if(criteriaIds.length == 1)
				deleteCriteria(new Long(criteriaIds[0]));
			deleteCriteria(criteriaIds);
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE,"Exception while deleting criteria",e);
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey,new String[] {" Exclude Criteria "},isSuccessMsg,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

	public static void deleteCriteria(Long userId) throws Exception
	{
		// Wraps the single id as a one-element string array so both overloads end in the same IN
		// delete.
		deleteCriteria(new String[] {
			userId.toString()
		});
	}

	public static void deleteCriteria(String criteriaIds[]) throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		// comparator 8 matches any of the given ids
		Criteria delCrt = new Criteria(new Column("CustExcludeCriteria", "CRITERIA_ID"), criteriaIds, QueryConstants.IN);
		persistence.delete(delCrt);
	}
}
