package com.ixnerel.database.collections;

import android.database.Cursor;

import com.ixnerel.database.models.Evaluation;

import java.util.ArrayList;

/**
 * List of evaluations built from a database cursor. Rows keep the cursor's order.
 */
public class EvaluationCollection extends ArrayList<Evaluation>{

    /**
     * Reads every row and then closes the cursor, so the caller must not use it again.
     */
    public EvaluationCollection(Cursor c) {
        super();

        c.moveToFirst();

        while(!c.isAfterLast()) {
            this.add(new Evaluation(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("color")), c.getString(c.getColumnIndex("image"))));
            c.moveToNext();
        }

        c.close();
    }
}
