/*
 * Stand-in for the view framework's view context: one view, by name, within one request.
 * State parameters are kept per view and fall back to the request's parameters.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.view.ViewModel;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final ViewModel model;
    private final String uniqueId;
    private HttpServletRequest request;
    private final HashMap state;
    private final HashMap previousState;
    private final HashMap urlState = new HashMap();
    private Object viewModel;
    private int renderType;

    ViewContext(String uniqueId, String viewName, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.model = new ViewModel(viewName);
        this.request = request;
        javax.servlet.http.HttpSession session = request.getSession(false);
        HashMap kept = session == null ? null : (HashMap) session.getAttribute("VIEWSTATE_" + uniqueId);
        this.previousState = kept == null ? null : new HashMap(kept);
        this.state = kept == null ? new HashMap() : kept;
        if (session != null && kept == null) {
            session.setAttribute("VIEWSTATE_" + uniqueId, state);
        }
    }

    /** The view's state as the earlier requests of the session left it, or null. */
    public Map getPreviousState() { return previousState; }

    public static ViewContext getViewContext(Object viewName, HttpServletRequest request) {
        return getViewContext(viewName, viewName, request);
    }

    /** One context per unique id in a request, so the page and its controller share state. */
    public static ViewContext getViewContext(Object uniqueId, Object viewName, HttpServletRequest request) {
        String key = "VIEWCTX_" + uniqueId;
        ViewContext vc = (ViewContext) request.getAttribute(key);
        if (vc == null) {
            vc = new ViewContext(String.valueOf(uniqueId), String.valueOf(viewName), request);
            request.setAttribute(key, vc);
        }
        return vc;
    }

    public ViewModel getModel() { return model; }

    public HttpServletRequest getRequest() { return request; }

    public void setRequest(HttpServletRequest request) { this.request = request; }

    public String getUniqueId() { return uniqueId; }

    public String getReferenceId() { return uniqueId; }

    public void setRenderType(int renderType) { this.renderType = renderType; }

    public int getRenderType() { return renderType; }

    public Object getStateParameter(String name) {
        Object value = state.get(name);
        return value != null ? value : request.getParameter(name);
    }

    public void setStateParameter(String name, Object value) { state.put(name, value); }

    public Object getURLStateParameter(String name) {
        Object value = urlState.get(name);
        return value != null ? value : request.getParameter(name);
    }

    public void setURLStateParameter(String name, Object value) { urlState.put(name, value); }

    /** The view's title, as its controller gives it. */
    public String getTitle() {
        try {
            return WebViewAPI.getController(this).getTitle(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getViewModel() { return viewModel; }

    public void setViewModel(Object viewModel) { this.viewModel = viewModel; }

    /** Runs the view's controller to build its model (a TableViewModel for table views). */
    public Object createViewModel(boolean fromCache) throws Exception {
        if (viewModel == null || !fromCache) {
            WebViewAPI.getController(this).updateViewModel(this);
        }
        return viewModel;
    }
}
