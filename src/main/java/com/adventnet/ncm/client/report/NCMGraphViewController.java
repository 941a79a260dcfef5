/*
 * Fills the report graph views with chart data. updateViewModel reads the graph type from the
 * view's extra parameters and builds resource and time criteria from the request. It asks
 * ReportUtil for the data map that matches the type and stores it as GRAPH_MAP. Errors in that
 * work are logged and leave GRAPH_MAP unset, but the parent model update still runs. Any event is
 * answered by forwarding to the root view.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMGraphViewController
    extends DefaultViewController {
    private static Logger logger = Logger.getLogger(NCMGraphViewController.class.getName());

    public ActionForward processEvent(
        ViewContext viewCtx,
        HttpServletRequest request,
        HttpServletResponse response,
        String eventType)
        throws Exception {

        // Every event type gets the same handling: a forward to the root view URL of the request.
        ActionForward forward = new ActionForward(WebViewAPI.getRootViewURL(request));
        return forward;
    }

    public void updateViewModel(
        ViewContext viewCtx)
        throws Exception {

        HttpServletRequest request = viewCtx.getRequest();

        ReportUtil reportUtil = ReportUtil.getInstance(); 
        try {
            

            // The graph type comes from the view's additional parameters, not directly from a
            // request parameter.
            String graphType = reportUtil.getAdditionalViewParams(viewCtx,"GRAPH_TYPE");
            logger.log(Level.FINEST,"Request GraphType : {0}",graphType);

            Criteria resCriteria = reportUtil.getResourceCriteriaFromRequest(viewCtx);
            Criteria timeCriteria = reportUtil.getTimeCriteriaFromRequest(viewCtx,reportUtil.getConfigFileTableProperties());
            
            // An unrecognised graph type leaves this empty map, so GRAPH_MAP is still set, just
            // with no data.
            HashMap graphMap = new HashMap();
            if(graphType.equals("ConfigChangedDevicesGraph")) {
                graphMap = reportUtil.getConfigChangedDevicesDataMap(resCriteria,timeCriteria,viewCtx);
            }
            else if(graphType.equals("ConfigurationConflictGraph")) {
                graphMap = reportUtil.getConfigConflictDevicesDataMap(resCriteria,viewCtx);
            }
            else if(graphType.equals("BackupStatusGraph")) {
                graphMap = reportUtil.getBackupStatusPieDataSet(resCriteria,viewCtx);
            }
            else if(graphType.equals("ConfigChangeTrendGraph")) {
                graphMap = reportUtil.getConfigChangeTrendsDataMap(resCriteria,timeCriteria,viewCtx);
            }
            else if(graphType.equals("DeviceModelCountGraph")) {
                graphMap = reportUtil.getDeviceModelCountDataMap(resCriteria,viewCtx);
            }
            else if(graphType.equals("OSVersionCountGraph")) {
                graphMap = reportUtil.getDeviceOSVersionCountDataMap(resCriteria,viewCtx);
            }
            else if(graphType.equals("DGComplianceGraph")){
                graphMap = reportUtil.getDGComplianceDataMap(resCriteria,viewCtx);
            }
            else if(graphType.equals("EolNotEOLGraph")){
                graphMap = reportUtil.getEOLNotEOLDataMap(resCriteria,viewCtx);
            }
            // Set only when the whole try block succeeds. After an exception the attribute is not
            // set.
            request.setAttribute("GRAPH_MAP",graphMap);
            
        }
        catch (Exception e) {
            // The exception is swallowed here so the parent model update below still runs.
            logger.log(Level.SEVERE,"Exception while fetching the time & device criteria associated with the graph",e);
        }
        super.updateViewModel(viewCtx);
    }

}
