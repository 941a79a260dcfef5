/*
 * Builds the task input of a one-time configuration upload and hands it to the scheduler. A
 * getTaskInputFor method makes the Task_Input row with either the contents to push or a label. A
 * createDownloadSchedule method then adds, under the same INSTANCE_ID, the rows that pick the
 * devices: a device group or a device query. schedule picks the workflow by the tables the input
 * holds, and label-based inputs also get NCMConfigAutomation rows keyed by the new schedule. Each
 * create call adds its rows to the passed task input object itself.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Schedules a configuration upload (download to the device) for later, once: the task input holds
 * the contents and the upload type (NCMSchDownloadTaskInput) and the devices, either a device group
 * (NCMSchDownloadDeviceGroup) or a device query (NCMSchDownloadCriteria); ScheduleDownloadTask runs it.
 */
public class NCMScheduleDownload {

    private static NCMScheduleDownload instance;

    /**
     * Creates the one shared instance lazily; synchronized so that concurrent first calls do not
     * make two.
     */
    public static synchronized NCMScheduleDownload getInstance() {
        if (instance == null) {
            instance = new NCMScheduleDownload();
        }
        return instance;
    }

    /**
     * Upload inputs carry the bytes as a stream in FILE_CONTENTS and the upload type in
     * DOWNLOADAS; the NCMSchDownloadTaskInput row copies the task row's INSTANCE_ID so the two
     * rows form one task input.
     */
    private DataObject taskInput(byte[] contents, String downloadAs) throws Exception {
        DataObject taskInput = new WritableDataObject();
        Row taskRow = new Row("Task_Input");
        taskInput.addRow(taskRow);
        Row row = new Row("NCMSchDownloadTaskInput");
        row.set("INSTANCE_ID", taskRow.get("INSTANCE_ID"));
        row.set("DOWNLOADAS", downloadAs);
        row.set("FILE_CONTENTS", new ByteArrayInputStream(contents));
        taskInput.addRow(row);
        return taskInput;
    }

    public DataObject getTaskInputForVersionBasedDownload(Long versionId, String downloadAs) throws Exception {
        return taskInput(VersionUtils.getInstance().getFileContentsForVersionId(versionId), downloadAs);
    }

    public DataObject getTaskInputForDraftBasedDownload(Integer draftId, String downloadAs) throws Exception {
        return taskInput(DraftUtils.getInstance().getDraftContents(draftId), downloadAs);
    }

    public DataObject getTaskInputForConfigtBasedDownload(String templateName, String contents, String downloadAs) throws Exception {
        // String.getBytes() with no charset encodes the text in the platform's default charset.
        return taskInput(contents.getBytes(), downloadAs);
    }

    /** Each device gets its own version that carries the label: ConfigAutomationTask runs it. */
    public DataObject getTaskInputForLabelBasedDownload(String labelName) throws Exception {
        DataObject taskInput = new WritableDataObject();
        Row taskRow = new Row("Task_Input");
        taskInput.addRow(taskRow);
        Row row = new Row("NCMConfigAutomationInput");
        // These rows use the column name INSTANCEID, not INSTANCE_ID; the presence of the
        // NCMConfigAutomationInput table is what schedule checks to choose the label workflow.
        row.set("INSTANCEID", taskRow.get("INSTANCE_ID"));
        row.set("DOWNLOADTYPE", "LABEL_BASED");
        taskInput.addRow(row);
        row = new Row("NCMLabelDownloadInput");
        row.set("INSTANCEID", taskRow.get("INSTANCE_ID"));
        row.set("LABELNAME", labelName);
        taskInput.addRow(row);
        return taskInput;
    }

    /** For the devices of the device group. */
    public DataObject createDownloadSchedule(String name, String comment, DataObject taskInput, Long deviceGroupId, long time, Long loginId) throws Exception {
        Row row = new Row("NCMSchDownloadDeviceGroup");
        // When a label-based input is scheduled this way, schedule later looks up its device query
        // from this group's SELECTQUERYID.
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("DEVICE_GROUP_ID", deviceGroupId);
        taskInput.addRow(row);
        return schedule(name, comment, taskInput, time, loginId);
    }

