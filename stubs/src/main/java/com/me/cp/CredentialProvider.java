// Stand-in for the password manager client. It keeps the settings and the sync schedule it is
// given, but no password manager server is reachable from it: connection tests fail and every
// request to the server ends in a PAMAPIException.
package com.me.cp;

import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.util.HashMap;
import java.util.List;

public class CredentialProvider {

    private static final CredentialProvider INSTANCE = new CredentialProvider();

    private CPSettings settings;
    private CPSchedule schedule = new CPSchedule("CPSyncSchedule");
    private PAMTestConnectionResult lastConnectionStatus;

    public static CredentialProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void configurePAMSettings(CPSettings settings) {
        this.settings = settings;
        this.lastConnectionStatus = null;
    }

    public synchronized boolean isPAMConfigured() {
        return settings != null;
    }

    public synchronized CPSettings getPAMSettings() throws PAMAPIException {
        if (settings == null) {
            throw new PAMAPIException("Password manager settings are not configured");
        }
        return settings;
    }

    public synchronized void deletePAMSettings(boolean deleteResources) throws PAMAPIException {
        settings = null;
        lastConnectionStatus = null;
    }

    public synchronized void updatePAMStatus(Boolean enabled) throws PAMAPIException {
        getPAMSettings().setEnabled(enabled);
    }

    public boolean isTokenGenerated() {
        return false;
    }

    public synchronized PAMTestConnectionResult testPAMConnection() throws PAMAPIException {
        getPAMSettings();
        lastConnectionStatus = new PAMTestConnectionResult(false, false);
        return lastConnectionStatus;
    }

    public PAMTestConnectionResult testConnection(String serviceName, HashMap params) {
        return new PAMTestConnectionResult(false, false);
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

    private static PAMAPIException unreachable() {
        return new PAMAPIException("The password manager server is not reachable");
    }
}
