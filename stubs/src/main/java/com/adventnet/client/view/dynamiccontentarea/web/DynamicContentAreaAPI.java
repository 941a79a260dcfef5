/*
 * Stand-in for the view framework's dynamic content areas: the view shown in a named area of
 * the page (the main page's MainDAC when none or DEFAULTCONTENTAREA is named) is kept in the session.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.ActionForward;

public class DynamicContentAreaAPI {
    public static final String DEFAULT_AREA = "DEFAULTCONTENTAREA";
    /** The content area of the main page (index.jsp), which the default area stands for. */
    static final String MAIN_AREA = "MainDAC";

    static String key(String area) {
        return "DCA_" + (area == null || DEFAULT_AREA.equals(area) ? MAIN_AREA : area);
    }

    /** Shows the view in the area; params (a=1&b=2) go to the view with it. */
    public static void updateDynamicContentArea(HttpServletRequest request, String viewName, String uniqueId, String area, String params, boolean addToHistory, boolean refresh) {
        request.getSession().setAttribute(key(area), new String[] {viewName, params});
    }

    /** The area's view and its params, or null. */
    public static String[] getCurrentContent(HttpServletRequest request, String area) {
        return (String[]) request.getSession().getAttribute(key(area));
    }

    public static ViewContext getViewCtxForCurrentContent(HttpServletRequest request, String area) {
        String[] content = getCurrentContent(request, area);
        return content == null ? null : ViewContext.getViewContext(content[0], request);
    }

    public static ActionForward closeView(ViewContext viewCtx, HttpServletRequest request) {
        String[] content = getCurrentContent(request, DEFAULT_AREA);
        if (content != null && content[0].equals(viewCtx.getModel().getViewName())) {
            request.getSession().removeAttribute(key(DEFAULT_AREA));
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
