/*
 * Builds and runs the queries behind the REST API modules' grids, compliance views, firmware
 * vulnerability pages and settings, then turns their rows into the maps and lists that the modules
 * send back as answers. Grid paging works in one of two ways. Either a cloned or grouped copy of
 * the query counts the rows and a Range is set on the original, or all keys or rows are loaded and
 * the page is cut out in memory. Methods that open a connection close it and their data set in
 * finally blocks; methods that receive a connection leave closing it to the caller. Each
 * SimpleDateFormat is created inside its method call, because that class is not thread-safe and
 * this one shared instance serves every request thread.
 */
package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMFirmwareVulConstants;
import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.ncm.utilities.BackupConfigUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query and response helpers of the REST API modules: paging of grid queries, answers, access
 * checks, conversions of ids and dates, and settings the modules read or change.
 */
public class RESTApiQueryUtil {

    /**
     * Shared by every caller; used to log the values that the XSS check rejects.
     */
    private static final Logger LOGGER = Logger.getLogger(RESTApiQueryUtil.class.getName());
    /**
     * Pattern shared by getDateFromEpoch, getEpochValFromDate and
     * updateFirmwareVulnerabilityScheduleTime, so text written by the first parses with the
     * others, for example "2024-03-05 14:07:00".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Case-insensitive. It matches an opening or closing script tag, a javascript: scheme, an
     * event-handler attribute such as onclick= or onload =, and an opening iframe, img or svg tag.
     * Whitespace is allowed after the angle bracket and before the equals sign.
     */
    private static final Pattern XSS = Pattern.compile("(?i)<\\s*/?\\s*script|javascript:|on[a-z]+\\s*=|<\\s*iframe|<\\s*img|<\\s*svg");
    /**
     * Created lazily by getInstance; the class has no constructor arguments and keeps no per-call
     * data in fields.
     */
    private static RESTApiQueryUtil instance = null;

    /**
     * Synchronized so that two threads arriving together on the first call cannot each create an
     * instance.
     */
    public static synchronized RESTApiQueryUtil getInstance() {
        if (instance == null) {
            instance = new RESTApiQueryUtil();
        }
        return instance;
    }

    /**
     * Looks the persistence service up on every call rather than caching it, so each method uses
     * whatever NCMLookupUtil currently returns.
     */
    private Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    // ------------------------------------------------------------------ answers

