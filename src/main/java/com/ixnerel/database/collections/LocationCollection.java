package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Location;

import java.util.ArrayList;

/**
 * List of locations built from a database cursor. Rows keep the cursor's order.
 */
public class LocationCollection extends ArrayList<Location>{

    /**
     * Reads every row and then closes the cursor, so the caller must not use it again.
     */
    public LocationCollection(Cursor c) {
        super();

        c.moveToFirst();

        while(!c.isAfterLast()) {
            this.add(new Location(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("description")), c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon")), c.getInt(c.getColumnIndex("radius"))));
            c.moveToNext();
        }

        c.close();
    }
}
