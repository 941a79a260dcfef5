/*
 * Stand-in for the view framework's themes API: the folder of the web application's theme.
 */
package com.adventnet.client.themes.web;

import javax.servlet.http.HttpServletRequest;

public class ThemesAPI {

    public static String getThemeDirForRequest(HttpServletRequest request) {
        return request.getContextPath() + "/themes/default";
    }
}