    /** For the given devices. */
    public DataObject createDownloadSchedule(String name, String comment, DataObject taskInput, long[] resourceIds, long time, Long loginId) throws Exception {
        // Boxes the ids into a Long array for the IN criteria of the Resources query.
        Long[] ids = new Long[resourceIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(resourceIds[i]);
        }
        SelectQuery query = new SelectQueryImpl(new Table("Resources"));
        query.addSelectColumn(new Column("Resources", "*"));
        query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), ids, QueryConstants.IN));
        // The query is stored inside the task input itself, and the QUERYID of its row links the
        // NCMSchDownloadCriteria row to it.
        Row queryRow = QueryUtil.addSelectQueryIntoDO(query, taskInput);
        return criteriaSchedule(name, comment, taskInput, queryRow.get("QUERYID"), time, loginId);
    }

    /** For the devices of the stored device query, once the request is approved. */
    public DataObject createApprovedDownloadSchedule(String name, String comment, DataObject taskInput, Long queryId, long time, Long loginId) throws Exception {
        // Takes a query id that is already stored, so no query is added to the task input here.
        return criteriaSchedule(name, comment, taskInput, queryId, time, loginId);
    }

    private DataObject criteriaSchedule(String name, String comment, DataObject taskInput, Object queryId, long time, Long loginId) throws Exception {
        Row row = new Row("NCMSchDownloadCriteria");
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("QUERYID", queryId);
        taskInput.addRow(row);
        return schedule(name, comment, taskInput, time, loginId);
    }

    private DataObject schedule(String name, String comment, DataObject taskInput, long time, Long loginId) throws Exception {
        HashMap prop = new HashMap();
        // Runs once, starting at the given time in milliseconds; the RECURRENCE_DETAILS text uses
        // month/day/year with 24-hour time in the JVM's default time zone.
        prop.put("SCHEDULE_TYPE", "Once Only");
        prop.put("START_DATE", Long.valueOf(time));
        prop.put("RECURRENCE_DETAILS", "At " + new SimpleDateFormat("MM/dd/yyyy, HH : mm").format(new Date(time)));
        // Only getTaskInputForLabelBasedDownload adds this table, so it selects ConfigAutomationWF
        // for labels and ScheduleDownloadWF for file contents.
        boolean labelBased = taskInput.containsTable("NCMConfigAutomationInput");
        DataObject scheduleDO = SchedulingUtils.getInstance().createSchedule(name, labelBased ? "ConfigAutomationWF" : "ScheduleDownloadWF", null, null, "Configuration Upload Schedule Notification : " + name, taskInput, prop, "Configuration Download", loginId);
        if (labelBased) {
            // ConfigAutomationTask finds the owner, the comment and the device query by the schedule.
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // This id is read after createSchedule has run, so that call must already have set
            // SCHEDULE_ID in this task input's Task_Input row.
            Object scheduleId = taskInput.getFirstValue("Task_Input", "SCHEDULE_ID");
            // A device list or an approved query gives the NCMSchDownloadCriteria query id; a
            // device group gives the group's SELECTQUERYID. Either way, one query id results.
            Object queryId = taskInput.containsTable("NCMSchDownloadCriteria") ? taskInput.getFirstValue("NCMSchDownloadCriteria", "QUERYID")
                    : persistence.get("NCMDeviceGroup", new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_ID"),
                            taskInput.getFirstValue("NCMSchDownloadDeviceGroup", "DEVICE_GROUP_ID"), QueryConstants.EQUAL)).getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
            // The comment and the login are stored only on this path; both rows are keyed by the
            // schedule id and added in one persistence call.
            DataObject automation = new WritableDataObject();
            Row row = new Row("NCMConfigAutomation");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("LOGIN_ID", loginId);
            row.set("ANNOTATION", comment);
            automation.addRow(row);
            row = new Row("NCMConfigAutomationQuery");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("QUERYID", queryId);
            automation.addRow(row);
            persistence.add(automation);
        }
        return scheduleDO;
    }

    public void removeConfigAutomationSchedule(Long scheduleId) throws Exception {
        // Wraps the one id in the array that the delete call takes.
        ScheduleUtils.deleteSchedules(new long[]{scheduleId.longValue()});
    }

    /** Stores the changed schedule and times it again. */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        Scheduler.getInstance().updateSchedule(scheduleDO);
    }
}
