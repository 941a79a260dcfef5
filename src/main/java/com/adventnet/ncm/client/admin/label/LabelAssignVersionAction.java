/*
 * Moves an existing label on one configuration file to a different version. getSQ loads the file's
 * assignment row for the label, together with a matching baseline-version row if there is one. The
 * code rewrites VERSION_ID on the assignment row and, when present, on the baseline row, then
 * saves both in one update. A message is posted and NCMLabelChangeVersionView is closed whether or
 * not the change succeeded.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

public class LabelAssignVersionAction extends TxnAction implements WebConstants
{	
	private static Logger logger = Logger.getLogger(LabelAssignVersionAction.class.getName());

	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    String msgKey = "ncm.LabelAssciateSuccess";
	    boolean isSuccessMsg = true;
	    
	    try {
	        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		    // A missing or non-numeric FILE_ID, VERSION_ID or LABEL_ID makes these constructors
		    // throw NumberFormatException, which lands in the catch and is reported as a failure.
		    Long fileid = new Long(request.getParameter("FILE_ID"));
		    Integer versionid = new Integer(request.getParameter("VERSION_ID"));
		    Long labelid = new Long(request.getParameter("LABEL_ID"));
		    Row row;
		    logger.finest("Label assign version action input values : FileID="+fileid+", VersionID="+versionid+", LabelID="+labelid);
		    
		    DataObject dobj = persistence.get(getSQ(fileid, labelid));
		    // The query is filtered to a single file and label pair, so the first row here is that
		    // pair's current assignment.
		    row = dobj.getFirstRow("NCMConfigFileVersionLabel");
		    row.set("VERSION_ID", versionid);
		    dobj.updateRow(row);
		    
		    // The LEFT JOIN only yields a baseline row when NCMConfigFileBaselineVersion holds the
		    // same file, version and label; moving it too keeps both tables on the same version.
		    if(dobj.getRows("NCMConfigFileBaselineVersion").hasNext()){ //updating version for baseline label
		        row = dobj.getFirstRow("NCMConfigFileBaselineVersion");
		        row.set("VERSION_ID", versionid);
			    dobj.updateRow(row);
		    }
		    
		    // Both modified rows go to the database in this one call, so they are written together
		    // within the transaction.
		    persistence.update(dobj);
	    }
	    catch(Exception e) {
	        logger.log(Level.SEVERE,"Exception in accociating Label to a version",e);
	        msgKey = "ncm.LabelAssciateFailure";
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
        
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        // The view is closed on success and on failure alike; the outcome reaches the user only
        // through the message added above.
        ViewContext viewCtx = ViewContext.getViewContext("NCMLabelChangeVersionView","NCMLabelChangeVersionView",request);
        return DynamicContentAreaAPI.closeView(viewCtx,request);
	}
	/**
	 * Created an complete select query for Labels 
	 * @return : SelectQuery
	 * @throws Exception
	 */
	private SelectQuery getSQ(Long file_id, Long label_id) throws Exception
	{	
		// The base table is NCMConfigFileVersion, inner-joined on file and version to the label
		// table, so only versions that carry a label match. The left join to the baseline table
		// keeps the label row even when no baseline row exists.
		SelectQuery query = new SelectQueryImpl(new Table("NCMConfigFileVersion"));
		query.addSelectColumn(new Column("NCMConfigFileVersion","*"));
		query.addSelectColumn(new Column("NCMConfigFileVersionLabel","*"));
		query.addSelectColumn(new Column("NCMConfigFileBaselineVersion","*"));
		
		query.addJoin(new Join("NCMConfigFileVersion","NCMConfigFileVersionLabel",new String[]{"FILE_ID","VERSION_ID"},new String[]{"FILE_ID","VERSION_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("NCMConfigFileVersionLabel","NCMConfigFileBaselineVersion",new String[]{"FILE_ID","VERSION_ID","LABEL_ID"},new String[]{"FILE_ID","VERSION_ID","LABEL_ID"},Join.LEFT_JOIN));
		
		// Restricts the result to the label's assignment on the given file; the ids are compared
		// on the label table, not on the version table.
		Criteria cri = new Criteria(new Column("NCMConfigFileVersionLabel", "FILE_ID"), file_id, QueryConstants.EQUAL);
		cri = cri.and(new Column("NCMConfigFileVersionLabel", "LABEL_ID"), label_id, QueryConstants.EQUAL);
		query.setCriteria(cri);
		return query;
	}
}
