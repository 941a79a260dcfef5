/*
 * Stand-in for the view framework's view model (com.adventnet.client.view.ViewModel).
 * A view is read by name from the view list of the web application (WEB-INF/views.properties):
 * NAME.controller, NAME.jsp, NAME.table, NAME.columns, NAME.sql, NAME.pdf, NAME.title,
 * NAME.transformer.COLUMN, NAME.feature.KEY; NAME.like=OTHER gives the view each key of view
 * OTHER that it does not set itself. Its configuration rows are read from the
 * ViewConfiguration and AdditionalViewParams tables that the callers name. A view that the list
 * lacks and a ViewConfiguration row holds (a saved custom report) takes its controller from
 * WebViewConfig and its PDF view class from PdfViewConfig.
 */
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ViewModel {
    private static Properties views;
    /** Folder of the web application whose WEB-INF/views.properties is the view list. */
    public static String webappDir = "src/main/webapp";

    private final String viewName;

    public ViewModel(String viewName) {
        this.viewName = viewName;
    }

    public static synchronized Properties getViews() {
        if (views == null) {
            views = new Properties();
            File f = new File(webappDir, "WEB-INF/views.properties");
            try (InputStream in = new FileInputStream(f)) {
                views.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("view list not readable: " + f.getAbsolutePath(), e);
            }
        }
        return views;
    }

    public static boolean exists(String viewName) {
        return listed(viewName) || new ViewModel(viewName).getProperty("controller") != null;
    }

    private static boolean listed(String viewName) {
        for (Object key : getViews().keySet()) {
            if (((String) key).startsWith(viewName + ".")) {
                return true;
            }
        }
        return false;
    }

    /** The VIEWNAME_NO of the view's ViewConfiguration row, or null. */
    private static Object stored(String viewName) {
        try {
            return DataAccess.get("ViewConfiguration", new Criteria(new Column("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL)).getFirstValue("ViewConfiguration", "VIEWNAME_NO");
        } catch (Exception e) {
            return null;
        }
    }

    public String getProperty(String key) {
        String value = getViews().getProperty(viewName + "." + key);
        String like = getViews().getProperty(viewName + ".like");
        if (value == null && like == null && ("controller".equals(key) || "pdf".equals(key)) && !listed(viewName)) {
            String table = "pdf".equals(key) ? "PdfViewConfig" : "WebViewConfig";
            Object no = stored(viewName);
            try {
                return no == null ? null : (String) DataAccess.get(table, new Criteria(new Column(table, "VIEWNAME"), no, QueryConstants.EQUAL)).getFirstValue(table, "pdf".equals(key) ? "VIEWCLASS" : "VIEWCONTROLLER");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return value != null || like == null ? value : new ViewModel(like).getProperty(key);
    }

    public String getViewName() {
        return viewName;
    }

    public String getFeatureValue(String key) {
        return getProperty("feature." + key);
    }

    public DataObject getViewConfiguration() throws Exception {
        DataObject dobj = DataAccess.get("ViewConfiguration", new Criteria(new Column("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        Object no = dobj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
        if (no != null) {
            dobj.merge(DataAccess.get("AdditionalViewParams", new Criteria(new Column("AdditionalViewParams", "VIEWNAME"), no, QueryConstants.EQUAL)));
        }
        return dobj;
    }

    public Long getViewNameNo() throws Exception {
        return (Long) getViewConfiguration().getFirstValue("ViewConfiguration", "VIEWNAME_NO");
    }
}
