/*
 * Holds one schedule rule for an activity: a daily time window as "HH:mm" strings, a date range
 * with an anchor date, a repeat setting, weekday flags, a notification interval and an inverse
 * flag. get_start_time and get_end_time turn the time strings into Date values on today's date.
 * The full constructor sets every field except action, so is_recyclable is false until action is
 * assigned.
 */
package com.ixnerel.wear.database.models;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * DB interface for the Trigger table
 */
public class Trigger implements Serializable {
	public long id = 0, activity_id = 0;
	public String start_time = null, end_time = null;
	public Date start_date = null, end_date = null;
	public String repeat = null;
	public int repeat_interval = 0;
	public boolean mon = false, tue = false, wed = false, thu = false, fri = false, sat = false, sun = false;
	public boolean notify = false;
	public int notify_interval = 0;
	public long action = 0;
	public boolean inverse = false;
	public Date anchor_date;
	
	public Date get_start_time()
	{
	    if(this.start_time != null && this.start_time.compareTo("") != 0)
        {
            // "07:30" gives hour 7 and minute 30, and any further parts are ignored. A string
            // without ":" throws an ArrayIndexOutOfBoundsException, and non-numeric parts throw a
            // NumberFormatException.
            String []parts = this.start_time.split(":");

            // The calendar starts at the current moment, so the result falls on today's date in
            // the default time zone.
            Calendar calendar = Calendar.getInstance();

            // HOUR_OF_DAY uses the 24-hour clock. The default lenient calendar rolls an hour of 25
            // over to 1 AM the next day.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);


            return calendar.getTime();
        }

		return null;
	}
	
	public Date get_end_time()
	{
	   if(this.end_time != null && this.end_time.compareTo("") != 0)
       {
           String []parts = this.end_time.split(":");

           Calendar calendar = Calendar.getInstance();

           // Works the same way as get_start_time: "18:45" gives 18:45:00.000 today, and a null or
           // empty end_time returns null.
           calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
           calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
           calendar.set(Calendar.SECOND, 0);
           calendar.set(Calendar.MILLISECOND, 0);


           return calendar.getTime();
       }


		return null;
	}
	
	public boolean is_recyclable()
	{
		// An action of 0 counts as no action.
		return this.action != 0;
	}

    public Trigger()
    {

    }

	public Trigger(long id,long activity_id,String start_time,String end_time,Date start_date,Date end_date,Date anchor_date,String repeat, int repeat_interval,boolean mon,boolean tue,boolean wed,boolean thu,boolean fri,boolean sat,boolean sun,boolean notify, int notify_interval,boolean inverse)
	{
		super();
		this.id=id;
		this.activity_id=activity_id;
		this.start_time=start_time;
		this.end_time=end_time;
		this.start_date=start_date;
		this.end_date=end_date;
		this.repeat=repeat;
		this.repeat_interval=repeat_interval;
		this.mon=mon;
		this.tue=tue;
		this.wed=wed;
		this.thu=thu;
		this.fri=fri;
		this.sat=sat;
		this.sun=sun;
		this.notify=notify;
		this.notify_interval=notify_interval;
		this.inverse=inverse;
		this.anchor_date=anchor_date;

	}
}
