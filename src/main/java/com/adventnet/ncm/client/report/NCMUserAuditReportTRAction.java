/*
 * Adds a time-window filter to the user audit report query and carries the last search between
 * standalone and embedded displays of the view. setCriteria asks getCriteria for a
 * LASTACCESSEDTIME range when report customization enables the time component, and ANDs it onto
 * any existing criteria. A standalone request saves the previous search column and value in the
 * session. A request with a parent view copies them back into the view's state and URL state. The
 * inherited setCriteria always runs last, even if the earlier steps fail.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMUserAuditReportTRAction extends TableRetrieverAction {
    
    private static Logger logger = Logger.getLogger(NCMUserAuditReportTRAction.class.getName());
    /**
     * Session attributes holding the search column and value of the user's last search.
     */
    static final String SESSION_SEARCH_COLUMN = NCMUserAuditReportTRAction.class.getName() + ".SEARCH_COLUMN";
    static final String SESSION_SEARCH_VALUE = NCMUserAuditReportTRAction.class.getName() + ".SEARCH_VALUE";
    
    /**
     * The table and column named in prop tell getCriteria what to filter. Any exception is logged
     * at FINEST only, so it stays silent at default log levels, and the query then goes on without
     * the time filter.
     */
    @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx )
    {
        HttpServletRequest request = viewCtx.getRequest(); 
        String viewName            = viewCtx.getModel().getViewName();
        try {
            Properties prop  = new Properties();
            prop.setProperty("TIME_CRITERIA_TABLE_NAME"  ,"NCM_UserAudit");
            prop.setProperty("TIME_CRITERIA_COLUMN_NAME" ,"LASTACCESSEDTIME");
            Criteria newCriteria = this.getCriteria(viewCtx, prop); 
            Criteria existingCriteria = query.getCriteria();
            // A query that already has criteria keeps them, and the time range is added with AND.
            if(existingCriteria!=null){
                query.setCriteria(existingCriteria.and(newCriteria));
            }
            else {
                query.setCriteria(newCriteria);
            }
            logger.log(Level.FINEST, "Criteria : {0}", query.getCriteria()); 
            // No PARENT_VIEWNAME means a standalone request. Both keys must be present in the
            // previous state, or null is stored for both, which clears any older saved search.
            if(request.getParameter("PARENT_VIEWNAME") == null) {
                Map map = viewCtx.getPreviousState();
                String column = null;
                String value = null;
                if(map != null && map.containsKey("SEARCH_COLUMN") && map.containsKey("SEARCH_VALUE")) {
                    column = (String)map.get("SEARCH_COLUMN");
                    value = (String)map.get("SEARCH_VALUE");
                }
                request.getSession().setAttribute(SESSION_SEARCH_COLUMN, column);
                request.getSession().setAttribute(SESSION_SEARCH_VALUE, value);
            }
            else {
                // With a parent view, the last saved search is restored into both the view state
                // and the URL state, so the embedded table repeats it.
                String column = (String)request.getSession().getAttribute(SESSION_SEARCH_COLUMN);
                String value = (String)request.getSession().getAttribute(SESSION_SEARCH_VALUE);
                viewCtx.setStateParameter("SEARCH_COLUMN", column);
                viewCtx.setStateParameter("SEARCH_VALUE", value);
                viewCtx.setURLStateParameter("SEARCH_COLUMN", column);
                viewCtx.setURLStateParameter("SEARCH_VALUE", value);
            }
        }
        catch(Exception e) {
            logger.log(Level.FINEST, "Exception while setting criteria for Viewname={0} in NCMUserAuditReportTRA : {1}", new Object[] {viewName, e});
        }
        super.setCriteria(query, viewCtx);
    } 
    
    /**
     * Reads the customization map for this view. TIME_DURATION is "start,end" in milliseconds. For
     * example, "1000,5000" yields LASTACCESSEDTIME > Timestamp(1000) AND < Timestamp(5000), with
     * both bounds exclusive. Returns null when the time component is off.
     */
    private Criteria getCriteria(ViewContext viewCtx, Properties prop) throws Exception {        
        HashMap infomap = ReportUtil.getInstance().getCustomizeReportMap(viewCtx);
        boolean isTimeCompSupported = (Boolean)infomap.get("IS_TIMECOMPONENT_SUPPORTED");
        if(isTimeCompSupported) {            
            String tablename = prop.getProperty("TIME_CRITERIA_TABLE_NAME");
            String colname   = prop.getProperty("TIME_CRITERIA_COLUMN_NAME");
            String timeDuration = (String)infomap.get("TIME_DURATION");
            String[] values = timeDuration.split(",");
            long startTime  = new Long(values[0]);
            long endTime    = new Long(values[1]);
            Criteria timeCriteria = new Criteria(new Column(tablename,colname), new Timestamp(startTime), QueryConstants.GREATER_THAN);
            timeCriteria = timeCriteria.and(new Criteria(new Column(tablename,colname), new Timestamp(endTime), QueryConstants.LESS_THAN));
            return timeCriteria;
        }
        return null; 
    }   
}
