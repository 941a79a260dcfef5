/*
 * Stand-in for the view framework's request entry: NAME.cc shows view NAME, NAME.ve sends it
 * the event EVENT_TYPE, NAME.ma runs menu item NAME through its handler (NAME.menuhandler in
 * the view list) or forwards to its NAME.action, NAME.pdf renders the view as PDF. A view that an
 * action forwards to gets the request without the action's uploaded form fields; the page after a
 * pop-up's event gets the event's outcome as the reload would carry it.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.action.web.MenuHandler;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.ViewModel;
import com.adventnet.i18n.I18N;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.apache.struts.upload.MultipartRequestWrapper;

public class ViewServlet extends HttpServlet {

    public void init() {
        String dir = getServletContext().getRealPath("/");
        if (dir != null) {
            ViewModel.webappDir = dir;
        }
        PDFUtil.servletContext = getServletContext();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // a view an action forwards to gets the request as it came, not the action's uploaded form fields, as the product's host hands it on
        if (request instanceof MultipartRequestWrapper) {
            request = (HttpServletRequest) ((MultipartRequestWrapper) request).getRequest();
        }
        String path = request.getServletPath();
        int dot = path.lastIndexOf('.');
        String name = path.substring(path.lastIndexOf('/') + 1, dot);
        String ext = path.substring(dot + 1);
        StateAPI.REQUEST.set(request);
        try {
            // after an event the user goes back to the page the event came from (ROOT_VIEW), not to the event's view
            if (!"ve".equals(ext)) {
                request.setAttribute(WebViewAPI.ROOT_VIEW, name);
            }
            // the page reloaded after a pop-up's event (mcReloadParentWindow.do) gets the outcome the event
            // left in ADDITIONAL_PARAMS (NCM_MSG_KEY=KEY&NCM_SUCCESS_MSG=true), the message key as its text;
            // an outcome that the event gave later with NCMClientUtil.addMsg stays
            Object reload = request.getAttribute("ADDITIONAL_PARAMS");
            if (reload instanceof String) {
                request.removeAttribute("ADDITIONAL_PARAMS");
                for (String param : ((String) reload).split("&")) {
                    String[] nameAndValue = param.split("=", 2);
                    if (request.getAttribute(nameAndValue[0]) == null) {
                        request.setAttribute(nameAndValue[0], "NCM_MSG_KEY".equals(nameAndValue[0]) ? I18N.getMsg(nameAndValue[1]) : nameAndValue[1]);
                    }
                }
            }
            ViewContext vc = ViewContext.getViewContext(name, request);
            String url = null;
            if ("pdf".equals(ext)) {
                response.setContentType("application/pdf");
                PDFUtil.generatePDF(name, request, response.getOutputStream());
                return;
            } else if ("ve".equals(ext)) {
                ActionForward forward = WebViewAPI.getEventController(vc, request, response).processEvent(vc, request, response, request.getParameter("EVENT_TYPE"));
                url = forward == null ? null : forward.getPath();
            } else if ("ma".equals(ext)) {
                String handler = vc.getModel().getProperty("menuhandler");
                if (handler == null && vc.getModel().getProperty("action") != null) {
                    url = vc.getModel().getProperty("action");
                } else if (handler == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, name);
                    return;
                } else {
                    MenuHandler mh = (MenuHandler) Class.forName(handler).getDeclaredConstructor().newInstance();
                    mh.initMenuHandler(vc, request, response);
                    mh.handleMenuItem(name, vc, request, response);
                }
            } else {
                url = WebViewAPI.prepareView(vc, request, response);
            }
            if (url != null && !response.isCommitted()) {
                request.getRequestDispatcher(url).forward(request, response);
            }
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            StateAPI.REQUEST.remove();
        }
    }
}
