// Stand-in for the task engine's scheduler. Schedules live in the database (Schedule with its
// Periodic, Calendar or Composite rows; Scheduled_Task ties a TaskEngine_Task to a schedule and
// Task_Input/Default_Task_Input hold the task's inputs; schema/50-scheduler.sql). Each enabled
// schedule is timed on a thread pool; when it fires its tasks run: a task class with its
// Default_Task_Input rows, or a work flow through the work engine with its Task_Input rows in the
// object store under "TaskInput". Audited runs leave a Schedule_Audit row.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
    /** Scheduled_Task.ADMIN_STATUS of an enabled schedule; 4 is disabled. */
    public static final int ENABLED = 3;
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance;

    private ScheduledExecutorService pool;
    private final Map<Long, ScheduledFuture> timers = new HashMap<>();

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /** Times every schedule that has a Scheduled_Task row. */
    public synchronized void start() throws Exception {
        if (pool == null) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
                Thread t = new Thread(r, "Scheduler");
                t.setDaemon(true);
                return t;
            });
            executor.setRemoveOnCancelPolicy(true);
            pool = executor;
        }
        DataObject tasks = DataAccess.get("Scheduled_Task", (Criteria) null);
        for (Iterator it = tasks.getRows("Scheduled_Task"); it.hasNext();) {
            plan((Long) ((Row) it.next()).get("SCHEDULE_ID"));
        }
    }

    public synchronized void stop() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        timers.clear();
    }

    /** Stores the changed schedule rows and times their schedules again. */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        DataAccess.update(scheduleDO);
        for (Iterator it = scheduleDO.getRows("Schedule"); it.hasNext();) {
            plan((Long) ((Row) it.next()).get("SCHEDULE_ID"));
        }
    }

    /** Sets the timer of a schedule to its next time after now, or drops it when none is left. */
    public synchronized void plan(Long scheduleId) throws Exception {
        ScheduledFuture old = timers.remove(scheduleId);
        if (old != null) {
            old.cancel(false);
        }
        if (pool == null || !hasEnabledTask(scheduleId)) {
            return;
        }
        long now = System.currentTimeMillis();
        long next = nextTime(scheduleId, now);
        if (next < 0) {
            return;
        }
        LOGGER.log(Level.FINE, "Schedule {0} next runs at {1}", new Object[]{scheduleId, new Timestamp(next)});
        timers.put(scheduleId, pool.schedule(() -> fire(scheduleId, next), next - now, TimeUnit.MILLISECONDS));
    }

    private void fire(Long scheduleId, long time) {
        try {
            runScheduledTasks(scheduleId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleId + " failed", e);
        }
        try {
            synchronized (this) {
                timers.remove(scheduleId);
            }
            plan(scheduleId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot time schedule " + scheduleId + " again", e);
        }
    }

    /** Runs, once and now, the enabled tasks of a schedule. */
    public void runScheduledTasks(Long scheduleId) throws Exception {
        DataObject tasks = DataAccess.get("Scheduled_Task", eq("Scheduled_Task", "SCHEDULE_ID", scheduleId));
        for (Iterator it = tasks.getRows("Scheduled_Task"); it.hasNext();) {
            Row scheduled = (Row) it.next();
            if (((Number) scheduled.get("ADMIN_STATUS")).intValue() == ENABLED) {
                runTask(scheduled);
            }
        }
    }

    private void runTask(Row scheduled) throws Exception {
        Object scheduleId = scheduled.get("SCHEDULE_ID");
        Long taskId = (Long) scheduled.get("TASK_ID");
        Row task = DataAccess.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_ID", taskId)).getFirstRow("TaskEngine_Task");
        Criteria inputCri = eq("Task_Input", "SCHEDULE_ID", scheduleId).and(eq("Task_Input", "TASK_ID", taskId));
        DataObject input = DataAccess.get("Task_Input", inputCri);
        long start = System.currentTimeMillis();
        String status = "SUCCESS";
        DataObject auditInfo = null;
        try {
            String className = (String) task.get("CLASS_NAME");
            if (className != null) {
                Object instanceId = input.getFirstValue("Task_Input", "INSTANCE_ID");
                DataObject defaults = DataAccess.get("Default_Task_Input", eq("Default_Task_Input", "INSTANCE_ID", instanceId));
                Task job = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
                job.executeTask(new TaskContext(taskId, defaults));
            } else {
                WorkEngine engine = WorkEngineService.getInstance().getWorkEngine("ncm");
                WorkFlowMessage message = new WorkFlowMessage();
                engine.initWorkFlowMessage((String) task.get("TASK_NAME"), message);
                message.getObjectStore().addObject("TaskInput", input);
                try {
                    engine.executeWorkFlow(message);
                } finally {
                    auditInfo = message.getObjectStore().getAuditInfo();
                }
            }
        } catch (Exception e) {
            status = "FAILURE";
            throw e;
        } finally {
            if (Boolean.TRUE.equals(scheduled.get("AUDIT_FLAG"))) {
                audit(scheduleId, taskId, start, status, auditInfo);
            }
        }
    }

    private static void audit(Object scheduleId, Long taskId, long start, String status, DataObject auditInfo) throws Exception {
        DataObject audit = new WritableDataObject();
        Row row = new Row("Schedule_Audit");
        row.set("SCHEDULE_ID", scheduleId);
        row.set("TASK_ID", taskId);
        row.set("SCHEDULE_TIME", new Timestamp(start));
        row.set("SCHEDULE_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
        row.set("STATUS", status);
        audit.addRow(row);
        if (auditInfo != null) {
            for (Object table : auditInfo.getTableNames()) {
                for (Iterator it = auditInfo.getRows((String) table); it.hasNext();) {
                    Row info = (Row) it.next();
                    info.set("AUDIT_ID", row.get("AUDIT_ID"));
                    audit.addRow(info);
                }
            }
        }
        DataAccess.add(audit);
    }

    private static boolean hasEnabledTask(Long scheduleId) throws Exception {
        DataObject tasks = DataAccess.get("Scheduled_Task", eq("Scheduled_Task", "SCHEDULE_ID", scheduleId));
        for (Iterator it = tasks.getRows("Scheduled_Task"); it.hasNext();) {
            if (((Number) ((Row) it.next()).get("ADMIN_STATUS")).intValue() == ENABLED) {
                return true;
            }
        }
        return false;
    }

    /** The first time after the given one at which the schedule fires, or -1 when it no longer does. */
    public static long nextTime(Object scheduleId, long after) throws Exception {
        DataObject periodics = DataAccess.get("Periodic", eq("Periodic", "SCHEDULE_ID", scheduleId));
        if (periodics.containsTable("Periodic")) {
            Row periodic = periodics.getFirstRow("Periodic");
            long start = millis(periodic.get("START_DATE"));
            long period = unit(periodic.get("UNIT_OF_TIME")).toMillis(((Number) periodic.get("TIME_PERIOD")).longValue());
            Object end = periodic.get("END_DATE");
            long next = start;
            if (next <= after) {
                if (period <= 0) {
                    return -1;
                }
                next += ((after - start) / period + 1) * period;
            }
            return end != null && next > millis(end) ? -1 : next;
        }
        DataObject calendar = DataAccess.get("Calendar", eq("Calendar", "SCHEDULE_ID", scheduleId));
        if (calendar.containsTable("Calendar")) {
            return nextCalendarTime(calendar.getFirstRow("Calendar"), after);
        }
        DataObject composites = DataAccess.get("Composite", eq("Composite", "SCHEDULE_ID", scheduleId));
        if (composites.containsTable("Composite")) {
            Row composite = composites.getFirstRow("Composite");
            long first = nextTime(composite.get("SUB_SCHEDULE_ID1"), after);
            long second = nextTime(composite.get("SUB_SCHEDULE_ID2"), after);
            return first < 0 ? second : second < 0 ? first : Math.min(first, second);
        }
        return -1;
    }

    /**
     * A calendar fires each day at TIME_OF_DAY whose weekday (DAY_OF_WEEK, 1 = Sunday), date
     * (DATE_OF_MONTH) and month (MONTH_OF_YEAR, 0 = January) match the columns that are set.
     */
    private static long nextCalendarTime(Row calendar, long after) {
        long timeOfDay = unit(calendar.get("UNIT_OF_TIME")).toMillis(((Number) calendar.get("TIME_OF_DAY")).longValue());
        Integer dayOfWeek = (Integer) calendar.get("DAY_OF_WEEK");
        Integer dateOfMonth = (Integer) calendar.get("DATE_OF_MONTH");
        Integer month = (Integer) calendar.get("MONTH_OF_YEAR");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(after);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 4 * 366 + 1; i++, day.add(Calendar.DATE, 1)) {
            long time = day.getTimeInMillis() + timeOfDay;
            if (time > after
                    && (dayOfWeek == null || dayOfWeek == day.get(Calendar.DAY_OF_WEEK))
                    && (dateOfMonth == null || dateOfMonth == day.get(Calendar.DATE))
                    && (month == null || month == day.get(Calendar.MONTH))) {
                return time;
            }
        }
        return -1;
    }

    private static TimeUnit unit(Object name) {
        return TimeUnit.valueOf(((String) name).toUpperCase());
    }

    private static long millis(Object time) {
        return time instanceof java.util.Date ? ((java.util.Date) time).getTime() : ((Number) time).longValue();
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The id of the schedule with this name, or null when there is none. */
    public static Long getScheduleId(String scheduleName) throws Exception {
        DataObject schedule = DataAccess.get("Schedule", eq("Schedule", "SCHEDULE_NAME", scheduleName));
        return schedule.containsTable("Schedule") ? (Long) schedule.getFirstValue("Schedule", "SCHEDULE_ID") : null;
    }

    /** The id of the task with this name; a work flow gets a task row (no class) on first use. */
    public static synchronized Long getTaskId(String taskName) throws Exception {
        DataObject task = DataAccess.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_NAME", taskName));
        if (!task.containsTable("TaskEngine_Task")) {
            task = new WritableDataObject();
            Row row = new Row("TaskEngine_Task");
            row.set("TASK_NAME", taskName);
            task.addRow(row);
            DataAccess.add(task);
            task = DataAccess.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_NAME", taskName));
        }
        return (Long) task.getFirstValue("TaskEngine_Task", "TASK_ID");
    }
}
