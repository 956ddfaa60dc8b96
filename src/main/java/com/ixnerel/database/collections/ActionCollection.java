/*
 * Turns each row of a database cursor into an Action, reading the id, description, code, image and
 * a_order columns, and keeps the Actions in row order.
 */
package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Action;

import java.util.ArrayList;

public class ActionCollection extends ArrayList<Action>{
    
    public int count = 0;
    
    public ActionCollection() {
        super();
    }
    
    /**
     * Consumes and then closes the passed cursor, so the caller must not use it afterwards; an
     * empty cursor leaves the list empty.
     */
    public ActionCollection(Cursor c) {
        super();
        
        Action action;
        
        c.moveToFirst();
        
        while(!c.isAfterLast()) {
            action = new Action(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("description")), c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("image")), c.getInt(c.getColumnIndex("a_order")));
            this.add(action);
            c.moveToNext();
        }
        
        c.close();
    }
}
