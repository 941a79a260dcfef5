/*
 * Saves edits to configuration version properties. The boolean AUTHCOMMENT_ID chooses the mode.
 * Authorization mode writes one comment, the approver's login name and a change type into every
 * NCMVersion row listed in VERSION_ID. Otherwise only the first VERSION_ID has its ANNOTATION and
 * CHANGED_BY replaced from the request. The result goes back through WebViewAPI.sendResponse as a
 * success flag, which any exception sets to false.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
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

public class NCMEditConfigFilePropertiesViewController extends TxnViewController { 

	private static Logger logger = Logger.getLogger(NCMEditConfigFilePropertiesViewController.class.getName());
	 
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception{
			String[] v_ids = request.getParameterValues("VERSION_ID");
			boolean isSuccessMsg=true;
			// Only a case-insensitive "true" selects authorization mode; an absent parameter means
			// a property edit.
			boolean auth_reason=new Boolean(request.getParameter("AUTHCOMMENT_ID")).booleanValue();
			Persistence per = NCMLookupUtil.getInstance().getPersistence();
			Row r = null;
			// One query definition serves both modes; each branch adds its own criteria before
			// fetching.
			SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
			sq.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
			sq.addSelectColumn(new Column("NCMVersion","ANNOTATION"));
			sq.addSelectColumn(new Column("NCMVersion","CHANGED_BY"));
			sq.addSelectColumn(new Column("NCMVersion","COMMENTS"));
			sq.addSelectColumn(new Column("NCMVersion","APPROVED_BY"));
			try{
			if(auth_reason)
			{
				String authorizeChanges=request.getParameter("AUTHORIZE_CHANGES");						  
				String loginName=NCMUserMgmtUtil.getInstance().getLoginName(request);
				String authorizeComments = request.getParameter("MESSAGE_BOX");
				// AUTHORIZE_CHANGES equal to "true" maps to change type 0, and anything else,
				// including absence, maps to 1.
				Integer changeType = (authorizeChanges!=null && new Boolean(authorizeChanges).booleanValue())? new Integer(0):new Integer(1);	   	   
				// IN matches every posted id; ids with no NCMVersion row are simply not updated.
				Criteria cri = new Criteria(new Column("NCMVersion","VERSION_ID"),v_ids,QueryConstants.IN);				
				sq.setCriteria(cri);
				DataObject dobj = per.get(sq);			
				Iterator itr = dobj.getRows("NCMVersion");
				// Rows are changed in the DataObject first and then written back in one per.update
				// call after the loop.
				while(itr.hasNext()){
					r = (Row)itr.next();
					r.set("COMMENTS",authorizeComments);
					r.set("APPROVED_BY",loginName);
					r.set("CHANGE_TYPE", changeType);				
					dobj.updateRow(r);
				}
				per.update(dobj);
			}
			else
			{
				// Only the first posted id is edited. With no VERSION_ID values the array is null
				// and the resulting exception reports failure.
				Criteria cri = new Criteria(new Column("NCMVersion","VERSION_ID"),v_ids[0],QueryConstants.EQUAL);
				sq.setCriteria(cri);
				DataObject dobj = per.get(sq);
				
				// If the id matches no row, r is null and the set call throws, which also reports
				// failure.
				r = dobj.getFirstRow("NCMVersion");
				String annotation = request.getParameter("ANNOTATION");
				String changedBy = request.getParameter("CHANGEDBY");
				r.set("ANNOTATION",annotation);			
				r.set("CHANGED_BY",changedBy);	
				
				dobj.updateRow(r);			
				per.update(dobj);
			}
			}
			catch(Exception e)
			{
				isSuccessMsg=false;
				// The exception is swallowed after logging, so the caller sees only the false
				// flag.
				logger.log(Level.FINEST,"Exception while editing the config file properties :\n "+e);
			}
			return(WebViewAPI.sendResponse(request,response,isSuccessMsg,"",null));
			
		 }
}
