// Stand-in for the password manager client's resource sync schedule.
package com.me.cp.pojo;

import java.util.HashMap;

public class CPSchedule {

    private final String name;
    private boolean enabled;
    private String repeatFrequency;
    private int dayOfWeek;
    private int dayOfMonth;
    private Long timeInHrs;
    private Long timeInMins;

    public CPSchedule(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRepeatFrequency() {
        return repeatFrequency;
    }

    public void setRepeatFrequency(String repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setTimeInHrs(Long timeInHrs) {
        this.timeInHrs = timeInHrs;
    }

    public void setTimeInMins(Long timeInMins) {
        this.timeInMins = timeInMins;
    }

    public HashMap toHashMap() {
        HashMap map = new HashMap();
        map.put("schedule_name", name);
        map.put("enabled", enabled);
        map.put("repeat_frequency", repeatFrequency);
        map.put("day_of_week", dayOfWeek);
        map.put("day_of_month", dayOfMonth);
        map.put("time_hrs", timeInHrs);
        map.put("time_mins", timeInMins);
        return map;
    }
}
