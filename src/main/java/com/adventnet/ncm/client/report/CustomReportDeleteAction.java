/*
 * Deletes a custom report inside a transaction. It loads the NCMCustomReports row matching the
 * CUSTOMREPORTID parameter, deletes it, and persists the change. For every view except
 * NCMComplianceCustomReportsView it also calls CustomReportUtil.deleteCustomReports with the
 * VIEWNAME parameter. A localized success or error message is added to the request, a failure
 * marks the transaction for rollback, and either way the user is sent to the root view URL.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomReportDeleteAction extends TxnAction
{
    private static Logger logger = Logger.getLogger(CustomReportDeleteAction.class.getName());
    
    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean isSuccess = true;
        String msg;
        
        try
        {
	        String reportIdString = request.getParameter("CUSTOMREPORTID");
	        // A missing or non-numeric id throws NumberFormatException, which the catch below
	        // reports as a failed delete.
	        Long reportId = new Long(reportIdString);
	        String viewName = request.getParameter("VIEWNAME");        
	        new CustomReportUtil();
	        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	        SelectQuery sq = new SelectQueryImpl(new Table("NCMCustomReports"));
	        sq.addSelectColumn(new Column("NCMCustomReports", "*"));
	        // 0 = equal
	        Criteria cri = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"), reportId, QueryConstants.EQUAL );
	        sq.setCriteria(cri);
	        DataObject dobj = persistence.get(sq);
	        
	        // A null criteria deletes every NCMCustomReports row in the DataObject. That object
	        // holds only the rows fetched for this id, so at most this report is removed, and
	        // nothing when the id matches no row.
	        dobj.deleteRows("NCMCustomReports" , (Criteria) null);
	        persistence.update(dobj);
	        
	        // A missing VIEWNAME makes equals throw after the row deletion. The catch then marks
	        // the transaction for rollback.
	        if(!viewName.equals("NCMComplianceCustomReportsView"))
	        	CustomReportUtil.deleteCustomReports(viewName,true);
	        
	        isSuccess = true;
	        msg = I18N.getMsg("ncm.customreports.reportdeleted", new Object[0]);
	        NCMClientUtil.addMsg(msg, isSuccess, request);
        }
        catch(Exception e)
        {
            isSuccess = false;
            msg = I18N.getMsg("ncm.customreports.reportdeleteerror", new Object[0]);
        	NCMClientUtil.addMsg(msg, isSuccess, request);
        	// The rollback covers the persistence.update above, so a failure after the delete does
        	// not leave the report row removed.
        	NCMClientUtil.markTransactionForRollback();
        }
        // The redirect is the same on success and failure; the outcome reaches the user only
        // through the message added to the request.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
