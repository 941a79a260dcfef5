// Stand-in for the host product's widget response: the page to forward to and the widget's data.
package com.adventnet.me.opmanager.server.widgets;

import java.util.HashMap;

public class WidgetResponse {

    public String forward;
    public Object reportData;
    public HashMap additionalRespData;
}
