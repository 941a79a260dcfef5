/*
 * Stand-in for the view framework's request wrapper: a request with its own parameters and
 * attributes, over a served request or, for views run outside a request (reports of tasks),
 * over an empty one at the given path.
 */
package com.adventnet.client.view.web;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpReqWrapper extends HttpServletRequestWrapper {
    private final Map params = new HashMap();
    private final Map attributes;
    private final boolean standalone;

    public HttpReqWrapper(String path) {
        this(path, new HashMap(), new HashMap());
    }

    public HttpReqWrapper(String path, Map parameters, Map attributes) {
        super(emptyRequest(path));
        this.standalone = true;
        this.attributes = attributes;
        for (Object o : parameters.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object v = e.getValue();
            params.put(e.getKey(), v instanceof String[] ? v : new String[] {String.valueOf(v)});
        }
    }

    public HttpReqWrapper(HttpServletRequest request) {
        super(request);
        this.standalone = false;
        this.attributes = null;
        params.putAll(request.getParameterMap());
    }

    private static HttpServletRequest emptyRequest(String path) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpReqWrapper.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getContextPath": return "";
                    case "getRequestURI": case "getServletPath": return path;
                    case "getMethod": return "GET";
                    case "getLocale": return java.util.Locale.getDefault();
                    case "getHeaderNames": case "getAttributeNames": case "getParameterNames": return Collections.enumeration(Collections.emptyList());
                    case "getContentLength": case "getServerPort": return -1;
                    case "isSecure": case "isUserInRole": case "isRequestedSessionIdValid": return false;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // Any method not listed above, getSession() among them, returns null on this
                    // empty request, unlike a servlet container's HttpServletRequest, whose
                    // getSession() creates a session when none exists and so never returns null.
                    default: return null;
                }
            });
    }

    public void setParameter(String name, String value) {
        params.put(name, new String[] {value});
    }

    public String getParameter(String name) {
        String[] values = (String[]) params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getParameterValues(String name) {
        return (String[]) params.get(name);
    }

    public Map getParameterMap() {
        return Collections.unmodifiableMap(params);
    }

    public java.util.Enumeration getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    private java.security.Principal user;
    private java.util.List roles = Collections.emptyList();

    /** The user a view run outside a request is rendered for (a scheduled report's creator): login name and roles. */
    public void setUser(final String loginName, java.util.List roles) {
        this.user = () -> loginName;
        this.roles = roles;
    }

    public java.security.Principal getUserPrincipal() {
        return standalone ? user : super.getUserPrincipal();
    }

    public boolean isUserInRole(String role) {
        return standalone ? roles.contains(role) : super.isUserInRole(role);
    }

    public Object getAttribute(String name) {
        return standalone ? attributes.get(name) : super.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        if (standalone) {
            attributes.put(name, value);
        } else {
            super.setAttribute(name, value);
        }
    }

    public void removeAttribute(String name) {
        if (standalone) {
            attributes.remove(name);
        } else {
            super.removeAttribute(name);
        }
    }

    public java.util.Enumeration getAttributeNames() {
        return standalone ? Collections.enumeration(attributes.keySet()) : super.getAttributeNames();
    }
}
