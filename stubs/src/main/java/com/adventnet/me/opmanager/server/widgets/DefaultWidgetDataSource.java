// Stand-in for the host product's dashboard widget data source, which the host's dashboard calls.
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;

public abstract class DefaultWidgetDataSource {

    public abstract WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException;
}