    /** Answers {statusMsg, isSuccess}. */
    public void sendMapResponse(ApiRequestParams params, String statusMsg, boolean isSuccess) throws Exception {
        // The two keys are the ones the web client reads from every status answer; the map goes
        // back through the request's own response object.
        HashMap map = new HashMap();
        map.put("statusMsg", statusMsg);
        map.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, map);
    }

    // ------------------------------------------------------------------ paging

    /**
     * Limits the query to the grid's page, sorted by the sort column, and puts the number of rows
     * (records) and of pages (total) in the map. The rows are the distinct values of the key column.
     */
    public void addPagingContextDetails(SelectQuery sq, Column keyColumn, Connection conn, JQGridRequestParams params, Map map, Column sortColumn, boolean ascending) throws Exception {
        // The count runs on a clone so that the Range set below by setPage, and any sort column,
        // stay off the counting query.
        SelectQuery countQuery = (SelectQuery) sq.clone();
        // The select columns are copied into a new list first, because removing them while
        // iterating the query's own list would change the list being walked.
        for (Object c : new ArrayList(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn((Column) c);
        }
        // Counting distinct key values rather than raw rows keeps one-to-many joins from inflating
        // the record count. For example, a device joined to three policies still counts once.
        countQuery.addSelectColumn(keyColumn);
        countQuery.setDistinct(true);
        // The page is set on the original query before the sort column is added; the Range applies
        // to the final ordered result either way.
        setPage(sq, params, map, countRows(countQuery, conn));
        if (sortColumn != null) {
            sq.addSortColumn(new SortColumn(sortColumn, ascending));
        }
    }

    /**
     * Limits the query to the grid's page and puts the number of rows (records) and of pages
     * (total) in the map. A count column (Column.count()) is added to the query, grouped by the
     * query's other columns; any other column is the sort column used when the grid gives none.
     * The grid's sort column (sidx, a column of the table) orders the rows, ascending unless the
     * grid asks for "desc" (or, with no order given, as ascending says).
     */
    public void addPagingContextDetails(SelectQuery sq, String tableName, JQGridRequestParams params, Map map, Column column, boolean ascending) throws Exception {
        // A column carrying an aggregate function, such as Column.count(), is taken as the count
        // column. Any plain column is used only as the fallback sort column.
        boolean isCount = column != null && column.getFunction() != null;
        if (isCount) {
            // Every column selected so far becomes a GROUP BY column before the count column is
            // added, so the count itself is never grouped. The counted rows below are then groups,
            // not raw rows.
            for (Object c : new ArrayList(sq.getSelectColumns())) {
                sq.addGroupByColumn((Column) c);
            }
            sq.addSelectColumn(column);
        }
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // Here the query itself, with its grouping, is counted. Unlike the overload above,
            // that means groups are counted and not distinct keys. The Range is then set on this
            // same query.
            setPage(sq, params, map, countRows(sq, conn));
        } finally {
            NCMServerUtil.closeConnection(conn);
        }
        String sortColumn = params.ctx.sortColumn;
        if (sortColumn != null && sortColumn.trim().length() > 0) {
            // With no sortOrder the caller's ascending flag decides; otherwise only "desc" in any
            // case gives descending. For example, sortOrder "ASC" or "xyz" gives ascending.
            boolean asc = params.ctx.sortOrder == null ? ascending : !"desc".equalsIgnoreCase(params.ctx.sortOrder);
            // sidx is used as a column name of tableName as it stands, only trimmed, so the grid
            // must send a real column of that table.
            sq.addSortColumn(new SortColumn(new Column(tableName, sortColumn.trim()), asc));
        } else if (column != null && !isCount) {
            // The fallback sort is skipped for a count column, since an aggregate cannot be the
            // default order of the grouped rows.
            sq.addSortColumn(new SortColumn(column, ascending));
        }
    }

    /**
     * Counts by walking every row of the data set, so the result is exact for grouped and distinct
     * queries alike. The caller owns the connection; only the data set is closed here.
     */
    private int countRows(SelectQuery sq, Connection conn) throws Exception {
        DataSet ds = null;
        try {
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            int count = 0;
            while (ds.next()) {
                count++;
            }
            return count;
        } finally {
            NCMServerUtil.closeDataSet(ds);
        }
    }

    /**
     * rowsPerPage must be positive, as it divides here. The page count rounds up: 45 records at 20
     * per page gives (45 + 19) / 20 = 3.
     */
    private void setPage(SelectQuery sq, JQGridRequestParams params, Map map, int records) {
        int rows = params.ctx.rowsPerPage;
        int pages = (records + rows - 1) / rows;
        map.put("records", records);
        map.put("total", pages);
        // Range starts are 1-based. Page 2 at 20 rows starts at (2 - 1) * 20 + 1 = 21 and takes 20
        // rows.
        sq.setRange(new Range((params.ctx.pageNumber - 1) * rows + 1, rows));
    }

    // ------------------------------------------------------------------ access

    /** Whether any of the resources is not assigned to the user. */
    public boolean isResourceAccessRestricted(List resourceIds, Long userId) throws Exception {
        // The user's available devices are keyed by Long resource id; a single missing id is
        // enough to deny the whole list.
        Map available = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(userId);
        for (Object id : resourceIds) {
            // Ids given as text or other numbers are turned into Long before the lookup. Text that
            // is not a number throws NumberFormatException. An empty list returns false.
            if (!available.containsKey(id instanceof Long ? id : Long.valueOf(id.toString()))) {
                return true;
            }
        }
        return false;
    }

    public boolean isResourceAccessRestricted(Long resourceId, Long userId) throws Exception {
        return isResourceAccessRestricted(Collections.singletonList(resourceId), userId);
    }

    /** Whether the TFTP and SCP servers are kept off (setting ncm.tftpscp.restricted). */
    public boolean isTFTPSCPAccessRestricted() {
        // Only the value "true", in any case, counts; a missing setting means not restricted.
        return "true".equalsIgnoreCase(SystemProperties.getInstance().get("ncm.tftpscp.restricted"));
    }

    /** Whether the server holds prepopulated demonstration data (setting ncm.prepopulation). */
    public boolean isPrepopulation() {
        return "true".equalsIgnoreCase(SystemProperties.getInstance().get("ncm.prepopulation"));
    }

    /** Records whether the SCP server is to run (scp_server_status startscp or stopscp). */
    public void setScpServerStatus(boolean start) throws Exception {
        // The SCP server state is kept as one NCMUserInput row found by property name. The first
        // call inserts it and later calls update it in place, so the table never holds two rows of
        // that name through this method.
        Criteria cri = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), "scp_server_status", QueryConstants.EQUAL);
        DataObject dobj = persistence().get("NCMUserInput", cri);
        if (dobj.isEmpty()) {
            Row row = new Row("NCMUserInput");
            row.set("PROPERTYNAME", "scp_server_status");
            row.set("PROPERTYVALUE", start ? "startscp" : "stopscp");
            dobj.addRow(row);
            persistence().add(dobj);
        } else {
            Row row = dobj.getFirstRow("NCMUserInput");
            row.set("PROPERTYVALUE", start ? "startscp" : "stopscp");
            dobj.updateRow(row);
            persistence().update(dobj);
        }
    }

    /** The name shown for the password manager service. */
    public String getPAMName(String serviceName) {
        // Returns the service name unchanged.
        return serviceName;
    }

    /** {isSuccess: false, statusMsg} when a value holds script or markup, else {isSuccess: true}. */
    public HashMap detectXSSVulnerability(String[] values, String message) {
        // Starts as success and switches to failure at the first value that matches; later values
        // are not checked.
        HashMap map = new HashMap();
        map.put("isSuccess", true);
        for (String value : values) {
            // Null entries are skipped, so an array of nulls passes the check.
            if (value != null && XSS.matcher(value).find()) {
                // The offending value is logged with the caller's message; the answer carries only
                // the message.
                LOGGER.log(Level.WARNING, message + ": " + value);
                map.put("isSuccess", false);
                map.put("statusMsg", message);
                break;
            }
        }
        return map;
    }

    /**
     * Wraps the single value so both overloads share one check.
     */
    public HashMap detectXSSVulnerability(String value, String message) {
        return detectXSSVulnerability(new String[]{value}, message);
    }

    // ------------------------------------------------------------------ look-ups

    public Long getResourceFromIP(String ipAddress) throws Exception {
        // Delegates to the topology lookup; what it returns for an unknown address is decided
        // there.
        return NCMTopoUtil.getInstance().getResourceId(ipAddress);
    }

    /** The devices that have an SNMP credential profile. */
    public long[] getDevicesWithAssociatedSNMPProfile() throws Exception {
        // The query starts from the protocol table and reaches device ids through credential
        // values that have a credential profile row, so a device with SNMP values but no profile
        // is left out.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMProtocol"));
        sq.addSelectColumn(new Column("NCMCredentialValue", "RESOURCEID"));
        sq.addJoin(new com.adventnet.ds.query.Join("NCMProtocol", "NCMCredentialValue", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.addJoin(new com.adventnet.ds.query.Join("NCMCredentialValue", "NCMCredentialProfileValue", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMProtocol", "PROTOCOLNAME"), "SNMP", QueryConstants.EQUAL));
        // Distinct, because a device has one credential value row per SNMP field and would
        // otherwise be listed once per field.
        sq.setDistinct(true);
        // The ids come back as database numbers and are narrowed to long by tolongArray.
        return tolongArray(firstColumnValues(sq));
    }

    /** The values of the first selected column, row by row. */
    private List firstColumnValues(SelectQuery sq) throws Exception {
        // Column index 1 is the first selected column, as data set indexes start at 1.
        List values = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                values.add(ds.getValue(1));
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return values;
    }

    /** The names among the given ones that are device templates already. */
    public ArrayList<String> getListOfExistingDeviceTemplates(Object[] names) throws Exception {
        // One IN query checks all the names at once; a name matching nothing is simply absent from
        // the answer.
        DataObject dobj = persistence().get("NCMDeviceTemplate", new Criteria(new Column("NCMDeviceTemplate", "TEMPLATENAME"), names, QueryConstants.IN));
        ArrayList<String> list = new ArrayList<String>();
        for (Iterator it = dobj.getRows("NCMDeviceTemplate"); it.hasNext(); ) {
            list.add((String) ((Row) it.next()).get("TEMPLATENAME"));
        }
        return list;
    }

    /** The tag (NCMTag) that scopes the user's objects; users have none in this server. */
    public Long getTagIdforUser(Long loginId) {
        // Callers that receive null here skip tagging, which is the only case this server has.
        return null;
    }

    /** Tags the object: a row of the tag table with the tag and the object's id. */
    public void addTagtoObject(Long tagId, Long objectId, String tagTable, String objectColumn) throws Exception {
        // The tag table and the object column are chosen by the caller, so the same method serves
        // any tag table that has a TAG_ID column.
        Row row = new Row(tagTable);
        row.set("TAG_ID", tagId);
        row.set(objectColumn, objectId);
        // A fresh data object holds just this one row, so the add inserts nothing else.
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        persistence().add(dobj);
    }

    /**
     * Stores the key pair of the module's purpose (FVD, DUMP_FILE_DIGITAL_SIGN) as the settings
     * securitykey.MODULE.PURPOSE.PUBLIC_KEY and .PRIVATE_KEY.
     */
    public void updateSecurityKeyProperties(String publicKey, String privateKey, String module, String purpose) throws Exception {
        // getSecurityKeyDetails builds the same prefix, so a pair stored here for module FVD and
        // purpose DUMP_FILE_DIGITAL_SIGN is read back under those two names.
        String prefix = "securitykey." + module + "." + purpose + ".";
        NCMClientPropsUtil.getInstance().updateClientProperty(prefix + "PUBLIC_KEY", publicKey);
        NCMClientPropsUtil.getInstance().updateClientProperty(prefix + "PRIVATE_KEY", privateKey);
    }

    /** The key pair of the module's purpose: PUBLIC_KEY and PRIVATE_KEY. */
    public HashMap getSecurityKeyDetails(String module, String purpose) {
        String prefix = "securitykey." + module + "." + purpose + ".";
        HashMap map = new HashMap();
        // A key that was never stored comes back as whatever the properties util returns for a
        // missing name.
        map.put("PUBLIC_KEY", NCMClientPropsUtil.getInstance().getClientPropertyValue(prefix + "PUBLIC_KEY"));
        map.put("PRIVATE_KEY", NCMClientPropsUtil.getInstance().getClientPropertyValue(prefix + "PRIVATE_KEY"));
        return map;
    }

    /** The address that the file of the update record (device template, EOL or FVD data) is downloaded from. */
    public String getAcutalFileDownloadCreatorUrl(String type, String url, String recordId) {
        // Returns the given address unchanged; the type and record id do not change it.
        return url;
    }

    // ------------------------------------------------------------------ conversions

    public List<Long> getAsLongList(String commaSeparated) {
        // Null text gives an empty list. Blank items are skipped, so "1, ,3," gives [1, 3]. An
        // item that is not a number throws NumberFormatException.
        List<Long> list = new ArrayList<Long>();
        if (commaSeparated != null) {
            for (String s : commaSeparated.split(",")) {
                if (s.trim().length() > 0) {
                    list.add(Long.valueOf(s.trim()));
                }
            }
        }
        return list;
    }

    /** The ids of "1,2,3" (blanks skipped). */
    public Long[] getAsLongArray(String commaSeparated) {
        // Shares the parsing and blank-skipping of getAsLongList, so "4,,5" gives {4L, 5L}.
        return getAsLongList(commaSeparated).toArray(new Long[0]);
    }

    /**
     * Unboxes through tolongArray, giving a primitive long array for the APIs that take one.
     */
    public long[] getAslongArray(String commaSeparated) {
        return tolongArray(getAsLongList(commaSeparated));
    }

    /**
     * Same splitting as getAsLongList but keeps the trimmed text, so ids that are not numeric do
     * not throw here.
     */
    public String[] getAsStringArray(String commaSeparated) {
        List<String> list = new ArrayList<String>();
        if (commaSeparated != null) {
            for (String s : commaSeparated.split(",")) {
                if (s.trim().length() > 0) {
                    list.add(s.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** The text with the HTML special characters escaped, for showing it in a page. */
    public static String getEscapedString(String text) {
        // Null passes through unchanged rather than becoming an empty string.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first; otherwise the ampersands of the entities added later
        // would be escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public long[] tolongArray(List values) {
        // Each element must be a Number, such as the Long or Integer values of a data set. A null
        // element fails when it is unboxed.
        long[] array = new long[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Number) values.get(i)).longValue();
        }
        return array;
    }

    public String getDateFromEpoch(long time) {
        // Formats in the JVM's default time zone. Epoch 0 gives "1970-01-01 00:00:00" only when
        // that zone is UTC.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
    }

    public Long getEpochValFromDate(String date) {
        try {
            // Parsed in the default time zone, so it round-trips with getDateFromEpoch on the same
            // server.
            return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
        } catch (java.text.ParseException e) {
            // The checked ParseException is rethrown unchecked, so callers see bad input as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public Date getDateBeforeorAfterNDays(Date date, int days) {
        // Calendar adds days across month and year ends: January 30 plus 3 days is February 2, and
        // a negative count moves back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    // ------------------------------------------------------------------ compliance queries

    /** Devices with their resource details, vendor, policies and compliance status. */
    public SelectQuery getComplianceDevicesFilterQuery() {
        // Every join off NCMDevices is a left join, so devices with no vendor, policy or
        // compliance status stay in the result with nulls there. A device with several policies
        // appears once per policy row.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCEID"));
        sq.addJoin(new Join("NCMDevices", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMDevices", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMDevices", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMDevices", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /** The same tables, read from the resource's side. */
    public SelectQuery getDevicesComplianceFilterQuery() {
        // Starting from NCMResource with an inner join to NCMDevices keeps only resources that are
        // devices; the other joins are left joins as in the query above.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResource"));
        sq.addSelectColumn(new Column("NCMResource", "RESOURCEID"));
        sq.addJoin(new Join("NCMResource", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /**
     * The devices of the query counted per value of table.column, most first:
     * {title, groups: [{name, count}]}.
     */
    public Map addNextGroupMap(SelectQuery sq, String tableName, String columnName, String title, Connection conn, Criteria criteria) throws Exception {
        // The caller's query is changed in place. Its select columns are replaced by the group
        // column and the count, and the criteria are extended, so each grouping needs a fresh
        // query.
        for (Object c : new ArrayList(sq.getSelectColumns())) {
            sq.removeSelectColumn((Column) c);
        }
        Column group = new Column(tableName, columnName);
        // The count is taken over NCMDevices.RESOURCEID, so the query must include NCMDevices;
        // both filter queries above do.
        Column count = new Column("NCMDevices", "RESOURCEID").count();
        count.setColumnAlias("DEVICE_COUNT");
        sq.addSelectColumn(group);
        sq.addSelectColumn(count);
        sq.addGroupByColumn(group);
        if (criteria != null) {
            // The extra criteria are added with AND to any the query already has, never replacing
            // them.
            sq.setCriteria(sq.getCriteria() == null ? criteria : sq.getCriteria().and(criteria));
        }
        List groups = new ArrayList();
        DataSet ds = null;
        try {
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                HashMap g = new HashMap();
                // A null group value is shown as "NA"; getDeviceSortCriteria turns "NA" back into
                // a null value when that group is chosen.
                g.put("name", ds.getValue(1) == null ? "NA" : ds.getValue(1));
                // Column 2 is the DEVICE_COUNT aggregate, read by position because the select list
                // is fixed just above.
                g.put("count", ds.getValue(2));
                groups.add(g);
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
        }
        Map map = new HashMap();
        map.put("title", title);
        map.put("groups", groups);
        return map;
    }

    /** The criteria of the grid's filter: type is the grouping (DeviceType, Vendor, OSType, DeviceSeries, DeviceModel). */
    public Criteria getDeviceSortCriteria(String type, String value) {
        // The grouping names match the groups that addNextGroupMap shows, so a clicked group
        // filters on the same column it was counted by.
        Column column = null;
        if ("DeviceType".equalsIgnoreCase(type)) {
            column = new Column("NCMDevices", "DISPLAYTYPE");
        } else if ("Vendor".equalsIgnoreCase(type)) {
            column = new Column("NCMVendor", "VENDORNAME");
        } else if ("OSType".equalsIgnoreCase(type)) {
            column = new Column("NCMResource", "OSTYPE");
        } else if ("DeviceSeries".equalsIgnoreCase(type)) {
            column = new Column("NCMResource", "SERIES");
        } else if ("DeviceModel".equalsIgnoreCase(type)) {
            column = new Column("NCMResource", "MODEL");
        }
        // An unknown grouping returns null, which callers must treat as no filter. "NA" is
        // compared as null to match the groups shown as NA.
        return column == null ? null : new Criteria(column, "NA".equals(value) ? null : value, QueryConstants.EQUAL);
    }

    /** The policies of the devices with their compliance status (the device's rows of NCMResourcePolicyMap). */
    public SelectQuery getComplianceSelectQuery() {
        // Inner join to the policy drops mapping rows whose policy row is missing. The status join
        // is a left join, so devices never checked still appear with null status columns.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcePolicyMap"));
        sq.addSelectColumn(new Column("NCMResourcePolicyMap", "*"));
        sq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
        sq.addSelectColumn(new Column("NCMResourceCompStatus", "*"));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /** The policy's rows of NCMResourcePolicyMap for the devices, with their NCMResourcesInfo rows. */
    public SelectQuery getDistributionPolicyQuery(long[] resourceIds, Long policyId) {
        // The policy test is on the right side of a left join, so only devices that have a mapping
        // to that policy are returned.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        sq.addSelectColumn(new Column("NCMResourcesInfo", "*"));
        sq.addSelectColumn(new Column("NCMResourcePolicyMap", "*"));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMResourcePolicyMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        // The primitive ids are boxed into a Long array for the IN criteria.
        Long[] ids = new Long[resourceIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = resourceIds[i];
        }
        Criteria cri = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), ids, QueryConstants.IN);
        sq.setCriteria(cri.and(new Criteria(new Column("NCMResourcePolicyMap", "COMPPOLICY_ID"), policyId, QueryConstants.EQUAL)));
        return sq;
    }

    /** The rules checked for the device's policy, with their remediation template, device and result (NCMResourceRuleMap.STATUS). */
    public SelectQuery getDevicePolicyCompDetailQuery(Long resourcePolicyId) {
        // One row per rule result of the device's policy, reached through the rule group and
        // policy mapping tables.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourceRuleMap"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_ID"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "COMPRULE_NAME"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "DESCRIPTION"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "REMEDIATION_DESCR"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "VIOLATION_SEVERITY"));
        sq.addSelectColumn(new Column("NCMComplianceRule", "REMEDIATION_TEMPLATE_ID"));
        sq.addSelectColumn(new Column("NCMTemplate", "TEMPLATE_NAME"));
        sq.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMResourceRuleMap", "STATUS"));
        sq.addJoin(new Join("NCMResourceRuleMap", "NCMComplianceRule", new String[]{"COMPRULE_ID"}, new String[]{"COMPRULE_ID"}, Join.INNER_JOIN));
        // A left join, so rules with no remediation template keep a null TEMPLATE_NAME instead of
        // being dropped.
        sq.addJoin(new Join("NCMComplianceRule", "NCMTemplate", new String[]{"REMEDIATION_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourceRuleMap", "NCMResourceRGroupMap", new String[]{"RESOURCE_RULEGROUP_ID"}, new String[]{"RESOURCE_RULEGROUP_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourceRGroupMap", "NCMResourcePolicyMap", new String[]{"RESOURCE_POLICY_ID"}, new String[]{"RESOURCE_POLICY_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMResourceRGroupMap", "RESOURCE_POLICY_ID"), resourcePolicyId, QueryConstants.EQUAL));
        return sq;
    }

    /** The policy's device and device group associations. */
    public SelectQueryImpl associateCompQuery() {
        // Both maps are left-joined to the policy, so a policy with m device rows and n group rows
        // yields m times n rows, and a policy with neither yields one row of nulls.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
        sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_ID"));
        sq.addSelectColumn(new Column("NCMPolicyResourceMap", "*"));
        sq.addSelectColumn(new Column("NCMPolicyDGMap", "*"));
        sq.addJoin(new Join("NCMCompliancePolicy", "NCMPolicyResourceMap", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMCompliancePolicy", "NCMPolicyDGMap", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.LEFT_JOIN));
        // the devices of the mappings, which the user's device criteria name
        sq.addJoin(new Join("NCMPolicyResourceMap", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /**
     * The devices of the backup grid: name, model, personality, credential validity and protocol,
     * device state, last operation with its status, and the time of the last backup.
     */
    public SelectQuery getBackupDetailsQuery() {
        // The backup grid needs one row per device. The aliases on the two DISPLAYNAME columns
        // keep the protocol and personality names apart in the data set.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResource"));
        sq.addSelectColumn(new Column("NCMResource", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMResource", "MODEL"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
        sq.addSelectColumn(new Column("NCMCredentialValidity", "VALIDITY"));
        sq.addSelectColumn(new Column("NCMProtocolCombination", "DISPLAYNAME", "ProtocolDisplayName"));
        sq.addSelectColumn(new Column("NCMPersonality", "DISPLAYNAME", "NCMPERSONALITY_DISPLAYNAME"));
        sq.addSelectColumn(new Column("NCMBackupStateHolder", "TIMESTAMP"));
        sq.addSelectColumn(new Column("NCMClientOperationStatus", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("NCMClientOperationStatus", "IMAGEICON"));
        sq.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"));
        sq.addSelectColumn(new Column("NCMResourceStateHolder", "STATUS"));
        sq.addJoin(new Join("NCMResource", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMCredentialValidity", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMResourcesProtocol", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesProtocol", "NCMProtocolCombination", new String[]{"DEVICEPROTOCOLID"}, new String[]{"DEVICEPROTOCOLID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMDevicePersonality", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMDevicePersonality", "NCMPersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMBackupStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMResource", "NCMResourceStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        // These two joins are inner joins, so a device with no operation state row, or whose type
        // and status pair has no client status entry, is left out of the grid.
        sq.addJoin(new Join("NCMResource", "NCMOperationStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMOperationStateHolder", "NCMClientOperationStatus", new String[]{"OPERATIONTYPE", "OPERATIONSTATUS"}, new String[]{"OPERATIONTYPE", "OPERATIONSTATUS"}, Join.INNER_JOIN));
        return sq;
    }

    /**
     * The review requests (of the reviewer when given) with requester, reviewer (NAME) and the
     * review status of their devices (only the status asked for, unless it is All).
     */
    public SelectQuery getAllReviewSelecteQuery(Long reviewerId, String status) {
        // The reviewer is joined through REVIEWER_ID, so the NAME column is the reviewer's login
        // name while LOGIN_NAME is the requester.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMBulkPCIReview"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEW_ID"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEW_REQUESTED_TIME"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "LOGIN_NAME"));
        sq.addSelectColumn(new Column("AaaLogin", "NAME"));
        sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", "STATUS"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "DESCRIPTION"));
        sq.addJoin(new Join("NCMBulkPCIReview", "NCMBulkPCIReviewStatus", new String[]{"REVIEW_ID"}, new String[]{"REVIEW_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMBulkPCIReview", "AaaLogin", new String[]{"REVIEWER_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        Criteria cri = null;
        // A null, zero or negative reviewer id means every reviewer.
        if (reviewerId != null && reviewerId > 0) {
            cri = new Criteria(new Column("NCMBulkPCIReview", "REVIEWER_ID"), reviewerId, QueryConstants.EQUAL);
        }
        // Null, empty or "All" in any case means every status.
        if (status != null && status.length() > 0 && !"All".equalsIgnoreCase(status)) {
            Criteria byStatus = new Criteria(new Column("NCMBulkPCIReviewStatus", "STATUS"), status, QueryConstants.EQUAL);
            cri = cri == null ? byStatus : cri.and(byStatus);
        }
        // With neither filter the criteria stay null and all review requests are returned.
        sq.setCriteria(cri);
        return sq;
    }

    /** The device's review of the request, with requester and reviewer (NAME). */
    public SelectQuery getReviewStatusSelecteQuery(Long reviewId, Long deviceId) {
        // Selected by both review id and device id, so the answer holds at most the rows of one
        // device in one request.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMBulkPCIReviewStatus"));
        for (String column : new String[]{"RESOURCEID", "RESOURCENAME", "STATUS", "REVIEWED_TIME", "REVIEW_COMMENTS"}) {
            sq.addSelectColumn(new Column("NCMBulkPCIReviewStatus", column));
        }
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEW_REQUESTED_TIME"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "LOGIN_NAME"));
        sq.addSelectColumn(new Column("NCMBulkPCIReview", "REVIEWER_ID"));
        sq.addSelectColumn(new Column("AaaLogin", "NAME"));
        sq.addJoin(new Join("NCMBulkPCIReviewStatus", "NCMBulkPCIReview", new String[]{"REVIEW_ID"}, new String[]{"REVIEW_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMBulkPCIReview", "AaaLogin", new String[]{"REVIEWER_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMBulkPCIReviewStatus", "REVIEW_ID"), reviewId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMBulkPCIReviewStatus", "RESOURCEID"), deviceId, QueryConstants.EQUAL)));
        return sq;
    }

    /**
     * The devices chosen in the request (resourceIds, comma separated), as the device chooser's
     * query: the primary interface, and (the right criteria) the ids as a String array.
     */
    public SelectQuery getSelectQueryForSpecificDevices(HttpServletRequest request) throws Exception {
        SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
        // The lowercase parameter is tried first and the uppercase one only when it is absent.
        String ids = request.getParameter("resourceIds");
        if (ids == null) {
            ids = request.getParameter("RESOURCEIDS");
        }
        // The ids stay as text in a String array, and only primary interfaces are kept, so a
        // device with several interfaces appears once. A missing parameter gives an empty array.
        sq.setCriteria(new Criteria(new Column("NEInterface", "ISPRIMARY"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(new Column("Resources", "RESOURCEID"), getAsStringArray(ids), QueryConstants.IN)));
        return sq;
    }

    /** The devices of the report (resourceIds of the request, else all the user's devices). */
    public Criteria criteriaReportRes(ApiRequestParams params) throws Exception {
        String ids = params.request.getParameter("resourceIds");
        // Blank or missing ids fall back to every device the user may see, so a report without a
        // selection covers all of them.
        Object[] resources = ids != null && ids.trim().length() > 0 ? getAsLongArray(ids)
                : NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId).keySet().toArray();
        return new Criteria(new Column("NCMDevices", "RESOURCEID"), resources, QueryConstants.IN);
    }

    /** The devices of the group that the user may see. */
    public List<Long> resourceIdforDG(Long deviceGroupId, Long userId) throws Exception {
        // Keeps the group's order and drops devices the user is not assigned. The group's ids must
        // be Long to match the keys of the available map.
        Map available = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(userId);
        List<Long> ids = new ArrayList<Long>();
        for (Object id : BackupConfigUtil.getAllDevicesIDinDeviceGroup(deviceGroupId)) {
            if (available.containsKey(id)) {
                ids.add((Long) id);
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ compliance views

    /**
     * The device chooser of the user (CSLoginId): the groups (DeviceGroupMap,
     * DeviceGroupDescriptionMap) and the devices, none selected yet (UnselectedHostMap,
     * SelectedHostMap), put in the map.
     */
    public void fillDeviceGroupChooserInfo(HashMap details) throws Exception {
        // The chooser's requests carry the login id under CSLoginId; the map passed in is filled
        // in place.
        Long loginId = (Long) details.get("CSLoginId");
        // Only LOGIN_ID is set, so getAllDeviceGroupsForUser returns the user's own groups plus
        // the global ones.
        HashMap request = new HashMap();
        request.put("LOGIN_ID", loginId);
        HashMap groups = getAllDeviceGroupsForUser(request);
        details.put("DeviceGroupMap", groups.get("DG_INFO"));
        details.put("DeviceGroupDescriptionMap", groups.get("DG_DESCRIPTION"));
        details.put("UnselectedHostMap", NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId));
        // The selected side starts empty, and every available device is shown as unselected.
        details.put("SelectedHostMap", new HashMap());
    }

    /**
     * The device groups: all with SHOW_ONLY_PUBLIC_DEVICE_GROUP, else those of LOGIN_ID and the
     * global ones. {DG_INFO: id -> name, DG_DESCRIPTION: id -> description}, ids as text.
     */
    public HashMap getAllDeviceGroupsForUser(HashMap map) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceGroup"));
        sq.addSelectColumn(new Column("NCMDeviceGroup", "*"));
        sq.addSortColumn(new SortColumn("NCMDeviceGroup", "DEVICE_GROUP_NAME", true));
        // Global groups are always included; the user's own groups are added with OR.
        Criteria cri = new Criteria(new Column("NCMDeviceGroup", "GLOBAL_GROUP"), Boolean.TRUE, QueryConstants.EQUAL);
        // The flag must be Boolean.TRUE itself; a text "true" is not taken as set.
        if (!Boolean.TRUE.equals(map.get("SHOW_ONLY_PUBLIC_DEVICE_GROUP")) && map.get("LOGIN_ID") != null) {
            cri = cri.or(new Criteria(new Column("NCMDeviceGroup", "LOGIN_ID"), map.get("LOGIN_ID"), QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        DataObject dobj = persistence().get(sq);
        // A LinkedHashMap keeps the name order of the query for the chooser; the descriptions are
        // looked up by id, so their order does not matter.
        LinkedHashMap names = new LinkedHashMap();
        HashMap descriptions = new HashMap();
        for (Iterator it = dobj.getRows("NCMDeviceGroup"); it.hasNext(); ) {
            Row row = (Row) it.next();
            String id = row.get("DEVICE_GROUP_ID").toString();
            names.put(id, row.get("DEVICE_GROUP_NAME"));
            descriptions.put(id, row.get("DESCRIPTION"));
        }
        HashMap result = new HashMap();
        result.put("DG_INFO", names);
        result.put("DG_DESCRIPTION", descriptions);
        return result;
    }

    /** The devices of the user (of the group dgId if given) whose compliance status is status (Compliant, Violation, NA or all). */
    public HashMap compliancePopupTable(long userId, String dgId, String status) throws Exception {
        Map available = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(userId);
        // An empty dgId or "-1" means all of the user's devices; any other value must be a numeric
        // group id.
        Object[] ids = dgId != null && dgId.length() > 0 && !"-1".equals(dgId) ? resourceIdforDG(Long.valueOf(dgId), userId).toArray() : available.keySet().toArray();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
        sq.addSelectColumn(new Column("NCMResourceCompStatus", "COMPLIANCE_STATUS"));
        sq.addSelectColumn(new Column("NCMResourceCompStatus", "LAST_CHECKED_TIME"));
        sq.addJoin(new Join("NCMDevices", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        Criteria cri = new Criteria(new Column("NCMDevices", "RESOURCEID"), ids, QueryConstants.IN);
        if ("Compliant".equalsIgnoreCase(status) || "Violation".equalsIgnoreCase(status)) {
            // COMPLIANCE_STATUS is a boolean: "Compliant" selects true and "Violation" selects
            // false.
            cri = cri.and(new Criteria(new Column("NCMResourceCompStatus", "COMPLIANCE_STATUS"), "Compliant".equalsIgnoreCase(status), QueryConstants.EQUAL));
        } else if ("NA".equalsIgnoreCase(status)) {
            // "NA" selects devices with no status row, which the left join leaves null.
            cri = cri.and(new Criteria(new Column("NCMResourceCompStatus", "COMPLIANCE_STATUS"), null, QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        sq.addSortColumn(new SortColumn(new Column("NCMDevices", "RESOURCENAME"), true));
        List rows = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                HashMap row = new HashMap();
                row.put("RESOURCEID", ds.getValue("RESOURCEID"));
                row.put("RESOURCENAME", ds.getValue("RESOURCENAME"));
                Object compliant = ds.getValue("COMPLIANCE_STATUS");
                // The same three labels the filter takes are written back, so a row's label can be
                // passed back as status.
                row.put("COMPLIANCE_STATUS", compliant == null ? "NA" : (Boolean.TRUE.equals(compliant) ? "Compliant" : "Violation"));
                row.put("LAST_CHECKED_TIME", ds.getValue("LAST_CHECKED_TIME"));
                rows.add(row);
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        HashMap map = new HashMap();
        map.put("rows", rows);
        return map;
    }

    /** One page of compliancePopupTable for the grid: {page, records, total, rows}. */
    public HashMap centralComplianceList(Long userId, String dgId, String status, JQGridRequestParams params) throws Exception {
        // The whole filtered list is loaded and the page is cut out in memory.
        List rows = (List) compliancePopupTable(userId, dgId, status).get("rows");
        int perPage = params.ctx.rowsPerPage;
        // Clamped to the list size, so a page past the end gives no rows instead of failing. With
        // 45 rows at 20 per page, page 3 covers rows 40 to 44 and the total is 3.
        int from = Math.min(rows.size(), (params.ctx.pageNumber - 1) * perPage);
        HashMap map = new HashMap();
        map.put("page", params.ctx.pageNumber);
        map.put("records", rows.size());
        map.put("total", (rows.size() + perPage - 1) / perPage);
        map.put("rows", new ArrayList(rows.subList(from, Math.min(rows.size(), from + perPage))));
        return map;
    }

    /** The devices whose check of the rule (COMPRULE_ID) gave a result, with that result. */
    public HashMap devicesAssociatedwithRules(ApiRequestParams params) throws Exception {
        // A missing or non-numeric COMPRULE_ID throws NumberFormatException before any query runs.
        Long ruleId = Long.valueOf(params.request.getParameter("COMPRULE_ID"));
        Map available = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(params.userId);
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourceRuleMap"));
        sq.addSelectColumn(new Column("NCMResourceRuleMap", "STATUS"));
        sq.addSelectColumn(new Column("NCMResourcePolicyMap", "RESOURCEID"));
        sq.addSelectColumn(new Column("NCMDevices", "RESOURCENAME"));
        sq.addSelectColumn(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"));
        sq.addJoin(new Join("NCMResourceRuleMap", "NCMResourceRGroupMap", new String[]{"RESOURCE_RULEGROUP_ID"}, new String[]{"RESOURCE_RULEGROUP_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourceRGroupMap", "NCMResourcePolicyMap", new String[]{"RESOURCE_POLICY_ID"}, new String[]{"RESOURCE_POLICY_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcePolicyMap", "NCMCompliancePolicy", new String[]{"COMPPOLICY_ID"}, new String[]{"COMPPOLICY_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMResourceRuleMap", "COMPRULE_ID"), ruleId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMResourcePolicyMap", "RESOURCEID"), available.keySet().toArray(), QueryConstants.IN)));
        List rows = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                HashMap row = new HashMap();
                row.put("RESOURCEID", ds.getValue("RESOURCEID"));
                row.put("RESOURCENAME", ds.getValue("RESOURCENAME"));
                row.put("COMPPOLICY_NAME", ds.getValue("COMPPOLICY_NAME"));
                // Anything other than Boolean.TRUE, null included, is reported as Violation.
                row.put("STATUS", Boolean.TRUE.equals(ds.getValue("STATUS")) ? "Compliant" : "Violation");
                rows.add(row);
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        HashMap map = new HashMap();
        map.put("rows", rows);
        return map;
    }

    /**
     * The result of a policy test per device (the maps of ComplianceChecker.runPolicyAdhocTest,
     * keyed by resource id) as {RESULT: [..], POLICY_NAME, CONFIG_TYPE}.
     */
    public HashMap compCheckResultRender(Object request, Object response, Object resourceIds, Object policyIds, String configType, DataObject policyDO, HashMap resultMap) throws Exception {
        // The parameters other than configType, policyDO and resultMap do not affect the answer.
        HashMap details = new HashMap();
        List results = new ArrayList();
        if (resultMap != null) {
            for (Object key : resultMap.keySet()) {
                // Only Long keys are taken as resource ids; other keys of the result map are
                // skipped.
                if (key instanceof Long) {
                    // Each device's map is copied before RESOURCEID is added, so the caller's
                    // result map is left unchanged.
                    HashMap one = new HashMap((Map) resultMap.get(key));
                    one.put("RESOURCEID", key);
                    results.add(one);
                }
            }
        }
        details.put("RESULT", results);
        details.put("CONFIG_TYPE", configType);
        // POLICY_NAME is set only when the data object holds a policy row.
        if (policyDO != null && policyDO.containsTable("NCMCompliancePolicy")) {
            details.put("POLICY_NAME", policyDO.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_NAME"));
        }
        return details;
    }

    // ------------------------------------------------------------------ compliance rules

    /** The rule conditions by code, as ComplianceChecker tests them: simple criteria 10 to 40, advanced 80 and 90. */
    private static final Map<Integer, String> RULE_CONDITIONS = new LinkedHashMap<Integer, String>();
    static {
        // A LinkedHashMap, so the reverse lookup in compRuleConditiontoCode walks the codes in
        // this order.
        RULE_CONDITIONS.put(10, "Should Contain All");
        RULE_CONDITIONS.put(20, "Should Not Contain Any");
        RULE_CONDITIONS.put(30, "Should Contain Exact");
        RULE_CONDITIONS.put(40, "Should Not Contain Exact");
        RULE_CONDITIONS.put(80, "Should Contain");
        RULE_CONDITIONS.put(90, "Should Not Contain");
    }

    /** The text of a rule's condition code (the code itself when unknown). */
    public String compRuleCodetoCondition(int code) {
        // For example, code 30 gives "Should Contain Exact" and code 50 gives "50".
        String text = RULE_CONDITIONS.get(code);
        return text == null ? String.valueOf(code) : text;
    }

    /** The code of a rule's condition text, -1 for an unknown one. */
    public int compRuleConditiontoCode(String condition) {
        for (Map.Entry<Integer, String> entry : RULE_CONDITIONS.entrySet()) {
            // The match ignores case and surrounding spaces: " should not contain " gives 90. Null
            // never matches and gives -1.
            if (entry.getValue().equalsIgnoreCase(condition == null ? null : condition.trim())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /** Whether no row of the table holds the (trimmed) value in the column. */
    public boolean isUniqueColumn(String tableName, String columnName, String value) throws Exception {
        // The value is trimmed before the lookup, so a value that differs from a stored one only
        // by surrounding spaces is not unique.
        return persistence().get(tableName, new Criteria(new Column(tableName, columnName), value == null ? null : value.trim(), QueryConstants.EQUAL)).isEmpty();
    }

    /**
     * Returns the id of the first matching row when several share the name, and null when none
     * does.
     */
    private Long idOf(String table, String nameColumn, String idColumn, String name) throws Exception {
        DataObject dobj = persistence().get(table, new Criteria(new Column(table, nameColumn), name, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue(table, idColumn);
    }

    public Long getRGID(String ruleGroupName) throws Exception {
        return idOf("NCMCompRuleGroup", "COMPRULEGROUP_NAME", "COMPRULEGROUP_ID", ruleGroupName);
    }

    public Long getRuleID(String ruleName) throws Exception {
        return idOf("NCMComplianceRule", "COMPRULE_NAME", "COMPRULE_ID", ruleName);
    }

    public Long getTemplateID(String templateName) throws Exception {
        return idOf("NCMTemplate", "TEMPLATE_NAME", "TEMPLATE_ID", templateName);
    }

    /** The rules to clone, from the JSON array [{id, newName}]. */
    public List getCloneList(String json) throws Exception {
        // Malformed JSON throws from the JSONArray constructor.
        JSONArray array = new JSONArray(json);
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            HashMap map = new HashMap();
            for (Iterator it = obj.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                // Values keep their org.json types, so ids may come back as Integer or Long
                // depending on their size.
                map.put(key, obj.get(key));
            }
            list.add(map);
        }
        return list;
    }

    public List getAsList(Long[] values) {
        // Copies into an ArrayList, so the caller can add or remove, which the fixed-size
        // Arrays.asList view would not allow.
        return new ArrayList(Arrays.asList(values));
    }

    /** The uploaded file of the request: the first file part of a multipart body, else the body. */
    public InputStream getFileInputStream(ApiRequestParams params) throws Exception {
        // The whole body is read into memory before any parsing.
        byte[] body = IOUtils.toByteArray(params.request.getInputStream());
        String contentType = params.request.getContentType();
        // Without a boundary parameter the body itself is taken as the file.
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return new ByteArrayInputStream(body);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the char offsets found in this text
        // are the same as the byte offsets used below on the raw body.
        String text = new String(body, "ISO-8859-1");
        int file = text.indexOf("filename=");
        // The file's data starts after the blank line that ends the part headers following
        // filename=. No file part gives an empty stream.
        int start = file < 0 ? -1 : text.indexOf("\r\n\r\n", file);
        if (start < 0) {
            return new ByteArrayInputStream(new byte[0]);
        }
        start += 4;
        // The boundary value is the text after "boundary=", whose nine characters are skipped,
        // with quotes removed. For boundary=XYZ the part ends at "\r\n--XYZ". If no end is found,
        // the data runs to the end of the body.
        int end = text.indexOf("\r\n--" + contentType.substring(b + 9).replace("\"", "").trim(), start);
        return new ByteArrayInputStream(body, start, (end < 0 ? body.length : end) - start);
    }

    // ------------------------------------------------------------------ firmware vulnerabilities

    /**
     * Pages the query by the distinct values of the key column (a CVE has one row per reference
     * link): puts records and total in the map and limits the query to the keys of the page.
     */
    public void addPagingForFirmwareVulTable(SelectQuery sq, JQGridRequestParams params, HashMap map, Column keyColumn, boolean ascending) throws Exception {
        // The keys are read from a clone, with the group-by removed and the key column alone
        // selected and distinct. Each CVE then counts once however many link rows it has.
        SelectQuery keys = (SelectQuery) sq.clone();
        for (Object c : new ArrayList(keys.getSelectColumns())) {
            keys.removeSelectColumn((Column) c);
        }
        keys.setGroupByClause(null);
        keys.addSelectColumn(keyColumn);
        keys.setDistinct(true);
        keys.addSortColumn(new SortColumn(keyColumn, ascending));
        // Every key is loaded in sort order, and the page is taken from this list in memory.
        List all = firstColumnValues(keys);
        int rows = params.ctx.rowsPerPage;
        map.put("records", all.size());
        map.put("total", (all.size() + rows - 1) / rows);
        // With 45 keys at 20 per page, page 3 takes keys 41 to 45. A page past the end is clamped
        // to an empty list.
        int from = Math.min(all.size(), (params.ctx.pageNumber - 1) * rows);
        List page = all.subList(from, Math.min(all.size(), from + rows));
        // An empty page becomes IN (null), which matches no row, so the query returns nothing
        // instead of all rows.
        Criteria cri = new Criteria(keyColumn, page.isEmpty() ? new Object[]{null} : page.toArray(), QueryConstants.IN);
        sq.setCriteria(sq.getCriteria() == null ? cri : sq.getCriteria().and(cri));
        // The query is sorted by the same key and direction as the key list, so the rows come out
        // in page order.
        sq.addSortColumn(new SortColumn(keyColumn, ascending));
    }

    /**
     * The CVE's severity, base score and id, its reference links when asked, and for a device
     * (resourceId other than -1) the device's state of it.
     */
    public HashMap getCveDetailsForId(Long resourceId, String cveId, boolean isUrlNeed) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "VULID"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2"));
        sq.addSelectColumn(new Column("NCMFVSeverityDetails", "SEVERITYNAME"));
        sq.addSelectColumn(new Column("NCMFVREFERENCELINKS", "URL"));
        sq.addJoin(new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMFVVULNERABILITYDETAILS", "NCMFVCVETOREFLINKS", new String[]{"VULID"}, new String[]{"VULID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("NCMFVCVETOREFLINKS", "NCMFVREFERENCELINKS", new String[]{"URLID"}, new String[]{"URLID"}, Join.LEFT_JOIN));
        Criteria cri = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), cveId, QueryConstants.EQUAL);
        // Only for a real device is VULNERABLEDEVICES inner-joined. A CVE not found on that device
        // then gives no rows.
        if (resourceId != null && resourceId != -1L) {
            sq.addSelectColumn(new Column("VULNERABLEDEVICES", "STATE"));
            sq.addJoin(new Join("NCMFVVULNERABILITYDETAILS", "VULNERABLEDEVICES", new String[]{"VULID"}, new String[]{"VULID"}, Join.INNER_JOIN));
            cri = cri.and(new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        HashMap details = new HashMap();
        ArrayList urls = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                // The CVE's values come from the first row only; later rows differ only in their
                // reference link.
                if (details.isEmpty()) {
                    details.put("CVEID", ds.getValue("CVEID"));
                    details.put("VULID", ds.getValue("VULID"));
                    details.put("BASESCORE", ds.getValue("BASESCORE2"));
                    details.put("SEVERITY", ds.getValue("SEVERITYNAME"));
                    if (resourceId != null && resourceId != -1L) {
                        details.put("RESOURCEID", resourceId);
                        details.put("STATE", ds.getValue("STATE"));
                    }
                }
                Object url = ds.getValue("URL");
                // Links are collected without repeats, in the order they first appear.
                if (url != null && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        // The link list is added even when no row matched, so a missing CVE gives a map with only
        // an empty URL list when links are asked for.
        if (isUrlNeed) {
            details.put("URL", urls);
        }
        return details;
    }

    /** The CVE's details with its links, the products it affects and the number of devices it is found on. */
    public HashMap getCveDetailsForIdWithoutDeviceSpecific(String cveId) throws Exception {
        // -1 selects the form without a device, so every CVE in the data is found.
        HashMap details = getCveDetailsForId(-1L, cveId, true);
        // A missing VULID means the CVE is unknown, and the bare details are returned without the
        // product and count queries.
        if (details.get("VULID") == null) {
            return details;
        }
        Criteria byVul = new Criteria(new Column("NCMFVAffectedCVE", "VULID"), details.get("VULID"), QueryConstants.EQUAL);
        ArrayList products = new ArrayList();
        for (Iterator it = persistence().get("NCMFVAffectedCVE", byVul).getRows("NCMFVAffectedCVE"); it.hasNext(); ) {
            Row row = (Row) it.next();
            HashMap product = new HashMap();
            product.put("VENDOR", row.get("VENDOR"));
            product.put("PRODUCT", row.get("PRODUCT"));
            product.put("VERSION", row.get("VERSION"));
            products.add(product);
        }
        details.put("PRODUCTS", products);
        DataObject devices = persistence().get("VULNERABLEDEVICES", new Criteria(new Column("VULNERABLEDEVICES", "VULID"), details.get("VULID"), QueryConstants.EQUAL));
        // The count is the number of VULNERABLEDEVICES rows for the CVE.
        details.put("COUNT", devices.size("VULNERABLEDEVICES"));
        return details;
    }

    /** The number of products (vendor, product, version) that CVEs are known for. */
    public long getTotalCveProductCount() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFVAffectedCVE"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "VENDOR"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "PRODUCT"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "VERSION"));
        // Distinct on all three columns, so two versions of one product count as two.
        sq.setDistinct(true);
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            return countRows(sq, conn);
        } finally {
            NCMServerUtil.closeConnection(conn);
        }
    }

    /** The day (dateYr, as "MMM dd, yyyy") and time (time, as "HH:mm") of the epoch time. */
    public HashMap getDateFromEpochForUpdateDetailsFV(long time) {
        HashMap map = new HashMap();
        // Month names follow the JVM's default locale and times its default zone. For example, a
        // time of day 14:07 gives "HH:mm" as "14:07".
        map.put("dateYr", new SimpleDateFormat("MMM dd, yyyy").format(new Date(time)));
        map.put("time", new SimpleDateFormat("HH:mm").format(new Date(time)));
        return map;
    }

    /**
     * Moves the daily vulnerability data update (schedule NCMFirmwareVulnerabilitydetails) to the
     * time of day (minutes after midnight), its next run to dateTime ("yyyy-MM-dd H:m:s").
     */
    public void updateFirmwareVulnerabilityScheduleTime(String dateTime, int timeInMins) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
        sq.addSelectColumn(new Column("Schedule", "*"));
        sq.addSelectColumn(new Column("Task_Input", "*"));
        sq.addSelectColumn(new Column("Calendar", "*"));
        sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "NCMFirmwareVulnerabilitydetails", QueryConstants.EQUAL));
        DataObject dobj = persistence().get(sq);
        // Each input row of the schedule gets the same next run time. dateTime must parse with
        // DATE_FORMAT, else ParseException is thrown before anything is saved.
        for (Iterator it = dobj.getRows("Task_Input"); it.hasNext(); ) {
            Row row = (Row) it.next();
            row.set("SCHEDULE_TIME", new Timestamp(new SimpleDateFormat(DATE_FORMAT).parse(dateTime).getTime()));
            dobj.updateRow(row);
        }
        for (Iterator it = dobj.getRows("Calendar"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // For example, 90 sets a daily run at 01:30, given the minutes-after-midnight reading
            // stated above.
            row.set("TIME_OF_DAY", (long) timeInMins);
            row.set("UNIT_OF_TIME", "minutes");
            dobj.updateRow(row);
        }
        // Saves the changed rows through the task scheduler. If no schedule of that name exists,
        // an empty data object is passed.
        Scheduler.getInstance().updateSchedule(dobj);
    }

    /**
     * Imports the vulnerability data file that was moved to the temporary folder (FVDATA.dat):
     * decrypts and unzips it, replaces the data with its SQL and checks the devices again.
     */
    public void updateVulDbFromTemp() throws Exception {
        String dir = NCMFirmwareVulConstants.SQLTEMPFOLDERPATH;
        File dat = new File(dir, "FVDATA.dat");
        File zip = new File(dir, "FVDATA.zip");
        // Each step checks its result before the next runs. A failed decrypt, unzip or missing SQL
        // file throws before the current data is deleted.
        if (!NCMClientUtil.crypto(Cipher.DECRYPT_MODE, dat, zip)) {
            throw new Exception("Could not decrypt " + dat);
        }
        if ("FAILURE".equals(NCMFVDBSyncHandler.getInstance().unZipSqlFiles(zip.getPath(), dir))) {
            throw new Exception("Could not unzip " + zip);
        }
        File sql = new File(dir, "FVDATA.sql");
        if (!sql.exists()) {
            throw new Exception("Vulnerability file not found: " + sql);
        }
        // The old data is deleted before the import so that the SQL file's rows replace it instead
        // of being added to it.
        NCMFirmwareVulnerabilityUtil.getInstance().deleteVulDumpFromDb();
        if ("SUCCESS".equals(NCMFVDBSyncHandler.getInstance().updateDbTask(sql.getPath()))) {
            // Devices are checked again against the new data only after the import reports
            // SUCCESS.
            NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(null, true, 50L);
        } else {
            throw new Exception("Could not import " + sql);
        }
    }

    // ------------------------------------------------------------------ others

    /** Tells the administrators of a new (or decided) approval request. */
    public void notifyConfigDownloadRequest(Long requestId, boolean decided, String requestType, Long userId, long time) {
        // The request's values are passed under fixed keys, with the event name
        // configDownloadRequest, to the push utility; that utility logs the notice at FINE level.
        HashMap map = new HashMap();
        map.put("REQUEST_ID", requestId);
        map.put("DECIDED", decided);
        map.put("REQUEST_TYPE", requestType);
        map.put("LOGIN_ID", userId);
        map.put("TIME", time);
        NCMPushNotificationUtil.getInstance().alertAllAdminsInstantly("configDownloadRequest", map);
    }

    /** {isSuccess} whether the text is an IPv4 address, or, when hosts are allowed, a host name. */
    public HashMap isValidIpOrHost(String text, boolean allowHostName) {
        // Null becomes empty text, which matches neither pattern and so is invalid.
        String value = text == null ? "" : text.trim();
        boolean valid = value.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")
                || (allowHostName && value.length() <= 253 && !value.matches("[0-9.]+") && value.matches("(?i)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*"));
        HashMap map = new HashMap();
        map.put("isSuccess", valid);
        return map;
    }

    /**
     * The device's configuration versions, newest first: maps of versionNo (the version's id, as
     * getConfigforVersion takes it), version (its number), fileType (Running when running, else
     * Startup), changedBy and time. With latestOnly only the newest one.
     */
    public List getAllConfigs(Long resourceId, boolean running, boolean latestOnly) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourceConfigFile"));
        sq.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
        sq.addSelectColumn(new Column("NCMVersion", "VERSION_NO"));
        sq.addSelectColumn(new Column("NCMVersion", "CHANGED_BY"));
        sq.addSelectColumn(new Column("NCMVersion", "TIMESTAMP"));
        sq.addJoin(new Join("NCMResourceConfigFile", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMConfigFile", "NCMConfigFileVersion", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMConfigFileVersion", "NCMVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMConfigFile", "FILE_TYPE"), running ? "Running" : "Startup", QueryConstants.EQUAL)));
        // Sorted by version number, highest first, so the first row is the newest version.
        sq.addSortColumn(new SortColumn(new Column("NCMVersion", "VERSION_NO"), false));
        if (latestOnly) {
            // With latestOnly the Range keeps just that first row.
            sq.setRange(new Range(1, 1));
        }
        List list = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                HashMap map = new HashMap();
                // versionNo holds the VERSION_ID narrowed to int; getConfigforVersion takes it
                // back as a long id.
                map.put("versionNo", ((Number) ds.getValue("VERSION_ID")).intValue());
                map.put("version", ds.getValue("VERSION_NO"));
                map.put("changedBy", ds.getValue("CHANGED_BY"));
                map.put("time", ds.getValue("TIMESTAMP"));
                // The label repeats the file type that the criteria filtered on.
                map.put("fileType", running ? "Running" : "Startup");
                list.add(map);
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return list;
    }

    /** The value of the key in the first map of the list. */
    public Object getObjDatafromList(List list, String key) {
        // An empty list gives null. For example, getObjDatafromList(getAllConfigs(id, true, true),
        // "versionNo") gives the newest running version's id.
        return list.isEmpty() ? null : ((Map) list.get(0)).get(key);
    }

    /** The version of the id (versionNo of getAllConfigs) with its text as Content. */
    public Map getConfigforVersion(long versionId) throws Exception {
        DataObject dobj = persistence().get("NCMVersion", new Criteria(new Column("NCMVersion", "VERSION_ID"), versionId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("NCMVersion");
        Object contents = row.get("FILE_CONTENTS");
        // The contents may come as a byte array or a stream, and null gives empty text.
        byte[] bytes = contents instanceof byte[] ? (byte[]) contents
                : contents == null ? new byte[0] : IOUtils.toByteArray((InputStream) contents);
        HashMap map = new HashMap();
        map.put("version", row.get("VERSION_NO"));
        // The bytes are decoded with the JVM's default charset.
        map.put("Content", new String(bytes));
        return map;
    }
}
