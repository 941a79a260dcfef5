// Stand-in for the host product's widget request parameters.
package com.adventnet.me.opmanager.server.widgets;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class WidgetParams {

    public String widgetName;
    public String userName;
    public int width;
    public HashMap addnlParams;
    public HttpServletRequest request;
    public TimeRange time;

    public static class TimeRange {
        public Long startTime;
        public Long endTime;
    }
}
