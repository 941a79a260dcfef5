/*
 * Runs one firmware-vulnerability sync pass as a Runnable. It first returns if NCMFVDBSyncHandler
 * reports a database update in progress, then starts the sync and may refresh the supported-vendor
 * list. Next it reloads the CVE-fix rules through NCMFVResourceProcess, before any vulnerability
 * check that may run. It ends by deleting the temp SQL folder and pushing a status message to all
 * admins, with showMsg false for scheduled runs.
 */
package com.adventnet.ncm.util;

import com.adventnet.ncm.api.FileUtil;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;

class NCMFVSyncProcessTask implements Runnable{
    
    boolean doCreatorUpdate = true;
    boolean isSchedule=false;
    
    NCMFVSyncProcessTask(boolean doCreatorUpdate, boolean isSchedule)
    {
        this.doCreatorUpdate = doCreatorUpdate;
        this.isSchedule=isSchedule;
    }
    
    @Override
    public void run()
    {      
        try
        {
            if(NCMFVDBSyncHandler.getInstance().isFvDbUpdateInProgress())
            {
                return;
            }
            HashMap details = NCMFVDBSyncHandler.getInstance().initiateSyncProcess();
            // A failure in the vendor refresh is printed and swallowed, so the CVE-fix sync and
            // the rest of the pass still run.
            if(doCreatorUpdate)
            {
                try
                {
                    NCMSupportedVendorsCreatorSyncUtil.getInstance().updateDBVendorListFromCreator();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            NCMFVResourceProcess.getInstance().syncCveFixData();
            // The check runs only when initiateSyncProcess set toCheckFV to true and either the
            // server role is not 1 or NCMEEUtil reports an invalid installation. A missing key
            // skips the check instead of failing the cast.
            if(details.containsKey("toCheckFV") && (boolean)details.get("toCheckFV") && (NmsUtil.getServerRole() != 1 || !NCMEEUtil.getInstance().isValidInstallation()))
            {
                 checkFirmwareVulAndUpdateDB();
            }
            FileUtil.getInstance().deleteDir(NCMFirmwareVulConstants.SQLTEMPFOLDERPATH);
            // If details has no jsonString map, put throws and the catch below ends the pass
            // without a notification.
            HashMap jsonString = (HashMap)details.get("jsonString");
            jsonString.put("showMsg",true);
            if(isSchedule){
                jsonString.put("showMsg",false);
            }
            // Progress is checked a second time here, so no status is pushed while a database
            // update has started since the first check.
            if(!NCMFVDBSyncHandler.getInstance().isFvDbUpdateInProgress())
            {
                NCMPushNotificationUtil.getInstance().alertAllAdminsInstantly("updateFirmwareVulSyncStatus",jsonString);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    private void checkFirmwareVulAndUpdateDB()
    {
        Long[] resourceIdArray=null;
        NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(resourceIdArray);
    }    
}
