/*
 * Builds in-memory table models for report tables, chosen by the TABLE_DATA request parameter:
 * change trend per date, device counts by OS version, or device counts by model. Criteria come
 * from the stored configuration for the change trend on the home page, and from the request
 * otherwise. Row data comes from ReportUtil, and the change trend rows are built here from a
 * per-date map of authorized and unauthorized counts.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.CustomTableModel;
import com.adventnet.client.components.table.web.CustomTableModelRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReportCustomTableModelRenderer implements CustomTableModelRenderer
{
    
    /**
     * Header names and row arrays are paired by position; each row must have as many entries as
     * the header.
     */
    public CustomTableModel renderModel(HashMap tableParams, ViewContext viewCtx) throws Exception
    {
        HttpServletRequest request = viewCtx.getRequest();
        ReportUtil reportUtil      = ReportUtil.getInstance();
        Criteria finalCriteria     = null;
        // Boolean parsing gives true only for "true" in any case; a missing or other value means
        // false.
        boolean isHomePage         = new Boolean(request.getParameter("HOME"));
        String tableData           = request.getParameter("TABLE_DATA");
        request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
        // Only the home-page change trend reads criteria from the database configuration.
        if(tableData.equals("CHANGE_TREND_TABLE_DATA") && isHomePage)
        {
            finalCriteria = reportUtil.getCriteriaFromDB(viewCtx, reportUtil.getConfigFileTableProperties());
        }
        else
        {
            finalCriteria = reportUtil.getCriteriaFromRequest(null,viewCtx);
        }
        String [] header    = null;
        String [][] rowData = (String[][])null;
        if(tableData.equals("CHANGE_TREND_TABLE_DATA"))
        {
            // The combined criteria are split: the left side holds the resource filter and the
            // right side the time filter, and the trend map takes them separately.
            Criteria resCriteria  = finalCriteria.getLeftCriteria();
            Criteria timeCriteria = finalCriteria.getRightCriteria();
            header = new String[] {"DATE","AUTHORIZED_CHANGES_COUNT","UNAUTHORIZED_CHANGES_COUNT"};
            LinkedHashMap dateMap = reportUtil.getConfigChangeTrendMap(resCriteria,timeCriteria,viewCtx);
            // Rows follow the LinkedHashMap's key order. Each date must map to Integer counts
            // under "Authorized" and "Unauthorized".
            int size              = getMapListCount(dateMap);
            rowData = new String[size][3];
            int count = 0;
            Iterator itr = dateMap.keySet().iterator();
            while(itr.hasNext())
            {
                String date         = (String)itr.next();
                HashMap changesMap  = (HashMap)dateMap.get(date);
                String authorizedChanges    = ((Integer)changesMap.get("Authorized")).toString();
                String unAuthorizedChanges  = ((Integer)changesMap.get("Unauthorized")).toString();
                // For example, counts of 4 and 1 give {date, "<span>4</span>", "<span>1</span>"}.
                rowData [count]     = new String[]{date,"<span>"+authorizedChanges+"</span>","<span>"+unAuthorizedChanges+"</span>"};
                count++;
            }
        }
        else if(tableData.equals("OS_VERSION_TABLE_DATA"))
        {
            HashMap dataMap     = reportUtil.getDeviceOSVersionCountDataMap(finalCriteria, viewCtx);
            header              = new String[]{"DEVICE_TYPE", "OSTYPE", "OSVERSION", "DEVICE_COUNT"};
            // STRING_DATA is the row array prepared by ReportUtil and is used as is.
            rowData             = (String[][])dataMap.get("STRING_DATA");
        }
        else if(tableData.equals("MODEL_TABLE_DATA"))
        {
            HashMap dataMap     = reportUtil.getDeviceModelCountDataMap(finalCriteria, viewCtx);
            header              = new String[]{"DEVICE_TYPE", "SERIES", "MODEL", "DEVICE_COUNT"};
            rowData             = (String[][])dataMap.get("STRING_DATA");
        }
        // An unrecognised TABLE_DATA leaves both header and rows null, and the total is then
        // reported as 0.
        CustomTableModel model = new CustomTableModel(rowData,header,viewCtx);
        model.setTotalRecords(rowData == null ? 0 : rowData.length);
        return model;
    }
    
    /**
     * Counts keys by iterating the key set, so the result equals the map's key count.
     */
    private int getMapListCount(Map map) throws Exception
    {
        int count = 0;
        Iterator itr = map.keySet().iterator();
        while(itr.hasNext())
        {
            itr.next();
            count++;
        }
        return count;
    }
}
