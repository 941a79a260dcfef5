/*
 * Prepares request attributes for a device property page before it renders. processPreRendering
 * passes straight to the parent when the request already carries a BaseProp attribute. Otherwise
 * setAttributesIntheContext runs first. It loads the device's data for its personality, merges in
 * NCM data and stores the result under DATA, then adds view names keyed by view type, three custom
 * column values and names, and end-of-sale and end-of-support dates. The RESOURCEID request
 * parameter selects the device, and processEventInTxn only forwards to the root view.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DisplayViewController extends TxnViewController {

	private static Logger logger = Logger.getLogger(DisplayViewController.class.getName());

	private Persistence getPersistence() throws Exception {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		return persistence;
	}

	@Override
	public String processPreRendering(
			ViewContext viewCtx,
			HttpServletRequest request,
			HttpServletResponse response,
			String viewUrl)
			throws Exception {
		// Any exception in this block, including one thrown by the parent call, is logged at
		// FINEST and the method falls through to populate the attributes and render.
		try{
			String display = (String)request.getAttribute("BaseProp");
			if(display != null){
				return super.processPreRendering(viewCtx,request,response,viewUrl);
			}
		}
		catch(Exception ex){
			logger.log(Level.FINEST, "Display view is null. Proceeding with the mapping.");
		}

		setAttributesIntheContext(request);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}

	public void setAttributesIntheContext(HttpServletRequest request) throws Exception {
		Persistence persistence = getPersistence();
		Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
		// A missing or non-numeric RESOURCEID makes the Long constructor throw
		// NumberFormatException before any attribute is set.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		Row row = new Row("Resources");
		row.set("RESOURCEID",resourceId);
		String displayPersonality = NCMServerUtil.getPersonality(resourceId);
		DataObject topoDO = persistence.getForPersonality(displayPersonality, row);
		DataObject ncmDO = NCMClientUtil.getInstance().getNCMData(resourceId, loginId);
		// An empty NCM result aborts with NCMException before DATA or any later attribute is put
		// on the request.
		if(ncmDO.isEmpty()) {
			logger.log(Level.FINEST, "Could not retrieve NCMData for resource : "+resourceId);
			throw new NCMException("Could not retrieve NCMData for resource : "+resourceId);
		}
		// The NCM rows are merged into the personality data object, so DATA holds both sets of
		// tables.
		topoDO.merge(ncmDO);
		request.setAttribute("DATA", topoDO);

		// Criteria operator 0 is "equal"
		Criteria criteria = new Criteria(new Column("NCMDisplayPersonalityView", "PERSONALITY"), displayPersonality, QueryConstants.EQUAL);
		DataObject viewDO = persistence.get("NCMDisplayPersonalityView", criteria);
		Iterator viewRows = viewDO.getRows("NCMDisplayPersonalityView");
		while(viewRows.hasNext()) {
			Row viewRow = (Row)viewRows.next();
			// Each view row becomes a request attribute named by its VIEWTYPE. If two rows share a
			// VIEWTYPE, the later one overwrites the earlier.
			request.setAttribute((String)viewRow.get("VIEWTYPE"), (String)viewRow.get("VIEWNAME"));
		}

		Criteria cri = new Criteria(new Column("NCMResourceCustomColumn", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		DataObject cusDobj  = NCMServerUtil.getResourceCustomColumnValues();
		// With no custom column row for this device, all three values stay "[NA]". A matching row
		// with an unset column passes null instead.
		Row res_row = cusDobj.getRow("NCMResourceCustomColumn", cri);
		String value1 = "[NA]";
		String value2 = "[NA]";
		String value3 = "[NA]";
		if(res_row != null){
			value1 = (String)res_row.get("COLUMNVALUE1");
			value2 = (String)res_row.get("COLUMNVALUE2");
			value3 = (String)res_row.get("COLUMNVALUE3");

		}
		request.setAttribute("COLUMNVALUE1", value1);
		request.setAttribute("COLUMNVALUE2", value2);
		request.setAttribute("COLUMNVALUE3", value3);

		cusDobj  = NCMServerUtil.getCustomColumnDetails();
		String colName1 = "[NA]";
		String colName2 = "[NA]";
		String colName3 = "[NA]";
		// Column names are taken from the first NCMCustomColumnDetails row, and "[NA]" is kept
		// when that table is empty.
		if(cusDobj.isEmpty() == false){
			colName1=(String)cusDobj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME1");
			colName2=(String)cusDobj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME2");
			colName3=(String)cusDobj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME3");
		}
		request.setAttribute("COLUMNNAME1", colName1);
		request.setAttribute("COLUMNNAME2", colName2);
		request.setAttribute("COLUMNNAME3", colName3);
		SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceEOL"));
		Column col = new Column("NCMDeviceEOL", "*");
		sq.addSelectColumn(col);
		// All NCMDeviceEOL rows are fetched, and the row for this device is then picked out in
		// memory by RESOURCEID.
		DataObject eolDO = persistence.get(sq);
		Criteria eolCri = new Criteria(new Column("NCMDeviceEOL", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		Row eolRowAdd = eolDO.getRow("NCMDeviceEOL", eolCri);
		// Devices without an end-of-life row get "Not Available" for both dates.
		if(eolRowAdd == null){
			request.setAttribute("ENDOFSALEDATE","Not Available");
			request.setAttribute("ENDOFSUPPORTDATE", "Not Available");
		} else {
			String creatorendof_saleDate = (String) eolRowAdd.get("ENDOFSALEDATE");
			String creatorendof_supportDate = (String) eolRowAdd.get("ENDOFSUPPORTDATE");
			request.setAttribute("ENDOFSALEDATE",creatorendof_saleDate);
			request.setAttribute("ENDOFSUPPORTDATE", creatorendof_supportDate);
		}
	}

	/**
	 * Every event type gets the same result, a forward to the root view URL, and nothing is
	 * changed.
	 */
	@Override
	public ActionForward processEventInTxn(
			ViewContext viewCtx,
			HttpServletRequest request,
			HttpServletResponse response,
			String eventType)
	throws Exception {
		/**
		 * No EventType is processed here i.e., the controller is not handling any user-interaction
		 **/
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

}
