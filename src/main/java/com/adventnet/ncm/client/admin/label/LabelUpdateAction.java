/*
 * Replaces the description of the label given by LABEL_ID, inside the TxnAction transaction,
 * without changing its name. It posts a message that quotes the label name and returns the outcome
 * through WebViewAPI.sendResponse.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LabelUpdateAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(LabelUpdateAction.class.getName());
	public ActionForward executeInTxn(ActionMapping mapping,
										ActionForm form,
										HttpServletRequest request,
										HttpServletResponse response)throws Exception
	{
		String msgKey = "ncm.LableUpdateSuccess"; 
		boolean isSuccessMsg = true;
		// Starts empty rather than null, so the message still has a name argument if the lookup
		// fails before LABEL_NAME is read.
		String labelName = "";
		try
		{
		    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			Long label_id = new Long(request.getParameter("LABEL_ID"));
			String description = request.getParameter("DESCRIPTION");
			
			Row row = new Row("NCMLabel");
			row.set("LABEL_ID", label_id);
			// The row holding only LABEL_ID is used as the key for the fetch; the fetched row then
			// takes its place.
			DataObject dobj = persistence.get("NCMLabel", row);
			row = dobj.getFirstRow("NCMLabel");
			labelName = (String) row.get("LABEL_NAME");
			// The DESCRIPTION parameter is stored as received; unlike the add action, a blank
			// value is not filtered, so it replaces the existing text.
			row.set("DESCRIPTION", description);
			dobj.updateRow(row);
			persistence.update(dobj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in Label update",e);
			msgKey = "ncm.LableUpdateFailure";
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey, new String[]{labelName}, isSuccessMsg, request);
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,"",null);
	}
}
