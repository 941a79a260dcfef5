/*
 * Inserts one NCMLabel row built from the LABEL_NAME and optional DESCRIPTION request parameters,
 * inside the transaction TxnAction runs executeInTxn in. It then posts a success or failure
 * message that quotes the label name, and returns the outcome through WebViewAPI.sendResponse.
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

public class LabelAddAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(LabelAddAction.class.getName());
	public ActionForward executeInTxn(ActionMapping mapping,
			  							ActionForm form,
			  							HttpServletRequest request,
			  							HttpServletResponse response)throws Exception
	{
		String msgKey = "ncm.LabelAddSuccess"; 
		boolean isSuccessMsg = true;
		// Declared outside the try so the message can still quote the name on failure; it stays
		// null if getPersistence throws before the parameter is read.
		String labelname = null;
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			labelname = request.getParameter("LABEL_NAME");
			String description = request.getParameter("DESCRIPTION");
			Row row = new Row("NCMLabel");
			row.set("LABEL_NAME", labelname);
			// A null, empty or whitespace-only description is left unset on the row instead of
			// being stored as blank text.
			if (description != null && !description.trim().equals("")) {
			    row.set("DESCRIPTION", description);
			}
			DataObject dobj = persistence.constructDataObject();
			dobj.addRow(row);
			persistence.add(dobj);
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while adding Label",e);
			msgKey = "ncm.LabelAddFailure";
			isSuccessMsg = false;
			// The error is not rethrown, so the message and response below still run; marking for
			// rollback is what undoes any partial insert.
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey, new String[] {labelname}, isSuccessMsg, request);
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,"",null);
	}
	
}
