/*
 * Stand-in for the view framework's showView tag: runs the named view, with the view params
 * (a=1&b=2, values URL-encoded as in a query string) as request parameters, and includes its
 * page in the current one.
 */
package com.adventnet.client.view.web;

import java.net.URLDecoder;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ShowViewTag extends TagSupport {
    private String viewName;
    private String viewParams;

    public void setViewName(String viewName) { this.viewName = viewName; }

    public void setViewParams(String viewParams) { this.viewParams = viewParams; }

    public int doStartTag() throws JspException {
        showView(pageContext, viewName, viewParams);
        return SKIP_BODY;
    }

    static void showView(javax.servlet.jsp.PageContext pageContext, String viewName, String viewParams) throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Object outer = request.getAttribute("VIEW_CTX");
        try {
            HttpReqWrapper wrapper = new HttpReqWrapper(request);
            if (viewParams != null) {
                for (String pair : viewParams.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        wrapper.setParameter(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            ViewContext vc = ViewContext.getViewContext(viewName, request);
            String url = WebViewAPI.prepareView(vc, wrapper, (HttpServletResponse) pageContext.getResponse());
            if (url != null) {
                pageContext.getOut().flush();
                request.getRequestDispatcher(url).include(wrapper, pageContext.getResponse());
            }
        } catch (Exception e) {
            throw new JspException("View " + viewName + " failed", e);
        } finally {
            request.setAttribute("VIEW_CTX", outer);
        }
    }

    public void release() {
        viewName = null;
        viewParams = null;
    }
}
