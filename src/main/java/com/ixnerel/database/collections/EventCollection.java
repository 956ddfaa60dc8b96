/*
 * Turns each cursor row into an Event through the constructor that also takes activity_id, part_id
 * and seen, and closes the cursor after the last row. Three text columns are parsed as timestamps,
 * and the synced and seen flags are true only when their column holds 1.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventCollection extends ArrayList<Event>{
    
    public EventCollection(Cursor c) {
        super();
        
        Event event;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            boolean synced = c.getInt(c.getColumnIndex("synced")) == 1;
            boolean seen = c.getInt(c.getColumnIndex("seen")) == 1;
            // Expects text of the form year-month-day hours:minutes:seconds. A new
            // SimpleDateFormat is created for each row and uses the default time zone and locale.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            Date created = null;
            Date deleted = null;
            
            // date, created and deleted each stay null when the column is NULL or the text fails
            // to parse, so an unparseable value is dropped rather than failing the whole load.
            if (c.getString(c.getColumnIndex("date")) != null) {
                try {
                    date = dateformat.parse(c.getString(c.getColumnIndex("date")));
                } catch(ParseException e) {
                    date = null;
                }
            }
            if (c.getString(c.getColumnIndex("created")) != null) {
                try {
                    created = dateformat.parse(c.getString(c.getColumnIndex("created")));
                } catch(ParseException e) {
                    created = null;
                }
            }
            if (c.getString(c.getColumnIndex("deleted")) != null) {
                try {
                    deleted = dateformat.parse(c.getString(c.getColumnIndex("deleted")));
                } catch(ParseException e) {
                    deleted = null;
                }
            } 
            event = new Event(c.getInt(c.getColumnIndex("id")), c.getLong(c.getColumnIndex("external_id")), c.getLong(c.getColumnIndex("trigger_id")), c.getLong(c.getColumnIndex("activity_id")), c.getLong(c.getColumnIndex("part_id")), date, created, deleted, c.getString(c.getColumnIndex("type")), synced, c.getString(c.getColumnIndex("message")), c.getString(c.getColumnIndex("status")), c.getInt(c.getColumnIndex("points")), seen, c.getLong(c.getColumnIndex("evaluation_id")));
            this.add(event);
            c.moveToNext();
        }
        
        c.close();
    }
}
