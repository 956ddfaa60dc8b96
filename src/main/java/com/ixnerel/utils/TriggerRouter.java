/*
 * Maps an activity's type string to the screen class that shows it, and opens that screen for a
 * trigger. open_trigger loads the trigger's activity from the Store, looks up its class with
 * type_to_class, and starts it as a new task. The intent carries the trigger id and the date
 * formatted as year-month-day. The date is kept in a field shared across calls.
 */
package com.ixnerel.utils;

import android.content.Context;
import android.content.Intent;

import com.ixnerel.activities.types.Action;
import com.ixnerel.activities.types.Call;
import com.ixnerel.activities.types.CheckList;
import com.ixnerel.activities.types.Choice;
import com.ixnerel.activities.types.Emotion;
import com.ixnerel.activities.types.FlipBook;
import com.ixnerel.activities.types.Instruction;
import com.ixnerel.activities.types.Link;
import com.ixnerel.activities.types.Reminder;
import com.ixnerel.activities.types.Request;
import com.ixnerel.activities.types.Skype;
import com.ixnerel.activities.types.Task;
import com.ixnerel.activities.types.Timer;
import com.ixnerel.activities.types.Video;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Trigger;

import java.text.SimpleDateFormat;

public class TriggerRouter {

	/**
	 * Null after the no-argument constructor; open_trigger passes it to Store and startActivity,
	 * so it needs the two-argument constructor.
	 */
	private Context context = null;
	private java.util.Date date = null;
	private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");


	public TriggerRouter() { }

	public TriggerRouter(Context context, java.util.Date date) {
		this.context = context;
		this.date = date;
	}


	/**
	 * Each check runs on its own and matches case-sensitively. A type matching none of them, such
	 * as "Timer", keeps the Reminder default. A null type throws NullPointerException on the first
	 * compareTo.
	 */
	public Class type_to_class(String type) {
		Class clazz = Reminder.class;

		if( type.compareTo("reminder") == 0 )
			clazz = Reminder.class;

		if( type.compareTo("task") == 0 )
			clazz = Task.class;

		if( type.compareTo("request") == 0 )
			clazz = Request.class;

		if( type.compareTo("emotion") == 0 )
			clazz = Emotion.class;

		if( type.compareTo("instruction") == 0 )
			clazz = Instruction.class;

		if( type.compareTo("checklist") == 0 )
			clazz = CheckList.class;

		if( type.compareTo("flipbook") == 0 )
			clazz = FlipBook.class;

		if( type.compareTo("choice") == 0 )
			clazz = Choice.class;

		if( type.compareTo("link") == 0 )
			clazz = Link.class;

		if( type.compareTo("video") == 0 )
			clazz = Video.class;

		if( type.compareTo("call") == 0 )
			clazz = Call.class;

		if( type.compareTo("skype") == 0 )
			clazz = Skype.class;

		if( type.compareTo("action") == 0 )
			clazz = Action.class;

		if( type.compareTo("timer") == 0 )
			clazz = Timer.class;

		return clazz;
	}


	/**
	 * Returns silently when the trigger is null or its activity is not in the store.
	 */
	public void open_trigger(Trigger trigger) {
		if( trigger == null )
			return;

		Store store = new Store(context);
		Activity activity = store.get_activity(trigger.activity_id);
		if( activity == null )
			return;

		// The current time is written to the field, so later calls on this router reuse that first
		// date.
		if( date == null )
			date = new java.util.Date();

		Intent intent = new Intent(context, this.type_to_class(activity.type));
		intent.putExtra("trigger", trigger.id);
		// Needed because the context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("date", date_formatter.format(date));
		context.startActivity(intent);
	}

}
