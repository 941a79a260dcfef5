/*
 * Turns a submitted schedule form into the recurrence map that the scheduling code takes, sets the
 * admin status of schedules' tasks, deletes schedules together with the sub-schedules their
 * composite rows join, and records new mail recipients. Every database step goes through the
 * Persistence bean, looked up afresh on each call. After a status change or a deletion is written,
 * Scheduler.plan is called for each affected schedule id, so the scheduler sees the new state. The
 * two task type helpers map a task type to its message key and back.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

/**
 * Schedules of the schedule screens: their recurrence from the form, their status and deletion.
 *
 * The form gives SCHEDULE_TYPE (Hourly, Daily, Weekly, Monthly or Once Only), the start as
 * &lt;TYPE&gt;_START_DATE (MM/dd/yyyy), &lt;TYPE&gt;_START_TIME_HOUR and &lt;TYPE&gt;_START_TIME_MIN, where
 * TYPE is HOURLY, DAILY, WEEKLY, MONTHLY or ONCEONLY; HOURLY_INTERVAL (hours), WEEKLY_SCHEDULE
 * (the days, 1 for Sunday to 7), MONTHLY_SCHEDULE (the months, 0 for January to 11) and
 * MONTHLY_DATE (the day of the month).
 */
public class ScheduleUtils {

    /**
     * The ADMIN_STATUS value that updateScheduleStatus writes for an enable request.
     */
    private static final int ENABLED = 3;

    /**
     * The ADMIN_STATUS value written for any other status string.
     */
    private static final int DISABLED = 4;

    /**
     * Prefix of the task type message keys; getScheduleTaskTypeDisplayName adds it and
     * getScheduleTaskTypeWorkingName strips it.
     */
    private static final String TASK_TYPE_KEY = "ncm.schedule.tasktype.";

