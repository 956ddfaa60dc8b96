/*
 * Builds a list of Trigger objects from a database cursor, one per row in cursor order. It reads
 * every column of the trigger table by name and converts the values into the types the Trigger
 * constructor expects. Date columns are parsed with the pattern yyyy-MM-dd, and any NULL or
 * unparseable date stays null. The cursor is closed once it has been read, so the caller cannot
 * reuse it.
 */
package com.ixnerel.wear.database.collections;

import android.database.Cursor;

import com.ixnerel.wear.database.models.Trigger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extension of the standard ArrayList that adds a constructor for building a catalog from a DB query
 */
public class TriggerCollection extends ArrayList<Trigger> {

	public int count=0;

	public TriggerCollection()
	{
		super();

	}

	/**
	 * Reads from the first row until the cursor is after the last row, so an empty cursor yields
	 * an empty list. The cursor is closed on the way out, which means it belongs to this
	 * constructor.
	 */
	public TriggerCollection(Cursor cursor)
	{
		super();
		//build list from the cursor rows
		cursor.moveToFirst();

		while(!cursor.isAfterLast()){
			Date start_date=null,end_date=null,anchor_date=null;
			// The pattern has no time part, so each parsed date is midnight of that day in the
			// default time zone.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			if(!cursor.isNull(cursor.getColumnIndex("start_date"))) {
				try {
					start_date = sdf.parse(cursor.getString(cursor.getColumnIndex("start_date")));
				} catch (ParseException e) {
					// A malformed value leaves the date null, the same result as a NULL column.
					e.printStackTrace();
				}
			}
			if(!cursor.isNull(cursor.getColumnIndex("end_date"))) {
				try {
					end_date = sdf.parse(cursor.getString(cursor.getColumnIndex("end_date")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(!cursor.isNull(cursor.getColumnIndex("anchor_date"))) {
				try {
					anchor_date = sdf.parse(cursor.getString(cursor.getColumnIndex("anchor_date")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String repeat=null;
			if(!cursor.isNull(cursor.getColumnIndex("repeat")))
				repeat=cursor.getString(cursor.getColumnIndex("repeat"));
			// A NULL repeat_interval becomes 0.
			int repeat_interval=0;
			if(!cursor.isNull(cursor.getColumnIndex("repeat_interval")))
				repeat_interval=cursor.getInt(cursor.getColumnIndex("repeat_interval"));

			// Each flag is true only when its column holds exactly 1, so 0, 2 or any other value
			// reads as false.
			Trigger trigger = new Trigger(
					cursor.getInt(cursor.getColumnIndex("id")),
					cursor.getInt(cursor.getColumnIndex("activity_id")),
					cursor.getString(cursor.getColumnIndex("start_time")),
					cursor.getString(cursor.getColumnIndex("end_time")),
					start_date,
					end_date,
					anchor_date,
					repeat,
					repeat_interval,
					cursor.getInt(cursor.getColumnIndex("mon")) == 1,
					cursor.getInt(cursor.getColumnIndex("tue")) == 1,
					cursor.getInt(cursor.getColumnIndex("wed")) == 1,
					cursor.getInt(cursor.getColumnIndex("thu")) == 1,
					cursor.getInt(cursor.getColumnIndex("fri")) == 1,
					cursor.getInt(cursor.getColumnIndex("sat")) == 1,
					cursor.getInt(cursor.getColumnIndex("sun")) == 1,
					cursor.getInt(cursor.getColumnIndex("notify"))==1,
					cursor.getInt(cursor.getColumnIndex("notify_interval")),
					cursor.getInt(cursor.getColumnIndex("inverse"))==1);
			this.add(trigger);

			cursor.moveToNext();
		}

		cursor.close();
	}
}
