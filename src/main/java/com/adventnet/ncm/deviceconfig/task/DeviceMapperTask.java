/*
 * Maps one discovered device. It takes the resource's data object from the task's object store,
 * fills in its resource info, runs the SNMP hardware workflows and runs EOL detection. It posts
 * progress flags to the message board, keyed by the device's IP address. An empty input, or a
 * network or interface resource, ends the task early. The finally block posts the final discovery
 * status and calls setTaskStatus on every exit. An NCMException also marks the transaction for
 * rollback, and every failure is rethrown as a TaskExecutionException.
 */
package com.adventnet.ncm.deviceconfig.task;

import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.HardwareWorkflowsExecutor;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.deviceconfig.util.ResourceInfoPopulator;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Task updates the ResourcesMIBInfo and ResourceInfo table with the
 * discovered values.
 */

public class DeviceMapperTask implements Task {

    private static Logger logger = Logger.getLogger(DeviceMapperTask.class
            .getName());

    /**
     * Set from the singleton at the start of each run and read again in the finally block.
     */
    MessageBoard messageBoardObj = null;

    private Persistence persistence = null;

    public DeviceMapperTask() throws NCMException {
    }

    public void executeTask(TaskContext context) throws TaskExecutionException {

        // Drives the finally block. When true, it posts DISCOVERYSTATUS SUCCESS even if the
        // hardware step failed.
        boolean isResourceInfoPopulated = false;
        // Stays null until the message board lookup. While it is null the finally block posts no
        // flags, so the early returns only reach setTaskStatus.
        String ipAddress = null;
        try {
            persistence = NCMLookupUtil.getInstance().getPersistence();
            messageBoardObj = MessageBoard.getInstance();
            ObjectStore objectStore = context.getObjectStore();

            DataObject inputDO = (DataObject) objectStore.getObject("INPUTDO");
            logger.log(Level.FINEST, "Input DO : {0}", inputDO);

            // An empty input has no Resources row to read, so the task logs the problem and stops
            // here.
            if (inputDO.isEmpty()) {
                logger
                        .log(
                                Level.SEVERE,
                                "INPUTDO given to this workflow is empty. Cannot proceed further with the DeviceMapping.");
                return;
            }
            Row resourceRow = inputDO.getFirstRow("Resources");
            Long resourceId = (Long) resourceRow.get("RESOURCEID");

            // Network and interface resources are not mapped
            boolean isNetwork = persistence.isInstanceOf(resourceRow,
                    "Network");
            boolean isInterface = persistence.isInstanceOf(resourceRow,
                    "NEInterface");
            // These resources are skipped before any IP lookup, so no progress flags are posted
            // for them.
            if (isNetwork || isInterface) {
                logger
                        .log(
                                Level.SEVERE,
                                "It is a Network/Interface resource. So returning.... {0}",
                                resourceRow);
                return;
            }
            // Must run before population, because every later progress update, including those in
            // the finally block, is keyed by this address.
            ipAddress = messageBoardObj.getIpAddress(resourceId);
            isResourceInfoPopulated = ResourceInfoPopulator.populate(inputDO);
            if (isResourceInfoPopulated) {
                Properties prop = new Properties();
                prop.setProperty("RESOURCEINFOPOPULATION", "SUCCESS");
                // Records the result of this step alone. The overall discovery status is posted
                // later, in the finally block.
                messageBoardObj.updateInprogressValues(ipAddress, prop);
                // A hardware failure is only logged and flagged. It does not fail the task, and
                // since the flag stays true the finally block still reports discovery success.
                try {
                    executeWFtoPopulateHardwareInfo(inputDO);
                    Properties successProp = new Properties();
                    successProp.setProperty("HARDWAREPOPULATION", "SUCCESS");
                    successProp.setProperty("DESCRIPTION", "SUCCESSFULLY_ADDED");
                    messageBoardObj.updateInprogressValues(ipAddress,
                            successProp);
                } catch (Exception e) {
                    Properties failureProp = new Properties();
                    failureProp.setProperty("HARDWAREPOPULATION", "FAILURE");
                    messageBoardObj.updateInprogressValues(ipAddress,
                            failureProp);
                    logger.log(Level.SEVERE,
                            "Unable to populate Hardware info.");
                }
            } else {
                Properties prop = new Properties();
                prop.setProperty("RESOURCEINFOPOPULATION", "FAILURE");
                // The finally block posts this key again, together with hardware failure,
                // NOT_SUPPORTED_MODEL and discovery failure.
                messageBoardObj.updateInprogressValues(ipAddress, prop);
            }
            // EOL detection
            EOLUtil.defineEOLNotEOLAndPutInRespectiveTable(resourceId);

        } catch (NCMException ncme) {
            logger
                    .log(
                            Level.SEVERE,
                            "Exception while populating ResourcesInfo, ResourcesMIBInfo & Interface Details - Specific : "
                                    + ncme);
            // Code 10004 only adds a license log line. Rollback and rethrow happen for every
            // NCMException.
            if (ncme.getErrorCode() == 10004) {
                logger
                        .severe("Due to license restriction cannot discover more devices");
            }
            // A failure to mark the rollback is only logged, so the original NCMException is still
            // the one rethrown.
            try {
                NCMClientUtil.markTransactionForRollback();
            } catch (Exception e) {
                logger
                        .info("Exception white setting transaction for rollback.");
            }
            throw new TaskExecutionException(ncme);
        } catch (Exception exec) {
            logger
                    .log(
                            Level.SEVERE,
                            "Exception while populating ResourcesInfo, ResourcesMIBInfo & Interface Details - General : "
                                    + exec);
            throw new TaskExecutionException(exec);
        } finally {
            try {
                // For example, if populate returned true and executeWF then threw, this branch
                // still posts DISCOVERYSTATUS SUCCESS with SUCCESSFULLY_ADDED.
                if (isResourceInfoPopulated) {
                    Properties prop = new Properties();
                    prop.setProperty("DISCOVERYSTATUS", "SUCCESS");
                    prop.setProperty("DESCRIPTION", "SUCCESSFULLY_ADDED");
                    messageBoardObj.updateInprogressValues(ipAddress, prop);
                } else if (ipAddress != null) {
                    Properties prop = new Properties();
                    prop.setProperty("RESOURCEINFOPOPULATION", "FAILURE");
                    prop.setProperty("HARDWAREPOPULATION", "FAILURE");
                    prop.setProperty("DESCRIPTION", "NOT_SUPPORTED_MODEL");
                    prop.setProperty("DISCOVERYSTATUS", "FAILURE");
                    messageBoardObj.updateInprogressValues(ipAddress, prop);
                }
                // Called on every exit path, including the early returns.
                messageBoardObj.setTaskStatus();
            } catch (Exception e) {
                logger
                        .log(
                                Level.SEVERE,
                                "Exception while adding ResourcesInfo, ResourcesMIBInfo & Interface Details - General : "
                                        + e);
            }
        }
    }

    /**
     * Looks up the personality for the first Resources row's id, then runs that personality's
     * hardware workflows with the SNMP protocol. Any exception passes up to the inner catch in
     * executeTask.
     */
    private void executeWFtoPopulateHardwareInfo(DataObject inputDO)
            throws Exception {

        Row resourceRow = inputDO.getFirstRow("Resources");
        String persName = NCMServerUtil.getPersonality((Long) resourceRow
                .get("RESOURCEID"));
        logger.log(Level.FINEST,
                "Personality Name in executeWFToPopulateHardwareProp is : "
                + persName);

        HardwareWorkflowsExecutor.getInstance().executeWF(
                (Long) resourceRow.get("RESOURCEID"), persName, "SNMP");
    }

    /**
     * Has no effect; a running mapping is not interrupted.
     */
    public void stopTask() {

    }
}