    /**
     * Not cached, so each caller gets the bean looked up at the time of its own call.
     */
    private static Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /** The recurrence of the submitted schedule form, as SchedulingUtils takes it. */
    public static HashMap getRecurrenceProperties(HttpServletRequest request) {
        HashMap prop = new HashMap();
        String scheduleType = request.getParameter("SCHEDULE_TYPE");
        prop.put("SCHEDULE_TYPE", scheduleType);
        // "Once Only" needs its own prefix because upper-casing keeps the space; any other type is
        // upper-cased, so "Weekly" reads WEEKLY_START_TIME_HOUR. A missing SCHEDULE_TYPE throws
        // NullPointerException here.
        String prefix = "Once Only".equals(scheduleType) ? "ONCEONLY" : scheduleType.toUpperCase();
        // A missing or non-numeric hour or minute throws NumberFormatException, so no map is
        // returned.
        int hour = Integer.parseInt(request.getParameter(prefix + "_START_TIME_HOUR"));
        int min = Integer.parseInt(request.getParameter(prefix + "_START_TIME_MIN"));
        // Zero-padded for the summary text: hour 9 and minute 5 give "09 : 05".
        String time = (hour < 10 ? "0" : "") + hour + " : " + (min < 10 ? "0" : "") + min;
        // Fractional hours: 9:30 is stored as 9.5 and 9:05 as about 9.083.
        prop.put("TIME_OF_DAY", Float.valueOf(hour + min / 60f));
        String startDate = request.getParameter(prefix + "_START_DATE");
        Calendar calendar = Calendar.getInstance();
        // MM/dd/yyyy is read by position: month from chars 0-1, less one because Calendar months
        // start at 0; day from chars 3-4; year from char 6 on. A date that is absent or shorter
        // than 10 chars keeps today's date, and only the time is set.
        if (startDate != null && startDate.length() >= 10) {
            calendar.set(Integer.parseInt(startDate.substring(6)), Integer.parseInt(startDate.substring(0, 2)) - 1, Integer.parseInt(startDate.substring(3, 5)), hour, min, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
        }
        // Neither branch clears milliseconds, so without this line START_DATE would carry the
        // milliseconds of the current clock.
        calendar.set(Calendar.MILLISECOND, 0);
        prop.put("START_DATE", Long.valueOf(calendar.getTimeInMillis()));
        String details;
        if ("Hourly".equals(scheduleType)) {
            // The interval is in hours and is stored as a Long.
            Long interval = Long.valueOf(request.getParameter("HOURLY_INTERVAL"));
            prop.put("TIME_PERIOD", interval);
            details = "Every " + interval + " hour(s) from " + time;
        } else if ("Weekly".equals(scheduleType)) {
            // With no days chosen the list is empty, not null; the summary prints the list as,
            // say, "[1, 7]".
            prop.put("DAYS_OF_WEEK", integers(request.getParameterValues("WEEKLY_SCHEDULE")));
            details = "Weekly on " + prop.get("DAYS_OF_WEEK") + " at " + time;
        } else if ("Monthly".equals(scheduleType)) {
            prop.put("MONTHS_LIST", integers(request.getParameterValues("MONTHLY_SCHEDULE")));
            prop.put("DATE_OF_MONTH", Integer.valueOf(request.getParameter("MONTHLY_DATE")));
            details = "Monthly on day " + prop.get("DATE_OF_MONTH") + " of " + prop.get("MONTHS_LIST") + " at " + time;
        } else if ("Daily".equals(scheduleType)) {
            details = "Daily at " + time;
        } else {
            // Reached for Once Only and for any type not named above; if the start date is absent
            // the text reads "At null".
            details = "At " + startDate + ", " + time;
        }
        // Only a human-readable summary; the typed entries above carry the schedule itself.
        prop.put("RECURRENCE_DETAILS", details);
        return prop;
    }

    /**
     * Values are trimmed before parsing, a null array gives an empty list, and any non-numeric
     * value throws NumberFormatException.
     */
    private static ArrayList integers(String[] values) {
        ArrayList list = new ArrayList();
        if (values != null) {
            for (String v : values) {
                list.add(Integer.valueOf(v.trim()));
            }
        }
        return list;
    }

    /** Enables ("ENABLE") or disables (anything else) the tasks of the schedules. */
    public static void updateScheduleStatus(long[] scheduleIds, String status) throws Exception {
        // Loads every Scheduled_Task row whose SCHEDULE_ID is among the given ids.
        DataObject dobj = persistence().get("Scheduled_Task", new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), ids(scheduleIds), QueryConstants.IN));
        // With no matching task rows nothing is written and no schedule is re-planned.
        if (!dobj.containsTable("Scheduled_Task")) {
            return;
        }
        // The match is exact and case-sensitive, so "enable" or null disables.
        Integer adminStatus = Integer.valueOf("ENABLE".equals(status) ? ENABLED : DISABLED);
        for (Iterator it = dobj.getRows("Scheduled_Task"); it.hasNext(); ) {
            Row row = (Row) it.next();
            row.set("ADMIN_STATUS", adminStatus);
            dobj.updateRow(row);
        }
        // One update writes every changed row; the re-planning below then runs for each given id,
        // including ids that had no task row.
        persistence().update(dobj);
        for (long id : scheduleIds) {
            Scheduler.getInstance().plan(Long.valueOf(id));
        }
    }

    /** Deletes the schedules, what hangs on them with them, and stops their timers. */
    public static void deleteSchedules(long[] scheduleIds) throws Exception {
        Persistence persistence = persistence();
        Scheduler scheduler = Scheduler.getInstance();
        // Composite rows name sub-schedules, which are separate Schedule rows and have to be found
        // before the parents go.
        DataObject composites = persistence.get("Composite", new Criteria(new Column("Composite", "SCHEDULE_ID"), ids(scheduleIds), QueryConstants.IN));
        if (composites.containsTable("Composite")) {
            // Passing true skips the explicit Composite delete, so only the Schedule rows are
            // removed, on the next line.
            deleteSubSchedules(composites, persistence, true, scheduler);
        }
        persistence.delete(new Criteria(new Column("Schedule", "SCHEDULE_ID"), ids(scheduleIds), QueryConstants.IN));
        for (long id : scheduleIds) {
            // Re-planned only after the delete has been written.
            scheduler.plan(Long.valueOf(id));
        }
    }

    /**
     * Deletes the sub-schedules that the composite rows join, and theirs in turn; the composite
     * rows themselves too unless they go with their own schedule (deleteComposite false).
     */
    public static void deleteSubSchedules(DataObject compositeDO, Persistence persistence, boolean deleteComposite, Scheduler scheduler) throws Exception {
        // Each composite row adds two entries, SUB_SCHEDULE_ID1 and SUB_SCHEDULE_ID2, in that
        // order.
        ArrayList subIds = new ArrayList();
        ArrayList ownIds = new ArrayList();
        for (Iterator it = compositeDO.getRows("Composite"); it.hasNext(); ) {
            Row row = (Row) it.next();
            ownIds.add(row.get("SCHEDULE_ID"));
            subIds.add(row.get("SUB_SCHEDULE_ID1"));
            subIds.add(row.get("SUB_SCHEDULE_ID2"));
        }
        // With false, the composite rows are removed by their own SCHEDULE_ID before any
        // sub-schedule is touched.
        if (!deleteComposite) {
            persistence.delete(new Criteria(new Column("Composite", "SCHEDULE_ID"), ownIds.toArray(new Long[0]), QueryConstants.IN));
        }
        // Empty only when there were no composite rows to read.
        if (subIds.isEmpty()) {
            return;
        }
        Long[] subs = (Long[]) subIds.toArray(new Long[0]);
        // Sub-schedules that are composites themselves are handled first, depth first: if A joins
        // B and C, and B joins D, then D is deleted, then B and C, and A last, by the caller.
        DataObject nested = persistence.get("Composite", new Criteria(new Column("Composite", "SCHEDULE_ID"), subs, QueryConstants.IN));
        if (nested.containsTable("Composite")) {
            deleteSubSchedules(nested, persistence, true, scheduler);
        }
        persistence.delete(new Criteria(new Column("Schedule", "SCHEDULE_ID"), subs, QueryConstants.IN));
        for (Long id : subs) {
            // Each sub-schedule is re-planned after its deletion, as its parents are by
            // deleteSchedules.
            scheduler.plan(id);
        }
    }

    /** Keeps the addresses as known mail recipients, those not known yet. */
    public static void addNewEmailRecipients(String[] emailRecipients) throws Exception {
        // A null array adds nothing and skips the database read.
        if (emailRecipients == null) {
            return;
        }
        Persistence persistence = persistence();
        // A null criteria reads every stored address, so they can be checked one by one below.
        DataObject known = persistence.get("NCMEmail", (Criteria) null);
        DataObject added = persistence.constructDataObject();
        for (String address : emailRecipients) {
            String trimmed = address.trim();
            // Blank entries and stored addresses are skipped; the match is exact after trimming,
            // so an address that differs only in letter case counts as new.
            if (trimmed.length() == 0 || (known.containsTable("NCMEmail") && known.getRow("NCMEmail", new Criteria(new Column("NCMEmail", "ADDRESS"), trimmed, QueryConstants.EQUAL)) != null)) {
                continue;
            }
            Row row = new Row("NCMEmail");
            row.set("ADDRESS", trimmed);
            added.addRow(row);
            // Adding the row to known as well makes a repeat of the address later in the same
            // array count as known.
            known.addRow(row);
        }
        // The add runs only when at least one new address was found.
        if (!added.isEmpty()) {
            persistence.add(added);
        }
    }

    /** The message key under which the task type is shown. */
    public static String getScheduleTaskTypeDisplayName(String taskType) {
        // Spaces become underscores: "Backup Config" gives "ncm.schedule.tasktype.Backup_Config".
        // A null task type throws NullPointerException.
        return TASK_TYPE_KEY + taskType.replace(' ', '_');
    }

    /** The task type of its shown name (a message key or the type itself). */
    public static String getScheduleTaskTypeWorkingName(String taskType) {
        // Reverses getScheduleTaskTypeDisplayName; a type that already held an underscore comes
        // back with a space instead.
        if (taskType != null && taskType.startsWith(TASK_TYPE_KEY)) {
            return taskType.substring(TASK_TYPE_KEY.length()).replace('_', ' ');
        }
        // Names without the prefix, and null, are returned as given.
        return taskType;
    }

    /**
     * Boxes the ids, because the IN criteria are built from a Long[] here.
     */
    private static Long[] ids(long[] ids) {
        Long[] arr = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            arr[i] = Long.valueOf(ids[i]);
        }
        return arr;
    }
}
