package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.ncmee.NCMEEDataCollector;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST API module for compliance features.
 */
public class ComplianceRESTApiModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

    //Firmware Vulnerability Methods

    /**
     * jqGrid data for the firmware vulnerability affected list.
     */
    public void getFirmwareVulnerabilityAffectedListTable(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // CVEs are kept in the order the query returns them, so the grid rows follow the paged,
        // sorted query order. One entry is kept per CVE ID, and its reference URLs are gathered
        // into a single list.
        LinkedHashMap<String, HashMap> cveDetails = new LinkedHashMap<String, HashMap>();
        Long loginId = params.csUId;

        HashMap finalRowsMap = new HashMap();
        HashMap eachRowMap = new HashMap();

        LinkedList ListOfHashMaps = new LinkedList();
        List currRowList = new ArrayList();
        String activeGrid = null;
        boolean isSevGrid = false;

        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            activeGrid = params.request.getParameter("ACTIVEGRID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        finalRowsMap.put("page", jqParams.ctx.pageNumber);

        try {
            Column cveIdCol = new Column("NCMFVVULNERABILITYDETAILS", "CVEID");
            Column baseScoreCol = new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2");
            Column severityNameCol = new Column("NCMFVSeverityDetails", "SEVERITYNAME");
            Column urlCol = new Column("NCMFVREFERENCELINKS", "URL");
            Column vulIdCol = new Column("NCMFVVULNERABILITYDETAILS", "VULID");

            SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
            sq.addSelectColumn(cveIdCol);
            sq.addSelectColumn(baseScoreCol);
            sq.addSelectColumn(severityNameCol);
            sq.addSelectColumn(vulIdCol);
            sq.addSelectColumn(urlCol);

            Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[]{"VULID"}, new String[]{"VULID"}, 2);
            sq.addJoin(join1);

            Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, 2);
            sq.addJoin(join2);

            Join join3 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVCVETOREFLINKS", new String[]{"VULID"}, new String[]{"VULID"}, 1);
            sq.addJoin(join3);

            Join join4 = new Join("NCMFVCVETOREFLINKS", "NCMFVREFERENCELINKS", new String[]{"URLID"}, new String[]{"URLID"}, 1);
            sq.addJoin(join4);

            List list = new ArrayList();
            list.add(cveIdCol);
            list.add(baseScoreCol);
            list.add(severityNameCol);
            list.add(urlCol);
            list.add(vulIdCol);

            Criteria severityCriteria = null; //This criteria is added to sq to fetch details regarding the cve ids falling under a severity(ie low,high etc) whose grid is opened
            if (activeGrid != null) { //if activeGrid is not null then that specific grid is opened and its record data's has to be shown
                severityCriteria = new Criteria(new Column("NCMFVSeverityDetails", "SEVERITYNAME"), activeGrid, 0, false);
                sq.setCriteria(severityCriteria);
                isSevGrid = true;
            }

            //adding count for total number of devices affected
            Column countColumn = new Column("VULNERABLEDEVICES", "RESOURCEID").count();
            countColumn.setColumnAlias("TOTAL_DEVICES");
            sq.addSelectColumn(countColumn);
            // The grouping covers every selected column except the count, URL included, so
            // TOTAL_DEVICES is counted per CVE and URL pair. For example, a CVE with 2 reference
            // links on 3 visible devices gives 2 rows, each with TOTAL_DEVICES 3. The map below
            // then holds one entry with COUNT 3 and a list of 2 URLs.
            sq.setGroupByClause(new GroupByClause(list));

            //user permission
            Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
            // Only rows whose RESOURCEID is among the resources this login may see are counted. An
            // empty map leaves an empty array here.
            Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), 8);

            // setCriteria replaces any earlier criteria, so the severity filter set above is read
            // back and ANDed in. Without this, the grid for a single severity would list CVEs of
            // every severity.
            Criteria prevCri = sq.getCriteria();
            if(prevCri != null){
                resourceIdCri = resourceIdCri.and(prevCri);
            }
            sq.setCriteria(resourceIdCri);

            RESTApiQueryUtil.getInstance().addPagingForFirmwareVulTable(sq, jqParams, finalRowsMap, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(sq, conn);
                while (ds.next()) {
                    String cveId = ds.getAsString("CVEID");
                    String url = ds.getAsString("URL");
                    // Later rows for a CVE already seen only add their URL. BASESCORE, SEVERITY,
                    // VULID and COUNT are taken from the first row for that CVE.
                    if (cveDetails.containsKey(cveId)) {
                        if (url != null) {
                            HashMap detMap = cveDetails.get(cveId);
                            ArrayList prevUrl = (ArrayList) detMap.get("URL");
                            prevUrl.add(url);
                            detMap.put("URL", prevUrl);
                            cveDetails.put(cveId, detMap);
                        }
                    } else {
                        HashMap detMap = new HashMap();
                        if (!isSevGrid) { //if activeGrid is null then the severity is shown as a separate column
                            detMap.put("SEVERITY", ds.getAsString("SEVERITYNAME"));
                        }
                        detMap.put("BASESCORE", ds.getValue("BASESCORE2"));
                        detMap.put("COUNT", (int) ds.getValue("TOTAL_DEVICES"));
                        ArrayList urlList = new ArrayList();
                        // A CVE with no reference link still gets a row, with a null URL, and
                        // keeps an empty list instead of a null entry.
                        if (url != null) {
                            urlList.add(url);
                        }
                        detMap.put("URL", urlList);
                        detMap.put("VULID", ds.getValue("VULID"));
                        cveDetails.put(cveId, detMap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NCMServerUtil.closeDataSet(ds);
                NCMServerUtil.closeConnection(conn);
            }

            for (String cve : cveDetails.keySet()) {
                HashMap detMap = cveDetails.get(cve);
                eachRowMap = new HashMap();
                currRowList = new ArrayList();
                // The cell order must match the grid's column order. When a single severity grid
                // is open, the severity cell is left out, so COUNT and URL move one place left.
                currRowList.add(detMap.get("VULID"));
                currRowList.add(cve);
                currRowList.add(detMap.get("BASESCORE"));
                if (!isSevGrid) {
                    currRowList.add(detMap.get("SEVERITY"));
                }
                currRowList.add(detMap.get("COUNT"));
                currRowList.add(detMap.get("URL"));
                eachRowMap.put("cell", currRowList);
                ListOfHashMaps.add(eachRowMap);
            }
            finalRowsMap.put("rows", ListOfHashMaps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in getting getFirmwareVulnerabilityAffectedListTable ==> ").append(e).toString());
            e.printStackTrace();
        }
        // A response is always sent. If a failure happens before "rows" is set, the map carries
        // only "page" and whatever the paging helper added.
        params.resp.sendMapResponse(params, finalRowsMap);
    }

    /**
     * Data for the subgrid for the affected devices grid in firmware vulnerability.
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void getNCMFirmwareVulListAllSubGrid(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A missing or non-numeric vulId throws here, before the try, so no response map is sent.
        Long vulId = new Long(params.request.getParameter("vulId"));
        Long loginId = params.csUId;
        HashMap details = new HashMap();
        RelationalAPI relapi = RelationalAPI.getInstance();

        Connection conn = null;
        DataSet ds = null;
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "STATE"));
        sq.addSelectColumn(new Column("NCMResource", "SERIES"));
        sq.addSelectColumn(new Column("NCMResource", "MODEL"));

        Join join1 = new Join("NCMFVVULNERABILITYDETAILS", "VULNERABLEDEVICES", new String[]{"VULID"}, new String[]{"VULID"}, 2);
        sq.addJoin(join1);

        Join join2 = new Join("VULNERABLEDEVICES", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
        sq.addJoin(join2);

        Join join3 = new Join("NCMDevices", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
        sq.addJoin(join3);

        Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "VULID"), vulId, 0);

        //user permission
        Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), 8);

        // Devices are limited to the given vulnerability and to the resources the user may see. A
        // device outside those resources is simply absent from the sub grid.
        sq.setCriteria(criteria.and(resourceIdCri));
        ArrayList toRetList = new ArrayList();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                HashMap map1 = new HashMap();
                String deviceId = ds.getAsString("RESOURCEID");
                map1.put("HostName", ds.getAsString("RESOURCENAME"));
                map1.put("STATE", ds.getAsString("STATE"));
                map1.put("Series", ds.getAsString("SERIES"));
                map1.put("Model", ds.getAsString("MODEL"));
                map1.put("resourceID", deviceId);
                toRetList.add(map1);
            }
            // "Result" is set only when the query completes. After a failure the response is an
            // empty map.
            details.put("Result", toRetList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("CANNOT GET getNCMFirmwareVulnerabilitySubGrid ").append(e).toString());
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Last update details for firmware vulnerability. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void getFVLastUpdatedDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();

        SelectQuery sq = new SelectQueryImpl(new Table("NCMFirmwareVulnerabilitiesDetails"));
        sq.addSelectColumn(new Column("NCMFirmwareVulnerabilitiesDetails", "*"));

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        try {
            DataObject dObj = persistence.get(sq);
            // Only the first row of the table is used. If the table is empty, the response has no
            // lastUpdate keys.
            if (dObj.containsTable("NCMFirmwareVulnerabilitiesDetails")) {
                Row row = dObj.getFirstRow("NCMFirmwareVulnerabilitiesDetails");
                details.put("lastUpdateStatus", row.get("STATUS"));
                Long lastUpdateTime = (Long) row.get("LastUpdatedTime");
                details.put("lastUpdateTime", RESTApiQueryUtil.getInstance().getDateFromEpoch(lastUpdateTime));
            }

            sq = new SelectQueryImpl(new Table("Task_Input"));
            sq.addSelectColumn(new Column("Task_Input", "*"));
            sq.addSelectColumn(new Column("Schedule", "*"));
            sq.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            Criteria criteria = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "NCMFirmwareVulnerabilitydetails", 0);
            sq.setCriteria(criteria);

            dObj = persistence.get(sq);
            // The next run time comes from the scheduler entry named for this task. If the
            // schedule does not exist, both nextUpdateTime keys are left out.
            if (dObj.containsTable("Task_Input")) {
                Row row = dObj.getFirstRow("Task_Input");
                Timestamp nextRunTime = (Timestamp) row.get("SCHEDULE_TIME");
                HashMap dateTimeDetails = RESTApiQueryUtil.getInstance().getDateFromEpochForUpdateDetailsFV(nextRunTime.getTime());
                details.put("nextUpdateTime_monthDay", dateTimeDetails.get("dateYr"));
                details.put("nextUpdateTime_time", dateTimeDetails.get("time"));
            }
            
            final String skipFirmwareSync = SystemProperties.getInstance().get("ncm.creator.skipFirmwareSync");
            // An expired license takes precedence over the sync flag. Only when the license is
            // valid is the flag checked.
            if(LicenseUtil.getInstance().isModuleExpired("AMS")) {
                LOGGER.info("### Skipping Firmware sync with creator. License check failed ###");
                details.put("isSuccess", false);
                details.put("statusMsg",I18N.getMsg("ncm.fw.licenseCheck.fail"));
            } else if(skipFirmwareSync != null && skipFirmwareSync.equals("true")) {
                LOGGER.info("### Skipping Firmware sync with creator. Firmware Sync is disabled ###");
                final List<String> role = UserUtil.getInstance().getRoleListForLoginId(params.userId);
                details.put("isSuccess", false);
                // Only FullAccessAdmin users get the message meant for someone who can re-enable
                // sync. Everyone else gets the unauthorized variant.
                if (role != null && role.contains("FullAccessAdmin")) {
                    details.put("statusMsg",I18N.getMsg("ncm.fw.sync.disable"));
                } else {
                    details.put("statusMsg",I18N.getMsg("ncm.fw.sync.disable.unAuthorized"));
                }
            } else {
                details.put("isSuccess", true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in getting NCMFirmwareVulnerabilitiesDetails ==> ").append(e).toString());
            e.printStackTrace();
        }
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Sets the firmware vulnerability periodic update time. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void setFirmwareVulnerabilityPeriodicUpdateTime(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("fv_update_db_time");
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String newTime = params.request.getParameter("newTime");
        String newFormedDateTime = null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            String currTimeDate = dateFormatter.format(new Date(System.currentTimeMillis()));
            String[] currTimeDateArr = currTimeDate.split(" ");
            String[] currTime = currTimeDateArr[1].split(":");
            int currHr = Integer.parseInt(currTime[0]);
            int currMin = Integer.parseInt(currTime[1]);
            // Times are compared as minutes since local midnight. newTime is expected as "HH:mm"
            // on a 24 hour clock.
            int currTimeInMins = currHr * 60 + currMin;

            String[] uiTime = newTime.split(":");
            int uiHr = Integer.parseInt(uiTime[0]);
            int uiMin = Integer.parseInt(uiTime[1]);
            int uiTimeInMins = uiHr * 60 + uiMin;
            // For example, at 14:30 (870 minutes), "16:00" (960) is scheduled for today, while
            // "09:15" (555) rolls over to tomorrow. A time equal to the current minute also rolls
            // over to tomorrow.
            if (currTimeInMins < uiTimeInMins) {//new time is greater than current time. So it's same day
                newFormedDateTime = currTimeDateArr[0] + " " + uiHr + ":" + uiMin + ":00";
            } else {//elapsed one day so add 1 and then update the date
                Date dt = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dt);
                calendar.add(Calendar.DATE, 1);
                dt = calendar.getTime();
                newFormedDateTime = dateFormatter.format(dt).split(" ")[0] + " " + uiHr + ":" + uiMin + ":00";
            }
            // The local schedule is updated first. Distribution to other servers happens only
            // after it succeeds.
            RESTApiQueryUtil.getInstance().updateFirmwareVulnerabilityScheduleTime(newFormedDateTime, uiTimeInMins);

            // A distribution failure is logged but does not change isSuccess, because the local
            // schedule has already been saved.
            if (NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 1) {
                try {
                    NCMEEDataCollector.getInstance().distributeFirmwareVulnerablityScheduleTime(newFormedDateTime, uiTimeInMins);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ParseException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        Date date = dateFormatter.parse(newFormedDateTime);
        details.put("nextScheduleTime", new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(date));
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Update the cves state from ui. 
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void saveFirmwareVulnerabilityCveStateValues(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String stateDet = params.request.getParameter("STATEDETAILS");
        // STATEDETAILS must be a JSON array of objects with "vulid" and "state". Malformed input
        // throws before the try, so no response is sent.
        JSONArray arr = new JSONArray(stateDet);

        HashMap<Long, String> vulStateMap = new HashMap<Long, String>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Long vulid = Long.valueOf(String.valueOf(obj.get("vulid")));
            String stateVal = String.valueOf(obj.get("state"));
            // If the same vulid appears more than once, the last state in the array wins.
            vulStateMap.put(vulid, stateVal);
        }
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            // The vulid values are matched against Vulnerable_devices_ID, not VULID, so each entry
            // updates one device row.
            Criteria cri = new Criteria(new Column("VULNERABLEDEVICES", "Vulnerable_devices_ID"), vulStateMap.keySet().toArray(), 8);

            //user permission
            Map map = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.csUId);
            Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), map.keySet().toArray(), 8);
            // IDs for devices outside the user's resources match no row and are left unchanged
            // without any error.
            cri = cri.and(resourceIdCri);

            DataObject dObj = persistence.get("VULNERABLEDEVICES", cri);
            Iterator iterator = dObj.getRows("VULNERABLEDEVICES");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long vulid = (Long) row.get("Vulnerable_devices_ID");
                row.set("STATE", vulStateMap.get(vulid));
                dObj.updateRow(row);
            }
            // The copy is taken after the rows are modified and before persistence.update, so the
            // object sent on carries the new STATE values.
            DataObject clonedObject = (DataObject) dObj.clone();
            persistence.update(dObj);
            try {
                // Only server role 2 forwards the change. A forwarding failure does not make the
                // save report failure.
                if (NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2) {
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            isSuccess = false;
            e1.printStackTrace();
            LOGGER.log(Level.SEVERE, new StringBuilder("Error in updating credentialupdate table ==>  ").append(e1).toString());
        }
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    /**
     * Stops the CVE search by clearing its session attributes.
     * @param params Request params.
     * @param req Request.
     * @param res Response.
     * @throws Exception
     */
    public void stopCveSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        boolean isSuccess = true;
        String msg = I18N.getMsg("ncm.firmwarevulnerability.SearchStop");
        try {
            // Both search attributes are removed together. Success is reported even when they were
            // never set.
            HttpSession session = req.getSession();
            if (session != null) {
                session.removeAttribute("VULNERABILITY_DATA_SEARCH");
                session.removeAttribute("VULNERABILITY_DATA_SEARCH_WEBCONEXT");
            } else {
                LOGGER.log(Level.SEVERE, "session is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            msg = I18N.getMsg("ncm.firmwarevulnerability.SearchCannotStop");
        }
        details.put("isSuccess", isSuccess);
        details.put("msg", msg);
        params.resp.sendMapResponse(params, details);
    }

}
