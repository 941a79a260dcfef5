/*
 * Stand-in for the view framework's base view controller. WebViewAPI calls, for each view
 * shown: updateViewModel, then processPreRendering; an event request calls processEvent, after
 * those two when the kept controller has not yet prepared its view in this run.
 */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;

public class DefaultViewController {

    /** The title of the view list (NAME.title), else the view's ViewConfiguration TITLE, else the view's name. */
    public String getTitle(ViewContext viewCtx) throws Exception {
        String title = viewCtx.getModel().getProperty("title");
        title = title != null ? title : (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ViewConfiguration", "TITLE");
        return title != null ? title : viewCtx.getModel().getViewName();
    }

    public void updateViewModel(ViewContext viewCtx) throws Exception {
    }

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        return viewUrl;
    }

    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        return null;
    }
}
