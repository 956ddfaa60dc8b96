/*
 * Holds one trigger row: schedule times and dates, repeat settings, seven weekday flags,
 * notification settings, action and location ids, and order. get_start_time and get_end_time turn
 * the start_time and end_time text into Date values on the current day. Neither constructor takes
 * marked_completed or completed_status; both always start as false and null.
 */
package com.ixnerel.database.models;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Trigger implements Serializable{
    public long id;
    public long external_id;
    public long activity_id;
    /**
     * Text of the form hours:minutes, as get_start_time reads it; an empty string is treated like
     * null.
     */
    public String start_time;
    public String end_time;
    public Date start_date;
    public Date end_date;
    public Date anchor_date;
    /**
     * Null when the stored column was NULL; repeat_interval is 0 in the same case.
     */
    public String repeat;
    public int repeat_interval;
    public boolean mon;
    public boolean tue;
    public boolean wed;
    public boolean thu;
    public boolean fri;
    public boolean sat;
    public boolean sun;
    public boolean notify;
    public int notify_interval;
    public int notify_prewarn;
    public Date last_notification;
    public Date last_seen;
    public long action;
    public long location;
    public boolean only_at_location;
    public boolean inverse;
    public boolean deleted;
    public int order;
    /**
     * Per-instance state that is not loaded from the database; both constructors reset it to
     * false.
     */
    public boolean marked_completed = false;
    public String completed_status = null;
    
    public Trigger() {
        id = 0;
        external_id = 0;
        activity_id = 0;
        start_time = null;
        end_time = null;
        start_date = null;
        end_date = null;
        anchor_date = null;
        repeat = null;
        repeat_interval = 0;
        mon = false;
        tue = false;
        wed = false;
        thu = false;
        fri = false;
        sat = false;
        sun = false;
        notify = false;
        notify_interval = 0;
        notify_prewarn = 0;
        last_notification = null;
        last_seen = null;
        action = 0;
        location = 0;
        only_at_location = false;
        inverse = false;
        deleted = false;
        order = 0;
        marked_completed = false;
        completed_status = null;
    }
    
    /**
     * Copies each argument into its field. order is the fourth parameter, matching the a_order
     * column that TriggerCollection passes there.
     */
    public Trigger(long id, long external_id, long activity_id, int order, String start_time, String end_time, Date start_date, Date end_date, Date anchor_date, String repeat, int repeat_interval, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun, long action, long location, boolean only_at_location, boolean notify, int notify_interval, int notify_prewarn, Date last_notification, Date last_seen, boolean inverse, boolean deleted) {
        this.id = id;
        this.external_id = external_id;
        this.activity_id = activity_id;
        this.start_time = start_time;
        this.end_time = end_time;
        this.start_date = start_date;
        this.end_date = end_date;
        this.anchor_date = anchor_date;
        this.repeat = repeat;
        this.repeat_interval = repeat_interval;
        this.mon = mon;
        this.tue = tue;
        this.wed = wed;
        this.thu = thu;
        this.fri = fri;
        this.sat = sat;
        this.sun = sun;
        this.notify = notify;
        this.notify_interval = notify_interval;
        this.notify_prewarn = notify_prewarn;
        this.last_notification = last_notification;
        this.last_seen = last_seen;
        this.inverse = inverse;
        this.location = location;
        this.action = action;
        this.order = order;
        this.only_at_location = only_at_location;
        this.deleted = deleted;
        this.marked_completed = false;
        this.completed_status = null;
    }
    
    /**
     * Returns today's date at the stored hours and minutes, with seconds and milliseconds zeroed,
     * or null when start_time is null or empty. For "08:30" it gives today at 08:30:00.000 in the
     * default time zone.
     */
    public Date get_start_time() {
        if (this.start_time == null || this.start_time.compareTo("") == 0)
            return null;
        // Only the first two parts are used, so "08:30:45" also gives 08:30. Text without a colon,
        // or with non-numeric parts, throws from the array index or from parseInt.
        String[] time_split = this.start_time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_split[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time_split[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    /**
     * Works like get_start_time but reads end_time. The result is on today's date, so an end time
     * earlier than the start time is not moved to the next day.
     */
    public Date get_end_time() {
        if (this.end_time == null || this.end_time.compareTo("") == 0)
            return null;
        String[] time_split = this.end_time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_split[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time_split[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
