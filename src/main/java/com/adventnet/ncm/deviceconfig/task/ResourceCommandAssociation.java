/*
 * Links a newly added resource to the operations defined for its device protocol and command map.
 * COMMANDMAPID comes from the task constants, the resource id from the Resources data object and
 * DEVICEPROTOCOLID from the DeviceConfig data object in the object store. The NCMDeviceOperation
 * rows that match both ids are each copied into an NCMResourcesOperation row, and all of them are
 * written in one update. When no operation matches, the task fails with error code 10008 and
 * writes nothing.
 */
package com.adventnet.ncm.deviceconfig.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Associate the new added resource with the NCMDeviceOperation table values
 * based on the protocol registered.
 */

public class ResourceCommandAssociation implements Task {

    private static Logger logger = Logger
            .getLogger(ResourceCommandAssociation.class.getName());

    /**
     * Fetched again at the start of each run before any query is made.
     */
    private Persistence persistence = null;

    public void executeTask(TaskContext context) throws TaskExecutionException {

        try {

            DataObject inputDO = context.getTaskConstants();
            persistence = NCMLookupUtil.getInstance().getPersistence();
            ObjectStore objectStore = context.getObjectStore();

            // The command map id comes from the task's constants, not from the object store.
            String commandMapId = (String) inputDO.getFirstValue(
                    "NCMCommandMapping", "COMMANDMAPID");

            DataObject resourcesDO = (DataObject) objectStore
                    .getObject("Resources");
            logger.finest("Resources DO got inside the task is " + resourcesDO);

            DataObject deviceConfigDO = (DataObject) objectStore
                    .getObject("DeviceConfig");
            logger.finest("DeviceConfig DO got inside the task is "
                    + deviceConfigDO);

            // Only the first NCMResourcesProtocol row is used, so a single protocol decides which
            // operations are linked.
            Long deviceProtocolId = (Long) deviceConfigDO.getFirstValue(
                    "NCMResourcesProtocol",
                    "DEVICEPROTOCOLID");

            SelectQuery selectQuery = new SelectQueryImpl(new Table(
                    "NCMDeviceOperation"));
            // All columns are selected because the loop copies OPERATIONID, EXECUTIONGROUPID and
            // TASKHANDLING from each row.
            selectQuery.addSelectColumn(new Column(
                    "NCMDeviceOperation", "*"));

            Criteria cri1 = new Criteria(new Column(
                    "NCMDeviceOperation",
                    "DEVICEPROTOCOLID"), deviceProtocolId,
                    QueryConstants.EQUAL);

            Criteria cri2 = new Criteria(new Column(
                    "NCMDeviceOperation",
                    "COMMANDMAPID"), commandMapId,
                    QueryConstants.EQUAL);

            // Both conditions must hold, so only operations of this protocol within this command
            // map are returned.
            Criteria mainCriteria = cri1.and(cri2);
            selectQuery.setCriteria(mainCriteria);
            logger
                    .finest("SelectQuery formed to fetch Commands matching required Criteria is "
                            + selectQuery);
            DataObject commandsDO = persistence.get(selectQuery);
            logger
                    .finest("DataObject with fetched from DB containing commands is "
                            + commandsDO);

            DataObject resourceCommandDO = new WritableDataObject();
            Iterator it = commandsDO.getRows("NCMDeviceOperation");

            // Each operation yields exactly one new row. For example, three matching operations
            // give three rows that share the same RESOURCEID and DEVICEPROTOCOLID.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Row resourceInfoRow = new Row(
                        "NCMResourcesOperation");
                // Read again on each pass, but always from the first Resources row, so every row
                // gets the same id.
                resourceInfoRow.set("RESOURCEID", resourcesDO
                        .getFirstValue("Resources",
                                "RESOURCEID"));
                resourceInfoRow.set("DEVICEPROTOCOLID",
                        deviceProtocolId);
                resourceInfoRow.set("OPERATIONID", row
                        .get("OPERATIONID"));
                resourceInfoRow.set("EXECUTIONGROUPID", row
                        .get("EXECUTIONGROUPID"));
                resourceInfoRow.set("TASKHANDLING", row
                        .get("TASKHANDLING"));
                resourceCommandDO.addRow(resourceInfoRow);
            }
            logger
                    .finest("NCMResourcesInfo formed is "
                            + resourceCommandDO);

            // Checked before the update, so an empty match writes nothing to the database.
            if (resourceCommandDO.isEmpty()) {
                logger
                        .finest("resourceCommandDO is empty. No operation defined");

                // This checked exception is caught by the general clause below and reaches the
                // engine wrapped in a TaskExecutionException.
                throw new NCMException(
                        "resourceCommandDO is empty. No operation defined",
                        10008);
            }

            // All collected rows are written in a single call.
            persistence.update(resourceCommandDO);

        } catch (RuntimeException rune) {

            // Rethrown as is, so the general clause below does not wrap it.
            throw rune;
        } catch (Exception exec) {

            throw new TaskExecutionException("Exception in CommandAssociation",
                    exec);
        }
    }

    public void stopTask() {
    }
}
