/*
 * Singleton helper for loading vulnerability dump data. It stores the decrypted public key used to
 * verify dump signatures and schedules manual-import or startup update tasks on the shared
 * scheduled executor. At startup it can refresh the key from a file, and it reports load status to
 * admins through push notifications. updateSecurityProps and isSignValid share the "FVD" /
 * "DUMP_FILE_DIGITAL_SIGN" labels, so a key stored by one is the key read by the other.
 * updateDumpData either schedules the startup load or, when none is due, records a leftover
 * in-progress or failed state as FAILURE.
 */
package com.adventnet.ncm.util;

import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.util.NCMFileSecurityUtil;
import com.adventnet.ncm.devicemgmt.firmwarevulnerability.NCMFirmVulnDataUpdateManualImport;
import com.adventnet.ncm.devicemgmt.firmwarevulnerability.NCMFirmVulnDataUpdateStartup;
import com.adventnet.ncm.devicemgmt.firmwarevulnerability.NCMFirmVulnEnterpriseManager;
import com.adventnet.ncm.devicemgmt.firmwarevulnerability.NCMFirmVulnFileDataUpdate;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class NCMFirmVulnImportDataUtil {

    private static final Logger         LOGGER  = Logger.getLogger(NCMFirmVulnImportDataUtil.class.getName());
    private static NCMFirmVulnImportDataUtil obj     = null;
    /**
     * Names of the tables that hold vulnerability data; getVulnDataTables returns this same
     * mutable set, so callers share it.
     */
    static HashSet<String>              vulnDataTables = new HashSet<>();
    static {
        vulnDataTables.add("NCMFVVULNERABILITYDETAILS");
        vulnDataTables.add("NCMFVCVETOREFLINKS");
        vulnDataTables.add("NCMFVREFERENCELINKS");
        vulnDataTables.add("NCMFVSeverityDetails");
        vulnDataTables.add("NCMCVETypeDetails");
        vulnDataTables.add("NCMCVETypeRel");
        vulnDataTables.add("NCMFVPRODUCTDetails");
        vulnDataTables.add("NCMFVAffectedCVE");
    }

    public static HashSet<String> getVulnDataTables() {
        return vulnDataTables;
    }

    private NCMFirmVulnImportDataUtil() {
    }

    public static NCMFirmVulnImportDataUtil getInstance() {
        if (obj == null) {
            obj = new NCMFirmVulnImportDataUtil();
        }
        return obj;
    }

    public void updateSecurityProps(HashMap<String, Object> notifyMap) {
        HashMap map = (HashMap) notifyMap.get("DataObject");
        String publicKeyEnc = String.valueOf(map.get("publicKey"));
        // String.valueOf turns a missing key into the text "null", which is why that text is
        // rejected along with the empty string.
        if (publicKeyEnc != null && !publicKeyEnc.equals("") && !publicKeyEnc.equals("null")) {
            RESTApiQueryUtil.getInstance().updateSecurityKeyProperties(NCMClientUtil.decrypt(publicKeyEnc), "NA", "FVD", "DUMP_FILE_DIGITAL_SIGN");
        }
    }

    public void updateVulnDataToDB(String userName, String ip) {
        NCMFirmVulnFileDataUpdate fvdUpdator = new NCMFirmVulnDataUpdateManualImport(userName, ip);
        // The manual import runs on the executor after 50 ms, so this method returns before the
        // data is loaded.
        NCMClientUtil.getInstance().getScheduledExecutor().schedule(fvdUpdator, 50, TimeUnit.MILLISECONDS);
    }

    public void deleteBundledData() {
        File bundledVulData = new File(NCMFirmwareVulConstants.VULDATAFILELOC);
        if (bundledVulData.exists()) {
            bundledVulData.delete();
        }
    }

    public void updateDumpData() {
        String updatePublicKey = SystemProperties.getInstance().get("updateFirmVulnPublicKey");
        // The key refresh runs only when the property is exactly "true".
        if (updatePublicKey != null && updatePublicKey.equals("true")) {
            try {
                boolean isSucess = NCMFirmwareVulnerabilityUtil.getInstance().updatePublicKeyFromFile();
                if (isSucess) {
                    // The flag and the encrypted key file are cleared only after a successful
                    // refresh, so a failed attempt is retried at the next call.
                    SystemProperties.getInstance().put("updateFirmVulnPublicKey", "false");
                    String publicKeyFileEncPath = NCMServerUtil.SERVER_HOME + File.separator + "conf" + File.separator + "ncm" + File.separator + "publicKey.dat";
                    File publicKeyEncFile = new File(publicKeyFileEncPath);
                    if (publicKeyEncFile.exists()) {
                        publicKeyEncFile.delete();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The dump is loaded only when this property parses as true; a missing property counts as
        // false.
        boolean loadDump = Boolean.parseBoolean(SystemProperties.getInstance().get("loadFirmVulnDumpData", "false"));
        if (loadDump) {
            // The state is set to INPROGRESS before the startup task is scheduled, 120000 ms (two
            // minutes) later.
            NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState("INPROGRESS");
            NCMFirmVulnFileDataUpdate fvdUpdator = new NCMFirmVulnDataUpdateStartup("System", "localhost");
            NCMClientUtil.getInstance().getScheduledExecutor().schedule(fvdUpdator, 120000, TimeUnit.MILLISECONDS);
        }
        else {
            // With no dump to load, a sync left in progress or a last status of FAILURE is
            // recorded as FAILURE with -1.0. A valid NCMEE installation with server role 2 also
            // sends a data request to central.
            if (NCMFirmwareVulnerabilityUtil.getInstance().isSyncProgress() || NCMFirmwareVulnerabilityUtil.getInstance().getLastOperationStatus().equals("FAILURE")) {
                NCMFirmwareVulnerabilityUtil.getInstance().updateOperationStatus(-1.0, "FAILURE");
                if (NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2) {
                    NCMFirmVulnEnterpriseManager.getInstance().notifyDataRequestToCentral();
                }
            }
            NCMFirmwareVulnerabilityUtil.getInstance().cleanupDataFolder();
        }
    }

    /**
     * Verifies the file against the public key stored under the FVD labels; any exception,
     * including missing key details, yields false.
     */
    public boolean isSignValid(File fileName, String digitalSign) {
        boolean isSuccess;
        try {
            HashMap securityKeyDetails = RESTApiQueryUtil.getInstance().getSecurityKeyDetails("FVD", "DUMP_FILE_DIGITAL_SIGN");
            isSuccess = NCMFileSecurityUtil.getInstance().verifySignature(fileName, String.valueOf(securityKeyDetails.get("PUBLIC_KEY")), digitalSign);
        }
        catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void updateDumpLoadingStatusToUI(String status, boolean showMsg) {
        // Nothing is pushed on a valid NCMEE installation whose server role is 2.
        if (!(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2)) {
            HashMap jsonString = new HashMap<>();
            jsonString.put("updatedTime", RESTApiQueryUtil.getInstance().getDateFromEpoch(System.currentTimeMillis()));
            // isSuccess is true only for the exact status "SUCCESS".
            jsonString.put("isSuccess", status.equals("SUCCESS"));
            jsonString.put("status", status);
            jsonString.put("showMsg", showMsg);
            NCMPushNotificationUtil.getInstance().alertAllAdminsInstantly("updateImportVulDataProgress", jsonString);
        }
    }

}
