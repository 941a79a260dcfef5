/*
 * Answers each REST API call in four steps: split the path into module and method, find the
 * caller's AaaLogin row, fetch or create that module's handler, and run the named method with the
 * caller's credential set. The caller comes from the API key when one is given, otherwise from the
 * session's principal name. Handler instances are created on first use and cached for the
 * servlet's lifetime. The credential is cleared after every call, and any exception is logged and
 * becomes a 500 unless an answer is already committed.
 */
package com.adventnet.ncm.api.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Routes REST API calls, /api/{module}/{method}, to the method of the module's handler. The caller
 * is the user of the API key (apiKey parameter, or the X-API-Key header) or the signed-in user of
 * the session; other calls are refused with 401.
 */
public class NCMAPIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(NCMAPIServlet.class.getName());

    /**
     * Maps the first path segment to a handler class name; a module not listed here gets no
     * handler and so a 404.
     */
    private static final Map<String, String> MODULES = new HashMap<String, String>();

    static {
        MODULES.put("configlets", "com.adventnet.ncm.api.impl.ConfigletsRESTAPIModule");
        MODULES.put("pam", "com.adventnet.ncm.api.impl.PAMRESTApiModule");
        MODULES.put("compliance", "com.adventnet.ncm.api.impl.ComplianceRESTApiModule");
        MODULES.put("settings", "com.adventnet.ncm.api.impl.SettingsRESTApiModule");
    }

    /**
     * One instance per module, shared by every later request; it is only read and written inside
     * the synchronized getHandler.
     */
    private final Map<String, DefaultApiHandler> handlers = new HashMap<String, DefaultApiHandler>();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service0(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service0(request, response);
    }

    private void service0(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // Example: "/settings/startSysOIDUpdation" gives ["settings", "startSysOIDUpdation"].
        // "/settings" gives one part and "/a//b" gives three, so both get a 404. split drops
        // trailing empty strings, so "/a/b/" still gives two parts.
        String[] parts = path == null ? new String[0] : path.replaceAll("^/+", "").split("/");
        if (parts.length != 2) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Use /api/{module}/{method}");
            return;
        }
        try {
            // The caller is checked before the module is looked up, so an unauthenticated call to
            // an unknown module gets 401, not 404.
            Object[] user = getUser(request);
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            DefaultApiHandler handler = getHandler(parts[0]);
            JQGridRequestParams params = new JQGridRequestParams(request, response, (Long) user[0], (String) user[1]);
            // the handlers work for the caller (AuthUtil.getUserCredential) while they run
            AuthUtil.setUserCredential(new Credential((Long) user[2], new ArrayList()));
            try {
                // A null handler means the module is not listed; false means the handler has
                // neither method signature. Both answer 404.
                if (handler == null || !handler.handle(parts[1], params)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No API " + path);
                }
            } finally {
                // Runs in finally so the caller's credential is cleared even when the handler
                // throws.
                AuthUtil.setUserCredential(null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in the API call " + path, e);
            // Once a handler has committed its own answer, sendError cannot be used.
            // String.valueOf turns an exception with no message into "null".
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Synchronized so two first requests for the same module create and cache only one instance.
     */
    private synchronized DefaultApiHandler getHandler(String module) throws Exception {
        DefaultApiHandler handler = handlers.get(module);
        String className = MODULES.get(module);
        if (handler == null && className != null) {
            handler = (DefaultApiHandler) Class.forName(className).getDeclaredConstructor().newInstance();
            handlers.put(module, handler);
        }
        return handler;
    }

    /** The login id, name and user id of the caller, or null. */
    private Object[] getUser(HttpServletRequest request) throws Exception {
        // The apiKey parameter takes precedence over the X-API-Key header.
        String apiKey = request.getParameter("apiKey");
        if (apiKey == null) {
            apiKey = request.getHeader("X-API-Key");
        }
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        if (apiKey != null) {
            // Joins AaaLogin to APIKey through APIKeytoUserMap on USER_ID and then APIKEYID, so
            // only a user with a key equal to the given one is selected.
            sq.addJoin(new Join("AaaLogin", "APIKeytoUserMap", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("APIKeytoUserMap", "APIKey", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("APIKey", "APIKEY"), apiKey, QueryConstants.EQUAL));
        } else if (request.getUserPrincipal() != null) {
            sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), request.getUserPrincipal().getName(), QueryConstants.EQUAL));
        } else {
            return null;
        }
        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
        // No matching login returns null, which the caller answers with 401.
        if (dobj.isEmpty()) {
            return null;
        }
        // When several rows match, getFirstValue takes the first one. The order here fixes the
        // indexes that service0 reads: 0 login id, 1 name, 2 user id.
        return new Object[]{dobj.getFirstValue("AaaLogin", "LOGIN_ID"), dobj.getFirstValue("AaaLogin", "NAME"), dobj.getFirstValue("AaaLogin", "USER_ID")};
    }
}
