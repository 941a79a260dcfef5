/*
 * Stand-in for the view framework's state API: the state of the request being served
 * ("_REQS"), of which the root view's id ("_RVID") is read.
 */
package com.adventnet.client.view.web;

public class StateAPI {
    static final ThreadLocal<javax.servlet.http.HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static Object getRequiredState(String section, String key) {
        if ("_REQS".equals(section) && "_RVID".equals(key) && REQUEST.get() != null) {
            return REQUEST.get().getAttribute(WebViewAPI.ROOT_VIEW);
        }
        throw new IllegalArgumentException("No state " + section + "/" + key);
    }
}
