/*
 * Runs every scheduled task type. It reads the run's Task_Input from the object store, looks up
 * the task type by schedule id, works out which devices to act on, and hands off to the matching
 * task class. A selection query id comes from NCMPollingCriteria when present, otherwise from the
 * linked NCMDeviceGroup's SELECTQUERYID. When an id is found, that query, narrowed to devices
 * visible to the schedule's creator, supplies the data object passed on. When no id is found, the
 * original Task_Input data object is passed instead. Every exception is logged and rethrown as
 * TaskExecutionException.
 */
package com.adventnet.ncm.devicemgmt.polling.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.tools.switchportmapper.SwitchPortMapperTask;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.schedule.task.ComplianceCheckTask;
import com.adventnet.ncm.devicemgmt.schedule.task.ScheduleCustomTemplateTask;
import com.adventnet.ncm.devicemgmt.schedule.task.SyncConfigFilesTask;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericScheduleTask implements Task {
    private Logger logger = Logger.getLogger(GenericScheduleTask.class.getName());

    private static final String FS = System.getProperty("file.separator");
    private static final String SPM_BACKUP_DIR = "schedule_results/switchport";

    public void executeTask(TaskContext taskContext)
            throws TaskExecutionException {
        this.logger.log(Level.FINEST, "executeTask in GenericScheduleTask called " + taskContext);

        try {
            ObjectStore store = taskContext.getObjectStore();
            DataObject dObj = (DataObject) store.getObject("TaskInput");

            Row taskInputRow = dObj.getFirstRow("Task_Input");
            Object scheduleId = taskInputRow.get("SCHEDULE_ID");
            // The dispatch below depends on this value. A type that matches none of its branches
            // ends the task quietly with no work done.
            String taskType = NCMServerUtil.getScheduleTaskType(scheduleId);

            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            Object instanceId = taskInputRow.get("INSTANCE_ID");

            Long selectqueryId = null;

            Long dg_id = null;

            // only set when the schedule resolves to a device selection query
            Long scheduleID = null;

            // The optional polling tables in this result show how the devices were selected for
            // this schedule instance.
            DataObject dobj = DevicePollingUtils.getInstance().getScheduleDetailsByInstanceId(instanceId);

            // Direct criteria take precedence, so dg_id stays null whenever NCMPollingCriteria is
            // present.
            if (dobj.containsTable("NCMPollingCriteria")) {
                selectqueryId = (Long) dobj.getFirstValue("NCMPollingCriteria", "QUERYID");
            
            } else if (dobj.containsTable("NCMPollingDeviceGroup")) {
                dg_id = (Long) dobj.getFirstValue("NCMPollingDeviceGroup", "DEVICE_GROUP_ID");
                Row dg_row = new Row("NCMDeviceGroup");
                dg_row.set("DEVICE_GROUP_ID", dg_id);
                // Fetches the group's row to read the selection query it stores.
                DataObject dgDobj = persistence.get("NCMDeviceGroup", dg_row);
                selectqueryId = (Long) dgDobj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
            }

            if (selectqueryId != null) {

                // Loads the stored query by id, so its criteria can be combined with the user
                // restriction before it runs.
                SelectQuery selectQuery = QueryUtil.getSelectQuery(selectqueryId);
                Criteria criteria = selectQuery.getCriteria();
                
                scheduleID = (Long) dobj.getFirstValue("Task_Input", "SCHEDULE_ID");
                Long createdLoginID = NCMServerUtil.getScheduleCreatedLoginID(scheduleID);
                // Uses the login that created the schedule, not the one running it, to limit which
                // devices the query may return.
                Criteria user_criteria = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(createdLoginID);
                // With no stored criteria, the user restriction is used alone. Otherwise the two
                // are ANDed; for example, "group = A" with "owner = X" returns only devices
                // satisfying both.
                criteria = (criteria == null) ? user_criteria : criteria.and(user_criteria);
                selectQuery.setCriteria(criteria);
                this.logger.log(Level.FINEST, "Select Query to be executed : " + selectQuery);
                this.logger.finest("SQL String " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

                // From here on dObj holds the matching device rows rather than the Task_Input
                // data.
                dObj = persistence.get(selectQuery);

            }

            // Compliance Check, Switch Port Mapper and Sync Configuration also receive dg_id. It
            // is non-null only when devices came from a device group.
            if (taskType.equals("Configuration Backup")) {
                DevicePollerTask pollerTask = new DevicePollerTask();
                pollerTask.executeTask(taskContext, dObj);

            } else if (taskType.equals("Compliance Check"))
                ComplianceCheckTask.getInstance().executeTask(taskContext, dObj, dg_id);
            else if (taskType.equals("Switch Port Mapper")) {
                SwitchPortMapperTask spmTask = new SwitchPortMapperTask();
                spmTask.executeTask(taskContext, scheduleID, dObj, dg_id);
            }
            else if (taskType.equals("Custom Template")) {
                ScheduleCustomTemplateTask ctTask = new ScheduleCustomTemplateTask();
                ctTask.executeTask(taskContext, dObj);
            } else if (taskType.equals("Sync Configuration")) {
                SyncConfigFilesTask.getInstance().executeTask(taskContext, dObj, dg_id);
            }

        } catch (Exception e) {
            // Every failure, including an unmatched lookup or a failure in a delegate task,
            // reaches the engine wrapped as a TaskExecutionException.
            this.logger.log(Level.SEVERE, "Exception in GenericScheduleTask", e);
            throw new TaskExecutionException("Exception while executing GenericScheduleTask", e);
        }
    }

    /**
     * Does nothing; a running task cannot be stopped through this task.
     */
    public void stopTask()
            throws TaskExecutionException {
    }
}
