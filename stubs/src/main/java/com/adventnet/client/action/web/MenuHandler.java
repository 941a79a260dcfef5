/*
 * Stand-in for the view framework's menu handler: runs the menu item NAME.ma of a view.
 */
package com.adventnet.client.action.web;

import com.adventnet.client.view.web.ViewContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MenuHandler {
    void initMenuHandler(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception;

    int handleMenuItem(String menuItemId, ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
