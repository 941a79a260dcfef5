// Stand-in for the work engine service: hands out the work engine and schedules work flows with
// the task engine's scheduler (a schedule row set is stored, then a work flow is tied to it).
package com.adventnet.workengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.WorkEngine;

public class WorkEngineService {
    private static WorkEngineService instance;
    private final WorkEngine workEngine = new WorkEngine();

    public static synchronized WorkEngineService getInstance() {
        if (instance == null) {
            instance = new WorkEngineService();
        }
        return instance;
    }

    public WorkEngine getWorkEngine(String name) {
        return workEngine;
    }

    public void createSchedule(DataObject scheduleDO) throws Exception {
        DataAccess.add(scheduleDO);
    }

    /**
     * Ties the work flow to the named schedule: the Task_Input row of taskInput gets the schedule
     * and the work flow's task, taskInput is stored with an enabled Scheduled_Task row, and the
     * schedule is timed. Returns taskInput.
     */
    public DataObject scheduleWorkFlow(String scheduleName, String wfName, DataObject taskInput) throws Exception {
        Long scheduleId = Scheduler.getScheduleId(scheduleName);
        if (scheduleId == null) {
            throw new Exception("No schedule named " + scheduleName);
        }
        Long taskId = Scheduler.getTaskId(wfName);
        Row input = taskInput.getFirstRow("Task_Input");
        input.set("SCHEDULE_ID", scheduleId);
        input.set("TASK_ID", taskId);
        Row scheduled = new Row("Scheduled_Task");
        scheduled.set("SCHEDULE_ID", scheduleId);
        scheduled.set("TASK_ID", taskId);
        scheduled.set("ADMIN_STATUS", Scheduler.ENABLED);
        taskInput.addRow(scheduled);
        DataAccess.add(taskInput);
        Scheduler.getInstance().plan(scheduleId);
        return taskInput;
    }

    /** Sets whether each run of the scheduled work flow leaves a Schedule_Audit row. */
    public void setScheduledWorkFlowAuditStatus(String scheduleName, String wfName, boolean audit) throws Exception {
        Criteria criteria = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), Scheduler.getScheduleId(scheduleName), QueryConstants.EQUAL)
                .and(new Criteria(new Column("Scheduled_Task", "TASK_ID"), Scheduler.getTaskId(wfName), QueryConstants.EQUAL));
        DataObject scheduled = DataAccess.get("Scheduled_Task", criteria);
        for (java.util.Iterator it = scheduled.getRows("Scheduled_Task"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("AUDIT_FLAG", audit);
            scheduled.updateRow(row);
        }
        DataAccess.update(scheduled);
    }
}
