/*
 * Backs a page for managing show commands. Before rendering, it loads every NCMVendor row whose
 * VENDORNAME differs from one fixed value and gives them to the page as VendorDO. On a submitted
 * event, it either adds a new show command with its vendor mapping or updates an existing one, and
 * the presence of a COMMAND_ID request parameter picks the branch. Both branches write through the
 * shared Persistence. Any exception turns the success message into a failure message and marks the
 * transaction for rollback.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ManageShowCommandViewController extends TxnViewController{
	private static Logger logger = Logger.getLogger(ManageShowCommandViewController.class.getName());
	/**
	* To get the vendors other than 3Com from DB
	*/
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		logger.finest("processPreRendering in ManageShowCommandViewController called");
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Criteria vendorCri = new Criteria(new Column("NCMVendor","VENDORNAME"),"3Com",QueryConstants.NOT_EQUAL);
		DataObject vendorDO = persistence.get("NCMVendor",vendorCri);
		request.setAttribute("VendorDO",vendorDO);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
	/**
	* To add or edit a Show command
	*/
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		// Users for whom NCMClientUtil.isDemo returns true get a restriction message and are sent
		// back to the root view before any parameter is read or anything is written.
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
                        NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
                        return new ActionForward(WebViewAPI.getRootViewURL(request));
                }
		logger.finest("processEventInTxn in ManageShowCommandViewController called");
		String msgKey="ncm.addShowCommandSuccess";
		boolean isSuccessMsg=true;
		String commandId = request.getParameter("COMMAND_ID");
		String alias = request.getParameter("ALIAS");
		String command = request.getParameter("COMMAND");
		String vendor = request.getParameter("VENDOR");
		logger.finest("Input Values are : "+commandId+" "+alias+" "+command+" "+vendor);
		HashMap returnMap = new HashMap();
		try{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// A missing COMMAND_ID means a new command. Any other value, even an empty one, takes
			// the edit branch, where new Long fails on a non-numeric id and lands in the catch
			// below.
			if(commandId == null) {
				DataObject dobj = new WritableDataObject();
				Row showCommandRow = new Row("NCMShowCommands");
				showCommandRow.set("COMMAND_ALIAS",alias);
				showCommandRow.set("SHOW_COMMAND",command);
				dobj.addRow(showCommandRow);
				// Only the add branch fills returnMap, so an edit sends an empty map back with the
				// response.
				returnMap.put("ALIAS", alias);
				returnMap.put("COMMAND", command);

				Row showCommVendorMapRow = new Row("NCMShowCommandVendorMap");
				// The vendor map row takes its COMMAND_ID from the unsaved command row, not from
				// the request. Both rows go into one DataObject, so a single add call stores them
				// together.
				showCommVendorMapRow.set("COMMAND_ID",showCommandRow.get("COMMAND_ID"));
				// VENDOR must be numeric. A missing or non-numeric value throws here, before
				// persistence.add runs, and the request reports failure.
				showCommVendorMapRow.set("VENDORID",new Long(vendor));
				dobj.addRow(showCommVendorMapRow);
				logger.finest("New show command dataobject : "+dobj);
				persistence.add(dobj);
			} else {
				msgKey = "ncm.editShowCommandSuccess";
				ArrayList tableList = new ArrayList();
				tableList.add("NCMShowCommands");
				tableList.add("NCMShowCommandVendorMap");
				Row showCommandRow = new Row("NCMShowCommands");
				showCommandRow.set("COMMAND_ID",new Long(commandId));
				// Fetches the command row together with its NCMShowCommandVendorMap rows by the
				// command's primary key, so both can be changed in one update call.
				DataObject dobj = persistence.get(tableList,showCommandRow);
				logger.finest("Existing Show Command DO is : "+dobj);
				// findRow swaps the key-only probe for the row actually held in the fetched
				// DataObject, which is the row that updateRow and persistence.update work on.
				showCommandRow = dobj.findRow(showCommandRow);
				showCommandRow.set("COMMAND_ALIAS",alias);
				showCommandRow.set("SHOW_COMMAND",command);
				dobj.updateRow(showCommandRow);
				Row showCommVendorMapRow = new Row("NCMShowCommandVendorMap");
				showCommVendorMapRow.set("COMMAND_ID",new Long(commandId));
				// Looks up the map row by COMMAND_ID alone, so only the one row findRow returns
				// gets the new VENDORID.
				showCommVendorMapRow = dobj.findRow(showCommVendorMapRow);
				showCommVendorMapRow.set("VENDORID",new Long(vendor));
				dobj.updateRow(showCommVendorMapRow);
				logger.finest("DO before updating show command : "+dobj);
				persistence.update(dobj);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while adding/editing show command" , e);
			// The add or edit success key is passed to removeSuccessWithFailure to get the key
			// shown on failure.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg=false;
			NCMClientUtil.markTransactionForRollback();
		}
		// The command text is the message argument in every outcome, including edits and failures.
		NCMClientUtil.addMsg(msgKey,new String[]{command},isSuccessMsg,request);
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,null,returnMap);
	}
}
