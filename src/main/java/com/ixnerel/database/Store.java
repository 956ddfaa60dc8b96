/*
 * Stores the routine app's local data in an SQLite database through SQLiteOpenHelper: activities,
 * their triggers, events, timers, actions, locations, clients, evaluations and one sync record.
 * Each persist overload builds ContentValues and either inserts a new row, writing the generated
 * id back into the model, or replaces or updates an existing one. The get_ methods run raw queries
 * and pass the cursors to the matching collection classes. Syncing relies on a call order:
 * mark_not_updated sets the updated flag to 0 on activities and triggers, persisting each incoming
 * record sets it back to 1, and remove_not_updated deletes whatever stayed 0. get_triggers is the
 * central filter; it combines the trigger table with the day's events, time-of-day windows, repeat
 * rules, location and action to decide what is due.
 */
package com.ixnerel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnerel.database.collections.ActionCollection;
import com.ixnerel.database.collections.ActivityCollection;
import com.ixnerel.database.collections.ClientCollection;
import com.ixnerel.database.collections.EvaluationCollection;
import com.ixnerel.database.collections.EventCollection;
import com.ixnerel.database.collections.LocationCollection;
import com.ixnerel.database.collections.TimerCollection;
import com.ixnerel.database.collections.TriggerCollection;
import com.ixnerel.database.models.Action;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Evaluation;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Location;
import com.ixnerel.database.models.Sync;
import com.ixnerel.database.models.Timer;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.wear.utils.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Store extends SQLiteOpenHelper{
	private final static String DATABASE_NAME = "ixnerel";
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored
	 * version as oldVersion, so every bump needs a matching step there and a matching change in
	 * onCreate.
	 */
	private final static int DATABASE_VERSION = 74;
	
	public Store(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		
	}
	
	/**
	 * Builds the full current schema for a fresh install; onUpgrade is not called then, so every
	 * column an upgrade step adds, such as anchor_date in trigger or evaluation_id in event, must
	 * also appear here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
			"create table activity (id integer primary key autoincrement, " +
		              "external_id integer, " +
		              "person_id integer, " +
		              "points integer, " +
		              "timer integer null, " +
		              "type text, " +
                     "description text, " +
                     "instruction text, " +
                     "image text, " +
                     "color text, " +
                     "deleted boolean, " +
                     "sync boolean, " +
                     "updated boolean, " +
                     "settings text)"
        );
		// Holds at most one row, because persist(Sync) deletes all rows before writing; dates are
		// stored as yyyy-MM-dd HH:mm:ss text.
		db.execSQL(
			"create table sync (date DATETIME, " + 
                      "success BOOLEAN, " + 
                      "last_modified_activity TEXT, " + 
                      "last_modified_person TEXT, " + 
                      "last_modified_event TEXT)"
        );
		db.execSQL(
			"create table client (id integer primary key," +
						 " points integer, " +
						 " prs boolean, " +
						 " remote_schedule boolean, " +
                        " avatar text, " +
                        " name text);"
        );
		// Booleans are stored as 0/1; action and location default to 0, which get_triggers reads
		// as no action and no location, and updated drives the mark_not_updated/remove_not_updated
		// cycle.
		db.execSQL(
			"create table trigger (id integer primary key autoincrement," +
						 " external_id integer, " +
						 " activity_id integer, " +
						 " start_time long null, " +
						 " end_time long null, " +
						 " start_date date null, " +
						 " end_date date null, " +
						 " anchor_date date null, " +
						 " repeat text null, " +
						 " repeat_interval integer null, " +
						 " mon boolean, " +
						 " tue boolean, " +
						 " wed boolean, " +
						 " thu boolean, " +
						 " fri boolean, " +
						 " sat boolean, " +
						 " sun boolean, " +
						 " action integer default 0, " +
						 " location integer default 0, " +
						 " only_at_location boolean, " +
						 " notify boolean," +
						 " notify_interval integer default 0," +
						 " notify_prewarn integer default 0," +
                        " last_notification datetime null," +
                        " last_seen datetime null," +
                        " inverse boolean," +
                        " updated boolean," +
                        " deleted boolean," +
                        " a_order integer null);"
        );
		db.execSQL(
			"create table action (id integer primary key," +
						 " description text null, " +
						 " image text null, " +
						 " code text null," +
                       " a_order integer null);"
        );
		db.execSQL(
			"create table location (id integer primary key," +
		              " description text null, " +
		              " lat decimal null, " +
		              " lon decimal null, " +
		              " radius decimal null );"
        );
		// A non-null deleted marks a soft-deleted event, which the date-based event queries
		// exclude; seen and synced default to 0.
		db.execSQL(
			"create table event (id integer primary key AUTOINCREMENT, " +
		              "external_id integer null, " +
								  "trigger_id integer," +
								  "activity_id integer," +
								  "part_id integer," +
								  "evaluation_id integer," +
								  "date datetime," +
								  "created datetime," +
								  "deleted datetime," +
								  "type text," +
								  "message text," +
								  "status text," +
		              "points integer, " +
		              "seen integer default 0," +
                     "synced integer default 0)"
        );
		db.execSQL(
			"create table timer (id integer primary key," +
		              "trigger_id integer, " +
		              "date datetime, " +
		              "started datetime );"
        );
		db.execSQL(
			"create table evaluation (id integer primary key," +
		              "color text, " +
		              "name text, " +
		              "image text);"
        );
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Store", "Upgrading from " + oldVersion + " to " + newVersion);
		// Every step whose threshold is above the stored version runs, in ascending order, so
		// upgrades add up: from version 70 the blocks for 71, 72, 73 and 74 all run.
		if(oldVersion < 62){
			db.execSQL("ALTER TABLE event ADD COLUMN status text;");
		}
		if(oldVersion < 63){
			db.execSQL("ALTER TABLE trigger ADD COLUMN notify_prewarn integer default 0;");
		}
		if(oldVersion < 64){
			db.execSQL("ALTER TABLE action ADD COLUMN image text;");
		}
		if(oldVersion < 69){
			db.execSQL("ALTER TABLE event ADD COLUMN external_id integer null;");
			db.execSQL("ALTER TABLE sync ADD COLUMN last_modified_person text null;");
			db.execSQL("ALTER TABLE event ADD COLUMN deleted datetime null;");
			db.execSQL("ALTER TABLE client ADD COLUMN avatar text null;");
		}
		if(oldVersion < 70){
			db.execSQL("ALTER TABLE activity ADD COLUMN timer integer null;");
			// Devices below version 70 never had this table, so it is created here with the same
			// columns onCreate uses.
			db.execSQL("CREATE TABLE timer (id integer primary key,"+
				              "trigger_id integer, " +
				              "date datetime, " +
				              "started datetime );");
				
		}
		
		if(oldVersion < 71){
			db.execSQL("ALTER TABLE event ADD COLUMN activity_id integer null;");
			db.execSQL("ALTER TABLE event ADD COLUMN seen integer default 0;");
		}
		if(oldVersion < 72){
			db.execSQL("create table evaluation (id integer primary key,"+
		              "color text, " +
		              "name text, " +
		              "image text);"
	            );
		}
		if(oldVersion < 73){
			db.execSQL("ALTER TABLE event ADD COLUMN evaluation_id integer null;");
		}
		if(oldVersion < 74){
			db.execSQL("ALTER TABLE trigger ADD COLUMN anchor_date date null;");
			// With sync emptied, get_sync returns null until the next persist(Sync).
			db.execSQL("delete from sync;");
		}
	}
	
	/**
	 * An id of 0 marks a new activity: id is left out so autoincrement assigns one, and the insert
	 * result is stored back into activity.id. Any other id goes through replace, which rewrites
	 * the whole row, so a column not put here, such as settings when it is null, ends up NULL.
	 */
	public void persist(Activity activity){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		if(activity.id != 0L){
			values.put("id", activity.id);
		}
		values.put("external_id", activity.external_id);
		values.put("person_id", activity.person_id);
		values.put("type", activity.type);
		values.put("image", activity.image);
		values.put("description", activity.description);
		values.put("instruction", activity.instruction);
		values.put("color", activity.color);
		if(activity.settings != null){
			values.put("settings", activity.settings.toString());
		}
		if(activity.sync){
			values.put("sync", 1);
		}
		else{
			values.put("sync", 0);
		}
		values.put("points", activity.points);
		values.put("timer", activity.timer);
		values.put("deleted", (!activity.deleted)?0:1);
		// Every persisted activity is flagged updated, so it survives a remove_not_updated that
		// follows mark_not_updated.
		values.put("updated",1);
		if(activity.id != 0L){
			db.replace("activity", null, values);
		}
		else{
			activity.id = db.insert("activity", null, values);
		}
		db.close();
	}
	
	public void persist(Sync sync){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		// Clearing the table first keeps exactly one sync row, the one get_sync reads back.
		db.execSQL("delete from sync");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put("date",sdf.format(sync.date));
		if(sync.success){
			values.put("success",1);
		}
		else{
			values.put("success",0);
		}
		values.put("last_modified_activity", sync.last_modified_activity);
		values.put("last_modified_person", sync.last_modified_person);
		// A null last_modified_event is left out and stays NULL, which get_sync returns as null.
		if(sync.last_modified_event != null){
			values.put("last_modified_event", sdf.format(sync.last_modified_event));
		}
		db.replace("sync", null, values);
		db.close();
	}
	
	/**
	 * Client, Evaluation, Action and Location all use the caller's id and always replace, so
	 * persisting the same id twice leaves one row holding the latest values.
	 */
	public void persist(Client client){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		values.put("id", client.id);
		values.put("name", client.name);
		values.put("avatar", client.avatar);
		values.put("points", client.points);
		values.put("remote_schedule", (client.remote_schedule)?1:0);
		db.replace("client", null, values);
		db.close();
	}
	
	public void persist(Evaluation evaluation){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		values.put("id", evaluation.id);
		values.put("name", evaluation.name);
		values.put("image", evaluation.image);
		values.put("color", evaluation.color);
		db.replace("evaluation", null, values);
		db.close();
	}
	
	public void persist(Action action){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		values.put("id", action.id);
		values.put("description", action.description);
		values.put("code", action.code);
		values.put("image", action.image);
		values.put("a_order", action.order);
		db.replace("action", null, values);
		db.close();
	}
	
	public void persist(Location location){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		values.put("id", location.id);
		values.put("description", location.description);
		values.put("lat", location.lat);
		values.put("lon", location.lon);
		values.put("radius", location.radius);
		db.replace("location", null, values);
		db.close();
	}

	/**
	 * Same insert-or-replace scheme as persist(Activity): id 0 inserts and writes the new id back,
	 * any other id replaces the whole row.
	 */
	public void persist(Trigger trigger) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		if(trigger.id != 0L){
			values.put("id", trigger.id);
		}
		values.put("external_id", trigger.external_id);
		values.put("activity_id", trigger.activity_id);
		values.put("a_order", trigger.order);
		// Calendar dates are stored as yyyy-MM-dd, while last_notification and last_seen keep
		// hours and minutes but no seconds.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		values.put("start_time", trigger.start_time);
		values.put("end_time", trigger.end_time);
		
		if(trigger.start_date != null){
			values.put("start_date", date.format(trigger.start_date));
		}
		if(trigger.end_date != null){
			values.put("end_date", date.format(trigger.end_date));
		}
		if(trigger.anchor_date != null){
			values.put("anchor_date", date.format(trigger.anchor_date));
		}
		
		if(trigger.repeat != null){
			values.put("repeat", trigger.repeat);
		}
		// repeat_interval, action and location are only written when set; because replace rewrites
		// the row, an interval of 0 leaves the column NULL and a zero action or location falls
		// back to the column default 0.
		if(trigger.repeat_interval > 0){
			values.put("repeat_interval", trigger.repeat_interval);
		}
		values.put("mon", trigger.mon);
		values.put("tue", trigger.tue);
		values.put("wed", trigger.wed);
		values.put("thu", trigger.thu);
		values.put("fri", trigger.fri);
		values.put("sat", trigger.sat);
		values.put("sun", trigger.sun);
		
		values.put("notify", trigger.notify);
		values.put("notify_interval", trigger.notify_interval);
		values.put("notify_prewarn", trigger.notify_prewarn);
		
		values.put("inverse", trigger.inverse);
		values.put("deleted", (trigger.deleted)?1:0);
		
		if(trigger.last_notification != null){
			values.put("last_notification", datetime.format(trigger.last_notification));
		}
		
		if(trigger.last_seen != null){
			values.put("last_seen", datetime.format(trigger.last_seen));
		}
		
		if(trigger.action != 0L){
			values.put("action", trigger.action);
		}
		if(trigger.location != 0L){
			values.put("location", trigger.location);
		}
		values.put("only_at_location", trigger.only_at_location);
		// Marks the trigger as present for the remove_not_updated pass.
		values.put("updated", 1);
		if(trigger.id != 0L){
			db.replace("trigger", null, values);
		}
		else{
			trigger.id = db.insert("trigger", null, values);
		}
		db.close();
	}
	
	public void persist(Timer timer) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		if(timer.id != 0L){
			values.put("id", timer.id);
		}
		values.put("trigger_id", timer.trigger_id);
		// started keeps seconds, date only the day; get_timer_by_trigger and get_timers match the
		// day through SQLite's date().
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(timer.started != null){
			values.put("started", datetime.format(timer.started));
		}
		if(timer.date != null){
			values.put("date", date.format(timer.date));
		}
		if(timer.id != 0L){
			db.replace("timer", null, values);
		}
		else{
			timer.id = db.insert("timer", null, values);
		}
		db.close();
	}
	
	
	
	/**
	 * Unlike the other overloads, a new event is marked by id -1, not 0: it is inserted and gets
	 * its generated id, while any other id updates that row in place.
	 */
	public void persist(Event event) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		
		
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put("trigger_id", event.trigger_id);
		values.put("activity_id", event.activity_id);
		values.put("external_id", event.external_id);
		values.put("part_id", event.part_id);
		values.put("evaluation_id", event.evaluation_id);
		// date and created are formatted without a null check, so both must be set before
		// persisting.
		values.put("date", datetime.format(event.date));
		values.put("created", datetime.format(event.created));
		
		if(event.deleted != null){
			values.put("deleted", datetime.format(event.deleted));
		}
		else{
			// An explicit NULL is needed because update only touches supplied columns; without it
			// an event whose deleted was cleared would keep its old timestamp and stay hidden.
			values.putNull("deleted");
		}
		
		values.put("type", event.type);
		values.put("message", event.message);
		values.put("status", event.status);
		values.put("points", event.points);
		if(event.synced){
			values.put("synced", 1);
		}
		else{
			values.put("synced", 0);
		}
		
		if(event.seen){
			values.put("seen", 1);
		}
		else{
			values.put("seen", 0);
		}
		if(event.id == -1){
			event.id = db.insert("event", "id", values);
		}
		else{
			db.update("event", values, "id = ?", new String[]{Long.toString(event.id)});
		}
		db.close();
	}
	
	/**
	 * Returns null when no sync row exists; otherwise reads the first row.
	 */
	public Sync get_sync(Date now){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sync;", new String[]{});
		if(cursor.getCount() == 0){
			cursor.close();
			db.close();
			return null;
		}
		cursor.moveToFirst();
		Date d = now;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// If the stored date cannot be parsed, d keeps the passed-in now.
			d = sdf.parse(cursor.getString(cursor.getColumnIndex("date")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date modified_event = null;
		try {
			if(!cursor.isNull(cursor.getColumnIndex("last_modified_event"))){
				modified_event = sdf.parse(cursor.getString(cursor.getColumnIndex("last_modified_event")));
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		boolean success = false;
		// Only a stored 1 counts as success; NULL or any other value gives false.
		if(cursor.getInt(cursor.getColumnIndex("success")) == 1){
			success = true;
		}
		String last_modified_activity = cursor.getString(cursor.getColumnIndex("last_modified_activity"));
		String last_modified_person = cursor.getString(cursor.getColumnIndex("last_modified_person"));
		cursor.close();
		db.close();
		return new Sync(d, success, last_modified_activity, modified_event, last_modified_person);
	}
	
	/**
	 * An activity has no date of its own: these are the activities of the triggers due on date,
	 * whatever their times.
	 */
	public ActivityCollection get_activities(Date date){
		TriggerCollection triggers = get_triggers(date, true, true, null, null, 0, false);
		String[] ids = new String[triggers.size()];
		String marks = "";
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.toString(triggers.get(i).activity_id);
			marks += (i == 0) ? "?" : ",?";
		}
		SQLiteDatabase db = getReadableDatabase();
		ActivityCollection activities = new ActivityCollection(
			db.rawQuery("select * from activity where id in (" + marks + ");", ids)
		);
		db.close();
		return activities;
	}
	
	public ActivityCollection get_activities(){
		SQLiteDatabase db = getReadableDatabase();
		ActivityCollection activities = new ActivityCollection(
			db.rawQuery("select * from activity;", new String[]{})
		);
		db.close();
		return activities;
	}
	
	/**
	 * Returns the activities whose sync flag was stored as 1 by persist(Activity).
	 */
	public ActivityCollection get_activities_to_sync(){
		SQLiteDatabase db = getReadableDatabase();
		ActivityCollection activities = new ActivityCollection(
			db.rawQuery("select * from activity where sync=1;", new String[]{})
		);
		db.close();
		return activities;
	}
	
	public ClientCollection get_clients(){
		SQLiteDatabase db = getReadableDatabase();
		ClientCollection clients = new ClientCollection(
			db.rawQuery("select * from client order by name;", new String[]{})
		);
		db.close();
		return clients;
	}
	
	public ActionCollection get_actions(){
		SQLiteDatabase db = getReadableDatabase();
		ActionCollection actions = new ActionCollection(
			db.rawQuery("select * from action order by a_order;", new String[]{})
		);
		db.close();
		return actions;
	}

	/**
	 * Removes all activities and the sync row, but only older events: event dates are compared as
	 * text with yesterday's yyyy-MM-dd string from SQLite's date('now','-1 day'), which is UTC, so
	 * events dated yesterday or later are kept.
	 */
	public void clean(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from activity;");
		db.execSQL("delete from event where date < date('now','-1 day')");
		db.execSQL("delete from sync;");
		db.close();
	}
	
	public EventCollection get_unsynced_events(){
		SQLiteDatabase db = getReadableDatabase();
		EventCollection events = new EventCollection(
			db.rawQuery("select * from event where synced=0;", new String[]{})
		);
		db.close();
		return events;
	}
	
	/**
	 * Flags every unsynced event at once; mark_event_synced below does the same for a single event
	 * id.
	 */
	public void mark_events_synced(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update event set synced=1 where synced=0;");
		db.close();
	}
	
	/**
	 * First step of the sync cycle; after it, each incoming record that is persisted gets
	 * updated=1 again, and remove_not_updated deletes the rest.
	 */
	public void mark_not_updated(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update activity set updated=0;");
		db.execSQL("update trigger set updated=0;");
		db.close();
	}
	
	public void remove_not_updated(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from activity where updated=0;");
		db.execSQL("delete from trigger where updated=0;");
		db.close();
	}
	
	public void mark_messages_synced(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update event set synced=1 where synced=0 and type=?;", new Object[]{"message"});
		db.close();
	}
	
	/**
	 * True when at least one event row has the given external_id, whether or not it is
	 * soft-deleted.
	 */
	public boolean event_exists(long external_id){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from event where external_id = ?;", new String[]{Long.toString(external_id)});
		if(cursor.getCount() == 0){
			cursor.close();
			db.close();
			return false;
		}
		cursor.close();
		db.close();
		return true;
	}
	
	/**
	 * True when any trigger references a location, whatever its only_at_location flag or its
	 * activity's deleted state.
	 */
	public boolean location_based_triggers(){
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection candidates = new TriggerCollection(
			db.rawQuery("select * from trigger where location !=0;", new String[]{})
		);
		if(candidates.size() > 0){
			db.close();
			return true;
		}
		db.close();
		return false;
	}
	
	/**
	 * Returns the triggers due on today in display order. Triggers of non-deleted activities are
	 * loaded, and each must pass the time-of-day, date and repeat, location, action and event
	 * checks. load_count 0 means no limit, and hide_completed also drops triggers that have a
	 * completed or seen event that day.
	 */
	public TriggerCollection get_triggers(Date today, boolean ignore_start, boolean ignore_end, android.location.Location location, Action action, int load_count, boolean hide_completed){
		
		
		Calendar gc = Calendar.getInstance();
        gc.setTime(today);
        int day_of_week = gc.get(Calendar.DAY_OF_WEEK); // 1 for sunday, 7 for saturday
        
        
        // midnight of the requested day
        Calendar todayGC = Calendar.getInstance();
        todayGC.setTime(today);
        todayGC.set(Calendar.HOUR_OF_DAY, 0);
        todayGC.set(Calendar.MINUTE, 0);
        todayGC.set(Calendar.SECOND, 0);
        todayGC.set(Calendar.MILLISECOND, 0);
        // The time-of-day windows below are checked against the real clock, not against today.
        Date now = new Date();
        
		SQLiteDatabase db = getReadableDatabase();
		// The requested day's non-deleted events, used below to mark or hide triggers.
		EventCollection events = get_events(today);
		
		// Sorting by inverse asc puts every non-inverse trigger first, so an inverse trigger that
		// comes later can remove its activity's triggers already collected.
		TriggerCollection all_triggers = new TriggerCollection(
			db.rawQuery("select trigger.* from trigger join activity on activity.id = trigger.activity_id where activity.deleted = 0 order by inverse asc, start_time, a_order;", new String[]{})
		);
		
		TriggerCollection final_triggers = new TriggerCollection();
		// For any day other than the current one both time windows are switched off, so a trigger
		// limited to the morning still appears when another day is browsed.
		if(today != null){
			if(today.getYear() != now.getYear() || today.getMonth() != now.getMonth() || today.getDate() != now.getDate())
			{
				ignore_start = true;
				ignore_end = true;
			}
		}
		
		for(Trigger trigger : all_triggers){
			// Is the start time a problem?
			if(!ignore_start && trigger.start_time != null){
				// start_time is read as H:mm text. Example: 08:30 gives 510 minutes; a 15 minute
				// prewarn lowers it to 495, so the trigger appears from 08:15 on.
				String parts[] = trigger.start_time.split(":");
				int start_minutes_of_day = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
				int minutes_of_day = now.getHours() * 60 + now.getMinutes();
				if(trigger.notify_prewarn != 0){
					start_minutes_of_day -= trigger.notify_prewarn;
				}
				if(minutes_of_day < start_minutes_of_day){
					continue;
				}
			}
			
			// Is the end time a problem?
			if(!ignore_end && trigger.end_time != null){
				// The end is inclusive: with end 17:00, which is 1020 minutes, the trigger stays
				// at 17:00 and is skipped from 17:01 (1021).
				String parts[] = trigger.end_time.split(":");
				int end_minutes_of_day = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
				int minutes_of_day = now.getHours() * 60 + now.getMinutes();
				if(minutes_of_day > end_minutes_of_day){
					continue;
				}
			}
			
			// Is it repeating?
			if(trigger.repeat != null){
				// What are the start and end date bounds?
				if((trigger.start_date != null && todayGC.getTime().before(trigger.start_date)) || (trigger.end_date != null && todayGC.getTime().after(trigger.end_date))){
					// Repeating triggers are bounded by start_date and end_date, compared with
					// midnight of the requested day; when the stored dates are at midnight, both
					// boundary days count.
					continue;
				}
				// Daily repeat with an interval counts days with DateHelper.daysBetween from
				// start_date at noon UTC, or from a fixed reference date when start_date is null.
				// Only counts that are a multiple of the interval pass: with interval 3 a count of
				// 6 passes and 7 is skipped. Without an interval, every day in range passes.
				if(trigger.repeat.compareTo("day") == 0){
					
					if(trigger.repeat_interval > 0){
						Calendar start_day = Calendar.getInstance();
						start_day.setTimeZone(TimeZone.getTimeZone("UTC"));
						start_day.set(Calendar.DATE, 1);
						start_day.set(Calendar.MONTH, 0);
						start_day.set(Calendar.YEAR, 1990);
				        start_day.set(Calendar.HOUR_OF_DAY, 12);
				        start_day.set(Calendar.MINUTE, 0);
				        start_day.set(Calendar.SECOND, 0);
				        start_day.set(Calendar.MILLISECOND, 0);
				        
						if(trigger.start_date != null){
							start_day = Calendar.getInstance();
							start_day.setTime(trigger.start_date);
							start_day.setTimeZone(TimeZone.getTimeZone("UTC"));
							start_day.set(Calendar.HOUR_OF_DAY, 12);
							start_day.set(Calendar.MINUTE, 0);
							start_day.set(Calendar.SECOND, 0);
							start_day.set(Calendar.MILLISECOND, 0);
							
						}
						if(DateHelper.daysBetween(start_day, todayGC) % trigger.repeat_interval != 0){
							continue;
						}
						
					}
					
					
				}
				// Weekly repeat counts from the Monday of anchor_date if set, else of start_date,
				// else from a fixed reference date, and turns days into whole weeks by integer
				// division. Example: 15 days gives 2 weeks, which passes an interval of 2 but not
				// one of 3.
				if(trigger.repeat.compareTo("week") == 0 ){
					SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					if(trigger.repeat_interval > 0){
						Calendar start_week = Calendar.getInstance();
						start_week.set(Calendar.YEAR, 1900);
						start_week.set(Calendar.MONTH, 0);
						start_week.set(Calendar.DATE, 1);
						start_week.set(Calendar.HOUR_OF_DAY, 12);
						start_week.set(Calendar.MINUTE, 0);
						start_week.set(Calendar.SECOND, 0);
						start_week.set(Calendar.MILLISECOND, 0);
						if(trigger.start_date != null || trigger.anchor_date != null){
							Date base_date = trigger.start_date;
							if(trigger.anchor_date != null) base_date = trigger.anchor_date;
							start_week = Calendar.getInstance();
							start_week.setTime(base_date);
							start_week.set(Calendar.HOUR_OF_DAY, 0);
							start_week.set(Calendar.MINUTE, 0);
							start_week.set(Calendar.SECOND, 0);
							start_week.set(Calendar.MILLISECOND,0);
							start_week.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
							Log.d("Base:","time:" + time.format(start_week.getTime()) + " / " + time.format(todayGC.getTime()));
						}
						long days_difference = DateHelper.daysBetween(start_week, todayGC);
						int whole_weeks_difference = (int)Math.floor(days_difference / 7L);
						if(whole_weeks_difference % trigger.repeat_interval != 0){
							continue;
						}
						
					}
					
					
					// The weekday flags apply to every weekly trigger, with or without an
					// interval.
					switch(day_of_week){
						case Calendar.MONDAY:
							if(!trigger.mon){
								continue;
							}
							break;
						case Calendar.TUESDAY:
							if(!trigger.tue) continue;
							break;
						case Calendar.WEDNESDAY:
							if(!trigger.wed) continue;
							break;
						case Calendar.THURSDAY:
							if(!trigger.thu) continue;
							break;
						case Calendar.FRIDAY:
							if(!trigger.fri) continue;
							break;
						case Calendar.SATURDAY:
							if(!trigger.sat) continue;
							break;
						case Calendar.SUNDAY:
							if(!trigger.sun) continue;
							break;
					}
				}
				// Yearly repeat shows only on start_date's month and day; without a start_date it
				// never shows.
				if(trigger.repeat.compareTo("year") == 0){
					if(trigger.start_date == null || (trigger.start_date.getMonth() != today.getMonth() || trigger.start_date.getDate() != today.getDate())){
						continue;
					}
				}
			}
			else{
				// A one-off trigger shows only on the calendar day of its start_date, or every day
				// when start_date is null.
				if(
					trigger.start_date != null &&
					(
						trigger.start_date.getYear() != today.getYear() ||
						trigger.start_date.getMonth() != today.getMonth() ||
						trigger.start_date.getDate() != today.getDate()
					)
				){
					continue;
				}
			}
			// Is there a location block?
			if(trigger.location != 0L && trigger.only_at_location){
				Location trigger_location = get_location_by_id(trigger.location);
				if(trigger_location == null || location == null){
					continue;
				}
				android.location.Location centre = new android.location.Location("trigger");
				centre.setLatitude(trigger_location.lat);
				centre.setLongitude(trigger_location.lon);
				float distance = centre.distanceTo(location);
				if(distance > trigger_location.radius){
					continue;
				}
			}
			
			// Does the trigger's action fit the requested action?
			if(!((trigger.action == 0L || (action != null && trigger.action == action.id)) && (action == null || trigger.action != 0L))){
				continue;
			}
			
			// A completed or seen event records its status on the trigger even when the trigger
			// stays visible; a hidden event always drops it, and completed or seen events drop it
			// only with hide_completed.
			boolean skip = false;
			for(Event e : events){
				if(e.trigger_id == trigger.id && (e.type.compareTo("completed") == 0 || e.type.compareTo("seen") == 0)){
					trigger.marked_completed = true;
					trigger.completed_status = e.status;
				}
				
				if(e.trigger_id == trigger.id && ((e.type.compareTo("hidden") == 0 || (e.type.compareTo("completed") == 0 && hide_completed)) || (e.type.compareTo("seen") == 0 && hide_completed))){
					skip = true;
					break;
				}
			}
			if(skip) continue;
			
			// An inverse trigger hides all triggers of its activity
			if(trigger.inverse){
				// Only triggers already collected are removed; the inverse trigger itself is never
				// added to the result.
				for(Trigger checkTrigger : all_triggers){
					if(checkTrigger.activity_id == trigger.activity_id){
						final_triggers.remove(checkTrigger);
					}
				}
			}
			else{
				final_triggers.add(trigger);
			}
		}
		
		db.close();
		// Truncation happens after filtering and keeps the sort order; for example, 10 matches
		// with load_count 4 leave the first 4.
		if(load_count != 0 && final_triggers.size() > load_count){
			final_triggers.subList(load_count, final_triggers.size()).clear();
		}
		return final_triggers;
	}
	
	public void delete_clients(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from client;");
		db.close();
	}
	
	public void delete_activities(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from activity;");
		db.close();
	}
	
	public void delete_triggers(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from trigger;");
		db.close();
	}
	
	public void delete_syncs(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from sync;");
		db.close();
	}

	/**
	 * Single-row lookups here and below return the first match, or null when the query finds
	 * nothing.
	 */
	public Activity get_activity(long id) {
		SQLiteDatabase db = getReadableDatabase();
		ActivityCollection activities = new ActivityCollection(
				db.rawQuery("select * from activity where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(activities.size() == 0) return null;
		return activities.get(0);
	}
	
	public Evaluation get_evaluation(long id) {
		SQLiteDatabase db = getReadableDatabase();
		EvaluationCollection evaluations = new EvaluationCollection(
				db.rawQuery("select * from evaluation where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(evaluations.size() == 0) return null;
		return evaluations.get(0);
	}
	
	public EvaluationCollection get_evaluations() {
		SQLiteDatabase db = getReadableDatabase();
		EvaluationCollection evaluations = new EvaluationCollection(
				db.rawQuery("select * from evaluation;", new String[]{})
			);
		db.close();
		return evaluations;
	}
	
	public Activity get_activity_by_external(long id) {
		SQLiteDatabase db = getReadableDatabase();
		ActivityCollection activities = new ActivityCollection(
				db.rawQuery("select * from activity where external_id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(activities.size() == 0) return null;
		return activities.get(0);
	}
	
	/**
	 * Compares the local yyyy-MM-dd string of the given day with SQLite's date() of the stored
	 * text and leaves out soft-deleted events.
	 */
	public EventCollection get_events(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = getReadableDatabase();
		EventCollection events = new EventCollection(
			db.rawQuery("select * from event where date(date) == ? and deleted is null;", new String[]{sdf.format(date)})
		);
		return events;
	}
	
	public EventCollection get_events(Date date, Trigger trigger){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = getReadableDatabase();
		EventCollection events = new EventCollection(
			db.rawQuery("select * from event where date(date) == ? and trigger_id == ? and deleted is null;", new String[]{sdf.format(date), Long.toString(trigger.id)})
		);
		return events;
	}
	
	public int get_activity_count() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) as count from activity;", new String[]{});
		cursor.moveToFirst();
		int count = cursor.getInt(cursor.getColumnIndex("count"));
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * Null triggers are ignored; the trigger is persisted again, which also sets updated to 1 and
	 * rewrites the whole row.
	 */
	public void mark_seen(Trigger trigger){
		if(trigger == null) return;
		trigger.last_seen = new Date();
		persist(trigger);
	}
	
	/**
	 * last_seen is null here, so persist(Trigger) leaves it out of the values and replace stores
	 * it as NULL.
	 */
	public void mark_unseen(Trigger trigger) {
		trigger.last_seen = null;
		persist(trigger);
		
	}

	public Trigger get_trigger(long id) {
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection triggers = new TriggerCollection(
				db.rawQuery("select * from trigger where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(triggers.size() == 0) return null;
		return triggers.get(0);
	}
	
	public TriggerCollection get_triggers_for_activity(long id) {
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection triggers = new TriggerCollection(
				db.rawQuery("select * from trigger where activity_id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		return triggers;
	}
	
	/**
	 * Lists triggers left at updated=0, for example between mark_not_updated and
	 * remove_not_updated.
	 */
	public TriggerCollection get_triggers_not_updated() {
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection triggers = new TriggerCollection(
				db.rawQuery("select * from trigger where updated = 0;", new String[]{})
			);
		db.close();
		return triggers;
	}
	
	public TriggerCollection get_triggers() {
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection triggers = new TriggerCollection(
				db.rawQuery("select * from trigger;", new String[]{})
			);
		db.close();
		return triggers;
	}

	public Trigger get_trigger_by_external(long external_id) {
		SQLiteDatabase db = getReadableDatabase();
		TriggerCollection triggers = new TriggerCollection(
				db.rawQuery("select * from trigger where external_id = ?;", new String[]{Long.toString(external_id)})
			);
		db.close();
		if(triggers.size() == 0) return null;
		return triggers.get(0);
	}
	
	public void delete_actions(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from action;");
		db.close();
	}
	
	public void delete_locations(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from location;");
		db.close();
	}
	
	public Action get_action_by_code(String code) {
		SQLiteDatabase db = getReadableDatabase();
		ActionCollection actions = new ActionCollection(
				db.rawQuery("select * from action where code = ?;", new String[]{code})
			);
		db.close();
		if(actions.size() == 0) return null;
		return actions.get(0);
	}
	
	
	public Action get_action_by_id(long id) {
		SQLiteDatabase db = getReadableDatabase();
		ActionCollection actions = new ActionCollection(
				db.rawQuery("select * from action where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(actions.size() == 0) return null;
		return actions.get(0);
	}
	
	public Location get_location_by_id(long id) {
		SQLiteDatabase db = getReadableDatabase();
		LocationCollection locations = new LocationCollection(
				db.rawQuery("select * from location where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(locations.size() == 0) return null;
		return locations.get(0);
	}

	public Client get_client(long id) {
		SQLiteDatabase db = getReadableDatabase();
		ClientCollection clients = new ClientCollection(
				db.rawQuery("select * from client where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(clients.size() == 0) return null;
		return clients.get(0);
	}
	
	/**
	 * Returns the first timer of the trigger on that day, or null.
	 */
	public Timer get_timer_by_trigger(long trigger_id, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = getReadableDatabase();
		TimerCollection timers = new TimerCollection(
				db.rawQuery("select * from timer where trigger_id = ? and date(date) = ?;", new String[]{Long.toString(trigger_id), sdf.format(date)})
			);
		db.close();
		if(timers.size() == 0) return null;
		return timers.get(0);
	}
	
	public Timer get_timer_by_id(long id) {
		SQLiteDatabase db = getReadableDatabase();
		TimerCollection timers = new TimerCollection(
				db.rawQuery("select * from timer where id = ?;", new String[]{Long.toString(id)})
			);
		db.close();
		if(timers.size() == 0) return null;
		return timers.get(0);
	}
	
	public TimerCollection get_timers(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = getReadableDatabase();
		TimerCollection timers = new TimerCollection(
				db.rawQuery("select * from timer where date(date) = ?;", new String[]{sdf.format(date)})
			);
		return timers;
	}

	public void mark_event_synced(Event e) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update event set synced=1 where id = ?;",new String[]{Long.toString(e.id)});
		db.close();
	}
	
	
	public void purge_events() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = getWritableDatabase();
		Date two_weeks_time = new Date();
		// Fourteen days in milliseconds is 1,209,600,000, which still fits in an int, so the
		// product is correct before it is subtracted from the current time.
		two_weeks_time.setTime(two_weeks_time.getTime() - (86400000 * 14));
		// Whole days are compared, so events from the cutoff day onward remain and earlier ones
		// are deleted, soft-deleted or not.
		db.execSQL("delete from event where date(date) < ?;",new String[]{sdf.format(two_weeks_time)});
		db.close();
		
	}

	public void delete(Timer timer) {
		SQLiteDatabase db = getWritableDatabase();
		Log.d("ActivityTimer", "Delete " + timer.id);
		db.execSQL("delete from timer where id = ?;",new String[]{Long.toString(timer.id)});
		db.close();
		
	}
	
	/**
	 * Newest first by id, limited to this activity's non-deleted evaluation events.
	 */
	public EventCollection get_evaluation_events(Activity activity){
		SQLiteDatabase db = getReadableDatabase();
		EventCollection events = new EventCollection(
			db.rawQuery("select * from event where type == 'evaluation' and activity_id == ? and deleted is null order by id desc;", new String[]{Long.toString(activity.id)})
		);
		return events;
	}
	
}
