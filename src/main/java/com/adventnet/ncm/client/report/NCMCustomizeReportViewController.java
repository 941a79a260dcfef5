/*
 * Handles the customize-report view, both its save event and its model preparation.
 * processEventInTxn passes the request and the current account id to ReportUtil.handleDCInfo and
 * reports success or failure through WebViewAPI.sendResponse. updateViewModel takes the report
 * settings map from ReportUtil and copies the query id and time duration onto the request. When a
 * CUSTOMIZE_DATA_VIEWNAME is given, it also copies them onto that view's state. It then adds the
 * user's device groups to the map before handing off to the parent controller.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMCustomizeReportViewController extends TxnViewController {
    private static Logger logger = Logger.getLogger(NCMCustomizeReportViewController.class.getName());
    
    /**
     * A failure in handleDCInfo marks the transaction for rollback and is logged. The response
     * below is then sent with the flag set to false, so the client sees the failure.
     */
    public ActionForward processEventInTxn(ViewContext vc,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        // Starts as true, so the response reports success unless the catch block below clears it.
        boolean saved = true;
        try {
            long accountId = WebClientUtil.getAccountId();
            ReportUtil.getInstance().handleDCInfo(request,accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while processing CustomizeData ",e);
            NCMClientUtil.markTransactionForRollback();
            saved = false;
        }
        
        return WebViewAPI.sendResponse(request, response, saved, null, null);
    }
    
    public void updateViewModel(ViewContext vc) throws Exception {
        
        HttpServletRequest request = vc.getRequest();
        logger.log(Level.FINEST,"updateviewmodel is called") ;
        HashMap infomap = ReportUtil.getInstance().getCustomizeReportMap(vc) ;
        
        String customizeDataViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
        
        // queryId is read as a Long here but stored as a String in view state below and as a Long
        // in the request attribute.
        Long queryId = (Long)infomap.get("SELECTQUERYID_STR");
        String timeDuration = (String)infomap.get("TIME_DURATION");
        
        // Only when a data view name is given are the query id and duration written into that
        // view's state parameters, so the named view keeps the same selection across requests.
        if(customizeDataViewName != null) {
            ViewContext newVC = ViewContext.getViewContext(customizeDataViewName,request);
            newVC.setStateParameter("SELECTQUERYID_STR",queryId.toString());
            newVC.setStateParameter("TIME_DURATION",timeDuration);
        }
        
        request.setAttribute("SELECTQUERYID_STR",queryId);
        request.setAttribute("TIME_DURATION",timeDuration);
        
        // Only the DG_INFO entry of the device group map is kept, stored in the info map under
        // DeviceGroupMap before INFO_MAP is published.
        HashMap dgmap =  DeviceChooserUtil.getInstance().getAllDeviceGroupsForUser(request);
        
        infomap.put("DeviceGroupMap",dgmap.get("DG_INFO"));
        request.setAttribute("INFO_MAP",infomap);
        super.updateViewModel(vc);
        
    }
    
}
