/*
 * Replaces the stored firmware vulnerability data with the dump kept in the SQL data folder, then
 * rechecks devices against the new data. run() sets the status to INPROGRESS, decrypts FVDATA.dat
 * to FVDATA.zip, unzips it, requires FVDATA.sql, and clears the old dump from the database before
 * loading the new one. After a successful load it can forward the tables to probes, and it reruns
 * the firmware vulnerability check. Whatever the outcome, it cleans the temp dir, writes a user
 * audit, stores the final status and can notify all admins.
 */
package com.adventnet.ncm.util;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * Decrypts and unzips the vulnerability dump, replaces the existing
 * vulnerability data with it and rechecks firmware vulnerabilities
 *
 */
class NCMFirmVulnDataUpdateTask implements Runnable {

    /**
     * When true, admins get a push notification with the final status, except on a valid
     * installation whose server role is 2.
     */
    boolean updateClient;
    /**
     * When true, a successful load on a valid installation with server role 1 also queues the data
     * for probes.
     */
    boolean sendToProbes;
    String userName;
    String ipAddress;
    private static final Logger LOGGER = Logger.getLogger(NCMFirmVulnDataUpdateTask.class.getName());

    public NCMFirmVulnDataUpdateTask(boolean updateClient, boolean sendToProbes, String userName, String ip) {
        this.updateClient = updateClient;
        this.sendToProbes = sendToProbes;
        this.userName = userName;
        this.ipAddress = ip;
    }

    @Override
    public void run() {
        String resultStatus;
        // Stays -1 whenever a step fails before the size is read.
        Long fileSize = -1L;
        try {
            LOGGER.log(Level.SEVERE, "####NCMFirmVulnDataUpdateTask Importing data");
            // -1.0 is passed with INPROGRESS here; the same value is passed again with the final
            // status at the end of run.
            NCMFVDBSyncHandler.getInstance().updateLastOperationDet(-1.0, "INPROGRESS");

            String toSaveDir = NCMFirmwareVulConstants.SQLDATAFOLDERPATH;
            String encryptedFileLocWithName = toSaveDir + File.separator + "FVDATA.dat";
            // Derives the zip name from the .dat name, so FVDATA.dat becomes FVDATA.zip in the
            // same folder.
            String zipFilePath = toSaveDir + File.separator + new File(encryptedFileLocWithName).getName().replace(".dat", ".zip");

            boolean isSuccessfullyDecrytpted = NCMClientUtil.crypto(Cipher.DECRYPT_MODE, new File(encryptedFileLocWithName), new File(zipFilePath));

            if (!isSuccessfullyDecrytpted ) {
                LOGGER.log(Level.SEVERE, "Error in decrypt .dat file ==> ");
                throw new Exception("NCMFirmVulnDataUpdateTask Exception:::Exception while decrypting the dat file");
            }

            resultStatus = NCMFVDBSyncHandler.getInstance().unZipSqlFiles(zipFilePath, toSaveDir);
            if (resultStatus.equals("FAILURE")) {
                LOGGER.log(Level.SEVERE, "EXCEPTION WHILE UNZIPPING!!!");
                throw new Exception("NCMFirmVulnDataUpdateTask Exception:::Exception while unzipping");
            }

            // The unzipped dump is expected under the same base name, so FVDATA.zip becomes
            // FVDATA.sql.
            String sqlFileLocWithName = toSaveDir + File.separator + new File(zipFilePath).getName().replace(".zip", ".sql");

            File sqlFile = new File(sqlFileLocWithName);
            if (!sqlFile.exists()) {
                LOGGER.log(Level.SEVERE, "VULNERABILITY DUMP FILE NOT FOUND!!!");
                throw new Exception("NCMFirmVulnDataUpdateTask Exception:::Vulnerability File not found");
            }

            // The old dump is deleted only after the new SQL file is confirmed to exist, so a
            // failed decrypt or unzip leaves the current data in place.
            NCMFirmwareVulnerabilityUtil.getInstance().deleteVulDumpFromDb();
            resultStatus = NCMFVDBSyncHandler.getInstance().updateDbTask(sqlFileLocWithName);
            // Any status other than SUCCESS, with no exception, skips the probe send and the
            // recheck, but that status is still used for the audit and the final status.
            if (resultStatus.equals("SUCCESS")) {
                if(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1 && sendToProbes) {
                    HashMap infoMap = new HashMap();
                    infoMap.put("userName", userName);
                    infoMap.put("ipAddress", ipAddress);
                    NCMFirmVulnImportDataUtil.getInstance().sendVulnDumpToProbe(infoMap);
                }
                // The recheck runs after the probe send has been queued.
                NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(null, true, 50L);
            }
            // The encrypted file's size in kilobytes is what the success audit reports; 2,048,000
            // bytes gives 2000.
            fileSize = Files.size(Paths.get(encryptedFileLocWithName)) / 1024L;
        } catch (Exception e) {
            resultStatus = "FAILURE";
            LOGGER.log(Level.SEVERE, "EXCEPTION OCCURED WHILE UPDATING VULNERABILITY DUMP!!!"+e);
            e.printStackTrace();
        }
        finally {
            // The temp dir is cleaned whether the import succeeded or failed.
            NCMFirmwareVulnerabilityUtil.getInstance().cleanupTempDir();
        }
        try {
            String auditMsg;
            // Only an exact SUCCESS status gets the message with the size; every other status gets
            // the failure message.
            if(resultStatus.equals("SUCCESS")){
                auditMsg = I18N.getMsg("ncm.firmvuln.vuln.import.audit", fileSize);
            }else{
                auditMsg = I18N.getMsg("ncm.firmvuln.vuln.import.audit.fail");
            }
            ImportUsersUtil.userAudit(userName, "N/A", ipAddress, "", auditMsg);
        }catch (Exception e){
            e.printStackTrace();
        }


        NCMFVDBSyncHandler.getInstance().updateLastOperationDet(-1.0, resultStatus);
        // The push notification needs updateClient to be true, and it is not sent on a valid
        // installation whose server role is 2.
        if(updateClient && !(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() ==2)) {
            HashMap jsonString = new HashMap();
            jsonString.put("updatedTime", RESTApiQueryUtil.getInstance().getDateFromEpoch(System.currentTimeMillis()));
            jsonString.put("isSuccess", resultStatus.equals("SUCCESS"));
            jsonString.put("status", resultStatus);
            NCMPushNotificationUtil.getInstance().alertAllAdminsInstantly("updateImportVulDataProgress", jsonString);
        }

    }
}
