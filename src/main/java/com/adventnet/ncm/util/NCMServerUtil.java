/*
 * Static helpers used across the server, most of which query one table through the shared
 * persistence from NCMLookupUtil with a single equality criterion. They read the first matching
 * row and return null, -1 or an empty string when nothing matches, and pass persistence failures
 * on to the caller. The close helpers ignore null and swallow exceptions, so finally blocks can
 * call them one after another without one failure skipping the rest. getCVModelUsingSQ bypasses
 * persistence and runs the query on a JDBC connection from RelationalAPI.
 */
package com.adventnet.ncm.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.Closeable;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Server-side helpers: the server home and addresses, the TFTP/SCP/syslog settings of
 * NCMUserInput, resource, protocol and schedule look-ups, and closing of JDBC resources.
 */
public class NCMServerUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMServerUtil.class.getName());

    /**
     * Computed once at class load; when server.home is unset it resolves "." against the process's
     * working directory.
     */
    public static final String SERVER_HOME = new File(System.getProperty("server.home", ".")).getAbsolutePath();

    /** A demonstration installation (-Dncm.demo=true) keeps the device-changing operations off. */
    public static final boolean IS_DEMO = Boolean.getBoolean("ncm.demo");

    /**
     * Each call goes through the NCMLookupUtil singleton, which looks the bean up on first use and
     * then returns the cached one.
     */
    private static Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * Builds a single-column equality test; getPersonalityID and getLastBackupTime combine two of
     * these with or/and.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    // ------------------------------------------------------------------ closing

    public static void closeConnection(Connection conn) {
        // A null argument is skipped, and a failing close is logged at FINE only, so it cannot
        // hide an exception already thrown in the caller's try block.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while closing the connection", e);
        }
    }

    public static void closeDataSet(DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while closing the data set", e);
        }
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while closing the result set", e);
        }
    }

    public static void closeStatement(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while closing the statement", e);
        }
    }

    public static void closePreparedStatement(PreparedStatement st) {
        // A PreparedStatement is a Statement, so the generic close applies unchanged.
        closeStatement(st);
    }

    public static void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while closing the stream", e);
        }
    }

    // ------------------------------------------------------------------ server and settings

    public static String getServerIPAddress() {
        try {
            // getLocalHost fails when the host name cannot be resolved; the loopback address is
            // returned instead, so the result is never null.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /** The IPv4 addresses of this machine's network interfaces. */
    public static ArrayList getAllServerIPAddress() {
        // IPv6 addresses are skipped but loopback ones are not filtered out; if listing fails
        // partway, the addresses gathered so far are still returned.
        ArrayList list = new ArrayList();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof java.net.Inet4Address) {
                        list.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to list the server addresses", e);
        }
        return list;
    }

    /** The server address that the device reaches through NAT, or null when none is set. */
    public static String getServerNATIP(Long resourceId) throws Exception {
        DataObject dobj = persistence().get("NCMResourceToServerNATIP", eq("NCMResourceToServerNATIP", "RESOURCEID", resourceId));
        // Only the first row's value is used if several rows match the resource.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("NCMResourceToServerNATIP", "SERVERNATIP");
    }

    public static String reverseDns(String ipAddress) {
        try {
            // getCanonicalHostName returns the address text itself when no name is found, and a
            // resolution failure returns the input, so the caller always gets a string back.
            return InetAddress.getByName(ipAddress).getCanonicalHostName();
        } catch (Exception e) {
            return ipAddress;
        }
    }

    public static boolean isHostAlive(String ipAddress) {
        try {
            // Waits at most 3000 ms, and any exception counts as not alive.
            return InetAddress.getByName(ipAddress).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLogLevel() {
        // Reads the root logger; when no level is set on it, INFO is reported.
        Level level = Logger.getLogger("").getLevel();
        return level == null ? Level.INFO.getName() : level.getName();
    }

    /** The applied TFTP, SCP and syslog settings (PROPERTYNAME, PROPERTYVALUE). */
    public static DataObject getNCMUserInput() throws Exception {
        return persistence().get("NCMUserInput", (Criteria) null);
    }

    /** The TFTP, SCP and syslog settings saved for the next start. */
    public static DataObject getTempNCMUserInput() throws Exception {
        return persistence().get("NCMTftpScpSyslogIpAddress", (Criteria) null);
    }

    /**
     * Both property tables hold name/value rows in PROPERTYNAME and PROPERTYVALUE, and a name with
     * no row gives null.
     */
    private static String getProperty(String table, String name) throws Exception {
        DataObject dobj = persistence().get(table, eq(table, "PROPERTYNAME", name));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue(table, "PROPERTYVALUE");
    }

    public static String getSyslogServerAdd() throws Exception {
        return getProperty("NCMUserInput", "syslog_server_address");
    }

    public static String getSCPServerAdd() throws Exception {
        return getProperty("NCMUserInput", "scp_server_address");
    }

    public static String getTempTFTPAdd() throws Exception {
        return getProperty("NCMTftpScpSyslogIpAddress", "tftp_server_address");
    }

    public static String getTempSyslogServerAdd() throws Exception {
        return getProperty("NCMTftpScpSyslogIpAddress", "syslog_server_address");
    }

    public static String getTempSCPServerAdd() throws Exception {
        return getProperty("NCMTftpScpSyslogIpAddress", "scp_server_address");
    }

    /** The account that devices use to copy files to the SCP server of this server. */
    public static String getSCPUserName() {
        return SystemProperties.getInstance().get("ncm.scp.username");
    }

    public static String getSCPPassword() {
        return SystemProperties.getInstance().get("ncm.scp.password");
    }

    public static DataObject getParallelOperationCountDO() throws Exception {
        return persistence().get("ServiceProperties", (Criteria) null);
    }

    // ------------------------------------------------------------------ resources and protocols

    /** The personality (device type) of the resource, or null. */
    public static String getPersonality(Long resourceId) throws Exception {
        DataObject dobj = persistence().get("Resources", eq("Resources", "RESOURCEID", resourceId));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("Resources", "DISPLAYTYPE");
    }

    public static Long getPersonalityID(String personalityName) throws Exception {
        // Matches either the internal name or the display name; if the two match different rows,
        // the first row returned wins.
        Criteria cri = eq("NCMPersonality", "PERSONALITYNAME", personalityName).or(eq("NCMPersonality", "DISPLAYNAME", personalityName));
        DataObject dobj = persistence().get("NCMPersonality", cri);
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("NCMPersonality", "PERSONALITYID");
    }

    public static DataObject getResourceModelDetails(long resourceId) throws Exception {
        return persistence().get("NCMResource", eq("NCMResource", "RESOURCEID", Long.valueOf(resourceId)));
    }

    /** The time of the resource's last backup, -1 when it has none. */
    public static long getLastBackupTime(Long resourceId) throws Exception {
        // Both conditions must hold, so a resource with only non-backup operation rows yields no
        // row and therefore -1, and so does a row whose time column is null.
        Criteria cri = eq("NCMOperationStateHolder", "RESOURCEID", resourceId).and(eq("NCMOperationStateHolder", "OPERATIONTYPE", "Backup"));
        DataObject dobj = persistence().get("NCMOperationStateHolder", cri);
        Object time = dobj.isEmpty() ? null : dobj.getFirstValue("NCMOperationStateHolder", "LASTBACKUPOPERATIONTIME");
        return time == null ? -1 : ((Number) time).longValue();
    }

    /** The number of devices whose last backup ended with the status (SUCCESS, FAILURE). */
    public static long getBackupCount(String status) throws Exception {
        DataObject dobj = persistence().get("NCMBackupStateHolder", eq("NCMBackupStateHolder", "BACKUP_STATUS", status));
        // The count is the number of rows that match the status value exactly.
        return dobj.size("NCMBackupStateHolder");
    }

    public static Long getProtocolId(String protocolName) throws Exception {
        DataObject dobj = persistence().get("NCMProtocol", eq("NCMProtocol", "PROTOCOLNAME", protocolName));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("NCMProtocol", "PROTOCOLID");
    }

    public static String getProtocolName(Long protocolId) throws Exception {
        DataObject dobj = persistence().get("NCMProtocol", eq("NCMProtocol", "PROTOCOLID", protocolId));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("NCMProtocol", "PROTOCOLNAME");
    }

    /** The management protocols (NCMProtocol rows) of the resources. */
    public static DataObject getProtocolDetailsForResource(long[] resourceIds) throws Exception {
        // Boxed into Long objects so the array can serve as the value of the IN criterion.
        Long[] ids = new Long[resourceIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(resourceIds[i]);
        }
        SelectQuery sq = new SelectQueryImpl(new Table("NCMProtocol"));
        sq.addSelectColumn(new Column("NCMProtocol", "*"));
        // Joins NCMProtocol.PROTOCOLID to MANAGEMENTPROTOCOLID, then the combination's
        // DEVICEPROTOCOLID to the resource's. Both are inner joins, so a resource without a
        // matching combination adds no rows.
        sq.addJoin(new Join("NCMProtocol", "NCMProtocolCombination", new String[]{"PROTOCOLID"}, new String[]{"MANAGEMENTPROTOCOLID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMProtocolCombination", "NCMResourcesProtocol", new String[]{"DEVICEPROTOCOLID"}, new String[]{"DEVICEPROTOCOLID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMResourcesProtocol", "RESOURCEID"), ids, QueryConstants.IN));
        return persistence().get(sq);
    }

    /** The CLI login parameters (NCMCLILoginParams row) of the resource's personality, or null. */
    public static Row getCLILoginParams(Long resourceId) throws Exception {
        // Resolves the resource's personality name to its ID first, because the login parameters
        // are keyed by personality rather than by resource.
        Long personalityId = getPersonalityID(getPersonality(resourceId));
        DataObject dobj = persistence().get("NCMCLILoginParams", eq("NCMCLILoginParams", "PERSONALITYID", personalityId));
        return dobj.isEmpty() ? null : dobj.getFirstRow("NCMCLILoginParams");
    }

    /** The resource's credentials of the protocol, by name (TELNET_EnablePassword, ...). */
    public static HashMap getCLIEnableLoginParams(Long resourceId, String protocol) throws Exception {
        CVTableModel model = NCMCredentialUtil.getInstance().getCVTableModel(resourceId, getProtocolId(protocol));
        HashMap map = new HashMap();
        // The model's third column becomes the key and its sixth the value, and a null value is
        // stored as an empty string.
        for (int i = 0; i < model.getRowCount(); i++) {
            Object value = model.getValueAt(i, 5);
            map.put(model.getValueAt(i, 2), value == null ? "" : value);
        }
        return map;
    }

    /** The command of the CLI record. */
    public static String getCommandString(String recordId) throws Exception {
        DataObject dobj = persistence().get("CLICommand", eq("CLICommand", "RECORDID", recordId));
        // Returns an empty string rather than null when the record does not exist.
        return dobj.isEmpty() ? "" : (String) dobj.getFirstValue("CLICommand", "COMMAND");
    }

    /** The column conversions of the personality (Conversion, ConversionList, ColumnConversion). */
    public static DataObject getConversionDOFromCache(String personality) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Conversion"));
        sq.addSelectColumn(new Column("Conversion", "*"));
        sq.addSelectColumn(new Column("ConversionList", "*"));
        sq.addSelectColumn(new Column("ColumnConversion", "*"));
        // Left joins keep a conversion even when it has no ConversionList or ColumnConversion
        // rows.
        sq.addJoin(new Join("Conversion", "ConversionList", new String[]{"CONVERSIONID"}, new String[]{"CONVERSIONID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Conversion", "ColumnConversion", new String[]{"CONVERSIONID"}, new String[]{"CONVERSIONID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("Conversion", "PERSONALITYNAME", personality));
        return persistence().get(sq);
    }

    public static DataObject getCustomColumnDetails() throws Exception {
        return persistence().get("NCMCustomColumnDetails", (Criteria) null);
    }

    public static DataObject getResourceCustomColumnValues() throws Exception {
        return persistence().get("NCMResourceCustomColumn", (Criteria) null);
    }

    /** Runs the query and returns its rows, with the query's select columns as the columns. */
    public static CVTableModel getCVModelUsingSQ(String viewName, SelectQuery sq) throws Exception {
        Connection conn = null;
        DataSet ds = null;
        try {
            // DataSet columns are indexed from 1, so index i of the names and row arrays holds
            // column i + 1.
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            int count = ds.getColumnCount();
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = ds.getColumnName(i + 1);
            }
            // Every row is copied into memory before the data set is closed, so the model stays
            // usable after the finally block runs.
            List rows = new ArrayList();
            while (ds.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
            LOGGER.log(Level.FINEST, "{0}: {1} rows", new Object[]{viewName, rows.size()});
            return new CVTableModel(names, rows);
        } finally {
            // The data set is closed before the connection it reads from.
            closeDataSet(ds);
            closeConnection(conn);
        }
    }

    /** Sets the names and personalities of the selected resources (RESOURCE_NAMES, PERSONALITIES). */
    public static void setAttributesInRequest(long[] resourceIds, HttpServletRequest request) throws Exception {
        ArrayList names = new ArrayList();
        ArrayList personalities = new ArrayList();
        // One query per ID; a missing resource adds null to both lists, so position i of each list
        // stays aligned with resourceIds[i].
        for (long id : resourceIds) {
            DataObject dobj = persistence().get("Resources", eq("Resources", "RESOURCEID", Long.valueOf(id)));
            names.add(dobj.isEmpty() ? null : dobj.getFirstValue("Resources", "RESOURCENAME"));
            personalities.add(dobj.isEmpty() ? null : dobj.getFirstValue("Resources", "DISPLAYTYPE"));
        }
        request.setAttribute("RESOURCEID", resourceIds);
        request.setAttribute("RESOURCE_NAMES", names);
        request.setAttribute("PERSONALITIES", personalities);
    }

    // ------------------------------------------------------------------ operations

    /** The name under which the operation type is shown and its status is kept (Backup, Upload). */
    public static String getDisplayNameOfOperationType(String operationType) {
        // The type is returned unchanged.
        return operationType;
    }

    /** The operation name shown in the audit: its words apart, "CopyRunningToStartup" as "Copy Running To Startup". */
    public static String getDisplayNameOfOperationName(String operationName) {
        // Inserts a space wherever an uppercase letter follows a lowercase letter or digit:
        // "CopyRunningToStartup" becomes "Copy Running To Startup", while runs of capitals stay
        // together, so "TFTPUpload" is returned as it is.
        return operationName == null ? null : operationName.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }

    // ------------------------------------------------------------------ schedules

    public static String getScheduleName(Object scheduleId) throws Exception {
        DataObject dobj = persistence().get("Schedule", eq("Schedule", "SCHEDULE_ID", scheduleId));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("Schedule", "SCHEDULE_NAME");
    }

    public static String getScheduleTaskType(Object scheduleId) throws Exception {
        DataObject dobj = persistence().get("NCMSchedule", eq("NCMSchedule", "SCHEDULE_ID", scheduleId));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("NCMSchedule", "TASK_TYPE");
    }

    public static Long getScheduleCreatedLoginID(Object scheduleId) throws Exception {
        DataObject dobj = persistence().get("NCMSchedule", eq("NCMSchedule", "SCHEDULE_ID", scheduleId));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("NCMSchedule", "LOGIN_ID");
    }

    public static String getScheduleCreatedLoginName(Object scheduleId) throws Exception {
        // Two look-ups: the schedule's LOGIN_ID from NCMSchedule, then that login's NAME from
        // AaaLogin; null if either is missing.
        Long loginId = getScheduleCreatedLoginID(scheduleId);
        if (loginId == null) {
            return null;
        }
        DataObject dobj = persistence().get("AaaLogin", eq("AaaLogin", "LOGIN_ID", loginId));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("AaaLogin", "NAME");
    }

    // ------------------------------------------------------------------ conversions

    public static ArrayList getAsList(String[] resourceIds) {
        ArrayList list = new ArrayList();
        for (String id : resourceIds) {
            // Each entry is trimmed before parsing, so " 12" gives 12; a non-numeric entry throws
            // NumberFormatException, and a null entry throws NullPointerException.
            list.add(Long.valueOf(id.trim()));
        }
        return list;
    }

    public static Long[] convertToLongArray(List list) {
        Long[] array = new Long[list.size()];
        Iterator it = list.iterator();
        for (int i = 0; it.hasNext(); i++) {
            Object o = it.next();
            // Long elements are kept as they are, and others are parsed from their text, so
            // Integer 5 and "5" both become 5L; a null element throws NullPointerException.
            array[i] = o instanceof Long ? (Long) o : Long.valueOf(o.toString());
        }
        return array;
    }
}
