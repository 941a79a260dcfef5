/*
 * Prepares the drill-down views opened from report graphs. In popup mode, it reads the graph type
 * and clicked section from the request and turns them into a resource criteria. It does this from
 * stored view criteria, device lists from ReportUtil, or the section text itself, then publishes
 * the matching resource details. Otherwise it publishes the report info map and, for detailed
 * changes, the device name. getDeviceSpecificChangeCount runs its own joined, grouped query to
 * count changed versions per device for the change-trend drill-down. getTitle can defer to another
 * view named in state.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMGraphLinkViewController extends DefaultViewController {
    private static Logger logger = Logger.getLogger(NCMGraphLinkViewController.class.getName());

    public void updateViewModel(ViewContext vc) throws Exception {
        
        logger.log(Level.INFO,"GraphLinkView updateViewModel is called successfully");
        HttpServletRequest request = vc.getRequest();
        
        ReportUtil reportUtil = ReportUtil.getInstance(); 
        // Boolean's String constructor yields true only for "true", ignoring case. A missing or
        // other IS_POPUP value means the non-popup branch.
        boolean isPopupView = (new Boolean(request.getParameter("IS_POPUP"))).booleanValue();
        
        if(isPopupView) {
            Criteria criteria = reportUtil.getCriteriaFromDB(vc,reportUtil.getConfigFileTableProperties());
            Criteria resCriteria = criteria.getLeftCriteria();
            Criteria timeCriteria = criteria.getRightCriteria();
            // Stored criteria are split into resource (left) and time (right) parts. When neither
            // part exists, the whole criteria is taken as the resource criteria.
            resCriteria = ((resCriteria == null) && (timeCriteria == null))?criteria:resCriteria;
            
            String graphType = request.getParameter("GRAPH_TYPE");
            String graphSection = request.getParameter("GRAPH_SECTION");  
            
            Criteria newCriteria = null;
            boolean hideDeviceType = false;
            // Each recognised graph type sets newCriteria. For any other type it stays null when
            // passed to getResourceDetailsDO.
            if(graphType.equals("ConfigChangedDevicesGraph")) {
                DataObject changedDO = reportUtil.getConfigChangedDevicesDO(resCriteria,timeCriteria);
                List changedlist = reportUtil.constructResourceList(changedDO);
                
                // Unchanged devices are all devices matched by the resource criteria minus the
                // changed ones, as computed by ReportUtil.getUniqueList.
                if(graphSection.equals("UNCHANGED")) {
                    List totalList = reportUtil.getResourceListFromCriteria(resCriteria);
                    List unchangedlist = reportUtil.getUniqueList(totalList,changedlist);
                    newCriteria = new Criteria(new Column("Resources","RESOURCEID"),unchangedlist.toArray(new Long[unchangedlist.size()]),QueryConstants.IN);
                }
                else {
                    newCriteria = new Criteria(new Column("Resources","RESOURCEID"),changedlist.toArray(new Long[changedlist.size()]),QueryConstants.IN);   
                }
                
            }
            else if(graphType.equals("ConfigurationConflictGraph")) {
                DataObject conflictDO = reportUtil.getConflictDevicesDO(resCriteria,graphSection);
                List list = reportUtil.constructResourceList(conflictDO);
                newCriteria = new Criteria(new Column("Resources","RESOURCEID"),list.toArray(new Long[list.size()]),QueryConstants.IN);   
            }
            else if(graphType.equals("ConfigChangeTrendGraph")) {
                
                String selectedDate = request.getParameter("SELECTED_DATE");
                // The time criteria's left and right parts are expected to hold Timestamp values
                // for the period start and end.
                Criteria startTimeCri = timeCriteria.getLeftCriteria();
                Criteria endTimeCri = timeCriteria.getRightCriteria();
                
                long startTime = ((Timestamp)startTimeCri.getValue()).getTime(); 
                long endTime = ((Timestamp)endTimeCri.getValue()).getTime(); 
                
                // Both ends become epoch milliseconds joined by a comma, such as "1000,2000".
                // ReportUtil narrows that span to the selected date.
                String timeDuration = String.valueOf(startTime)+","+String.valueOf(endTime);
                 
                timeCriteria = reportUtil.constructTimeCriteria(timeDuration,selectedDate);
                
                DataObject changedDO = reportUtil.getConfigChangedDevicesDO(resCriteria,timeCriteria);
                List changedlist = reportUtil.constructResourceList(changedDO);
                newCriteria = new Criteria(new Column("Resources","RESOURCEID"),changedlist.toArray(new Long[changedlist.size()]),QueryConstants.IN);
                // The per-device counts use the narrowed time criteria, so they match the devices
                // listed for the clicked date.
                request.setAttribute("CHANGE_TREND_MAP",getDeviceSpecificChangeCount(resCriteria,timeCriteria));
                request.setAttribute("IS_CHANGE_TREND",new Boolean(true));
                
            }
            else if(graphType.equals("DeviceTypeCountGraph")) {
                // The section text is the device type itself. Because the list is then one type
                // only, the device type column is marked hidden.
                newCriteria = new Criteria(new Column("Resources","DISPLAYTYPE"),graphSection,QueryConstants.EQUAL);
                newCriteria = newCriteria.and(resCriteria);
                hideDeviceType = true;
            }
            else if(graphType.equals("OSVersionCountGraph")) {
                
                // The section holds the device type and OS version split at the first space.
                // "Router 12.4" gives type "Router" and version "12.4".
                String deviceType = graphSection.substring(0,(graphSection.indexOf(" ")));
                String osVersion = graphSection.substring((deviceType.length()+1),graphSection.length());
                newCriteria = new Criteria(new Column("Resources","DISPLAYTYPE"),deviceType,QueryConstants.EQUAL);
                newCriteria = newCriteria.and(new Criteria(new Column("NCMResource","OSVERSION"),osVersion,QueryConstants.EQUAL));
                newCriteria = newCriteria.and(resCriteria);
                hideDeviceType = true;
            }
            
            // The details DataObject and the hide flag are published as request attributes for the
            // popup page.
            DataObject popupDO = reportUtil.getResourceDetailsDO(newCriteria);
            request.setAttribute("POPUP_DO", popupDO);
            request.setAttribute("HIDE_DEVICETYPE",new Boolean(hideDeviceType));
        }
        else {
            // Non-popup mode publishes the report settings map under REPORT_INFO_MAP rather than a
            // device list.
            HashMap map = reportUtil.getCustomizeReportMap(vc);
            logger.log(Level.FINEST,"GraphLinkView report info : {0}",map);
            request.setAttribute("REPORT_INFO_MAP", map);
            
            boolean showDetailedChanges = (new Boolean(request.getParameter("SHOW_DETAILED_CHANGES"))).booleanValue(); 
            if(showDetailedChanges) {
                // RESOURCEID is parsed as a Long and used to look up the display name of that one
                // device.
                Long resourceId = new Long(request.getParameter("RESOURCEID"));
                String resourceName = getResourceName(resourceId);
                request.setAttribute("RESOURCE_NAME",resourceName);
            }
        }
        super.updateViewModel(vc);
    }
    
    /**
     * When LOAD_VIEW is set in state, the title is taken from that view's context instead of this
     * one.
     */
    public String getTitle(ViewContext vc) throws Exception {
        
        String loadView = (String)vc.getStateParameter("LOAD_VIEW");
        
        if(loadView != null) {
            ViewContext viewCtx = ViewContext.getViewContext(loadView,vc.getRequest());
            return viewCtx.getTitle();
        }
        return super.getTitle(vc);
    }
    
    /**
     * Fetches the Resources row by id and returns its RESOURCENAME from the first matching row.
     */
    private String getResourceName(Long resourceId) throws Exception {
        
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria cri = new Criteria(new Column("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        DataObject dobj = persistence.get("Resources",cri);
        return (String) dobj.getFirstValue("Resources","RESOURCENAME");
    }
    
    /**
     * Returns a map from device name to the number of config versions other than version 1 in the
     * given time span. The chain of inner joins links each device to its config files and their
     * versions. Devices with no matching versions are absent from the map.
     */
    public HashMap getDeviceSpecificChangeCount(Criteria resCriteria, Criteria timeCriteria) throws Exception {
        
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources","RESOURCENAME"));
        sq.addSelectColumn(new Column("Resources","RESOURCENAME").count());
        
        Join join1 = new Join("Resources","NCMResourcesInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("NCMResourcesInfo","NCMResourceConfigFile",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
        sq.addJoin(join2);
        Join join3 = new Join("NCMResourceConfigFile","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join3);
        Join join4 = new Join("NCMConfigFile","NCMConfigFileVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
        sq.addJoin(join4);
        Join join5 = new Join("NCMConfigFileVersion","NCMVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
        sq.addJoin(join5);
    
        // Version 1 is excluded, so only versions after the first are counted. The resource and
        // time criteria are ANDed onto this filter.
        Criteria criteria = new Criteria(new Column("NCMVersion","VERSION_NO"),Integer.valueOf(1),QueryConstants.NOT_EQUAL);
        sq.setCriteria(criteria.and(resCriteria).and(timeCriteria));
        
        // Rows are grouped per device id, so each result row carries one device name and its
        // count.
        List groupList = new ArrayList();
        groupList.add(new Column("Resources","RESOURCEID"));
        sq.setGroupByClause((new GroupByClause(groupList)));
        
        Connection conn = null;
        DataSet ds = null;
        
        HashMap map = new HashMap();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {

                // Column 1 is the device name and column 2 the count. Two devices with the same
                // name would share one key, and the later row's count would replace the earlier
                // one.
                map.put((String)(ds.getValue(1)),(Integer)(ds.getValue(2)));
            }
        }
        catch(Exception e) {
            // On a query failure the error is logged, and whatever was collected so far, possibly
            // nothing, is returned. The finally block still runs.
            logger.log(Level.SEVERE,"Exception while executing Change Trend Graph graph queries ",e);
            return map;
        }
        finally {
            // Closing the data set and connection in finally releases them on every path,
            // including the early return above.
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return map;
    }
}
