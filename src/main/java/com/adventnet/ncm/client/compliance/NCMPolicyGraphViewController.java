/*
 * Renders the policy compliance summary graph and handles clicks on it. updateViewModel places the
 * view name and the policy graph data set, built by ComplianceClientUtil from the request, in
 * request attributes. processEvent replaces the dynamic content area with the policy chart details
 * view and forwards to the root view.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This is a Web View Controller class used to fetch the Compliance summary graph data set
 */

public class NCMPolicyGraphViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(NCMPolicyGraphViewController.class.getName());
    
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{      
        logger.log(Level.FINEST,"Graph Section Clicked : {0}",request.getParameter("GRAPH_FILTER"));
        String newViewName = "NCMPolicyChartDetailsView";
        // GRAPH_FILTER is logged but not forwarded, so the details view is loaded into the dynamic
        // content area by its name alone.
        DynamicContentAreaAPI.updateDynamicContentArea(request, newViewName, newViewName, null, null, true, true);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }    
    
    @Override
    public void updateViewModel(ViewContext viewCtx)throws Exception{
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getModel().getViewName();
        request.setAttribute("VIEWNAME", viewName);
        try {
            // The attribute is the view name suffixed with _DATA; a failure while building the
            // data set is logged and leaves only VIEWNAME, and the default model still builds.
            request.setAttribute( viewName+"_DATA", ComplianceClientUtil.getInstance().getPolicyGraphDataSet(request));            
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in updateViewModel of NCMPolicyGraphViewController",ex);
        }
        super.updateViewModel(viewCtx);
    }
}
