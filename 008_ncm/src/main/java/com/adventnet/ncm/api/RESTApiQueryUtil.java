package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Query and response helpers of the REST API modules: paging of grid queries, answers, access
 * checks, conversions of ids and dates, and settings the modules read or change.
 */
public class RESTApiQueryUtil {

    private static final Logger LOGGER = Logger.getLogger(RESTApiQueryUtil.class.getName());
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern XSS = Pattern.compile("(?i)<\\s*/?\\s*script|javascript:|on[a-z]+\\s*=|<\\s*iframe|<\\s*img|<\\s*svg");
    private static RESTApiQueryUtil instance = null;

    public static synchronized RESTApiQueryUtil getInstance() {
        if (instance == null) {
            instance = new RESTApiQueryUtil();
        }
        return instance;
    }

    private Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    // ------------------------------------------------------------------ answers

    /** Answers {statusMsg, isSuccess}. */
    public void sendMapResponse(ApiRequestParams params, String statusMsg, boolean isSuccess) throws Exception {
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
        SelectQuery countQuery = (SelectQuery) sq.clone();
        for (Object c : new ArrayList(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn((Column) c);
        }
        countQuery.addSelectColumn(keyColumn);
        countQuery.setDistinct(true);
        setPage(sq, params, map, countRows(countQuery, conn));
        if (sortColumn != null) {
            sq.addSortColumn(new SortColumn(sortColumn, ascending));
        }
    }

    /**
     * Adds the count column to the query, grouped by the query's other columns, limits it to the
     * grid's page and puts the number of rows (records) and of pages (total) in the map. The grid's
     * sort column (sidx, a column of the table) orders the rows, ascending unless the grid asks
     * for "desc" (or, with no order given, as ascending says).
     */
    public void addPagingContextDetails(SelectQuery sq, String tableName, JQGridRequestParams params, Map map, Column countColumn, boolean ascending) throws Exception {
        List groupBy = new ArrayList(sq.getSelectColumns());
        if (countColumn != null) {
            for (Object c : groupBy) {
                sq.addGroupByColumn((Column) c);
            }
            sq.addSelectColumn(countColumn);
        }
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            setPage(sq, params, map, countRows(sq, conn));
        } finally {
            NCMServerUtil.closeConnection(conn);
        }
        String sortColumn = params.ctx.sortColumn;
        if (sortColumn != null && sortColumn.trim().length() > 0) {
            boolean asc = params.ctx.sortOrder == null ? ascending : !"desc".equalsIgnoreCase(params.ctx.sortOrder);
            sq.addSortColumn(new SortColumn(new Column(tableName, sortColumn.trim()), asc));
        }
    }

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

    private void setPage(SelectQuery sq, JQGridRequestParams params, Map map, int records) {
        int rows = params.ctx.rowsPerPage;
        int pages = (records + rows - 1) / rows;
        map.put("records", records);
        map.put("total", pages);
        sq.setRange(new Range((params.ctx.pageNumber - 1) * rows + 1, rows));
    }

    // ------------------------------------------------------------------ access

