/*
 * Turns each cursor row into a Trigger and closes the cursor after the last row. start_date,
 * end_date and anchor_date are parsed as year-month-day, while last_notification and last_seen are
 * parsed to the minute. start_time and end_time stay as raw strings for Trigger to convert later.
 * The integer flag columns become booleans that are true only for the value 1.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Trigger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TriggerCollection extends ArrayList<Trigger>{
    
    public int count = 0;
    
    public TriggerCollection() {
        super();
    }
    /**
     * The cursor is consumed and closed here; an empty cursor leaves the list empty.
     */
    public TriggerCollection(Cursor c) {
        super();
        
        Trigger trigger;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing with this minute-level pattern reads only the start of the text, so a stored
            // value that also carries seconds still parses and its seconds are ignored.
            SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            
            // All optional values start as null or 0, so a NULL column, or a date that fails to
            // parse, reaches the Trigger as null, or as 0 for repeat_interval.
            Date start_date = null;
            Date end_date = null;
            Date anchor_date = null;
            Date last_notification = null;
            Date last_seen = null;
            String repeat = null;
            int repeat_interval = 0;
            
            // Each date parse failure only prints a stack trace; the row is still loaded with that
            // date left null.
            if (!c.isNull(c.getColumnIndex("start_date"))) {
                try {
                    start_date = dateformat.parse(c.getString(c.getColumnIndex("start_date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!c.isNull(c.getColumnIndex("end_date"))) {
                try {
                    end_date = dateformat.parse(c.getString(c.getColumnIndex("end_date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!c.isNull(c.getColumnIndex("anchor_date"))) {
                try {
                    anchor_date = dateformat.parse(c.getString(c.getColumnIndex("anchor_date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!c.isNull(c.getColumnIndex("last_notification"))) {
                try {
                    last_notification = datetimeformat.parse(c.getString(c.getColumnIndex("last_notification")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!c.isNull(c.getColumnIndex("last_seen"))) {
                try {
                    last_seen = datetimeformat.parse(c.getString(c.getColumnIndex("last_seen")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // repeat and repeat_interval are read only when the column is not NULL, so a NULL
            // gives null and 0 rather than whatever the cursor returns for a NULL value.
            if (!c.isNull(c.getColumnIndex("repeat"))) {
                repeat = c.getString(c.getColumnIndex("repeat"));
            }
            if (!c.isNull(c.getColumnIndex("repeat_interval"))) {
                repeat_interval = c.getInt(c.getColumnIndex("repeat_interval"));
            }
            // Argument order must match the Trigger constructor: a_order goes in the fourth
            // position as order, and action and location are read as longs before
            // only_at_location.
            trigger = new Trigger(
                        c.getInt(c.getColumnIndex("id")),
                        c.getInt(c.getColumnIndex("external_id")),
                        c.getInt(c.getColumnIndex("activity_id")),
                        c.getInt(c.getColumnIndex("a_order")),
                        c.getString(c.getColumnIndex("start_time")),
                        c.getString(c.getColumnIndex("end_time")),
                        start_date,
                        end_date,
                        anchor_date,
                        repeat,
                        repeat_interval,
                        c.getInt(c.getColumnIndex("mon")) == 1,
                        c.getInt(c.getColumnIndex("tue")) == 1, 
                        c.getInt(c.getColumnIndex("wed")) == 1,
                        c.getInt(c.getColumnIndex("thu")) == 1,
                        c.getInt(c.getColumnIndex("fri")) == 1,
                        c.getInt(c.getColumnIndex("sat")) == 1,
                        c.getInt(c.getColumnIndex("sun")) == 1,
                        c.getLong(c.getColumnIndex("action")),
                        c.getLong(c.getColumnIndex("location")),
                        c.getInt(c.getColumnIndex("only_at_location")) == 1,
                        c.getInt(c.getColumnIndex("notify")) == 1,
                        c.getInt(c.getColumnIndex("notify_interval")),
                        c.getInt(c.getColumnIndex("notify_prewarn")),
                        last_notification,
                        last_seen,
                        c.getInt(c.getColumnIndex("inverse")) == 1,
                        c.getInt(c.getColumnIndex("deleted")) == 1
                    );
            this.add(trigger);
            c.moveToNext();
        }
        
        c.close();
    }
}
