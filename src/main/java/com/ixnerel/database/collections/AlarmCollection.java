/*
 * Turns each cursor row into an Alarm built from its id and trigger_id columns, in row order.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Alarm;

import java.util.ArrayList;

public class AlarmCollection extends ArrayList<Alarm>{
    
    public int count = 0;
    
    public AlarmCollection() {
        super();
    }
    
    /**
     * Closes the cursor after the last row; an empty cursor gives an empty list.
     */
    public AlarmCollection(Cursor c) {
        super();
        
        Alarm alarm;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            alarm = new Alarm(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("trigger_id")));
            this.add(alarm);
            c.moveToNext();
        }
        
        c.close();
    }
}
