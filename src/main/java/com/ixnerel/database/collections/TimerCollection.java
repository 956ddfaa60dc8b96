/*
 * Turns each cursor row into a Timer and closes the cursor after the last row. Each Timer holds
 * id, trigger_id, a date parsed as year-month-day and a started time parsed down to the second.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Timer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TimerCollection extends ArrayList<Timer>{
    
    public int count = 0;
    
    public TimerCollection() {
        super();
    }
    public TimerCollection(Cursor c) {
        super();
        
        Timer timer;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            Date date = null;
            Date started = null;
            
            // A NULL column leaves the value null. A parse failure prints the stack trace and also
            // leaves it null, so loading continues with the next column.
            if (!c.isNull(c.getColumnIndex("date"))) {
                try {
                    date = dateformat.parse(c.getString(c.getColumnIndex("date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!c.isNull(c.getColumnIndex("started"))) {
                try {
                    started = datetimeformat.parse(c.getString(c.getColumnIndex("started")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Every Timer built here starts with marked_completed false, as its constructor sets
            // it.
            timer = new Timer(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("trigger_id")), date, started);
            this.add(timer);
            c.moveToNext();
        }
        
        c.close();
    }
}
