/*
 * Runs a scheduled maintenance job chosen from the task's default input rows: a configuration
 * export, a database backup, a custom report cleanup or a credential pull. The export and backup
 * jobs report through an email workflow. How the email is sent depends on success and on the
 * EMAIL_ONLY_ON_FAILURE input. Every failure, including a missing or unknown operation type, is
 * logged and rethrown as a TaskExecutionException that names the operation.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ncm.client.inventory.NCMPullCredentialsUtil;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.client.tools.DisasterRecoveryUtil;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the disaster recovery operation named by the task's OPERATION_TYPE input.
 */

public class DisasterRecoveryTask implements Task {

    private static Logger logger = Logger.getLogger(DisasterRecoveryTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        // These defaults apply when a setting is absent from the input rows. With at least one row
        // but no OPERATION_TYPE row, the task runs a configuration export, and email behaves as if
        // EMAIL_ONLY_ON_FAILURE were "true".
        String oprType = "CONFIG_EXPORT";
        String notifyEmail = "true";
        boolean isSuccess = false;
        try {
            String userName= "admin";
            
            Iterator itr = context.getDefaultTaskInputs();
            // Only a completely empty input list is rejected up front. This exception is itself
            // caught below and wrapped again.
            if (!itr.hasNext()) {
                throw new TaskExecutionException("OPERATION_TYPE value not defined for this task.");
            }
            while (itr.hasNext()) {
                Row defaultTaskInputRow = (Row) itr.next();
                String varName = (String) defaultTaskInputRow.get("VARIABLE_NAME");
                String varValue = (String) defaultTaskInputRow.get("VARIABLE_VALUE");
                // When a variable appears more than once, the last row wins. A row with a null
                // VARIABLE_NAME throws a NullPointerException, and an OPERATION_TYPE row with a
                // null value falls through to the undefined-type error.
                if (varName.equals("OPERATION_TYPE")) {
                    oprType = varValue;
                }
                if (varName.equals("EMAIL_ONLY_ON_FAILURE")) {
                    notifyEmail = varValue;
                }
            }
            DisasterRecoveryUtil recoveryUtil=DisasterRecoveryUtil.getInstance();
            if (oprType != null && oprType.equals("CONFIG_EXPORT")) {
                isSuccess = recoveryUtil.exportConfigurations("SCHEDULED", userName, true);
                
                // A failure always triggers the email workflow, while a success does so only when
                // EMAIL_ONLY_ON_FAILURE is exactly "false". For example, "FALSE" or "no"
                // suppresses success mail.
                if (isSuccess && notifyEmail.equals("false")) {
                    recoveryUtil.executeEmailWorkFlow("CONFIG_EXPORT", isSuccess);
                } else if (!isSuccess) {
                    recoveryUtil.executeEmailWorkFlow("CONFIG_EXPORT", isSuccess);
                }
            } else if (oprType != null && oprType.equals("DB_BACKUP")) {
                isSuccess = recoveryUtil.backupDatabase(userName);
                
                if (isSuccess && notifyEmail.equals("false")) {
                    recoveryUtil.executeEmailWorkFlow("DB_BACKUP", isSuccess);
                } else if (!isSuccess) {
                    recoveryUtil.executeEmailWorkFlow("DB_BACKUP", isSuccess);
                }
            } else if (oprType != null && oprType.equals("DELETE_CR")) {
                boolean isSavedReport = false;
                // Custom reports are deleted with isSavedReport set to false, and the deletion
                // result is not checked.
                CustomReportUtil.getInstance().deleteCustomReports("NCM_DEVICE_EXPERT_CUSTOMREPORTS",
                                                                   isSavedReport);
            } else if (oprType != null && oprType.equals("RETRIEVE_PASSWORD_PMP")) {
                boolean passwordSync = false;
                // The credential pull runs only when the ncm.syncPassword system property parses
                // as true; otherwise this operation does nothing and succeeds.
                String strPasswordSync = System.getProperty("ncm.syncPassword");

                if (strPasswordSync != null) {
                    passwordSync = Boolean.valueOf(strPasswordSync);
                }
                if (passwordSync) {
                    logger.log(Level.FINEST, "SCHEDULE: RETRIEVE_PASSWORD_PMP\n");

                    NCMPullCredentialsUtil.getInstance().pullCredentialsForAllDevices(new HashMap(), "System");
                }
            } else {
                logger.log(Level.SEVERE, "Undefined OPERATION_TYPE value");
                throw new TaskExecutionException("Undefined OPERATION_TYPE value");
            }
        } catch (Exception exec) {
            // The log and the wrapped exception both name oprType, which is already the resolved
            // value when the failure happened after reading the inputs.
            logger.log(Level.SEVERE, "Exception in executing " + oprType, exec);
            throw new TaskExecutionException("Exception in executing " + oprType, exec);
        }
    }

    @Override
    public void stopTask() { }

}
