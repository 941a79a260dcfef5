package com.adventnet.ncm.devicemgmt;

import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ncm.start.TestServer;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Devices of the shipped device types for the tests, and the outcome of the jobs run on them. */
public final class DeviceJobs {

    private DeviceJobs() {
    }

    /**
     * Puts a device of the device type in behind the licence check and gives it its credentials
     * of the protocol on the credential page, as a user does (request names such as
     * TELNET_LOGINNAME): the device gets that protocol with the operations the product gives it.
     */
    public static long device(long id, String name, String deviceType, String protocol, String[] parameters, String[] values) throws Exception {
        TestServer.sql("INSERT INTO Resources (resourceid, resourcename, displaytype, simulated) SELECT ?, ?, personalityname, false FROM NCMPersonality "
                + "JOIN NCMDevicePersonality USING (personalityid) JOIN NCMDeviceTemplate USING (devicetemplateid) WHERE NCMDeviceTemplate.displayname = ?", id, name, deviceType);
        TestServer.sql("INSERT INTO NCMResourcesInfo (resourceid, devicetemplateid) SELECT ?, devicetemplateid FROM NCMDeviceTemplate WHERE displayname = ?", id, deviceType);
        TestServer.sql("INSERT INTO NCMResourceStateHolder (resourceid, status) VALUES (?, 'READY')", id);
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid) VALUES (?)", id);
        // its primary interface on this machine
        TestServer.sql("INSERT INTO NEComponent (networkelementid, resourceid) VALUES (?, ?)", id, id);
        TestServer.sql("INSERT INTO NEInterface (resourceid, neinterfaceaddressid, isprimary) VALUES (?, ?, true)", id, id);
        TestServer.sql("INSERT INTO IPv4Address (addressid, address) VALUES (?, '127.0.0.1')", id);
        StringBuilder form = new StringBuilder("RESOURCEID_LIST=" + id + "&protocolCombinationList=" + protocol);
        for (int i = 0; i < parameters.length; i++) {
            form.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
        }
        TestServer.post("/NCMCredentialView.ve", form.toString());
        return id;
    }

    /** The device's connection rows (ConnectionSpec, its SNMP part and its address on this machine), named by the device. */
    public static void connection(long id, String name) throws Exception {
        TestServer.sql("INSERT INTO ResourceConnection (connectionspecid, resourceid) VALUES (?, ?)", name, id);
        TestServer.sql("INSERT INTO ConnectionSpec (connectionid) VALUES (?)", name);
        TestServer.sql("INSERT INTO SnmpConnectionSpec (connectionid) VALUES (?)", name);
        TestServer.sql("INSERT INTO IPParameters (remotehost, transportparamsid) VALUES ('127.0.0.1', ?)", name);
    }

    public static Object value(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** The latest stored configuration of the file type ("" when there is none). */
    public static String stored(long id, String fileType) {
        try {
            return new String(VersionUtils.getInstance().getFileContents(id, fileType), "UTF-8").replace("\r\n", "\n");
        } catch (Exception e) {
            return "";
        }
    }

    public static Long latestVersion(long id) throws Exception {
        return (Long) value("SELECT max(cv.version_id) FROM NCMResourceConfigFile r JOIN NCMConfigFile f ON f.file_id = r.file_id "
                + "JOIN NCMConfigFileVersion cv ON cv.file_id = f.file_id WHERE r.resourceid = ? AND f.file_type = 'Running'", id);
    }

    /** The device's last audited operation and its outcome, such as "Backup SUCCESS". */
    public static String lastAudit(long id) throws Exception {
        return (String) value("SELECT operationname || ' ' || operationstatus FROM NCMOperationAudit WHERE resourceid = ? ORDER BY operation_audit_id DESC LIMIT 1", id);
    }

    /** GETs a page or action of the UI as the signed-in admin. */
    public static void signedIn(String path) throws Exception {
        TestServer.get(path);
    }

    /** Asks for the job as the UI does and waits until each device's audit tells how it ended; gives the last device's. */
    public static String job(String path, long... ids) throws Exception {
        long[] before = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = (Long) value("SELECT count(*) FROM NCMOperationAudit WHERE resourceid = ?", ids[i]);
        }
        signedIn(path);
        long deadline = System.currentTimeMillis() + 60000;
        for (int i = 0; i < ids.length; i++) {
            while ((Long) value("SELECT count(*) FROM NCMOperationAudit WHERE resourceid = ?", ids[i]) == before[i]) {
                assertTrue("no outcome of " + path, System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
            // the audit and the operation's state each commit on their own
            for (long settled = System.currentTimeMillis() + 10000; "INPROGRESS".equals(value("SELECT operationstatus FROM NCMOperationStateHolder WHERE resourceid = ?", ids[i]))
                    && System.currentTimeMillis() < settled;) {
                Thread.sleep(200);
            }
        }
        // the stored versions commit with the operation's transaction, which ends after them: wait until no transaction is open
        for (long settled = System.currentTimeMillis() + 10000; (Long) value("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database() "
                + "AND pid <> pg_backend_pid() AND state <> 'idle'") > 0 && System.currentTimeMillis() < settled;) {
            Thread.sleep(100);
        }
        return lastAudit(ids[ids.length - 1]);
    }

    /** Backup now of the devices, from the inventory. */
    public static String backupNow(long... ids) throws Exception {
        StringBuilder query = new StringBuilder();
        for (long id : ids) {
            query.append(query.length() == 0 ? "?" : "&").append("RESOURCEID=").append(id);
        }
        return job("/NCMConfigUploadAction.do" + query, ids);
    }
}
