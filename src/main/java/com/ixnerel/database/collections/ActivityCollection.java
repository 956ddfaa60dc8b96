/*
 * Turns each row of a database cursor into an Activity and keeps them in row order. The integer
 * columns sync and deleted become booleans that are true only for the value 1, and the settings
 * column is parsed as JSON.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Activity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCollection extends ArrayList<Activity>{
    
    
    /**
     * Reads from the first row through the last, then closes the cursor, so the caller must not
     * use it afterwards.
     */
    public ActivityCollection(Cursor c) {
        super();
        
        Activity activity;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            // settings stays null when the column is NULL or when its text is not valid JSON,
            // because the parse error is swallowed.
            JSONObject json_object = null;
            if (!c.isNull(c.getColumnIndex("settings"))) {
                try {
                    json_object = new JSONObject(c.getString(c.getColumnIndex("settings")));
                } catch(JSONException e) {}
            }
            
            activity = new Activity(
                    c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("external_id")),
                    c.getInt(c.getColumnIndex("person_id")),
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("image")),
                    c.getString(c.getColumnIndex("color")),
                    c.getString(c.getColumnIndex("description")),
                    c.getString(c.getColumnIndex("instruction")),
                    c.getInt(c.getColumnIndex("points")),
                    c.getInt(c.getColumnIndex("timer")),
                    json_object,
                    (c.getInt(c.getColumnIndex("sync")) == 1),
                    (c.getInt(c.getColumnIndex("deleted")) == 1)
                    );
            this.add(activity);
            c.moveToNext();
        }
        
        c.close();
    }
}
