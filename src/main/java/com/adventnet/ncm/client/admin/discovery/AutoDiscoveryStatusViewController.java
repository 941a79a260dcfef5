/*
 * Prepares the discovery status view for one task. It reads TASKID from the request, loads that
 * task's NCMDiscoveryTask row and its in-memory progress counts from MessageBoard, and exposes
 * them as the request attributes "dataObject" and "statusMap" for the page to render. Any event
 * just sends the user back to the root view.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * <p>AutoDiscoveryStatusViewController which supplies the discovery task record
 * and its progress to the discovery status view.
 * 
 */
public class AutoDiscoveryStatusViewController extends  TxnViewController{
    
    private static Logger logger = Logger.getLogger(AutoDiscoveryStatusViewController.class.getName());
    
    public AutoDiscoveryStatusViewController(){
        
    }
    /**
     * Loads the discovery task with the requested TASKID and its progress map
     * into the request.
     * 
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{
        HttpServletRequest request = viewCtx.getRequest();
        String taskId = request.getParameter("TASKID");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        MessageBoard messageBoardObj = MessageBoard.getInstance();
        // This is the same progress map, keyed by the task id string, from which
        // AutoDiscoveryTaskImageTransformer reads its SUCCESS, FAILURE and INPROGRESS counts.
        HashMap statusmap = messageBoardObj.getTaskProgress(taskId); 
        SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDiscoveryTask"));
        selectquery.addSelectColumn(new Column("NCMDiscoveryTask","*"));
        // Selects every column, but only from rows whose TASKID equals the raw request parameter.
        // No format check is made on the parameter first.
        Criteria cri = new Criteria(new Column("NCMDiscoveryTask","TASKID"),taskId,QueryConstants.EQUAL);
        selectquery.setCriteria(cri);
        DataObject dataDO =persistence.get(selectquery);
        request.setAttribute("dataObject",dataDO);
        request.setAttribute("statusMap",statusmap);
    }
    
    /**
     * Forwards to the root view for any event.
     * 
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String eventType) throws Exception {
        // Events change no state here, and returning the root view URL simply reloads the page.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
    
}
