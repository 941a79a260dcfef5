/*
 * Stand-in for the view framework's web view API: runs a view by name through its controller
 * (named in the view list) and hands on to its JSP; answers events of views.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.ViewModel;
import com.adventnet.i18n.I18N;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class WebViewAPI {
    public static final String ROOT_VIEW = "ROOT_VIEW";
    static final String TABLE_JSP = "/components/jsp/viewcreation/TableView.jsp";
    private static final java.util.Map<String, DefaultViewController> CONTROLLERS = new java.util.concurrent.ConcurrentHashMap<String, DefaultViewController>();
    private static final java.util.Set<DefaultViewController> PREPARED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static DefaultViewController getController(ViewContext viewCtx) throws Exception {
        ViewModel model = viewCtx.getModel();
        String controller = model.getProperty("controller");
        if (controller != null) {
            // one instance of a controller class serves all its views and requests, as the framework keeps them
            return CONTROLLERS.computeIfAbsent(controller, name -> {
                try {
                    return (DefaultViewController) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        if (model.getProperty("sql") != null) {
            return new SqlViewController();
        }
        return isTableView(model) ? new TableRetrieverAction() : new DefaultViewController();
    }

    static boolean isTableView(ViewModel model) {
        return model.getProperty("table") != null || model.getProperty("renderer") != null || model.getProperty("sql") != null;
    }

    /** The JSP of a view: the one the view list names, the table page for table views. */
    public static String getViewURL(ViewModel model) {
        String jsp = model.getProperty("jsp");
        if (jsp == null && isTableView(model)) {
            jsp = TABLE_JSP;
        }
        return jsp;
    }

    /**
     * Runs the view's controller and returns the URL its page is rendered by, with the view's
     * context set as the request's VIEW_CTX; null when the controller renders nothing.
     */
    public static String prepareView(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ViewModel.exists(viewCtx.getModel().getViewName())) {
            throw new IllegalArgumentException("No such view: " + viewCtx.getModel().getViewName());
        }
        DefaultViewController controller = getController(viewCtx);
        PREPARED.add(controller);
        viewCtx.setRequest(request);
        controller.updateViewModel(viewCtx);
        String jsp = getViewURL(viewCtx.getModel());
        // a table view of a stored query (a saved custom report) is shown by the table page too
        String url = controller.processPreRendering(viewCtx, request, response, jsp == null && controller instanceof TableRetrieverAction ? TABLE_JSP : jsp);
        request.setAttribute("VIEW_CTX", viewCtx);
        return url;
    }

    /**
     * The controller that gets an event of the view. An event comes from the view's page, which its
     * controller has prepared; a kept controller that has not yet prepared its view in this run (the
     * first event after a start) prepares it first, as its event handling may read what that sets;
     * a view that the event's request cannot prepare gets the event as it is.
     */
    public static DefaultViewController getEventController(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DefaultViewController controller = getController(viewCtx);
        if (viewCtx.getModel().getProperty("controller") != null && !PREPARED.contains(controller)) {
            try {
                prepareView(viewCtx, request, response);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(WebViewAPI.class.getName()).log(java.util.logging.Level.FINE, "view not prepared for its event", e);
            }
        }
        return controller;
    }

    /** The page of the view the request came for (the ROOT_VIEW parameter for actions), else the main page. */
    public static String getRootViewURL(HttpServletRequest request) {
        Object root = request.getAttribute(ROOT_VIEW);
        root = root != null ? root : request.getParameter(ROOT_VIEW);
        return "/" + (root != null ? root : "NCMContainer") + ".cc";
    }

    public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success, String message, Map params) throws Exception {
        return sendResponse(request, response, success, message, params, null);
    }

    /**
     * Reports the outcome of an event: forwards to the given URL with the outcome in the request,
     * or writes it to the response as JSON when no URL is given. A message key is sent as its
     * text; with no (or an empty) message, the text and outcome that NCMClientUtil.addMsg left in the request
     * (NCM_MSG_KEY, NCM_SUCCESS_MSG) are sent.
     */
    public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success, String message, Map params, String forwardURL) throws Exception {
        success = success && !Boolean.FALSE.equals(request.getAttribute("NCM_SUCCESS_MSG"));
        message = message != null && !message.isEmpty() ? I18N.getMsg(message) : (String) request.getAttribute("NCM_MSG_KEY");
        request.setAttribute("STATUS", success ? "SUCCESS" : "FAILURE");
        request.setAttribute("STATUS_MESSAGE", message);
        request.setAttribute("RESPONSE_PARAMS", params);
        if (forwardURL != null) {
            return new ActionForward(forwardURL.startsWith("/") ? forwardURL : "/" + forwardURL);
        }
        JSONObject json = new JSONObject();
        json.put("STATUS", success ? "SUCCESS" : "FAILURE");
        json.put("STATUS_MESSAGE", message == null ? "" : message);
        if (params != null) {
            json.put("RESPONSE_PARAMS", new JSONObject(params));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
        return null;
    }
}
