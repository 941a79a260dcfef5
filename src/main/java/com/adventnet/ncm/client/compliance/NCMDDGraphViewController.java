/*
 * Puts the view's name and the drill-down compliance graph data set, built by ComplianceClientUtil
 * from the request, into request attributes for the graph page.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a Web View Controller class used to fetch the Compliance summary graph data set
 */

public class NCMDDGraphViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(NCMDDGraphViewController.class.getName());
    
    @Override
    public void updateViewModel(ViewContext viewCtx)throws Exception{
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getModel().getViewName();
        request.setAttribute("VIEWNAME", viewName);
        try {
            // The data attribute is named after the view, so a view named CompGraph gets
            // CompGraph_DATA; if building it throws, only VIEWNAME is set.
            request.setAttribute( viewName+"_DATA", ComplianceClientUtil.getInstance().getDDCompGraphDataSet(request));
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in updateViewModel of NCMDDGraphViewController",ex);
        }
        super.updateViewModel(viewCtx);
    }
}
