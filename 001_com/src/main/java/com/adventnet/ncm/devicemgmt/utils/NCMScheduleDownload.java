package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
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

    public static synchronized NCMScheduleDownload getInstance() {
        if (instance == null) {
            instance = new NCMScheduleDownload();
        }
        return instance;
    }

    private DataObject taskInput(byte[] contents, String downloadAs) {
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

    public DataObject getTaskInputForConfigtBasedDownload(String templateName, String contents, String downloadAs) {
        return taskInput(contents.getBytes(), downloadAs);
    }

    /** For the devices of the device group. */
    public DataObject createDownloadSchedule(String name, String comment, DataObject taskInput, Long deviceGroupId, long time, Long loginId) throws Exception {
        Row row = new Row("NCMSchDownloadDeviceGroup");
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("DEVICE_GROUP_ID", deviceGroupId);
        taskInput.addRow(row);
        return schedule(name, taskInput, time, loginId);
    }

    /** For the given devices. */
    public DataObject createDownloadSchedule(String name, String comment, DataObject taskInput, long[] resourceIds, long time, Long loginId) throws Exception {
        Long[] ids = new Long[resourceIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(resourceIds[i]);
        }
        SelectQuery query = new SelectQueryImpl(new Table("Resources"));
        query.addSelectColumn(new Column("Resources", "*"));
        query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), ids, QueryConstants.IN));
        Row queryRow = QueryUtil.addSelectQueryIntoDO(query, taskInput);
        return criteriaSchedule(name, taskInput, queryRow.get("QUERYID"), time, loginId);
    }

    /** For the devices of the stored device query, once the request is approved. */
    public DataObject createApprovedDownloadSchedule(String name, String comment, DataObject taskInput, Long queryId, long time, Long loginId) throws Exception {
        return criteriaSchedule(name, taskInput, queryId, time, loginId);
    }

    private DataObject criteriaSchedule(String name, DataObject taskInput, Object queryId, long time, Long loginId) throws Exception {
        Row row = new Row("NCMSchDownloadCriteria");
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("QUERYID", queryId);
        taskInput.addRow(row);
        return schedule(name, taskInput, time, loginId);
    }

    private DataObject schedule(String name, DataObject taskInput, long time, Long loginId) throws Exception {
        HashMap prop = new HashMap();
        prop.put("SCHEDULE_TYPE", "Once Only");
        prop.put("START_DATE", Long.valueOf(time));
        prop.put("RECURRENCE_DETAILS", "At " + new SimpleDateFormat("MM/dd/yyyy, HH : mm").format(new Date(time)));
        return SchedulingUtils.getInstance().createSchedule(name, "ScheduleDownloadWF", null, null, "Configuration Upload Schedule Notification : " + name, taskInput, prop, "Configuration Download", loginId);
    }

    public void removeConfigAutomationSchedule(Long scheduleId) throws Exception {
        ScheduleUtils.deleteSchedules(new long[]{scheduleId.longValue()});
    }

    /** Stores the changed schedule and times it again. */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        Scheduler.getInstance().updateSchedule(scheduleDO);
    }
}
