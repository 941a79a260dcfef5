/*
 * Reads the data object stored under Resources in the object store. It takes a table name and a
 * column name from the task's Default_Task_Conf rows, whose CONSTANT_NAME is TABLENAME or
 * COLUMNNAME. The first value at that table and column is stored back under the OSVersion key.
 * Runtime exceptions pass through unchanged, and checked ones are wrapped.
 */
package com.adventnet.ncm.deviceconfig.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * The class fills the ObjectStore with the value read from the table and
 * column given in the task's default configuration.
 */
public class FillObjectStoreTask implements Task {

    private static Logger logger = Logger.getLogger(FillObjectStoreTask.class
            .getName());

    private Persistence persistence = null;

    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {

            String inputKey = "Resources";
            String tableName = null;
            String columnName = null;
            String objectStoreKey = "OSVersion"; // ObjectStore key

            ObjectStore objectStore = context.getObjectStore();
            DataObject dataObject = (DataObject) objectStore.getObject(inputKey);
            logger.finest("DO got inside the task is " + dataObject);

            logger.finest("TaskConf object  --> " + context.getTaskConstants());

            DataObject defaultTaskConfObj = context.getTaskConstants();
            context.getTaskConstants().getFirstValue("Task_Conf",
                    "TASK_TEMPLATE_ID");

            // Later rows overwrite earlier ones with the same name, and other names are only
            // logged. For example, rows TABLENAME=X and COLUMNNAME=Y lead to a read of
            // getFirstValue(X, Y).
            Iterator it = defaultTaskConfObj.getRows("Default_Task_Conf");
            while (it.hasNext()) {

                Row rr = (Row) it.next();
                String constName = (String) rr.get("CONSTANT_NAME");
                String constValue = (String) rr.get("CONSTANT_VALUE");
                if (constName.equals("TABLENAME")) {
                    tableName = constValue;
                } else if (constName.equals("COLUMNNAME")) {
                    columnName = constValue;
                } else {
                    logger.severe("Unknown DefaultTaskConf values " + rr);
                }
            }

            // The table and column are whatever the loop left, and stay null if no matching row
            // was present.
            Object value = dataObject.getFirstValue(tableName, columnName);
            logger.finest("In ObjectStore going to add value " + value
                    + " with the KeyName " + objectStoreKey);

            // Later tasks in the workflow read the value under this key.
            objectStore.addObject(objectStoreKey, value);

        } catch (RuntimeException rune) {

            // Rethrown as is, so the general clause below does not wrap it.
            throw rune;
        } catch (Exception exec) {
            // Checked failures, such as those from the data object lookups, reach the engine as a
            // TaskExecutionException.
            throw new TaskExecutionException("Exception in CommandAssociation",
                    exec);
        }

    }

    public void stopTask() {
    }
}
