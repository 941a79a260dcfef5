/*
 * Sets the STATUS of a resource's NCMResourceStateHolder row from its managed flag and its
 * credential validity. The INPUTDO object holds either an NCMCredentialValidity row or a
 * ManagedStateHolder row; the other table is loaded, together with Resources and
 * NCMResourceStateHolder, for the same RESOURCEID. Unmanaged resources get DISABLED, and managed
 * ones get READY when VALIDITY is true, otherwise NOTREADY. Empty input, or input holding neither
 * table, returns without writing.
 */
package com.adventnet.ncm.devicemgmt.task;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Task to Populate/Update the NCMResourceStateHolder table from the
 * NCMCredentialValidity or ManagedStateHolder data given as input.
 *
 */
public class ResourceStateHandlerTask implements Task {

    private static Logger logger = Logger.getLogger(ResourceStateHandlerTask.class.getName());
    /**
     * The three STATUS values this task writes.
     */
    private String disabled = "DISABLED";
    private String ready = "READY";
    private String notready = "NOTREADY";
    private Persistence persistence = null;

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            ObjectStore store = context.getObjectStore();
            DataObject inputDO = (DataObject) store.getObject("INPUTDO");
            logger.log(Level.FINEST, "Input DO : {0}", inputDO);
            if (inputDO.isEmpty()) {
                logger.log(Level.INFO, "INPUTDO given to this workflow is empty. Cannot proceed further with the NCMResourceStateHolder population.");
                return;
            }
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String finalStatus = null;
            Object resourceid = null;
            DataObject commonDO = null;
            // Tables fetched for the resource's primary key; each branch adds the one table the
            // input does not supply.
            List list = new ArrayList();
            list.add("Resources");
            list.add("NCMResourceStateHolder");
            Row resourceRow = new Row("Resources");

            // NCMCredentialValidity is checked first, so input holding both tables takes this
            // branch and reads the managed flag from the database instead of the input.
            if (inputDO.containsTable("NCMCredentialValidity")) {
                logger.log(Level.FINEST, "Inside the NCMCredentialValidity Loop");

                // Get the NCMCredentialValidity
                Row cvRow = inputDO.getFirstRow("NCMCredentialValidity");
                resourceid = cvRow.get("RESOURCEID");
                resourceRow.set("RESOURCEID", resourceid);
                list.add("ManagedStateHolder");
                commonDO = persistence.get(list, resourceRow);

                // Get the ManagedStateHolder
                Row mshRow = commonDO.getFirstRow("ManagedStateHolder");
                // The cast unboxes, so a null MANAGED value throws a NullPointerException, which
                // is wrapped below like any other failure.
                boolean isManaged = (boolean) mshRow.get("MANAGED");
                if (isManaged) {
                    boolean validity = (boolean) cvRow.get("VALIDITY");
                    finalStatus = (validity) ? ready : notready;
                } else {
                    finalStatus = disabled;
                }
            } else if (inputDO.containsTable("ManagedStateHolder")) {
                logger.log(Level.FINEST, "Inside the ManagedStateHolder Loop");

                // Get the ManagedStateHolder
                Row mshRow = inputDO.getFirstRow("ManagedStateHolder");
                resourceid = mshRow.get("RESOURCEID");
                resourceRow.set("RESOURCEID", resourceid);
                list.add("NCMCredentialValidity");
                resourceRow.set("RESOURCEID", resourceid);
                commonDO = persistence.get(list, resourceRow);

                // Here the managed flag comes from the input, and the stored validity row is read
                // only when the resource is managed.
                boolean isManaged = (boolean) mshRow.get("MANAGED");
                if (isManaged) {
                    // Get the NCMCredentialValidity
                    Row cvRow = commonDO.getFirstRow("NCMCredentialValidity");
                    boolean validity = (boolean) cvRow.get("VALIDITY");
                    finalStatus = (validity) ? ready : notready;
                } else {
                    finalStatus = disabled;
                }
            } else {
                logger.log(Level.FINEST, "InputDO does not have the expected tables.");
                return;
            }
            logger.log(Level.FINEST, "Status is : {0}", finalStatus);
            // Relies on a state-holder row already existing for the resource; updateRow marks it
            // changed in commonDO and persistence.update writes it.
            Row rshRow = commonDO.getFirstRow("NCMResourceStateHolder");
            rshRow.set("STATUS", finalStatus);
            commonDO.updateRow(rshRow);
            persistence.update(commonDO);
            logger.log(Level.FINEST, "NCMResourceStateHolder is successfully updated.");
        } catch (Exception exec) {
            logger.log(Level.INFO, "Exception while populating the NCMResourceStateHolder table.");
            throw new TaskExecutionException(exec);
        }
    }

    @Override
    public void stopTask() {
    }
}
