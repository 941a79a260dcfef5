/*
 * Builds the report module's filter criteria, saves and reads each account's per-view data
 * customization, and turns database counts into chart datasets with click-through links. A view
 * passes its ViewContext in. getCustomizeReportMap reads the stored device group and time choice,
 * or the defaults. getResourceCriteriaFromRequest and getTimeCriteriaFromRequest turn these into
 * an IN criterion on Resources.RESOURCEID and a timestamp range, and the chart methods pass those
 * on to queries that fill JFreeChart datasets paired with cewolf link generators. Time ranges move
 * around as "start,end" millisecond strings from getTimeDuration and are written back into view
 * state parameters, so later requests reuse them. One lazily created instance holds the
 * persistence handle, while the default group id and isHomeForNotEOLView are static and shared by
 * every caller.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.util.web.WebClientUtil;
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.GraphUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.plugin.util.GenUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.links.PieSectionLinkGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;

/**
 * Use this class to store Report Module related Util methods
 *
 */
public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    /**
     * Single instance handed out by getInstance; it stays null until the first call succeeds.
     */
    private static ReportUtil reportUtil = null;

    /**
     * getEOLNotEOLDataMap sets this to true each time it builds its link generator; no code in
     * this class sets it back to false.
     */
    public static boolean isHomeForNotEOLView = false;


    /**
     * Looked up by name in NCMDeviceGroup to find the default group id, and shown as the group
     * name when the account has saved no customization for the view.
     */
    public static final String DEFAULT_DEVICEGROUP_NAME = "All Devices Group";
    /**
     * The same key text is also written out literally in getResourceCriteriaFromRequest and
     * getCustomizeReportMap, so keep all of them equal if this value changes.
     */
    public static final String SELECTQUERYID = "SELECTQUERYID_STR";

    /**
     * Cache of the default group's id, filled by the first getDefaultDeviceGroupID call and then
     * reused for the life of the class.
     */
    private static Long default_dg_id = null;
    /**
     * Fallback range used when no valid duration is found. It must be one of the keys that
     * getTimeDuration recognises, or the duration string comes back empty.
     */
    public static final String DEFAULT_PREDEFINED_TIME = "last_7_days";
    /**
     * Same month/day/year layout that getTimeDuration's fixed-position substring parsing expects
     * for custom START_TIME and END_TIME values.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Compared with NCMViewDC.VIEW_FORMAT to decide the IS_TABLE_FORMAT flag in
     * getCustomizeReportMap.
     */
    private static final String TABLEVIEWFORMAT = "Table";
    
    /**
     * Set once in the constructor and used by every DataObject read and write in this class.
     */
    private Persistence persistence = null;
    /**
     * Static, but assigned in the instance constructor, so it is only usable after getInstance has
     * run at least once.
     */
    private static DeviceChooserUtil deviceChooserUtil = null;

    /**
     * Supplies OPM_PROTOCOL and WEBSERVER_PORT, which the pie-chart link generators combine with
     * the request's server name into an absolute link base.
     */
    public GenUtil genUtil = GenUtil.getInstance();    
	
    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case; a missing
     * property gives false, so by default the chart methods build the absolute link base.
     */
    boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone")) ;



    /**
     * Private, so instances come only from getInstance. If either lookup throws, the exception
     * reaches the getInstance caller, reportUtil stays null, and the next call tries again.
     */
    private ReportUtil() throws Exception{
        persistence = NCMLookupUtil.getInstance().getPersistence();  
        deviceChooserUtil = DeviceChooserUtil.getInstance();
    } 


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ReportUtil getInstance() throws Exception{
        if(reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /**
     * Runs one NCMDeviceGroup query by DEFAULT_DEVICEGROUP_NAME the first time and returns the
     * cached id after that. The first DEVICE_GROUP_ID value found is the one that is kept.
     */
    public Long getDefaultDeviceGroupID() throws Exception {

        if(default_dg_id == null) {
            Criteria cri = new Criteria(new Column("NCMDeviceGroup","DEVICE_GROUP_NAME"),DEFAULT_DEVICEGROUP_NAME,QueryConstants.EQUAL);
            DataObject dobj = persistence.get("NCMDeviceGroup",cri);
            default_dg_id = (Long)dobj.getFirstValue("NCMDeviceGroup","DEVICE_GROUP_ID");
        }
        return default_dg_id;
    }

    /**
     * A single report resource id, when present, takes priority: the criterion becomes RESOURCEID
     * IN (id) and the id is saved into view state. For example, REPORT_RESOURCEID=42 gives IN
     * (42). Otherwise a select-query id is resolved and expanded into the resource ids visible to
     * the analyzed login.
     */
    public Criteria getResourceCriteriaFromRequest(ViewContext viewCtx) throws Exception {

    	HttpServletRequest request = viewCtx.getRequest();
    	Long resourceId = getResourceIdForReport(viewCtx);
    	List resIdList = new ArrayList();
    	if (resourceId != null) {
    		resIdList.add(resourceId);
    		viewCtx.setStateParameter("REPORT_RESOURCEIID", resourceId.toString());
    	}
    	else {
    		// The query id is looked up in this order: request attribute, then request parameter,
    		// then view state. The attribute is cast straight to Long, while the other two sources
    		// are strings that get parsed.
    		Long queryId = (Long)request.getAttribute("SELECTQUERYID_STR");
    		if(queryId == null) {
    			String queryIdObj = request.getParameter("SELECTQUERYID_STR");
    			if(queryIdObj!=null){
    				queryId = new Long(queryIdObj);
    			} else {
    				// If the view state has no value either, new Long(null) throws
    				// NumberFormatException, so some earlier step must have stored
    				// SELECTQUERYID_STR.
    				queryId = new Long((String)viewCtx.getStateParameter("SELECTQUERYID_STR"));
    			}
    		}

    		// Written back to state so a later request that carries neither the attribute nor the
    		// parameter still resolves the same query.
    		viewCtx.setStateParameter("SELECTQUERYID_STR", queryId.toString());

    		//get the resourceids associated with the query
    		Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
    		// Replaces the empty list created above with the resource ids the select query yields
    		// for this login.
    		resIdList  = deviceChooserUtil.getAssociatedResourceIdsUsingSQForUser(queryId,loginID);
    	}

    	// An empty list gives an IN criterion with a zero-length Long[]. The chart methods read
    	// getValue() back as this Long[] and skip their queries when its length is 0.
    	Criteria criNew = new Criteria(new Column("Resources", "RESOURCEID"), resIdList.toArray(new Long[resIdList.size()]), QueryConstants.IN);
    	return criNew;
    }

    /**
     * Returns "start,end" in epoch milliseconds. IS_PREDEFINED must be a non-null Boolean, because
     * it is unboxed. The recognised predefined keys are today, yesterday, last_7_days and
     * last_30_days; any other key returns "". Custom ranges are parsed from fixed character
     * positions in MM/dd/yyyy strings.
     */
    public String getTimeDuration(HashMap map) throws Exception {
    	final boolean isPredefined = (Boolean)map.get("IS_PREDEFINED");
    	String result_str = "";
    	Calendar calendar = Calendar.getInstance();
    	long current_time,start_time,before_time;

    	if (isPredefined) {
    		String pre_value = (String)map.get("PREDEFINED_TIME") ;
    		
    		// From 00:00:00 of the current day up to the current moment. Only hour, minute and
    		// second are cleared.
    		if(pre_value.equals("today")) {
    			current_time = calendar.getTimeInMillis(); 
    			calendar.set(Calendar.HOUR_OF_DAY,0);
    			calendar.set(Calendar.MINUTE,0);
    			calendar.set(Calendar.SECOND,0);
    			start_time = calendar.getTimeInMillis();
    			result_str = ""+start_time+","+current_time;
    		}
    		else if (pre_value.equals("yesterday")) {
    			// Steps back 86400000 ms, which is 24 hours, and then pins that calendar day from
    			// 00:00:00 to 23:59:59. For example, 10:15 on day D gives day D-1 00:00:00 to day
    			// D-1 23:59:59.
    			before_time = calendar.getTimeInMillis()-86400000l;
    			Calendar temp = Calendar.getInstance();
    			temp.setTime(new Date(before_time));
    			temp.set(Calendar.HOUR_OF_DAY,0);
    			temp.set(Calendar.MINUTE,0);
    			temp.set(Calendar.SECOND,0);
    			start_time = temp.getTimeInMillis();
    			temp.set(Calendar.HOUR_OF_DAY,23);
    			temp.set(Calendar.MINUTE,59);
    			temp.set(Calendar.SECOND,59);
    			long end_time = temp.getTimeInMillis();
    			result_str = ""+start_time+","+end_time;
    		}
    		else if (pre_value.equals("last_7_days")) {
    			current_time = calendar.getTimeInMillis(); 
    			// 518400000 ms is 6 × 86400000, so the range runs from the same clock time six
    			// days ago up to now. For example, 10:00 on day D gives day D-6 at 10:00 to day D
    			// at 10:00, which touches seven calendar days.
    			start_time = current_time - 518400000l; 
    			result_str = ""+start_time+","+current_time;
    		}
    		else if (pre_value.equals("last_30_days")) {
    			current_time = calendar.getTimeInMillis();
    			// 2505600000 ms is 29 × 86400000, so the range starts at the same clock time 29
    			// days back, touching thirty calendar days.
    			start_time = current_time - 2505600000l;
    			result_str = ""+start_time+","+current_time;
    		}
    	}
    	else {
    		String startTime = (String)map.get("START_TIME");
    		String endTime = (String)map.get("END_TIME");
    		// Characters 0-1 hold the month, 3-4 the day, and 6 to the end the year. One is
    		// subtracted from the month because Calendar months start at 0, so "03" becomes 2.
    		int month = (new Integer(startTime.substring(0,2))).intValue()-1;
    		int date = new Integer(startTime.substring(3,5));
    		int year = new Integer(startTime.substring(6,startTime.length()));
    		// The start date is pinned to 00:00:00 and, below, the end date to 23:59:59, so both
    		// chosen days are fully covered.
    		calendar.set(year,month,date,0,0,0);
    		start_time = calendar.getTimeInMillis();
    		month = (new Integer(endTime.substring(0,2))).intValue()-1;
    		date = new Integer(endTime.substring(3,5));
    		year = new Integer(endTime.substring(6,endTime.length()));
    		calendar.set(year,month,date,23,59,59);
    		long end_time = calendar.getTimeInMillis();
    		result_str = ""+start_time+","+end_time;
    	}    	
    	return result_str;
    } 


    /**
     * TIME_DURATION is taken from the request attribute, then the request parameter, then view
     * state. Only parameter or state values are checked for exactly two comma-separated parts; a
     * missing or malformed one is replaced by the last_7_days range. An attribute value is used as
     * it is.
     */
    public Criteria getTimeCriteriaFromRequest(ViewContext viewCtx,Properties prop) throws Exception {

    	HttpServletRequest request = viewCtx.getRequest();
    	String timeDuration = (String)request.getAttribute("TIME_DURATION");

    	if (timeDuration == null){    		
    		timeDuration = request.getParameter("TIME_DURATION");
    		if(timeDuration == null){
    			timeDuration = (String)viewCtx.getStateParameter("TIME_DURATION");
    		}
    		// No valid Time Duration present, set the default to last_7_days
    		if(timeDuration == null || (timeDuration.split(",")).length!=2){
    			HashMap map = new HashMap();
    			map.put("IS_PREDEFINED",new Boolean(true));
    			map.put("PREDEFINED_TIME",DEFAULT_PREDEFINED_TIME);
    			timeDuration = getTimeDuration(map); 
    		}
    	}


    	// Saved so later requests without the parameter keep the same range.
    	viewCtx.setStateParameter("TIME_DURATION", timeDuration);

    	// The table and column come from the caller's properties, for example NCMVersion.TIMESTAMP
    	// from getConfigFileTableProperties or NCMApprovalRequestAudit.CREATED_TIME from
    	// getChangeAuditTableProperties.
    	String tableName = prop.getProperty("TIME_CRITERIA_TABLE_NAME");
    	String columnName = prop.getProperty("TIME_CRITERIA_COLUMN_NAME");

    	String[] values = timeDuration.split(",");
    	long startTime = Long.valueOf(values[0]);
    	long endTime = Long.valueOf(values[1]);


    	// Both bounds are exclusive. For "1000,5000" the criterion is column > Timestamp(1000) AND
    	// column < Timestamp(5000), so a row stamped at exactly 1000 or 5000 ms is left out.
    	// getDateMap later reads this left/right pair back.
    	Criteria startTimeCriteria = new Criteria(new Column(tableName, columnName), new Timestamp(startTime), QueryConstants.GREATER_THAN);
    	Criteria endTimeCriteria = new Criteria(new Column(tableName, columnName), new Timestamp(endTime), QueryConstants.LESS_THAN);
    	Criteria criteria = startTimeCriteria.and(endTimeCriteria);
    	return criteria;    	  
    }


    /**
     * Returns the criteria from database based on the Data Customization
     * 
     * @param viewCtx - ViewContext
     * @return Criteria
     */
    public Criteria getCriteriaFromDB(ViewContext viewCtx,Properties prop) throws Exception{

        // Unlike getResourceCriteriaFromRequest, the ids and time come from the stored
        // customization through getCustomizeReportMap. RESOURCEID_LIST ends with a comma, and
        // String.split drops trailing empty parts, so "5,7," gives ["5","7"]. The length check
        // keeps "" from becoming [""], which new Long could not parse.
        HashMap infomap = getCustomizeReportMap(viewCtx);
        String rid_str = (String) infomap.get("RESOURCEID_LIST");
        String[] params = rid_str.length() > 0 ? rid_str.split(",") : new String[]{};
        List totalList = new ArrayList();
        for (int i=0;i<params.length;i++){
            totalList.add(new Long(params[i]));
        }
        Criteria resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), totalList.toArray(new Long[totalList.size()]), QueryConstants.IN);

        // The time range is ANDed in only when the view supports a time component. That is also
        // the only case in which getCustomizeReportMap stores TIME_DURATION, so the value read
        // below exists.
        boolean isTimeCompSupported = (Boolean) infomap.get("IS_TIMECOMPONENT_SUPPORTED");
        if (isTimeCompSupported){

            String tablename = prop.getProperty("TIME_CRITERIA_TABLE_NAME");
            String colname = prop.getProperty("TIME_CRITERIA_COLUMN_NAME");

            String timeDuration = (String) infomap.get("TIME_DURATION");
            String[] values = timeDuration.split(",");
            long startTime = Long.valueOf(values[0]);
            long endTime = Long.valueOf(values[1]);

            Criteria startTimeCriteria = new Criteria(new Column(tablename, colname), new Timestamp(startTime), QueryConstants.GREATER_THAN);
            Criteria endTimeCriteria = new Criteria(new Column(tablename, colname), new Timestamp(endTime), QueryConstants.LESS_THAN);
            Criteria timeCriteria = startTimeCriteria.and(endTimeCriteria);

            resCriteria = resCriteria.and(timeCriteria);
        }
        return resCriteria;
    }

    public void handleDCInfo(HttpServletRequest request,long accountId) throws Exception {
        String customizeDataViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
        DataObject dobj = getStoredDCInfo(customizeDataViewName, accountId);
        // A NCMUserViewDC row means the account already saved a customization for this view, so
        // its rows are edited in place; otherwise a new set of rows is created.
        if (dobj.containsTable("NCMUserViewDC")) {
            // Data already exists in the database
            updateDCInfo(request, dobj);
        }
        else {
            // Modifying dashboard for the first time
            addDCInfo(request, accountId);
        }
    }

    /**
     * Reads one account's customization for one view, matching on ACCOUNT_ID and VIEW_NAME.
     * Callers test containsTable("NCMUserViewDC") on the result to tell whether anything is saved.
     * getCustomizeReportMap reads the group's name and GLOBAL_GROUP flag from the NCMDeviceGroup
     * rows included here.
     */
    public DataObject getStoredDCInfo(String viewName, long accountId) throws Exception {
        List tablelist = new ArrayList();
        tablelist.add("NCMViewDC");       
        tablelist.add("NCMUserViewDC");
        tablelist.add("NCMDeviceGroupDC");
        tablelist.add("NCMDeviceGroup");    
        tablelist.add("NCMPredefinedTimeDC");  
        tablelist.add("NCMCustomTimeDC"); 
        List omitlist = new ArrayList();
        omitlist.add("NCMPredefinedTimeDC");
        omitlist.add("NCMCustomTimeDC");

        omitlist.add("NCMDeviceGroup");
        Criteria criteria = new Criteria(new Column("NCMUserViewDC","ACCOUNT_ID"),new Long(accountId),QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("NCMViewDC","VIEW_NAME"),viewName,QueryConstants.EQUAL));
        DataObject dobj = persistence.get(tablelist,omitlist,criteria);
        return dobj;
    }

    /**
     * Returns the view-level settings row for the named view, such as DEVICE_COMPONENT_SUPPORT and
     * TIME_COMPONENT_SUPPORT. Unlike getViewDCRow it does not test for an empty result first.
     */
    public Row getViewDataCustomizationRow(String viewName) throws Exception{
        Criteria criteria = new Criteria(new Column("NCMViewDC","VIEW_NAME"),viewName,QueryConstants.EQUAL);
        DataObject dobj = persistence.get("NCMViewDC",criteria);
        Row row = dobj.getRow("NCMViewDC");
        return row;
    }

    /**
     * Edits the loaded DataObject in place and commits every change with one update at the end.
     * DG_COMPONENT="true" (any letter case) changes only the device group; a missing or other
     * value changes only the time setting. A view keeps exactly one of NCMPredefinedTimeDC or
     * NCMCustomTimeDC, so switching kinds deletes the old row and adds the new one.
     */
    public void updateDCInfo(HttpServletRequest request, DataObject dobj) throws Exception {

        boolean isDGComponent = (new Boolean(request.getParameter("DG_COMPONENT"))).booleanValue();
        Row viewDCRow = dobj.getFirstRow("NCMUserViewDC");
        if (isDGComponent) {
            Long dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
            // The group row is fetched as the child linked to this account's NCMUserViewDC row.
            Row dgRow = dobj.getRow("NCMDeviceGroupDC",viewDCRow);
            dgRow.set("DEVICE_GROUP_ID",dg_id);
            dobj.updateRow(dgRow);
        }
        else {
            String pre_value = request.getParameter("PREDEFINED_TIME");
            String start_time = request.getParameter("START_TIME");
            String end_time = request.getParameter("END_TIME");
            String time_comp = request.getParameter("TIMECOMPONENT");
            // TIMECOMPONENT must be present, since equals is called on it. "PREDEFINED" selects a
            // predefined range, and any other value is treated as a custom range.
            boolean predefinedSelected = time_comp.equals("PREDEFINED");
            // Tells whether the stored time row can be updated in place or whether the tables must
            // be swapped.
            boolean predefinedUsed = dobj.containsTable("NCMPredefinedTimeDC");
            Object accountId = viewDCRow.get("ACCOUNT_ID");
            Object customizeDataViewId = viewDCRow.get("VIEW_ID");
            if(predefinedSelected) {
                if(predefinedUsed) {
                    Row preDC = dobj.getRow("NCMPredefinedTimeDC",viewDCRow);
                    preDC.set("TIME",pre_value);
                    dobj.updateRow(preDC);
                }
                else {
                    // Switching from custom to predefined: the custom row is deleted and a
                    // predefined row is added under the same ACCOUNT_ID and VIEW_ID.
                    Row customDC = dobj.getRow("NCMCustomTimeDC",viewDCRow);
                    dobj.deleteRow(customDC);
                    Row preDC = new Row("NCMPredefinedTimeDC");
                    preDC.set("ACCOUNT_ID",accountId);
                    preDC.set("VIEW_ID",customizeDataViewId);
                    preDC.set("TIME",pre_value);
                    dobj.addRow(preDC);
                }
            }
            else {
            	// The custom dates go through getTimeDuration, so the stored START_TIME is
            	// 00:00:00 of the start day and END_TIME is 23:59:59 of the end day.
            	HashMap map = new HashMap();
            	map.put("IS_PREDEFINED",new Boolean(false));
            	map.put("START_TIME",start_time);
            	map.put("END_TIME",end_time);
            	String timeDuration = getTimeDuration(map);
            	String[] values = timeDuration.split(",");
            	long start_time_long = Long.valueOf(values[0]);
            	long end_time_long = Long.valueOf(values[1]);

                if(predefinedUsed) {
                    Row preDC = dobj.getRow("NCMPredefinedTimeDC",viewDCRow);
                    dobj.deleteRow(preDC);
                    Row customDC = new Row("NCMCustomTimeDC");
                    customDC.set("ACCOUNT_ID",accountId);
                    customDC.set("VIEW_ID",customizeDataViewId);
                    customDC.set("START_TIME", new Timestamp(start_time_long));
                    customDC.set("END_TIME", new Timestamp(end_time_long));
                    dobj.addRow(customDC);
                }
                else {
                    Row customDC = dobj.getRow("NCMCustomTimeDC",viewDCRow);
                    customDC.set("START_TIME",new Timestamp(start_time_long));
                    customDC.set("END_TIME",new Timestamp(end_time_long));
                    dobj.updateRow(customDC);
                }
            }
        }
        // One update call writes the modified, deleted and added rows held in dobj.
        persistence.update(dobj);

    }

    /**
     * First save for this account and view: one NCMUserViewDC row, one group row and exactly one
     * time row. Saving the group stores last_7_days as the time, and saving the time stores the
     * default group, so getCustomizeReportMap always finds both parts. If the view name has no
     * NCMViewDC row, getViewId throws NullPointerException.
     */
    public void addDCInfo(HttpServletRequest request, long accountId) throws Exception {  //No I18N       
    	boolean isDGComponent = (new Boolean(request.getParameter("DG_COMPONENT"))).booleanValue();
    	String customizeDataViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
    	Object customizeDataViewId = getViewId(customizeDataViewName);
    	DataObject dobj = new WritableDataObject();
    	Row viewDCRow = new Row("NCMUserViewDC");
    	viewDCRow.set("ACCOUNT_ID", new Long(accountId));
    	viewDCRow.set("VIEW_ID",customizeDataViewId);
    	dobj.addRow(viewDCRow);

    	if (isDGComponent) {
    		Long dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));
    		Row dgRow = new Row("NCMDeviceGroupDC");
    		dgRow.set("ACCOUNT_ID", new Long(accountId));
    		dgRow.set("VIEW_ID",customizeDataViewId);
    		dgRow.set("DEVICE_GROUP_ID", dg_id);
    		dobj.addRow(dgRow);
    		// Default time row created together with the chosen group.
    		Row preDC = new Row("NCMPredefinedTimeDC");
    		preDC.set("ACCOUNT_ID",new Long(accountId));
    		preDC.set("VIEW_ID",customizeDataViewId);
    		preDC.set("TIME",DEFAULT_PREDEFINED_TIME);
    		dobj.addRow(preDC);
    	}
    	else {      
    		Row dgRow = new Row("NCMDeviceGroupDC");
    		dgRow.set("ACCOUNT_ID", new Long(accountId));
    		dgRow.set("VIEW_ID",customizeDataViewId);
    		// Default group row created together with the chosen time.
    		dgRow.set("DEVICE_GROUP_ID", getDefaultDeviceGroupID());
    		dobj.addRow(dgRow);
    		String pre_value = request.getParameter("PREDEFINED_TIME");
    		String start_time = request.getParameter("START_TIME");
    		String end_time = request.getParameter("END_TIME");
    		String time_comp = request.getParameter("TIMECOMPONENT");
    		boolean predefinedSelected = time_comp.equals("PREDEFINED");
    		if(predefinedSelected) {
    			Row preDC = new Row("NCMPredefinedTimeDC");
    			preDC.set("ACCOUNT_ID",new Long(accountId));
    			preDC.set("VIEW_ID",customizeDataViewId);
    			preDC.set("TIME",pre_value);
    			dobj.addRow(preDC);
    		}
    		else {
            	HashMap map = new HashMap();
            	map.put("IS_PREDEFINED",new Boolean(false));
            	map.put("START_TIME",start_time);
            	map.put("END_TIME",end_time);
            	String timeDuration = getTimeDuration(map);
            	String[] values = timeDuration.split(",");
            	long start_time_long = Long.valueOf(values[0]);
            	long end_time_long = Long.valueOf(values[1]);

                Row customDC = new Row("NCMCustomTimeDC");
                customDC.set("ACCOUNT_ID",new Long(accountId));
                customDC.set("VIEW_ID",customizeDataViewId);
                customDC.set("START_TIME",new Timestamp(start_time_long));
                customDC.set("END_TIME",new Timestamp(end_time_long));
                dobj.addRow(customDC);
            }
    	}
    	// All rows built above are inserted with one add call.
    	persistence.add(dobj);

    }

    /**
     * Get the ViewName from the ViewContext or the Request param
     * 
     * @param viewCtx - ViewContext
     * @return viewName - The view name for which selectquery is required
     * @throws Exception
     */
    public String getViewName(ViewContext viewCtx) throws Exception{
        // The request parameter wins over the model's own view name, which lets one view read or
        // save the customization of another.
        String viewName = viewCtx.getRequest().getParameter("CUSTOMIZE_DATA_VIEWNAME");
        if (viewName == null) {
            viewName = viewCtx.getModel().getViewName();        
        }
        return viewName;
    }

    /**
     * Starts from defaults (default group, global group, last_7_days, predefined) and overrides
     * them with the account's stored rows. It adds the time duration when the view supports time,
     * and adds the resource ids, the select-query id and the resource names. Most values are also
     * copied into request attributes for the page to use.
     */
    public HashMap getCustomizeReportMap(ViewContext viewCtx) throws Exception {
    	HttpServletRequest request = viewCtx.getRequest();
    	String viewName = getViewName(viewCtx);
    	long accountId = WebClientUtil.getAccountId();   
    	DataObject dobj = getStoredDCInfo(viewName, accountId);
    	String dg_name = DEFAULT_DEVICEGROUP_NAME;
    	String dg_id = getDefaultDeviceGroupID().toString();
    	boolean isGlobalGroup = true;
    	String pre_time = DEFAULT_PREDEFINED_TIME; 
    	String start_time = "";
    	String end_time = "";
    	boolean isPredefined = true;
    	Row compRow = getViewDCRow(viewName);
    	Boolean isTimeComponentSupported;
    	boolean isTableFormat;
    	// A view without an NCMViewDC row is treated as having no time component and as table
    	// format.
    	if(compRow == null ){
    		isTimeComponentSupported = false; //No I18N
    		isTableFormat = true;
    	} else{
    		isTimeComponentSupported = (Boolean)compRow.get("TIME_COMPONENT_SUPPORT");
    		String viewFormat = (String)compRow.get("VIEW_FORMAT");
    		// VIEW_FORMAT must be non-null here, since equals is called on it.
    		isTableFormat = viewFormat.equals(TABLEVIEWFORMAT);
    	}

    	// Only a saved customization replaces the defaults. Stored custom timestamps are formatted
    	// back to MM/dd/yyyy, so getTimeDuration can parse them again with its fixed positions.
    	if (dobj.containsTable("NCMUserViewDC")) {
    		Row dgRow = dobj.getFirstRow("NCMDeviceGroup");
    		dg_name = (String)dgRow.get("DEVICE_GROUP_NAME");
    		dg_id = ((Long)dgRow.get("DEVICE_GROUP_ID")).toString();
    		isGlobalGroup = (Boolean)dgRow.get("GLOBAL_GROUP");
    		if (dobj.containsTable("NCMPredefinedTimeDC")){
    			pre_time = (String)dobj.getFirstValue("NCMPredefinedTimeDC","TIME");
    		}
    		else if (dobj.containsTable("NCMCustomTimeDC")){
    			isPredefined = false;
    			Row cusRow = dobj.getFirstRow("NCMCustomTimeDC"); 
    			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");  //No I18N
    			start_time = sdf.format((Timestamp)cusRow.get("START_TIME"));
    			end_time = sdf.format((Timestamp)cusRow.get("END_TIME"));
    		}
    	}

    	HashMap infomap=new HashMap();
    	infomap.put("DG_NAME",dg_name);
    	infomap.put("DG_ID",dg_id);
    	infomap.put("DG_GLOBAL_GROUP",new Boolean(isGlobalGroup));

    	// The predefined flag is copied before being stored, and getTimeDuration reads it back
    	// from infomap.
    	boolean ifPredefined = isPredefined;
    	infomap.put("IS_PREDEFINED",new Boolean(ifPredefined));
    	infomap.put("IS_TIMECOMPONENT_SUPPORTED",isTimeComponentSupported);
    	infomap.put("IS_TABLE_FORMAT",new Boolean(isTableFormat));


    	String timeDuration = "";
    	// The duration is computed only when the view supports time. Otherwise the TIME_DURATION
    	// attribute set at the end is "".
    	if(isTimeComponentSupported){
    		if(ifPredefined){
    			infomap.put("PREDEFINED_TIME",pre_time);
    		}
    		else {
    			infomap.put("START_TIME",start_time);
    			infomap.put("END_TIME",end_time);
    		}

    		// getTimeDuration reads IS_PREDEFINED and either PREDEFINED_TIME or
    		// START_TIME/END_TIME from this same map, so those entries must be put before this
    		// call.
    		timeDuration = getTimeDuration(infomap);
    		infomap.put("TIME_DURATION",timeDuration);

    		String[] splittime = timeDuration.split(",");
    		Date fromDate = new Date(Long.parseLong(splittime[0]));
    		Date toDate = new Date(Long.parseLong(splittime[1]));

    		long fromDateValue = fromDate.getTime();
    		long toDateValue = toDate.getTime();
    		// Display strings for the range bounds, exposed as FROM_TIME and TO_TIME.
    		String from_time = NCMClientUtil.getInstance().getFormatedDateString(fromDateValue);
    		String to_time = NCMClientUtil.getInstance().getFormatedDateString(toDateValue);

    		request.setAttribute("FROM_TIME", from_time);
    		request.setAttribute("TO_TIME", to_time);
    	}

    	List resourceIdList = new ArrayList();
    	String  resourceIdParams = "";

    	// A single-resource report replaces the group's device list with that one id.
    	Long reportResourceId = getResourceIdForReport(viewCtx);

    	if (reportResourceId != null) {
    		resourceIdList.add(reportResourceId);
    		resourceIdParams = reportResourceId.toString();
    	}
    	else {
    		// Resource ids in the group visible to this request's user, joined as "a,b," with a
    		// trailing comma that getCriteriaFromDB tolerates.
    		resourceIdList = deviceChooserUtil.getAssociatedResourceIdsForUser(new Long(dg_id),request); 
    		Iterator itr = resourceIdList.iterator();
    		while(itr.hasNext()){
    			resourceIdParams = resourceIdParams+((Long)itr.next()).toString()+",";
    		}
    	}


    	infomap.put("RESOURCEID_LIST",resourceIdParams);

    	
        // The group's select-query id is looked up even in the single-resource case, so
        // SELECTQUERYID_STR is always set.
        Long queryId = deviceChooserUtil.getDeviceGroupSelectQueryID(new Long(dg_id));
        
        infomap.put("SELECTQUERYID_STR",queryId);
        List resourceNamesList = NCMCredentialUtil.getInstance().getResourceNames(resourceIdList);
        String resourceNames = "";
        // Names are joined with a comma and two spaces, with nothing after the last one. For
        // example, [r1, r2, r3] becomes "r1,  r2,  r3".
        for(int i=0;i<resourceNamesList.size();i++){
        	String comma= i == (resourceNamesList.size()-1) ? "" : ",  ";
        	resourceNames= resourceNames+(String)resourceNamesList.get(i)+comma;
        }
        request.setAttribute("RESOURCENAME_STRING",resourceNames);
    	request.setAttribute("RESOURCEID_LIST", resourceIdList);
    	request.setAttribute("DG_NAME", dg_name);
    	request.setAttribute("DG_ID", dg_id);
    	request.setAttribute("DG_GLOBAL_GROUP", new Boolean(isGlobalGroup));
    	request.setAttribute("SELECTQUERYID_STR", queryId);
    	request.setAttribute("TIME_DURATION", timeDuration);

    	return infomap;
    }

    /**
     * @param query - SelectQuery
     * @param viewCtx - ViewContext 
     * @return new Criteria for the given query based on the Data Customization
     * @throws Exception
     */
    public Criteria getCriteriaFromRequest(SelectQuery query,ViewContext viewCtx)throws Exception{

        // NCMViewDC flags pick the result: both supported gives resource AND time, device only
        // gives resource, time only gives time, and neither gives null, which updateCriteria then
        // ignores. Both criteria are built first in any case. The time criterion always uses
        // NCMVersion.TIMESTAMP through getConfigFileTableProperties.
        String viewName = getViewName(viewCtx);
        Row viewDCRow = getViewDataCustomizationRow(viewName);
        boolean isDeviceCompSupported = (Boolean)viewDCRow.get("DEVICE_COMPONENT_SUPPORT");
        boolean isTimeCompSupported = (Boolean)viewDCRow.get("TIME_COMPONENT_SUPPORT");
        Criteria resCriteria = null;
        Criteria timeCriteria = null;
        Criteria newCriteria = null;

        // Computed before the flags are checked, so REPORT_RESOURCEID or SELECTQUERYID_STR and
        // TIME_DURATION are written into view state even for views that do not use them.
        resCriteria = getResourceCriteriaFromRequest(viewCtx);
        timeCriteria = getTimeCriteriaFromRequest(viewCtx,getConfigFileTableProperties());

        if((isDeviceCompSupported)||(isTimeCompSupported)){
            if((isDeviceCompSupported) && (isTimeCompSupported)){

                newCriteria = resCriteria.and(timeCriteria);
            }
            else if((isDeviceCompSupported) && !(isTimeCompSupported)){
                newCriteria = resCriteria;
            }
            else if(!(isDeviceCompSupported) && (isTimeCompSupported)){
                newCriteria = timeCriteria;
            }
        }

        logger.log(Level.FINEST,"Criteria to be returned is "+newCriteria);

        return newCriteria;

    }
    /**
     * @param query - SelectQuery to be updated
     * @param newCriteria - Criteria to be added/modified in the query.
     * @return void
     * @throws Exception
     */
    public void updateCriteria(SelectQuery query, Criteria newCriteria) throws Exception {

        // Merges with AND: existing A plus new B gives A AND B, and if one side is null the other
        // is used. When both are null the query is left unchanged.
        Criteria existingCriteria = query.getCriteria();
        if(existingCriteria==null && newCriteria==null){
            logger.log(Level.FINEST,"No criteria added in the query.");
        }
        else
        {
            Criteria finalCriteria = null;
            if(existingCriteria!=null && newCriteria!=null){
                finalCriteria = existingCriteria.and(newCriteria);
            }
            else if(existingCriteria!=null && newCriteria == null){
                finalCriteria = existingCriteria;
            }
            else if(existingCriteria == null && newCriteria != null){
                finalCriteria = newCriteria;
            }
            query.setCriteria(finalCriteria);
            logger.log(Level.FINEST,"Criteria properly updated in the query");
        }

    }

    /**
     * A LinkedHashMap keeps the display order today, yesterday, last 7 days, last 30 days. The
     * keys must match those getTimeDuration recognises.
     */
    public LinkedHashMap getPredefinedTimeMap() {
        LinkedHashMap predefinedTimeMap = new LinkedHashMap();
        predefinedTimeMap.put("today","Today");  //No I18N
        predefinedTimeMap.put("yesterday","Yesterday");  //No I18N
        predefinedTimeMap.put("last_7_days","Last 7 Days");  //No I18N
        predefinedTimeMap.put("last_30_days","Last 30 Days");  //No I18N
        return predefinedTimeMap;
    }

    /**
     * Returns the first NCMViewDC row for the view name, or null when none exists;
     * getCustomizeReportMap and getViewId rely on this null.
     */
    public Row getViewDCRow(String viewName) throws Exception{
        Criteria criteria = new Criteria(new Column("NCMViewDC","VIEW_NAME"),viewName,QueryConstants.EQUAL);
        DataObject dobj = persistence.get("NCMViewDC",criteria); 
        if (!dobj.isEmpty()) {
            Row r = dobj.getFirstRow("NCMViewDC"); 
            return r;
        }
        return null;

    }


    /**
     * Throws NullPointerException when the view has no NCMViewDC row, because getViewDCRow returns
     * null.
     */
    public Object getViewId(String viewName) throws Exception{  
        return getViewDCRow(viewName).get("VIEW_ID");
    }

    /**
     * Reformats an MM/dd/yyyy string into MMM dd, yyyy. The month name comes from the default
     * locale, so month 03 gives "Mar" in an English locale.
     */
    public String convertDate(String datestr) throws Exception {
        java.util.Date date = new SimpleDateFormat("MM/dd/yyyy").parse(datestr);  //No I18N
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");  //No I18N
        return sdf2.format(date);
    }

    /**
     * A new Properties object is built on every call, so callers may change it. These keys drive
     * getTimeCriteriaFromRequest for config version timestamps.
     */
    public Properties getConfigFileTableProperties(){
    	Properties prop = new Properties();
        prop.setProperty("TIME_CRITERIA_TABLE_NAME","NCMVersion");
        prop.setProperty("TIME_CRITERIA_COLUMN_NAME","TIMESTAMP");
    	return prop ;
    }

    /**
     * Same keys as the config-file pair, but pointing the time range at the approval audit's
     * creation time.
     */
    public Properties getChangeAuditTableProperties(){
        Properties prop = new Properties();
        prop.setProperty("TIME_CRITERIA_TABLE_NAME","NCMApprovalRequestAudit");
        prop.setProperty("TIME_CRITERIA_COLUMN_NAME","CREATED_TIME");
        return prop;
    }
    
    /**
     * Returns CATEGORY_DATASET, a bar dataset built from per-day authorized and unauthorized
     * counts, and LINK_GENERATOR. A bar gets a link only on the home page and only when its count
     * is nonzero; otherwise the generator returns null.
     */
    public HashMap getConfigChangeTrendsDataMap(Criteria resCriteria, Criteria timeCriteria, ViewContext viewCtx) throws Exception{
    	GraphUtil graphutil = new GraphUtil();
        HashMap map = new HashMap();
        LinkedHashMap dateMap = getConfigChangeTrendMap(resCriteria,timeCriteria,viewCtx);
        DefaultCategoryDataset dataSet = graphutil.getChangeTrendReportBarDataSet(dateMap);
        map.put("CATEGORY_DATASET",dataSet);
        HttpServletRequest request = viewCtx.getRequest();
        final boolean isHomePage = (new Boolean(request.getParameter("HOME"))).booleanValue();
        final String cusViewName = escapeViewName(request.getParameter("CUSTOMIZE_DATA_VIEWNAME"));
        getAdditionalViewParams(viewCtx,"GRAPH_TYPE");
        final String resourceIdStr = "&REPORT_RESOURCEID="+getResourceIdForReport(viewCtx);

        CategoryItemLinkGenerator barLinkGenerator = new CategoryItemLinkGenerator(){
            public String generateLink(Object dataset, int series, Object category) {
                DefaultCategoryDataset defaultDataset = (DefaultCategoryDataset)dataset;
                // Looks up the clicked bar's count by its series row key and its category, which
                // is the "MMM dd, yyyy" date label.
                int changeCount = defaultDataset.getValue(defaultDataset.getRowKey(series), (java.lang.Comparable)category).intValue();
                if (changeCount != 0 && isHomePage){                        
                    String newView = "NCMGraphLinkDetailsView";  //No I18N
                    String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+cusViewName+"&LOAD_VIEW=CT_DateTable_HomePage&HOME=true";
                    // The clicked date label is passed on as OpenRow=DATE::label for the detail
                    // table.
                    reqParams = reqParams+"&TABLE_DATA=CHANGE_TREND_TABLE_DATA&OpenRow=DATE::"+category;
                    String returnURL ="javascript:addViewWithParamsToCA('"+newView+"','"+newView+"','DEFAULTCONTENTAREA','"+reqParams+"','"+newView+"');";  //No I18N
                    return returnURL;
                }
                return null;
            }
        };
        map.put("LINK_GENERATOR",barLinkGenerator);
    	return map;
    }

    /**
     * Starts from getDateMap, which has zero counts for every day in the range, then fills in
     * per-day counts of versions other than version 1. CHANGE_TYPE 0 goes under "Authorized" and
     * CHANGE_TYPE 1 under "Unauthorized". Any exception is logged and the map is returned with
     * whatever counts were filled by then. The connection is closed in every case.
     */
    public LinkedHashMap getConfigChangeTrendMap(Criteria resCriteria, Criteria timeCriteria, ViewContext viewCtx) throws Exception{
        Connection conn = null;
        LinkedHashMap dateMap = getDateMap(timeCriteria);
        try{
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();

            // resCriteria must be the IN criterion built in this class, whose value is a Long[].
            // With zero ids no query runs and every day stays at zero.
            long resourceCount = (((Long[]) resCriteria.getValue()).length);


            if(resourceCount >0)
            {
                // The SQL is written per database name. The mysql and postgres forms group by an
                // alias, while oracle and mssql repeat the date expression in GROUP BY.
                String usedDB = PersistenceInitializer.getConfigurationValue("DBName");

                String authorizedQuery = null;
                String unAuthorizedQuery = null;

                if(usedDB.equals("mysql") || usedDB.equals("postgres")){
                    // The criteria are joined into the SQL through their string form, so this
                    // branch depends on Criteria.toString producing SQL that the database accepts.
                    String queryStr = "select date(NCMVersion.TIMESTAMP) DATE, count(NCMVersion.VERSION_ID) from NCMVersion inner join NCMConfigFileVersion on NCMVersion.VERSION_ID = NCMConfigFileVersion.VERSION_ID inner join NCMResourceConfigFile on NCMConfigFileVersion.FILE_ID = NCMResourceConfigFile.FILE_ID inner join Resources on NCMResourceConfigFile.RESOURCEID = Resources.RESOURCEID where NCMVersion.VERSION_NO != 1 and "+resCriteria+ " and " + timeCriteria;
                    authorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+0+" group by DATE";
                    unAuthorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+1+" group by DATE";
                }
                else if(usedDB.equals("oracle")){
                    List tableList = new ArrayList();
                    tableList.add(new Table("NCMVersion"));
                    // For oracle and mssql the criteria are turned into SQL by the database
                    // adapter's SQL generator. Column types for the time criterion are set against
                    // NCMVersion first.
                    String criteria = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(resCriteria);
                    QueryUtil.setTypeForCriteria(timeCriteria, tableList);
                    criteria = criteria+ " and " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(timeCriteria);
                    // to_char with YYYY-MM-DD yields the yyyy-MM-dd text that the result loop
                    // parses.
                    String queryStr = "select to_char(NCMVersion.TIMESTAMP,'YYYY-MM-DD'), count(NCMVersion.VERSION_ID) from NCMVersion"+
                    " inner join NCMConfigFileVersion on NCMVersion.VERSION_ID = NCMConfigFileVersion.VERSION_ID"+
                    " inner join NCMResourceConfigFile on NCMConfigFileVersion.FILE_ID = NCMResourceConfigFile.FILE_ID"+
                    " inner join Resources on NCMResourceConfigFile.RESOURCEID = Resources.RESOURCEID where NCMVersion.VERSION_NO != 1 and " +criteria;
                    authorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+0+" group by to_char(NCMVersion.TIMESTAMP,'YYYY-MM-DD')";
                    unAuthorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+1+" group by to_char(NCMVersion.TIMESTAMP,'YYYY-MM-DD')";
                }
                else if(usedDB.equals("mssql")){
                    List tableList = new ArrayList();
                    tableList.add(new Table("NCMVersion"));
                    String criteria = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(resCriteria);
                    QueryUtil.setTypeForCriteria(timeCriteria, tableList);
                    criteria = criteria+ " and " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(timeCriteria);
                    // CONVERT style 121 starts with yyyy-mm-dd, and varchar(10) cuts it to the
                    // date alone, matching the parse below.
                    String queryStr = "select CONVERT (varchar(10),NCMVersion.TIMESTAMP, 121), count(NCMVersion.VERSION_ID) from NCMVersion"+
                    " inner join NCMConfigFileVersion on NCMVersion.VERSION_ID = NCMConfigFileVersion.VERSION_ID"+
                    " inner join NCMResourceConfigFile on NCMConfigFileVersion.FILE_ID = NCMResourceConfigFile.FILE_ID"+
                    " inner join Resources on NCMResourceConfigFile.RESOURCEID = Resources.RESOURCEID where NCMVersion.VERSION_NO != 1 and " +criteria;
                    authorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+0+" group by CONVERT (varchar(10),NCMVersion.TIMESTAMP, 121)";
                    unAuthorizedQuery = queryStr+" and NCMVersion.CHANGE_TYPE="+1+" group by CONVERT (varchar(10),NCMVersion.TIMESTAMP,121)";
                }
                ResultSet rs_auth_trend = null;
                PreparedStatement prst1 = null;
                try{
                    prst1 = conn.prepareStatement(authorizedQuery);
                    rs_auth_trend = prst1.executeQuery();
                    // The if plus do-while reads every row once, the same as a plain while loop.
                    if(rs_auth_trend.next()){
                        do{
                            String date = (rs_auth_trend.getObject(1)).toString();
                            // Reformatted to MMM dd, yyyy so the text matches the keys getDateMap
                            // created.
                            date = new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(date));  //No I18N       
                            Integer count  = new Integer((rs_auth_trend.getObject(2)).toString());
                            // Every date the query returns is expected to be a key of dateMap,
                            // since the query uses the same time range that built the map.
                            HashMap changesMap = (HashMap)dateMap.get(date);
                            changesMap.put("Authorized",count);
                        }while(rs_auth_trend.next());
                    }
                }finally {
                    // Each statement and result set is closed in its own finally, before the next
                    // query runs on the same connection.
                    closeResultSet(rs_auth_trend);
                    closePreparedStatement(prst1);
                }
                ResultSet rs_unauth_trend = null;
                PreparedStatement prst2 = null;
                try{
                    prst2 = conn.prepareStatement(unAuthorizedQuery);
                    rs_unauth_trend = prst2.executeQuery();
                    if(rs_unauth_trend.next()){
                        do{
                            String date = (rs_unauth_trend.getObject(1)).toString();
                            date = new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(date));  //No I18N
                            Integer count  = new Integer((rs_unauth_trend.getObject(2)).toString());
                            HashMap changesMap = (HashMap)dateMap.get(date);
                            changesMap.put("Unauthorized",count);
                        }while(rs_unauth_trend.next());
                    }
                }finally {
                    closeResultSet(rs_unauth_trend);
                    closePreparedStatement(prst2);
                }
            }
            logger.log(Level.FINEST,"ConfigChangedTrendGraph : Map = "+dateMap);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while executing Chagne Trend graph select queries ",e);
        } finally {
            NCMServerUtil.closeConnection(conn);
        }
        return dateMap;
    }

    /**
     * Closes quietly: null is skipped, and a failure is logged rather than thrown, so cleanup
     * never hides the main result.
     */
    private void closeResultSet(ResultSet rs){
        try {
            if(rs!=null){
                rs.close();
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in closing ResultSet ",e);
        }
    }

    /**
     * Same quiet-close rule as closeResultSet, for statements.
     */
    private void closePreparedStatement(PreparedStatement prst){
        try {
            if(prst!=null){
                prst.close();
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in closing PreparedStatement ",e);
        }
    }

    /**
     * Null stays null; any other view name is escaped before it is placed inside the javascript
     * link strings.
     */
    private static String escapeViewName(String viewName) {
        return viewName == null ? null : WebClientUtil.getEscapedString(viewName);
    }

    /**
     * For Home Page Data
     * @param resCriteria
     * @param timeCriteria
     * @return HashMap containing the DefaultPieDataset
     * @throws Exception
     */
    public HashMap getConfigChangedDevicesDataMap(Criteria resCriteria,Criteria timeCriteria, ViewContext viewCtx) throws Exception {

    	// Builds PIE_DATASET from total, the number of ids in the criterion, and changed, the
    	// distinct resources with a non-first version in the time range. With zero ids both values
    	// are 0. If anything throws, the error is logged and the map is returned without
    	// PIE_DATASET.
    	Connection conn = null;
    	DataSet ds_changed = null;
    	HashMap map = new HashMap();

    	try{
    		RelationalAPI relapi =  RelationalAPI.getInstance();
    		conn = relapi.getConnection();
    		GraphUtil graphutil = new GraphUtil();

    		long total  = 0;
    		long changed = 0;

    		long resourceCount = (((Long[]) resCriteria.getValue()).length);
    		if(resourceCount >0) {

    			SelectQuery sq_changed = getConfigChangedDeviceCountSQ(resCriteria,timeCriteria);
    			ds_changed = relapi.executeQuery(sq_changed, conn);
    			total = resourceCount;
    			// The distinct count comes back in column 1 as an Integer; when there is no row
    			// the changed count is 0.
    			changed = ds_changed.next()==true ? ((Integer)ds_changed.getValue(1)).intValue():0;

    		}
    		logger.log(Level.FINEST,"ConfigChangedDevicesGraph : Total={0} Changed={1}",new Object[] {new Long(total),new Long(changed)});

    		DefaultPieDataset dataSet = graphutil.getChangedDevicePieDataSet(total, changed);
    		map.put("PIE_DATASET", dataSet);            

        } catch (Exception e) {
        	logger.log(Level.SEVERE,"Exception while executing Config Changes graph select queries ",e);
        } finally {
        	NCMServerUtil.closeDataSet(ds_changed);
        	NCMServerUtil.closeConnection(conn);  
        }
        return map;
    }

        /**
         * Counts resources that have no NCMDeviceEOL row. It first collects every RESOURCEID that
         * has any EOL row, without filtering by resCriteria. It then loads resources outside that
         * set and filters them by resCriteria in memory. For example, ids {1,2,3} with EOL rows
         * only for 2 give 2. If no EOL rows exist at all, it falls back to getAllDeviceCount.
         */
        public long getNOTEOLDeviceCount(Criteria resCriteria) throws Exception {

        // selecting the resourceids having an entry in NCMDeviceEOL
        SelectQuery ncmResourceInfoJoinncmDeviceEolSQ1 = new SelectQueryImpl(new Table("Resources"));
        ncmResourceInfoJoinncmDeviceEolSQ1.addSelectColumn(new Column("Resources", "*"));     
        ncmResourceInfoJoinncmDeviceEolSQ1.addSelectColumn(new Column("NCMDeviceEOL", "*")); 
        ncmResourceInfoJoinncmDeviceEolSQ1.addJoin(new Join("Resources", "NCMDeviceEOL", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        
        DataObject dobjInnerJoin = persistence.get(ncmResourceInfoJoinncmDeviceEolSQ1);
        int len = dobjInnerJoin.size("NCMDeviceEOL");
        int len1 = len;
        // The array is filled from its end backwards, because len is decremented before each
        // store; only membership matters for the NOT_IN below.
        long [] IdArray = null;
        if(len > 0) 
            IdArray = new long[len];
        else 
            IdArray = null;
        try {
            Iterator itr1 = dobjInnerJoin.getRows("NCMDeviceEOL");
            while (itr1.hasNext())
            {
                Row eolRow = (Row) itr1.next();
                long ncmresourceid = ((Long) eolRow.get("RESOURCEID"));              
                len--;
                IdArray[len] = ncmresourceid;  
            }
        } catch (Exception ee) {
            // Errors while copying ids are printed and ignored, and the method goes on with
            // whatever ids were stored.
            ee.printStackTrace();
        }


        //counting the resources for which no entry is available in NCMDeviceEOL
        long eolDataNotAvailable = 0;
        if(len1 > 0) {
            SelectQuery ncmResourceInfoJoinncmDeviceEolSQ =  new SelectQueryImpl(new Table("Resources"));
            ncmResourceInfoJoinncmDeviceEolSQ.addSelectColumn(new Column("Resources", "*"));     
            ncmResourceInfoJoinncmDeviceEolSQ.addSelectColumn(new Column("NCMDeviceEOL", "*")); 
            Criteria idForEOLDataNotAvailable = new Criteria(new Column("Resources", "RESOURCEID"), IdArray, QueryConstants.NOT_IN);
            ncmResourceInfoJoinncmDeviceEolSQ.addJoin(new Join("Resources", "NCMDeviceEOL", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
            ncmResourceInfoJoinncmDeviceEolSQ.setCriteria(idForEOLDataNotAvailable);
            DataObject dobjLeftJoin = persistence.get(ncmResourceInfoJoinncmDeviceEolSQ);
            // resCriteria is applied here to the fetched Resources rows, and each matching row
            // adds one to the count.
            Iterator itr = dobjLeftJoin.getRows("Resources", resCriteria);
            while(itr.hasNext()) {
                Row noteolidRow = (Row) itr.next();
                long noteolid = (Long) noteolidRow.get("RESOURCEID");  
                eolDataNotAvailable = eolDataNotAvailable + 1;  
            }
        }
        else {
            eolDataNotAvailable = getAllDeviceCount(resCriteria);
        }

        return eolDataNotAvailable;
    }

    /**
     * Counts NCMDeviceEOL rows with FUTURE_EOL = 0 for resources in the criterion. The check below
     * keeps the result at zero or above.
     */
    public long getEOLDeviceCount(Criteria resCriteria) throws Exception {

    	SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    	sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));  
    	sq.addSelectColumn(new Column("Resources", "*")); 
    	sq.addJoin(new Join("Resources", "NCMDeviceEOL", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));

    	Criteria criteria = new Criteria(new Column("NCMDeviceEOL", "FUTURE_EOL"), 0, QueryConstants.EQUAL);
    	resCriteria = resCriteria.and(criteria);

    	sq.setCriteria(resCriteria);

    	DataObject dob = persistence.get(sq);
    	long eolDeviceCount = dob.size("NCMDeviceEOL");
    	if (eolDeviceCount < 0) {
    	    eolDeviceCount = 0;
    	}

    	return eolDeviceCount;
    }

    /**
     * Same as getEOLDeviceCount but with FUTURE_EOL = 1.
     */
    public long getTOBEEOLDeviceCount(Criteria resCriteria) throws Exception {

    	SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    	sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));  
    	sq.addSelectColumn(new Column("Resources", "*")); 
    	sq.addJoin(new Join("Resources", "NCMDeviceEOL", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));

    	Criteria criteria = new Criteria(new Column("NCMDeviceEOL", "FUTURE_EOL"), 1, QueryConstants.EQUAL);
    	resCriteria = resCriteria.and(criteria);

    	sq.setCriteria(resCriteria);

    	DataObject dob = persistence.get(sq);
    	long toBEeolDeviceCount = dob.size("NCMDeviceEOL");
    	if (toBEeolDeviceCount < 0) {
    		toBEeolDeviceCount = 0;
    	}

    	return toBEeolDeviceCount;
    }

    /**
     * Counts NCMResourcesInfo rows for resources in the criterion. Because of the inner join,
     * resources without an NCMResourcesInfo row are not counted.
     */
    public long getAllDeviceCount(Criteria resCriteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("NCMResourcesInfo", "*")); 
        sq.addSelectColumn(new Column("Resources", "*")); 
        sq.addJoin(new Join("Resources", "NCMResourcesInfo", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(resCriteria);
                        
        DataObject dobj = persistence.get(sq);
        long allDevicesCount = dobj.size("NCMResourcesInfo");  
        if (allDevicesCount < 0) {
            allDevicesCount = 0;
        }
        return allDevicesCount;
    }
    /**
     * Builds a pie of marked-EOL, not-marked and to-be-EOL counts, which stay 0 when the criterion
     * has no ids. It stores the not-marked count again as DATA_IN_DEVICEGRP and adds a link
     * generator. If an exception occurs it is logged and the map may lack some or all entries.
     */
    public HashMap getEOLNotEOLDataMap(Criteria resCriteria, ViewContext viewCtx) throws Exception{

    	HashMap map = new HashMap();

    	try{
    		RelationalAPI.getInstance();
    		GraphUtil graphutil = new GraphUtil();
    		long resourceCount = (((Long[]) resCriteria.getValue()).length);
    		long eolDeviceCount = 0;
    		long dataNotAvailable = 0;
                long devicetobeeol = 0;

    		if(resourceCount > 0) {
    			eolDeviceCount = getEOLDeviceCount(resCriteria);

    			dataNotAvailable = getNOTEOLDeviceCount(resCriteria);
                                devicetobeeol = getTOBEEOLDeviceCount(resCriteria);

    	    }
    		HttpServletRequest request = viewCtx.getRequest();
    		// Boolean.valueOf gives true only for "true" in any letter case; the value is also
    		// exposed as the HOME request attribute.
    		final boolean isHomePage = (Boolean.valueOf(request.getParameter("HOME"))).booleanValue();
    		request.setAttribute("HOME", isHomePage);
    		final String cusViewName = escapeViewName(request.getParameter("CUSTOMIZE_DATA_VIEWNAME"));
    		getAdditionalViewParams(viewCtx,"GRAPH_TYPE");
    		// When there is no report resource, string concatenation writes the text null, which
    		// getResourceIdForReport treats as no id.
    		final String resourceIdStr = "&REPORT_RESOURCEID="+getResourceIdForReport(viewCtx);
			
			// Only the exact, case-sensitive value "TRUE" turns links into navigation of the
			// parent window.
			boolean isOPMWidgets = request.getParameter("OPMWIDGETS")!=null && request.getParameter("OPMWIDGETS").equals("TRUE");
			String opmUrlBase = null ;
			
			if(!isStandAlone) {
				opmUrlBase = genUtil.getProperty("OPM_PROTOCOL")+"://"+request.getServerName()+":"+genUtil.getProperty("WEBSERVER_PORT");
			}
			final String opmWidgetLinkUrl = opmUrlBase;
			
    		PieSectionLinkGenerator pieLinkGenerator = new PieSectionLinkGenerator() {
    			// Matches the clicked slice key against localized labels. Marked EOL, not marked
    			// and to-be-EOL each pick a detail view; any other key gives no link. Off the home
    			// page no link is generated.
    			public String generateLink(Object dataset, Object key) {
    		    	boolean noViewToLoad = false;
    				if (isHomePage == false) {
    					return null;
    				}
    				String newView = "NCMGraphLinkDetailsView";  //No I18N
    				String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+cusViewName+"&LOAD_VIEW=EolNotEolDetailsView";
					String opmWidgetLink = "eolselected"; 
					
    				try{
        	    		// I18N.getMsg must return the same text that GraphUtil used as slice keys,
        	    		// otherwise no branch matches.
        	    		if (key.toString().equals(I18N.getMsg("ncm.ReportUtil.MarkedEOL", new Object[0]))) {
        	    			reqParams =reqParams+"&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceEOLReportHomeView";  //No I18N
							opmWidgetLink = "eolselected"; 
        	    		}
        	    		else if (key.toString().equals(I18N.getMsg("ncm.ReportUtil.NotMarkedEOL1", new Object[0]))){
        	    			reqParams =reqParams+"&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceNOTEOLReportHomeView";  //No I18N
							opmWidgetLink = "noteolselected";
        	    		}
                                else if (key.toString().equals(I18N.getMsg("ncm.ReportUtil.ToBeEOLDevice", new Object[0]))){
                                    reqParams =reqParams+"&IS_ADMIN_PAGE=true&SELECTEDVIEW=DeviceTOBEEOLReportHomeView";  //No I18N
                                                                        opmWidgetLink = "noteolselected";
                                }
        	    		else {
        	    		    noViewToLoad = true;
        	    		}
		    			reqParams = reqParams + resourceIdStr;
		    		}
	    			catch(Exception e) {
	    				logger.log(Level.SEVERE,"Exception while executing  EOL/NOT EOL view",e);
	    			}
    				if (noViewToLoad == false) {
    					String returnURL = "javascript:addViewWithParamsToCA('"+newView+"','"+newView+"','DEFAULTCONTENTAREA','"+reqParams+"','"+newView+"');";  //No I18N
						// The widget link replaces the in-page link and uses opmWidgetLink, which
						// is set by the matched branch.
						if(isOPMWidgets){
							returnURL = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc="+opmWidgetLink+"'";
						}
						return returnURL;
    				}
    				return null;
        	    }
        	};
    		isHomeForNotEOLView = true;
        	DefaultPieDataset dataSet = null;
                dataSet = graphutil.getEolNotEolPieDataSet(eolDeviceCount, dataNotAvailable,devicetobeeol);
                map.put("DATA_IN_DEVICEGRP",dataNotAvailable);

        	map.put("PIE_DATASET", dataSet);
        	map.put("LINK_GENERATOR", pieLinkGenerator);

    	} catch (Exception e) {
        	logger.log(Level.SEVERE,"Exception while executing EOL NOT EOL Graph select queries ",e);
        } 

        return map;
    }


    /**
     * For Home Page Data
     * @param resCriteria
     * @return HashMap containing DefaultPieDataset and PieSectionLinkGenerator objects
     * @throws Exception
     */
    public HashMap getConfigConflictDevicesDataMap(Criteria resCriteria, ViewContext viewCtx) throws Exception {

        // Groups resource counts by ISCONFLICT: null means no conflict row (left join) and counts
        // as not backed up, true counts as conflict, and false counts as unchanged. If the query
        // returns no rows, every id in the criterion is counted as not backed up.
        Connection conn = null;
        DataSet ds = null;
        HashMap map = new HashMap();

        try{
            RelationalAPI relapi =  RelationalAPI.getInstance();
            conn = relapi.getConnection();
            GraphUtil graphutil = new GraphUtil();

            long unchanged =0;
            long conflict = 0;
            long notbackedup = 0;

            long resourceCount = (((Long[]) resCriteria.getValue()).length);
            if(resourceCount >0) {
                SelectQuery sq = getConfigurationConflictCountSQ(resCriteria);
                ds = relapi.executeQuery(sq, conn);

                boolean isEmpty = true;
                while (ds.next()) {
                    // Column 1 is the count and column 2 is ISCONFLICT, in the order that
                    // getConfigurationConflictCountSQ selects them.
                    Object isConflict = ds.getValue(2);
                    isEmpty = false;
                    if(isConflict==null){
                        notbackedup = ((Integer)ds.getValue(1)).intValue();
                    }
                    else if((Boolean)isConflict){
                        conflict = ((Integer)ds.getValue(1)).intValue();
                    }
                    else if(!(Boolean)isConflict){
                        unchanged = ((Integer)ds.getValue(1)).intValue();
                    }
                }
                // No rows returned: all the resources are treated as not backed up.
                if(isEmpty==true){
                    // For example, 8 ids and no grouped rows give notbackedup = 8, unchanged = 0
                    // and conflict = 0.
                    notbackedup = resourceCount;
                }
            }
            logger.log(Level.FINEST,"ConfigurationConflictGraph : Unchanged={0} Conflict={1} NotBackedUp={2}",new Object[] {new Long(unchanged),new Long(conflict),new Long(notbackedup)});

            HttpServletRequest request = viewCtx.getRequest();
            final boolean isHomePage = (new Boolean(request.getParameter("HOME"))).booleanValue();
            final String cusViewName = escapeViewName(request.getParameter("CUSTOMIZE_DATA_VIEWNAME"));
            getAdditionalViewParams(viewCtx,"GRAPH_TYPE");
            final String resourceIdStr = "&REPORT_RESOURCEID="+getResourceIdForReport(viewCtx);

			boolean isOPMWidgets = request.getParameter("OPMWIDGETS")!=null && request.getParameter("OPMWIDGETS").equals("TRUE");
			String opmUrlBase = null ;
			
			if(!isStandAlone) {
				opmUrlBase = genUtil.getProperty("OPM_PROTOCOL")+"://"+request.getServerName()+":"+genUtil.getProperty("WEBSERVER_PORT");
			}
			final String opmWidgetLinkUrl = opmUrlBase;
			
            PieSectionLinkGenerator pieLinkGenerator = new PieSectionLinkGenerator() {

                // Unlike the EOL generator, a key that matches no label still gets a link, only
                // without CONFLICT_TYPE or SELECTEDVIEW.
                public String generateLink(Object dataset, Object key) {
                    if (isHomePage == false) {
                        return null;
                    }
                    String newView = "NCMGraphLinkDetailsView";  //No I18N
                    String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+cusViewName+"&LOAD_VIEW=ConflictDetailsView";
					String opmWidgetLink = "noconflictseleted";
                    try{
                        if(key.toString().equals(I18N.getMsg("ncm.Util.GraphUtil.Conflict", new Object[0]))){
                            reqParams = reqParams + "&CONFLICT_TYPE=CONFLICT&SELECTEDVIEW=NCMConfigConflict_ConflictTableView";  //No I18N
							opmWidgetLink = "conflictseleted";
                        }else if(key.toString().equals(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up", new Object[0]))){
                            reqParams = reqParams + "&CONFLICT_TYPE=NOT_BACKED_UP&SELECTEDVIEW=NCMConfigConflict_NotBackedUpTableView";  //No I18N
							opmWidgetLink = "conflictnotbkedupselected";
                        }else if(key.toString().equals(I18N.getMsg("ncm.Util.GraphUtil.No_Conflict", new Object[0]))){
                            reqParams = reqParams + "&CONFLICT_TYPE=NO_CONFLICT&SELECTEDVIEW=NCMConfigConflict_UnchangedTableView";  //No I18N
							opmWidgetLink = "noconflictseleted";
                        }
                        reqParams = reqParams + resourceIdStr;
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE,"Exception while executing NCMConfigConflict_ConflictTableView CONFLICT_TYPE parameter passing ",e);
                    }
                    String returnURL ="javascript:addViewWithParamsToCA('"+newView+"','"+newView+"','DEFAULTCONTENTAREA','"+reqParams+"','"+newView+"');";
                    if(isOPMWidgets){
						returnURL = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc="+opmWidgetLink+"'";
                    }
                    return returnURL;
                }
            };

            DefaultPieDataset dataSet = graphutil.getConflictPieDataSet(unchanged, conflict, notbackedup);
            map.put("PIE_DATASET", dataSet);
            map.put("LINK_GENERATOR", pieLinkGenerator);

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while executing Config Conflict Graph select queries ",e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return map;
    }

    /**
     * Counts Resources-joined NCMBackupStateHolder rows per BACKUP_STATUS. The count carries the
     * alias COUNTCOLUMN, which getBackupStatusPieDataSet reads by name.
     */
    public SelectQuery getBackupCountSQ(Criteria resCriteria) throws Exception{

        SelectQuery sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
        sq.addSelectColumn(new Column("NCMBackupStateHolder", "BACKUP_STATUS"));
        Column countColumn = new Column("NCMBackupStateHolder","BACKUP_STATUS").count();
        countColumn.setColumnAlias("COUNTCOLUMN");
        sq.addSelectColumn(countColumn);
        sq.addJoin(new Join("NCMBackupStateHolder", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));

        List groupList = new ArrayList();
        groupList.add(new Column("NCMBackupStateHolder", "BACKUP_STATUS"));
        sq.setGroupByClause(new GroupByClause(groupList));

        sq.setCriteria(resCriteria);

        return sq;
    }

    /**
     * For Home Page Data
     * @param resCriteria
     * @return HashMap containing DefaultPieDataset and PieSectionLinkGenerator objects
     * @throws Exception
     */
    public HashMap getBackupStatusPieDataSet(Criteria resCriteria, ViewContext viewCtx) throws Exception {

        // "SUCCESS" goes into backed up, and every other status is summed into not backed up. For
        // example, SUCCESS 5 plus two other statuses with counts 2 and 1 gives 5 and 3. With zero
        // ids in the criterion both are 0.
        Connection conn = null;
        DataSet ds = null;
        HashMap map = new HashMap();

        try{
            RelationalAPI relapi =  RelationalAPI.getInstance();
            conn = relapi.getConnection();
            GraphUtil graphutil = new GraphUtil();

            long backedup =0;
            long notBackedup = 0;

            long resourceCount = (((Long[]) resCriteria.getValue()).length);
            if(resourceCount >0) {
                SelectQuery sq = getBackupCountSQ(resCriteria);
                ds = relapi.executeQuery(sq, conn);
                while (ds.next()) {
                    String status =  ds.getValue("BACKUP_STATUS").toString();
                    if(status.equals("SUCCESS")){  //No I18N
                        backedup = ((Integer)ds.getValue("COUNTCOLUMN")).intValue();
                    }
                    else {
                        notBackedup = notBackedup+((Integer)ds.getValue("COUNTCOLUMN")).intValue();
                    }
                }
            }
            logger.log(Level.FINEST,"BackupStatusGraph : Backed Up={0} NotBackedUp={1}",new Object[] {new Long(backedup),new Long(notBackedup)});

            HttpServletRequest request = viewCtx.getRequest();
            final boolean isHomePage = (new Boolean(request.getParameter("HOME"))).booleanValue();
            final String cusViewName = escapeViewName(request.getParameter("CUSTOMIZE_DATA_VIEWNAME"));
            getAdditionalViewParams(viewCtx,"GRAPH_TYPE");
            final String resourceIdStr = "&REPORT_RESOURCEID="+getResourceIdForReport(viewCtx);

			boolean isOPMWidgets = request.getParameter("OPMWIDGETS")!=null && request.getParameter("OPMWIDGETS").equals("TRUE");
			String opmUrlBase = null ;
			
			if(!isStandAlone) {
				opmUrlBase = genUtil.getProperty("OPM_PROTOCOL")+"://"+request.getServerName()+":"+genUtil.getProperty("WEBSERVER_PORT");
			}
			final String opmWidgetLinkUrl = opmUrlBase;
			
            PieSectionLinkGenerator pieLinkGenerator = new PieSectionLinkGenerator() {
                // The backup-success label adds BACKEDUP and the failure label adds NOTBACKEDUP.
                // Any other key still links, only without a type. Off the home page no link is
                // generated.
                public String generateLink(Object dataset, Object key) {
                    if (isHomePage == false) {
                        return null;
                    }
                    String newView = "NCMGraphLinkDetailsView";  //No I18N
                    String reqParams = "CUSTOMIZE_DATA_VIEWNAME="+cusViewName+"&LOAD_VIEW=BackupDetailsView";
					String opmWidgetLink = "backedupselected";
                    try{
                        if(key.toString().equals(I18N.getMsg("ncm.Util.GraphUtil.Backup_success", new Object[0]))){
                            reqParams =reqParams+ "&BACKUP_TYPE=BACKEDUP&SELECTEDVIEW=BackedupTableView";  //No I18N
							opmWidgetLink = "backedupselected";
                        }else if(key.toString().equals(I18N.getMsg("ncm.Util.GraphUtil.Backup_failure", new Object[0]))){
                            reqParams =reqParams+ "&BACKUP_TYPE=NOTBACKEDUP&SELECTEDVIEW=NotBackedupTableView";  //No I18N
							opmWidgetLink = "notbackedupselected";
                        }
                        reqParams = reqParams + resourceIdStr;
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE,"Exception while executing BackupStatus BACKUP_TYPE parameter passing ",e);
                    }
                    String returnURL ="javascript:addViewWithParamsToCA('"+newView+"','"+newView+"','DEFAULTCONTENTAREA','"+reqParams+"','"+newView+"');";
                    if(isOPMWidgets){
						returnURL = "javascript:window.parent.location.href='"+opmWidgetLinkUrl+"/NCMModule.do?selectedTab=Network&linkSrc="+opmWidgetLink+"'";
                    }
                    return returnURL;
                }
            };

            DefaultPieDataset dataSet = graphutil.getBackupStatusPieDataSet(backedup, notBackedup);
            map.put("PIE_DATASET", dataSet);
            map.put("LINK_GENERATOR", pieLinkGenerator);

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while executing BackupVsAll Graph select queries ",e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return map;
    }



    /**
     * Each row holds display type, series, model and count, labelled "type series, model"; for
     * example Switch, S1, M2 and 4 become "Switch S1, M2". The label is both the row key and the
     * column key of the dataset. DATA_MAP maps each label to its four strings, and STRING_DATA
     * keeps them in query order.
     */
    public HashMap getDeviceModelCountDataMap(Criteria resCriteria,ViewContext viewCtx) throws Exception{

        Connection conn = null;
        DataSet ds = null;
        HashMap map = new HashMap();

        try{
            RelationalAPI relapi =  RelationalAPI.getInstance();
            conn = relapi.getConnection();
            GraphUtil graphutil = new GraphUtil();
            HashMap deviceTypeCountMap  = new HashMap();
            String deviceType = "";
            long resourceCount = (((Long[]) resCriteria.getValue()).length);
            DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
            LinkedList valueList = new LinkedList();

            if(resourceCount >0) {
                SelectQuery sq = getDeviceModelCountSQ(resCriteria);
                ds = relapi.executeQuery(sq, conn);


                while (ds.next()) {   
                    deviceType = (String)ds.getValue(1)+" "+(String)ds.getValue(2)+", "+(String)ds.getValue(3); //No I18N
                    long count = ((Integer)ds.getValue(4)).intValue();
                    dataSet.addValue(count,deviceType,deviceType);
                    String[] value = new String[]{(String)ds.getValue(1),(String)ds.getValue(2),(String)ds.getValue(3),((Integer)ds.getValue(4)).toString()};
                    valueList.add(value);
                    deviceTypeCountMap.put(deviceType,value);
                }
            }
            logger.log(Level.FINEST,"DeviceTypeCountGraph : map="+deviceTypeCountMap);

            // The list is copied into a fixed-size array so the page gets the rows in query order
            // as String[][].
            String[][] rowData = new String[valueList.size()][4];
            for(int count=0;count<valueList.size();count++){
                rowData[count] = (String[])valueList.get(count);
            }
            map.put("CATEGORY_DATASET", dataSet);
            map.put("DATA_MAP", deviceTypeCountMap);
            map.put("STRING_DATA", rowData);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while executing DeviceType Count graph select queries ",e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return map;
    }

    /**
     * Same shape as getDeviceModelCountDataMap, but rows hold display type, OS type, OS version
     * and count.
     */
    public HashMap getDeviceOSVersionCountDataMap(Criteria resCriteria,ViewContext viewCtx) throws Exception{

        Connection conn = null;
        DataSet ds = null;

        HashMap map = new HashMap();
        try {
            RelationalAPI relapi =  RelationalAPI.getInstance();
            conn = relapi.getConnection();
            GraphUtil graphutil = new GraphUtil();

            HashMap osVersionCountMap  = new HashMap();
            String deviceType = "";

            long resourceCount = (((Long[]) resCriteria.getValue()).length);

            DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
            LinkedList valueList = new LinkedList();
            if(resourceCount >0) {
                SelectQuery sq = getDeviceOSVersionCountSQ(resCriteria);
                ds = relapi.executeQuery(sq, conn);

                while (ds.next()) {   
                    deviceType = (String)ds.getValue(1)+" "+(String)ds.getValue(2)+", "+(String)ds.getValue(3); //No I18N
                    long deviceCount = ((Integer)ds.getValue(4)).intValue();
                    // This Long is replaced a few lines below by the String[] stored under the
                    // same key, so DATA_MAP values end up as String[].
                    osVersionCountMap.put(deviceType, new Long(deviceCount));
                    dataSet.addValue(deviceCount,deviceType,deviceType);
                    String[] value = new String[]{(String)ds.getValue(1),(String)ds.getValue(2),(String)ds.getValue(3),((Integer)ds.getValue(4)).toString()};
                    valueList.add(value);
                    osVersionCountMap.put(deviceType,value);
                }
            }

            logger.log(Level.FINEST,"DeviceOSVersionCountGraph : map="+osVersionCountMap);

            String[][] rowData = new String[valueList.size()][4];
            for(int count=0;count<valueList.size();count++){
                rowData[count] = (String[])valueList.get(count);
            } 
            map.put("CATEGORY_DATASET", dataSet);
            map.put("DATA_MAP", osVersionCountMap);
            map.put("STRING_DATA", rowData);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while executing OSVersion Count graph select queries ",e);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
            return map;
    }

    /**
     * Walks the NCMResourcesInfo rows and looks up each one's linked compliance row. Exactly
     * "Compliant" counts as compliant, any other status counts as a violation, and a missing row
     * counts as data not available. The total is only logged.
     */
    public HashMap getDGComplianceDataMap(Criteria resCriteria, ViewContext viewCtx) throws Exception {
        int totalDeviceCount = 0;
        int complianceCount = 0;
        int violationCount = 0;
        int dataNotAvailable = 0;

        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources","RESOURCEID"));
        sq.addSelectColumn(new Column("NCMResourcesInfo","*"));
        sq.addSelectColumn(new Column("NCMResourceCompStatus","*"));
        sq.addJoin(new Join("Resources", "NCMResourcesInfo", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo","NCMResourceCompStatus", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
        sq.setCriteria(resCriteria);

        DataObject dobj = persistence.get(sq);
        Row resInfoRow = null;
        Row resCompStatusRow = null;
        String compStatus = null;
        Iterator itr = dobj.getRows("NCMResourcesInfo");
        while(itr.hasNext()){
        	resInfoRow = (Row)itr.next();
        	totalDeviceCount++;
        	resCompStatusRow = dobj.getRow("NCMResourceCompStatus",resInfoRow);
        	if(resCompStatusRow!=null) {
	        	compStatus = (String)resCompStatusRow.get("COMPLIANCE_STATUS");
	        	if(compStatus.equals("Compliant")){
	        		complianceCount++;
	        	}
	                else {
	                    violationCount++;
	                }
                }
              else {
                  dataNotAvailable++;
              }    
        }
        logger.finest("Total Device Count : "+totalDeviceCount+" Compliant : "+complianceCount+" Violation : "+violationCount);
        HashMap map = new HashMap();
        GraphUtil util = new GraphUtil();
        DefaultPieDataset dataSet = util.getPolicyCompPieDataSet(complianceCount,violationCount,dataNotAvailable);    
	    map.put("PIE_DATASET", dataSet);	    	
        
        return map;
    }

    /**
     * Joins Resources through config file, file version and version rows. It counts distinct
     * RESOURCEIDs, so a device with many versions counts once. Version 1 rows are excluded, and
     * the resource and time criteria are ANDed in.
     */
    private SelectQuery getConfigChangedDeviceCountSQ(Criteria resCriteria, Criteria timeCriteria) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    	sq.addSelectColumn(new Column("Resources","RESOURCEID").distinct().count());     
    	Join join1 = new Join("Resources", "NCMResourcesInfo", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
    	sq.addJoin(join1);
        	Join join2 = new Join("NCMResourcesInfo", "NCMResourceConfigFile", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
        	sq.addJoin(join2);
            	Join join3 = new Join("NCMResourceConfigFile","NCMConfigFile", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
                sq.addJoin(join3);
            	Join join4 = new Join("NCMConfigFile", "NCMConfigFileVersion", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
                sq.addJoin(join4);
                	Join join5 = new Join("NCMConfigFileVersion", "NCMVersion", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, Join.INNER_JOIN);
                	sq.addJoin(join5);
                	
    	Criteria criteria = new Criteria(new Column("NCMVersion","VERSION_NO" ), 1, QueryConstants.NOT_EQUAL);
    	sq.setCriteria(criteria.and(resCriteria).and(timeCriteria));  
        return sq;
    }

    /**
     * The left join puts resources without a conflict row under a null ISCONFLICT group. Count
     * first and ISCONFLICT second is the column order the reader depends on.
     */
    public SelectQuery getConfigurationConflictCountSQ(Criteria resCriteria) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        sq.addSelectColumn(new Column("NCMResourcesInfo","RESOURCEID").count());     
        sq.addSelectColumn(new Column("NCMResourcesConfConflict","ISCONFLICT"));

        Join join1 = new Join("NCMResourcesInfo", "NCMResourcesConfConflict", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("NCMResourcesInfo", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        List groupList = new ArrayList();
        groupList.add(new Column("NCMResourcesConfConflict", "ISCONFLICT"));
        sq.setGroupByClause(new GroupByClause(groupList));
        sq.setCriteria(resCriteria);
        return sq;
    }
    
    /**
     * Same join chain and filters as getConfigChangedDeviceCountSQ, but it returns raw RESOURCEID
     * rows, which can repeat per version; constructResourceList removes the duplicates.
     */
    public DataObject getConfigChangedDevicesDO(Criteria resCriteria, Criteria timeCriteria) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    	sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
        Join join1 = new Join("Resources", "NCMResourcesInfo", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join1);
    	Join join2 = new Join("NCMResourcesInfo", "NCMResourceConfigFile", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
    	sq.addJoin(join2);
        Join join3 = new Join("NCMResourceConfigFile","NCMConfigFile", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join3);
    	Join join4 = new Join("NCMConfigFile", "NCMConfigFileVersion", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join4);
            Join join5 = new Join("NCMConfigFileVersion", "NCMVersion", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, Join.INNER_JOIN);
    	sq.addJoin(join5);
    	Criteria criteria = new Criteria(new Column("NCMVersion","VERSION_NO" ), 1, QueryConstants.NOT_EQUAL);
    	sq.setCriteria(criteria.and(resCriteria).and(timeCriteria));  
    	DataObject dobj = persistence.get(sq);
    	return dobj;
    }

    /**
     * "NO_CONFLICT" filters ISCONFLICT = false and "CONFLICT" filters ISCONFLICT = true; any other
     * type leaves cri_value null. Grouping by RESOURCEID gives one row per resource.
     */
    public DataObject getConflictDevicesDO(Criteria resCriteria, String conflictType) throws Exception {

        Object cri_value = null;

        if(conflictType.equals("NO_CONFLICT")){
            cri_value  = new Boolean(false);
        }
        else if(conflictType.equals("CONFLICT") ){
            cri_value = new Boolean(true);
        }

        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        sq.addSelectColumn(new Column("NCMResourcesInfo","RESOURCEID"));

        Join join = new Join("NCMResourcesInfo", "NCMResourcesConfConflict", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("NCMResourcesInfo", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("NCMResourcesConfConflict","ISCONFLICT" ),cri_value, QueryConstants.EQUAL);
        sq.setCriteria(criteria.and(resCriteria));  

        List groupList = new ArrayList();
        groupList.add(new Column("NCMResourcesInfo", "RESOURCEID"));
        sq.setGroupByClause(new GroupByClause(groupList));
        DataObject dobj = persistence.get(sq);
        return dobj;
    }

    /**
     * Narrows a range to one clicked day taken from an "MMM dd, yyyy" label, which parses to that
     * day's midnight. If that is at or before the range start, the start is used instead. The end
     * is 23:59:59 of the chosen start's day. For example, a start at 10:00 on day D and a click on
     * day D give 10:00 to 23:59:59 on D.
     */
    public Criteria constructTimeCriteria(String timeDuration,String dateString) throws Exception {
        long selectedTime = new SimpleDateFormat("MMM dd, yyyy").parse(dateString).getTime();  //No I18N
        String[] values = timeDuration.split(",");
        long startTime = Long.valueOf(values[0]);
        long endTime = Long.valueOf(values[1]);

        long selectedStartTime = selectedTime <= startTime ? startTime : selectedTime;
        Calendar temp = Calendar.getInstance();
        temp.setTime(new Date(selectedStartTime));
        temp.set(Calendar.HOUR_OF_DAY,23);
        temp.set(Calendar.MINUTE,59);
        temp.set(Calendar.SECOND,59);
        long selectedEndTime = temp.getTimeInMillis();

        Criteria timeCriteria = new Criteria(new Column("NCMVersion", "TIMESTAMP"), new Timestamp(selectedStartTime), QueryConstants.GREATER_THAN);
        timeCriteria = timeCriteria.and(new Criteria(new Column("NCMVersion", "TIMESTAMP"), new Timestamp(selectedEndTime), QueryConstants.LESS_THAN));
        return timeCriteria;
    }

    /**
     * Creates one "MMM dd, yyyy" key per 86400000 ms step from the start while it stays at or
     * before the end, each with Authorized and Unauthorized set to 0. timeCriteria must be a
     * left/right pair holding Timestamps, as built by getTimeCriteriaFromRequest. On error the map
     * built so far is returned.
     */
    private LinkedHashMap getDateMap(Criteria timeCriteria) {
        LinkedHashMap map = new LinkedHashMap();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");  //No I18N
        try{
            Criteria leftCri = timeCriteria.getLeftCriteria();
            Criteria rightCri = timeCriteria.getRightCriteria();
            long startTime = ((Timestamp)leftCri.getValue()).getTime();
            long endTime = ((Timestamp)rightCri.getValue()).getTime();
            long dayCount = 24 * 60 * 60 * 1000;
            while(startTime<=endTime){
                String dateStr = sdf.format(new Date(startTime));
                HashMap changesMap = new HashMap();
                changesMap.put("Authorized",new Integer(0));
                changesMap.put("Unauthorized",new Integer(0));
                map.put(dateStr,changesMap);
                startTime = startTime + dayCount;
            }
            logger.log(Level.FINEST,"Successfully constructed the Date Map "+map);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while constructiong the Date Map "+ex);
        }
    return map;
    }

    /**
     * On the home page the link loads the view into the content area; elsewhere it opens
     * viewName.cc with the parameters in a dialog, using the escaped title.
     */
    public String getReturnURL(String viewName, String reqParams, String title, boolean isHome) {
    	String returnURL = "javascript:addViewWithParamsToCA('"+viewName+"','"+viewName+"','DEFAULTCONTENTAREA','"+reqParams+"','"+viewName+"');";
    	if (!isHome) {
            title = WebClientUtil.getEscapedString(title);
            returnURL = "javascript:showURLInDialog('"+viewName+".cc?"+reqParams+"','title="+title+"');";
    	}
    	return returnURL;
    }

    /**
     * The select order display type, series, model, then count is what getDeviceModelCountDataMap
     * reads by index. COUNT over MODEL counts the non-null models in each group, and rows are
     * sorted by display type.
     */
    private SelectQuery getDeviceModelCountSQ(Criteria resCriteria) throws Exception {
        Column displayTypeColumn = new Column("Resources","DISPLAYTYPE");
        Column seriesColumn = new Column("NCMResource","SERIES");
        Column modelColumn = new Column("NCMResource","MODEL");
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(displayTypeColumn);
        sq.addSelectColumn(seriesColumn);
        sq.addSelectColumn(modelColumn);
        sq.addSelectColumn(modelColumn.count());    
        sq.addSortColumn(new SortColumn(displayTypeColumn, true));
        sq.addJoin(new Join("Resources", "NCMResource", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(resCriteria);
        List groupList = new ArrayList();
        groupList.add(displayTypeColumn);
        groupList.add(seriesColumn);
        groupList.add(modelColumn);
        sq.setGroupByClause(new GroupByClause(groupList));

        return sq;
    }

    /**
     * The select order display type, OS type, OS version, then count matches
     * getDeviceOSVersionCountDataMap's index reads; the order of the grouping columns does not
     * change the rows returned.
     */
    private SelectQuery getDeviceOSVersionCountSQ(Criteria resCriteria) throws Exception {

        Column displayTypeColumn = new Column("Resources","DISPLAYTYPE");
        Column osVersionColumn = new Column("NCMResource","OSVERSION");
        Column osTypeColumn = new Column("NCMResource","OSTYPE");
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(displayTypeColumn);
        sq.addSelectColumn(osTypeColumn);
        sq.addSelectColumn(osVersionColumn);
        sq.addSelectColumn(osVersionColumn.count());    
        sq.addSortColumn(new SortColumn(displayTypeColumn, true));
        sq.addJoin(new Join("Resources", "NCMResource", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(resCriteria);
        List groupList = new ArrayList();
        groupList.add(displayTypeColumn);
        groupList.add(osVersionColumn);
        groupList.add(osTypeColumn);
        sq.setGroupByClause(new GroupByClause(groupList));

        return sq;
    }

    /**
     * Every value must be a Long. The LinkedHashMap's insertion order becomes the order of the pie
     * slices.
     */
    public DefaultPieDataset getCountPieDataSet(LinkedHashMap hashMap) throws Exception {
	DefaultPieDataset data = new DefaultPieDataset();		
	Iterator itr = hashMap.keySet().iterator();
	while(itr.hasNext()){
	    String key = (String)itr.next();	        
	    data.setValue(key,((Long)hashMap.get(key)).longValue());
	}
	return data;
    }

    /**
     * Returns PARAMVALUE from the first AdditionalViewParams row whose PARAMNAME equals the key,
     * or null when none matches.
     */
    public String getAdditionalViewParams(ViewContext viewContext,String paramKey) throws Exception{
         
        DataObject viewConfigurationDO = viewContext.getModel().getViewConfiguration();
        Iterator it = viewConfigurationDO.getRows("AdditionalViewParams");
        while(it.hasNext()){
            Row row = (Row)it.next();
            if(paramKey.equals(row.get("PARAMNAME"))){
              return (String)row.get("PARAMVALUE");
            }
        }
      return null;
    }
    
    /**
     * Keeps the elements of total that do not appear in subset, preserving order and any
     * duplicates. For example, [1,2,3] minus [2] gives [1,3].
     */
    public List getUniqueList(List total, List subset) throws Exception {
    	List uniqueList = new ArrayList();
    	for(int i=0;i<total.size();i++) {
    		if(subset.contains(total.get(i))==false){
    			uniqueList.add(total.get(i));
    		}
    	}
    	return uniqueList;
    }
    
    /**
     * resCriteria must hold a Long[] value, as the IN criteria built in this class do; a
     * single-value criterion would fail the cast.
     */
    public List getResourceListFromCriteria(Criteria resCriteria) throws Exception {
    	Long[] resourceIds = (Long[])resCriteria.getValue(); 
    	List list = new ArrayList();
    	for(int i=0;i<resourceIds.length;i++){
    		list.add(resourceIds[i]);
    	}
    	return list;
    }
    
    /**
     * Reads NCMResourcesInfo rows when the table is present, otherwise Resources rows. Duplicate
     * ids are dropped and the first occurrence of each is kept.
     */
    public List constructResourceList(DataObject dobj) throws Exception {
    	List list = new ArrayList();
		String tableName = dobj.containsTable("NCMResourcesInfo") ? "NCMResourcesInfo" : "Resources";
    	Iterator itr = dobj.getRows(tableName);
    	while(itr.hasNext()){
    		Row row = (Row)itr.next();
    		Object object = row.get("RESOURCEID");
    		if(list.contains(object)==false){
    			list.add(object);
    		}
    	}
    	return list;
    }

   /**
    * All joins are inner, and NEComponent is matched on NETWORKELEMENTID, so only resources with a
    * component, interface and IPv4 address are returned. Results are sorted by resource name.
    */
   public DataObject getResourceDetailsDO(Criteria resCriteria) throws Exception {

   	SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
	sq.addSelectColumn(new Column("Resources", "*"));
	sq.addSelectColumn(new Column("NCMResource", "*"));
	sq.addSelectColumn(new Column("IPv4Address", "*"));
	sq.addSelectColumn(new Column("NEInterface", "*"));
	sq.addSelectColumn(new Column("NEComponent", "*"));
	sq.addSortColumn(new SortColumn(new Column("Resources","RESOURCENAME"),true));
	sq.addJoin(new Join("Resources", "NCMResource", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));	
   	sq.addJoin(new Join("Resources", "NEComponent", new String[] {"RESOURCEID"}, new String[] {"NETWORKELEMENTID"}, Join.INNER_JOIN));	
	sq.addJoin(new Join("NEComponent", "NEInterface", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));	
	sq.addJoin(new Join("NEInterface", "IPv4Address", new String[] {"NEINTERFACEADDRESSID"}, new String[] {"ADDRESSID"}, Join.INNER_JOIN));	
   	sq.setCriteria(resCriteria);  

        DataObject dobj = persistence.get(sq);
        return dobj;
    }

    /**
     * Checks the request parameter first, ignoring the literal text "null", then the request
     * attribute, then view state, and returns null when none holds an id. A non-numeric parameter
     * throws NumberFormatException.
     */
    public Long getResourceIdForReport(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
	    String resourceIdStr = request.getParameter("REPORT_RESOURCEID");
	    Long resourceId = (resourceIdStr != null && resourceIdStr.equals("null")==false) ? new Long(resourceIdStr) : null;
	    if (resourceId ==  null) {
            resourceId  = (Long)request.getAttribute("REPORT_RESOURCEID");
            if (resourceId ==  null) {
                resourceIdStr = (String)viewCtx.getStateParameter("REPORT_RESOURCEID");
                resourceId = resourceIdStr != null ? new Long(resourceIdStr) : null; 
            }
        }
        return resourceId;
    }

    /**
     * UNCHANGED keeps the criterion's ids minus those with changes in range; for example, [1,2,3]
     * with 2 changed gives IN (1,3). The summary of changes filters directly when the query
     * already joins NCMVersion, and otherwise resolves the changed ids first. The detailed view
     * uses the single RESOURCEID parameter plus the time range.
     */
    public void updateConfigChangesReportCriteria(SelectQuery query,Criteria resCriteria,Criteria timeCriteria,String changeType, HttpServletRequest request) throws Exception {
    	Criteria finalCriteria = null;
    	if(changeType.equals("UNCHANGED")) {
    		DataObject changedDO = getConfigChangedDevicesDO(resCriteria,timeCriteria); 
    		List changedlist = constructResourceList(changedDO);
    		List totalList = getResourceListFromCriteria(resCriteria);
    		List unchangedlist = getUniqueList(totalList,changedlist);
    		finalCriteria = new Criteria(new Column("Resources", "RESOURCEID"),unchangedlist.toArray(new Long[unchangedlist.size()]),QueryConstants.IN);
    	}
    	else {
            boolean showChangesDetails = (new Boolean(request.getParameter("SHOW_DETAILED_CHANGES"))).booleanValue();
            if(showChangesDetails == false) {
                
            	boolean isContainsVersionTableJoin = false;
            	// Looks through the query's tables for NCMVersion, because the time criterion
            	// names columns of that table and can only be applied when the table is joined.
            	Iterator itr = query.getTableList().iterator();
            	while(itr.hasNext()){
            		Table table = (Table)itr.next();
                    if(table.getTableName().equals("NCMVersion")) {
                        isContainsVersionTableJoin = true;
                        break;
                    }
                }
    			
                if(isContainsVersionTableJoin) {
                	finalCriteria = resCriteria.and(timeCriteria);
                }
                else {
                    DataObject changedDO = getConfigChangedDevicesDO(resCriteria,timeCriteria); 
                    List changedlist = constructResourceList(changedDO);
                    finalCriteria = new Criteria(new Column("Resources", "RESOURCEID"),changedlist.toArray(new Long[changedlist.size()]),QueryConstants.IN);
                }
            }
    		else {
        		// Detailed mode needs a numeric RESOURCEID parameter; otherwise the Long
        		// constructor throws.
        		Long resourceId = new Long(request.getParameter("RESOURCEID"));
        		finalCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        		finalCriteria = finalCriteria.and(timeCriteria);
    		}
    	}
    	updateCriteria(query,finalCriteria);
    }

    /**
     * Counts version rows for one resource, excluding version 1. A changeType of -1 counts every
     * type; any other value filters CHANGE_TYPE, where 0 and 1 are the values the trend query
     * reports as authorized and unauthorized. Errors are logged and the count stays 0.
     */
    public long getDeviceConfigChangesCount(Long resourceId,Criteria timeCriteria,int changeType) throws Exception {

        long count = 0;
        SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
        sq.addSelectColumn(new Column("NCMVersion", "VERSION_ID").count());

        Join join3 = new Join("NCMVersion", "NCMConfigFileVersion", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, Join.INNER_JOIN);
        sq.addJoin(join3);

        Join join4 = new Join("NCMConfigFileVersion", "NCMResourceConfigFile", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join4);

        Join join5 = new Join("NCMResourceConfigFile", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join5);

        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("NCMVersion", "VERSION_NO" ), new Long(1), QueryConstants.NOT_EQUAL));
        if(changeType!=-1){
            criteria = criteria.and(new Criteria(new Column("NCMVersion", "CHANGE_TYPE"),new Integer(changeType), QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria.and(timeCriteria));

        Connection conn = null;
        DataSet countDS = null;
        try{
            RelationalAPI relapi =  RelationalAPI.getInstance();
            conn = relapi.getConnection();
            countDS = relapi.executeQuery(sq, conn);
            count = countDS.next()==true ? ((Integer)countDS.getValue(1)).intValue():0;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while fetching Config Changes count info",e);
        } finally {
            NCMServerUtil.closeDataSet(countDS);
            NCMServerUtil.closeConnection(conn);        
        }
        return count;
    }

}
