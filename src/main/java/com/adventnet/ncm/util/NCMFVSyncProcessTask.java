/*
 * Runnable that performs one full vulnerability sync. It runs the database sync through
 * NCMFVDBSyncHandler, then optionally updates the vendor list, then refreshes the CVE fix cache.
 * Next it may recheck device firmware, pushes the result to admins and writes a user audit entry.
 * The finally block always cleans the data folder and records the final status, which stays
 * FAILURE unless the handler reported one.
 */
package com.adventnet.ncm.util;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;

class NCMFVSyncProcessTask implements Runnable {

    boolean doVendorUpdate;
    boolean isSchedule;
    String userName;
    String ipAddress;

    NCMFVSyncProcessTask(String userName, String ipAddress, boolean doVendorUpdate, boolean isSchedule) {
        this.userName = userName;
        this.ipAddress = ipAddress;
        this.doVendorUpdate = doVendorUpdate;
        this.isSchedule = isSchedule;
    }

    @Override
    public void run() {
        // Stays FAILURE if initiateSyncProcess throws or returns no syncStatus entry.
        String syncStatus = "FAILURE";
        try {
            HashMap details = NCMFVDBSyncHandler.getInstance().initiateSyncProcess();
            if (details.containsKey("syncStatus")) {
                syncStatus = String.valueOf(details.get("syncStatus"));
            }

            if (doVendorUpdate) {
                try {
                    // A vendor update failure is logged and does not stop the rest of the sync.
                    NCMSupportedVendorsCreatorSyncUtil.getInstance().updateDBVendorListFromCreator();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            NCMFVResourceProcess.getInstance().syncCveFixData();
            /**
             * Step-1 If fv data is updated then check all device vul against db.
             * Step-2 Update the sync json into ui.
             * Step-3 Add user audit.
             */
            // 1
            if (details.containsKey("toCheckFV") && (Boolean) details.get("toCheckFV") && !(NmsUtil.getServerRole() == 1 && NCMEEUtil.getInstance().isValidInstallation())) {
                // The recheck runs only when the handler set toCheckFV to true, and never on a
                // valid NCMEE installation with server role 1.
                checkFirmwareVulAndUpdateDB();
            }
            // 2
            HashMap jsonString = (HashMap) details.get("jsonString");
            jsonString.put("showMsg", true);
            // Scheduled runs send the update with showMsg false, so admins get no message for
            // them.
            if (isSchedule) {
                jsonString.put("showMsg", false);
            }
            if (!NCMFirmwareVulnerabilityUtil.getInstance().isSyncProgress() && !(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2)) {
                NCMPushNotificationUtil.getInstance().alertAllAdminsInstantly("updateFirmwareVulSyncStatus", jsonString);
            }
            // 3
            try {
                ImportUsersUtil.userAudit(userName, "N/A", ipAddress, "", I18N.getMsg("ncm.firmvuln.vuln.sync.audit", new Object[0]));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on success and on failure, so the data folder is cleaned and the status
            // recorded even after an exception.
            NCMFirmwareVulnerabilityUtil.getInstance().cleanupDataFolder();
            NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState(syncStatus);
        }
    }

    private void checkFirmwareVulAndUpdateDB() {
        Long[] resourceIdArray = null;
        // The check is called with a null array, not a list of specific resource IDs.
        NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(resourceIdArray);
    }

}
