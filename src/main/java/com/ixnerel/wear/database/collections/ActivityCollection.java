package com.ixnerel.wear.database.collections;

import android.database.Cursor;

import com.ixnerel.wear.database.models.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Extension of the standard ArrayList that adds a constructor for building a catalog from a DB query
 */
public class ActivityCollection extends ArrayList<Activity> {

	/**
	 * Walks every row of the watch's activity table and closes the cursor.
	 */
	public ActivityCollection(Cursor cursor)
	{
		super();
		cursor.moveToFirst();

		while(!cursor.isAfterLast()){
			Activity activity = new Activity(
					cursor.getLong(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("image")),
					cursor.getString(cursor.getColumnIndex("color")),
					cursor.getString(cursor.getColumnIndex("description")));
			activity.instruction = cursor.getString(cursor.getColumnIndex("instruction"));
			if(!cursor.isNull(cursor.getColumnIndex("settings"))) {
				try {
					activity.settings = new JSONObject(cursor.getString(cursor.getColumnIndex("settings")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.add(activity);

			cursor.moveToNext();
		}

		cursor.close();
	}
}
