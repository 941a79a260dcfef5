/*
 * Runs one configuration workflow step for a single device. The step is picked by the
 * OPERATIONTYPE workflow template variable and reads its inputs from the NCM_DATA map in the
 * task's object store. The device is locked first. Most branches then wrap the main device action
 * with a backup before and after it. Before each backup or main action, OPERATION_NATURE in the
 * object store is set to PRE_OPERATION, MAIN_OPERATION or POST_OPERATION to mark the phase.
 * Failures reach the caller as TaskExecutionException, except runtime exceptions, which pass
 * through unchanged.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.deviceconfig.util.HardwareWorkflowsExecutor;
import com.adventnet.ncm.devicemgmt.executor.NCMConfigurationExecutor;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigExecutionTask implements Task {

    private static Logger logger = Logger.getLogger(ConfigExecutionTask.class.getName());

    /**
     * These fields are filled from the shared singletons at the start of every executeTask call
     * rather than at construction, so they only hold values once a task has begun running.
     */
    private Persistence persistence = null;
    private NCMConfigurationUtil ncmConfigurationUtil = null;
    private NCMConfigurationExecutor configurationExecutor = null;

    @Override
    public void executeTask(final TaskContext context) throws TaskExecutionException  {
        ObjectStore objectStore= context.getObjectStore();
        try {
            DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
            persistence = NCMLookupUtil.getInstance().getPersistence();
            ncmConfigurationUtil = NCMConfigurationUtil.getInstance();
            configurationExecutor = NCMConfigurationExecutor.getInstance();
            
            // The operation type comes from the workflow template, while every other input comes
            // from the NCM_DATA map, so a null map fails here with a NullPointerException that
            // escapes unwrapped as a runtime exception.
            HashMap executionDetails = (HashMap) objectStore.getObject("NCM_DATA");
            String operationType = (String) context.getWorkFlowTemplateVariable("OPERATIONTYPE");
            Long resourceId = (Long) executionDetails.get("RESOURCEID");
            String userName = (String) executionDetails.get("USERNAME");
            String changedBy = (String) executionDetails.get("CHANGEDBY");
            String annotation = (String) executionDetails.get("ANNOTATION");
            Boolean backupObj = (Boolean) executionDetails.get("BACKUP_ENABLED");
            // Backups around uploads and script runs stay on unless BACKUP_ENABLED is present and
            // false; the sync, syslog-tracking and SNMP/syslog branches ignore this flag and
            // always back up.
            boolean backupEnabled = true; // default is true
            if (backupObj != null) {
                backupEnabled = backupObj;
            }
            // Boolean.valueOf(String) yields true only for "true" in any case, so a missing
            // IS_ROLLBACK or a value such as "yes" is treated as a normal upload.
            boolean isRollback = Boolean.valueOf((String) executionDetails.get("IS_ROLLBACK"));
            // The lock is taken before branching, so every operation type runs with the resource
            // locked, including an unsupported type that is about to be rejected.
            deviceMgmtUtils.lockResources(resourceId);
            
            if (operationType.equals("Backup")) {
                HashMap operationInfoMap = (HashMap) executionDetails.get("OPERATIONMAP");
                
                // A manual backup is itself the main operation, so only the MAIN_OPERATION phase
                // is recorded here.
                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                long startTime = System.currentTimeMillis();
                // Only this branch uses the five-argument backup call that carries OPERATIONMAP;
                // the before and after backups elsewhere pass a fixed annotation instead.
                deviceMgmtUtils.backupConfiguration (resourceId, userName, changedBy, annotation, operationInfoMap);
                long endTime = System.currentTimeMillis();
                logger.log(Level.FINEST, "**** Manual backup completed for the resourceid={0} in {1} ms", new Object[] {resourceId, "" + (endTime - startTime)});
                
                // A failed hardware property fetch is logged and swallowed, so the backup still
                // counts as successful.
                try {

                    logger.finest("Going to execute WFs for Hardware Properties Fetch : "+ resourceId);
                    long hardStartTime = System.currentTimeMillis();
                    HardwareWorkflowsExecutor.getInstance().executeWF(resourceId);
                    logger.log(Level.FINEST, "**** Manual hardware population completed for the resourceid={0} in {1} ms", new Object[] {resourceId, "" + (System.currentTimeMillis() - hardStartTime)});

                }catch (Exception ex){
                    logger.log(Level.SEVERE, "Hardware properties population failed for the resourceid="+ resourceId, ex);
                }

                // Both timing logs measure from the same startTime, so this total includes the
                // hardware fetch; for example, a 1200 ms backup followed by a 300 ms fetch logs
                // 1200 ms first and 1500 ms here.
                endTime = System.currentTimeMillis();

                logger.log(Level.FINEST, "MANUAL BACKUP COMPLETED for ResourceID {0} in {1} ms", new Object[] {resourceId, "" + (endTime - startTime)});

            } else if (operationType.equals("Upload")) {
                HashMap operationInfoMap = (HashMap) executionDetails.get("OPERATIONTOCONTENTMAP");
                long startTime = System.currentTimeMillis();
                // The pre-upload backup passes a null changedBy, while the post-upload backup
                // records "DE User: " plus the user name.
                if (backupEnabled) {
                    objectStore.addObject("OPERATION_NATURE",
                                          "PRE_OPERATION");
                    deviceMgmtUtils.backupConfiguration (resourceId, userName, null, "Configuration backup before upload operation");
                }
                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                deviceMgmtUtils.uploadConfiguration(resourceId, operationInfoMap, isRollback);
                // If uploadConfiguration throws, control jumps to the catch clauses, so the
                // after-upload backup is taken only when the upload returns normally.
                if (backupEnabled) {
                    objectStore.addObject("OPERATION_NATURE",
                                          "POST_OPERATION");
                    deviceMgmtUtils.backupConfiguration (resourceId, userName, "DE User: " + userName, "Configuration backup after successful upload operation");
                }
                long endTime = System.currentTimeMillis();
                logger.log(Level.FINEST, "**** UPLOAD Operation completed. Total time taken = {0} ms for the resource {1}", new Object[] {"" + (endTime - startTime),resourceId });
            } else if (operationType.equals("CopyRunningToStartup")) {
                logger.finest(
                    "Going to upload configuration before configuration sync operation" +
                    resourceId);
                // This branch backs up before and after the sync whatever BACKUP_ENABLED says.
                objectStore.addObject("OPERATION_NATURE",
                                      "PRE_OPERATION");
                deviceMgmtUtils.backupConfiguration(resourceId, userName, null,
                                                    "Configuration backup taken before configuration sync operation");
                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                // The device's own copy command is preferred; otherwise the running configuration
                // is uploaded as the startup configuration, and a device that supports neither is
                // rejected.
                List<String> supportedOperations =
                    deviceMgmtUtils.getSupportedOperations(resourceId);
                if (supportedOperations.contains("CopyRunningToStartup")) {
                    HashMap executionMap =
                        ncmConfigurationUtil.executeCommandAndGetResult("CopyRunningToStartup",
                                                                        resourceId, new HashMap<String, String>());
                    // The result is stored before checkResult runs, so the execution info reflects
                    // this run whatever checkResult decides.
                    deviceMgmtUtils.updateExecutionInfo(resourceId,executionMap);
                    ncmConfigurationUtil.checkResult("CopyRunningToStartup",
                                                     resourceId, executionMap);
                } else if (supportedOperations.contains("UploadStartupConfig")) {
                    deviceMgmtUtils.uploadCurrentConfigAndCheckResult(resourceId,
                                                                      "Running",
                                                                      "Startup");
                } else {
                    // Because this throw sits inside the try, it passes through the catch clauses
                    // below before it leaves the method.
                    throw new TaskExecutionException("ConfigSync Action not possible. Should Not come here");
                }
                logger.finest(
                    "Going to upload configuration after configuration sync operation" +
                    resourceId);
                objectStore.addObject("OPERATION_NATURE",
                                      "POST_OPERATION");
                deviceMgmtUtils.backupConfiguration(resourceId, userName,
                                                    "DE User: " + userName,
                                                    "Configuration backup taken after configuration sync operation");
            } else if (operationType.equals("ScriptExecution")) {
                logger.finest("Going to upload configuration before script execution " +
                              resourceId);
                
                if (backupEnabled) {
                    objectStore.addObject("OPERATION_NATURE",
                                          "PRE_OPERATION");
                    deviceMgmtUtils.backupConfiguration(resourceId, userName,
                                                        null,
                                                        "Configuration backup taken before script execution");
                }
                // Earlier execution info is cleared before the script runs so it cannot mix with
                // this run's result.
                deviceMgmtUtils.deleteExecutionInfo(resourceId);
                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                // Script input is read from CONFIG_USER_INPUT in the object store rather than from
                // NCM_DATA.
                HashMap userInput = (HashMap) objectStore.getObject("CONFIG_USER_INPUT");
                HashMap executionMap =
                    ncmConfigurationUtil.executeCommandAndGetResult(operationType,
                                                                    resourceId,
                                                                    userInput);
                deviceMgmtUtils.updateExecutionInfo(resourceId,executionMap);
                ncmConfigurationUtil.checkResult(operationType, resourceId,
                                                 executionMap);
                logger.finest("Going to upload configuration after script execution " +
                              resourceId);
                 
                if (backupEnabled) {
                    objectStore.addObject("OPERATION_NATURE",
                                          "POST_OPERATION");
                    
                    deviceMgmtUtils.backupConfiguration(resourceId, userName,
                                                        "DE User: " + userName,
                                                        "Configuration backup taken after script execution");
                }
                // After the post-script backup, the execution info is cleared and rewritten with
                // the script's executionMap, so the script's result is what remains stored.
                deviceMgmtUtils.deleteExecutionInfo(resourceId);
                deviceMgmtUtils.updateExecutionInfo(resourceId,executionMap);
            } else if (operationType.equals("EnableConfigChangeTrackingThruSyslog") ||
                       operationType.equals("DisableConfigChangeTrackingThruSyslog")) {
                // Enabling and disabling syslog change tracking share one path, with a backup
                // before and after that ignores BACKUP_ENABLED.
                objectStore.addObject("OPERATION_NATURE",
                                      "PRE_OPERATION");
                deviceMgmtUtils.backupConfiguration(resourceId, userName, null, "Configuration backup before upload operation");


                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                // The operation type string itself is passed as the command name, so it must match
                // a configured operation.
                HashMap userInput = (HashMap) objectStore.getObject("CONFIG_USER_INPUT");
                HashMap executionMap =
                    ncmConfigurationUtil.executeCommandAndGetResult(operationType,
                                                                    resourceId,
                                                                    userInput);
                deviceMgmtUtils.updateExecutionInfo(resourceId,executionMap);
                ncmConfigurationUtil.checkResult(operationType, resourceId,
                                                 executionMap);
                String stateToUpdate =null;
                if(operationType.equals("EnableConfigChangeTrackingThruSyslog")){
                   stateToUpdate = "Enabled";
                }
                else if(operationType.equals("DisableConfigChangeTrackingThruSyslog")){
                   stateToUpdate = "Disabled";
                }               
                objectStore.addObject("OPERATION_NATURE",
                                      "POST_OPERATION");
                deviceMgmtUtils.backupConfiguration(resourceId, userName, "DE User: " + userName, "Configuration backup after successful upload operation");

            } else if (operationType.equals("SNMPConfiguration") ||
                       operationType.equals("SyslogConfiguration")) {
                logger.finest("Going to upload configuration before configuration operation" +
                              resourceId);
                // SNMP and syslog configuration push a ready-made text block, not a named command.
                objectStore.addObject("OPERATION_NATURE",
                                      "PRE_OPERATION");
                deviceMgmtUtils.backupConfiguration(resourceId, userName,
                                                    null,
                                                    "Configuration backup taken before configuration operation");
                objectStore.addObject("OPERATION_NATURE",
                                      "MAIN_OPERATION");
                HashMap userInput = (HashMap) objectStore.getObject("CONFIG_USER_INPUT");
                // CONTENT_TO_DOWNLOAD is encoded with the platform default charset and uploaded as
                // the running configuration through the executor, bypassing ncmConfigurationUtil.
                // A null CONFIG_USER_INPUT map or a missing key ends in a NullPointerException.
                String contentToDownload = (String) userInput.get("CONTENT_TO_DOWNLOAD");
                configurationExecutor.uploadConfig(resourceId, "UploadRunningConfig", contentToDownload.getBytes());
                objectStore.addObject("OPERATION_NATURE",
                                      "POST_OPERATION");
                logger.finest("Going to upload configuration after configuration sync operation" +
                              resourceId);
                deviceMgmtUtils.backupConfiguration(resourceId, userName,
                                                    "DE User: " + userName,
                                                    "Configuration backup taken after configuration operation");

            } else {
                // Any operation type not matched above is logged and rejected, with the resource
                // already locked.
                logger.severe("Unsupported Operation Type " + operationType);

                throw new TaskExecutionException("UnSupported Operation Type " +
                                                 operationType);
            }
        } catch (java.lang.RuntimeException rune) {
            // Runtime exceptions are rethrown as they are, so the generic Exception handler below
            // never wraps them.
            throw rune;
        } catch (NCMException ncmex) {
            ncmex.printStackTrace();
            String msgStr = "Exception in backing up config file";

            // For error code 20070 only, PARTIAL_CONFIGURATION is set to true in the object store
            // and the message gains a note. Every NCMException is wrapped with the backup message,
            // whatever operation raised it.
            if (ncmex.getErrorCode() == 20070) {
                objectStore.addObject("PARTIAL_CONFIGURATION",
                                      new Boolean(true));
                msgStr = msgStr + ". Partial Configuration uploaded.";
            }
            throw new TaskExecutionException(msgStr, ncmex);
        } catch (Exception exec) {
            // Any other checked exception is wrapped with a fixed message, and its cause is kept.
            throw new TaskExecutionException("Exception in UploadConfig Task",exec);
        }
    }

    public void stopTask() {}
}