    /** Whether any of the resources is not assigned to the user. */
    public boolean isResourceAccessRestricted(List resourceIds, Long userId) throws Exception {
        Map available = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(userId);
        for (Object id : resourceIds) {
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
        return "true".equalsIgnoreCase(SystemProperties.getInstance().get("ncm.tftpscp.restricted"));
    }

    /** Whether the server holds prepopulated demonstration data (setting ncm.prepopulation). */
    public boolean isPrepopulation() {
        return "true".equalsIgnoreCase(SystemProperties.getInstance().get("ncm.prepopulation"));
    }

    /** Records whether the SCP server is to run (scp_server_status startscp or stopscp). */
    public void setScpServerStatus(boolean start) throws Exception {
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
        return serviceName;
    }

    /** {isSuccess: false, statusMsg} when a value holds script or markup, else {isSuccess: true}. */
    public HashMap detectXSSVulnerability(String[] values, String message) {
        HashMap map = new HashMap();
        map.put("isSuccess", true);
        for (String value : values) {
            if (value != null && XSS.matcher(value).find()) {
                LOGGER.log(Level.WARNING, message + ": " + value);
                map.put("isSuccess", false);
                map.put("statusMsg", message);
                break;
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ look-ups

    public Long getResourceFromIP(String ipAddress) throws Exception {
        return NCMTopoUtil.getInstance().getResourceId(ipAddress);
    }

    /** The devices that have an SNMP credential profile. */
    public long[] getDevicesWithAssociatedSNMPProfile() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMProtocol"));
        sq.addSelectColumn(new Column("NCMCredentialValue", "RESOURCEID"));
        sq.addJoin(new com.adventnet.ds.query.Join("NCMProtocol", "NCMCredentialValue", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.addJoin(new com.adventnet.ds.query.Join("NCMCredentialValue", "NCMCredentialProfileValue", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMProtocol", "PROTOCOLNAME"), "SNMP", QueryConstants.EQUAL));
        sq.setDistinct(true);
        List ids = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                ids.add(ds.getValue(1));
            }
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return tolongArray(ids);
    }

    /** The names among the given ones that are device templates already. */
    public ArrayList<String> getListOfExistingDeviceTemplates(Object[] names) throws Exception {
        DataObject dobj = persistence().get("NCMDeviceTemplate", new Criteria(new Column("NCMDeviceTemplate", "TEMPLATENAME"), names, QueryConstants.IN));
        ArrayList<String> list = new ArrayList<String>();
        for (Iterator it = dobj.getRows("NCMDeviceTemplate"); it.hasNext(); ) {
            list.add((String) ((Row) it.next()).get("TEMPLATENAME"));
        }
        return list;
    }

    /** The tag (NCMTag) that scopes the user's objects; users have none in this server. */
    public Long getTagIdforUser(Long loginId) {
        return null;
    }

    /** Tags the object: a row of the tag table with the tag and the object's id. */
    public void addTagtoObject(Long tagId, Long objectId, String tagTable, String objectColumn) throws Exception {
        Row row = new Row(tagTable);
        row.set("TAG_ID", tagId);
        row.set(objectColumn, objectId);
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        persistence().add(dobj);
    }

    /**
     * Stores the key pair of the module's purpose (FVD, DUMP_FILE_DIGITAL_SIGN) as the settings
     * securitykey.MODULE.PURPOSE.PUBLIC_KEY and .PRIVATE_KEY.
     */
    public void updateSecurityKeyProperties(String publicKey, String privateKey, String module, String purpose) throws Exception {
        String prefix = "securitykey." + module + "." + purpose + ".";
        NCMClientPropsUtil.getInstance().updateClientProperty(prefix + "PUBLIC_KEY", publicKey);
        NCMClientPropsUtil.getInstance().updateClientProperty(prefix + "PRIVATE_KEY", privateKey);
    }

    /** The key pair of the module's purpose: PUBLIC_KEY and PRIVATE_KEY. */
    public HashMap getSecurityKeyDetails(String module, String purpose) {
        String prefix = "securitykey." + module + "." + purpose + ".";
        HashMap map = new HashMap();
        map.put("PUBLIC_KEY", NCMClientPropsUtil.getInstance().getClientPropertyValue(prefix + "PUBLIC_KEY"));
        map.put("PRIVATE_KEY", NCMClientPropsUtil.getInstance().getClientPropertyValue(prefix + "PRIVATE_KEY"));
        return map;
    }

    /** The address that the file of the update record (device template, EOL or FVD data) is downloaded from. */
    public String getAcutalFileDownloadCreatorUrl(String type, String url, String recordId) {
        return url;
    }

    // ------------------------------------------------------------------ conversions

    public List<Long> getAsLongList(String commaSeparated) {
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

    public long[] tolongArray(List values) {
        long[] array = new long[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Number) values.get(i)).longValue();
        }
        return array;
    }

    public String getDateFromEpoch(long time) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
    }

    public Long getEpochValFromDate(String date) throws Exception {
        return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
    }

    public Date getDateBeforeorAfterNDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
