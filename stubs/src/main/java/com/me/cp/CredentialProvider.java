// Stand-in for the password manager client. It keeps the settings in table PAMSettings and the sync
// schedule it is given; a connection test opens a connection to the configured server and port. No
// password manager's API is spoken: every other request to the server ends in a PAMAPIException.
package com.me.cp;

import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMTestConnectionResult;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CredentialProvider {

    private static final CredentialProvider INSTANCE = new CredentialProvider();

    private CPSchedule schedule = new CPSchedule("CPSyncSchedule");
    private PAMTestConnectionResult lastConnectionStatus;

    public static CredentialProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void configurePAMSettings(CPSettings settings) throws Exception {
        DataAccess.delete("PAMSettings", (Criteria) null);
        Row row = new Row("PAMSettings");
        row.set("PROTOCOL", settings.getProtocol());
        row.set("SERVER_NAME", settings.getServerName());
        row.set("SERVER_PORT", settings.getServerPort());
        row.set("SERVICE_NAME", settings.getServiceName());
        row.set("ENABLED", settings.isEnabled());
        row.set("ADDITIONAL_DETAILS", new JSONArray(settings.getAdditionalDetailsList()).toString());
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        this.lastConnectionStatus = null;
    }

    public synchronized boolean isPAMConfigured() throws Exception {
        return !DataAccess.get("PAMSettings", (Criteria) null).isEmpty();
    }

    public synchronized CPSettings getPAMSettings() throws PAMAPIException {
        Row row = settingsRow();
        CPSettings settings = new CPSettings((Long) row.get("ID"), (String) row.get("PROTOCOL"), (String) row.get("SERVER_NAME"),
                (Integer) row.get("SERVER_PORT"), (String) row.get("SERVICE_NAME"), (Boolean) row.get("ENABLED"));
        for (Object detail : new JSONArray((String) row.get("ADDITIONAL_DETAILS")).toList()) {
            settings.addAdditionalDetails((HashMap) detail);
        }
        return settings;
    }

    public synchronized void deletePAMSettings(boolean deleteResources) throws PAMAPIException {
        try {
            DataAccess.delete("PAMSettings", (Criteria) null);
        } catch (Exception e) {
            throw new PAMAPIException(e.getMessage());
        }
        lastConnectionStatus = null;
    }

    public synchronized void updatePAMStatus(Boolean enabled) throws PAMAPIException {
        try {
            DataObject dobj = DataAccess.get("PAMSettings", (Criteria) null);
            Row row = settingsRow();
            row.set("ENABLED", enabled);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        } catch (PAMAPIException e) {
            throw e;
        } catch (Exception e) {
            throw new PAMAPIException(e.getMessage());
        }
    }

    public boolean isTokenGenerated() {
        return false;
    }

    /** Connects to the saved server and port. */
    public synchronized PAMTestConnectionResult testPAMConnection() throws PAMAPIException {
        CPSettings settings = getPAMSettings();
        lastConnectionStatus = new PAMTestConnectionResult(connects(settings.getServerName(), settings.getServerPort()), false);
        return lastConnectionStatus;
    }

    /** Connects to the server and port of the params (serverName, serverPort). */
    public PAMTestConnectionResult testConnection(String serviceName, HashMap params) {
        return new PAMTestConnectionResult(connects((String) params.get("serverName"), (Integer) params.get("serverPort")), false);
    }

    public synchronized PAMTestConnectionResult getLastConnectionStatus() {
        return lastConnectionStatus;
    }

    public GenTokenResponse regenerateToken() throws PAMAPIException {
        throw unreachable();
    }

    public List fetchSafeNames(HashMap params) throws PAMAPIException {
        throw unreachable();
    }

    public List<String> getUserNames(Long moid) throws PAMAPIException {
        throw unreachable();
    }

    public List<String> getUserNames(String dnsName) throws PAMAPIException {
        throw unreachable();
    }

    public void syncAllResources(String userName, String operation, String description) throws PAMAPIException {
        throw unreachable();
    }

    public synchronized CPSchedule getSchedule() {
        return schedule;
    }

    public synchronized void updateSchedule(CPSchedule schedule) {
        this.schedule = schedule;
    }

    public synchronized void disableSchedule() {
        schedule.setEnabled(false);
    }

    private static Row settingsRow() throws PAMAPIException {
        try {
            DataObject dobj = DataAccess.get("PAMSettings", (Criteria) null);
            if (!dobj.isEmpty()) {
                return dobj.getFirstRow("PAMSettings");
            }
        } catch (Exception e) {
            throw new PAMAPIException(e.getMessage());
        }
        throw new PAMAPIException("Password manager settings are not configured");
    }

    private static boolean connects(String serverName, Integer serverPort) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(serverName, serverPort), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static PAMAPIException unreachable() {
        return new PAMAPIException("The password manager server is not reachable");
    }
}
