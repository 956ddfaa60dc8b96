/*
 * Turns each cursor row into a Client built from id, name, avatar, points and remote_schedule,
 * then closes the cursor.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Client;

import java.util.ArrayList;

public class ClientCollection extends ArrayList<Client>{
    
    public int count = 0;
    
    public ClientCollection(Cursor c) {
        super();
        
        Client client;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            // remote_schedule is true when the column is NULL or equals 1, so a NULL counts as
            // true; any other number gives false.
            client = new Client(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("avatar")), c.getInt(c.getColumnIndex("points")), (c.isNull(c.getColumnIndex("remote_schedule")) || c.getInt(c.getColumnIndex("remote_schedule")) == 1));
            this.add(client);
            c.moveToNext();
        }
        
        c.close();
    }
}
