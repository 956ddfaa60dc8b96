/*
 * Stores activities and their triggers in a local SQLite database and decides which triggers apply
 * at a given moment. persist writes models, and the getters wrap query cursors in
 * ActivityCollection or TriggerCollection. get_triggers filters every trigger by time of day, date
 * range, repeat rule and weekday. get_current_trigger and get_next_trigger build on that filtered,
 * ordered list. Each method opens the database through SQLiteOpenHelper and closes it before
 * returning.
 */
package com.ixnerel.wear.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.ixnerel.wear.database.collections.ActivityCollection;
import com.ixnerel.wear.database.collections.TriggerCollection;
import com.ixnerel.wear.database.models.Activity;
import com.ixnerel.wear.database.models.Trigger;
import com.ixnerel.wear.utils.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Store extends SQLiteOpenHelper{
    /**
     * Raising this number runs onUpgrade, which drops and recreates both tables, so all stored
     * data is lost.
     */
    private static final int DATABASE_VERSION = 62;
    private static final String DATABASE_NAME = "ixnerel";
    private DateHelper date_helper = new DateHelper();

    public Store(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION	);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String DB_ACTIVITY = "create table activity (id integer primary key autoincrement, " +
                "              type text, " +
                "                                      description text, " +
                "                                     instruction text, " +
                "                                     image text, " +
                "                                     settings text, " +
                "                                     color text, " +
                "                                     sync boolean)";
        // persist writes dates as yyyy-MM-dd text and booleans as SQLite integers; get_triggers
        // reads start_time and end_time back as "HH:mm" strings, whatever their declared type.
        String DB_TRIGGER = "create table trigger (id integer primary key autoincrement,"+
                "              activity_id integer, "+
                "              start_time long null, "+
                "              end_time long null, "+
                "              start_date date null, "+
                "              end_date date null, "+
                "              anchor_date date null, "+
                "              repeat text null, "+
                "              repeat_interval integer null, "+
                "              mon boolean, "+
                "              tue boolean, "+
                "              wed boolean, "+
                "              thu boolean, "+
                "              fri boolean, "+
                "              sat boolean, "+
                "              sun boolean, "+
                "              notify boolean,"+
                "              notify_interval integer default 0," +
                "                                     inverse boolean);";

        db.execSQL(DB_ACTIVITY);
        db.execSQL(DB_TRIGGER);
        Log.d("Store", "Reseted databases");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: any version change rebuilds the schema empty.
        db.execSQL("DROP TABLE IF EXISTS "+"activity");
        db.execSQL("DROP TABLE IF EXISTS "+"trigger");
        onCreate(db);
    }


    public void persist(Activity activity)
    {

        ContentValues initialValues = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        // A nonzero id means the row exists or the caller fixes its id; zero lets SQLite assign
        // one.
        if(activity.id != 0) {
            initialValues.put("id", activity.id);
        }
        initialValues.put("type", activity.type);
        initialValues.put("image", activity.image);
        initialValues.put("description", activity.description);
        initialValues.put("color", activity.color);
        initialValues.put("sync", activity.sync);
        if(activity.settings != null) {
            initialValues.put("settings", activity.settings.toString());
        }
        if(activity.id != 0) {
            // replace deletes any row with the same id and inserts this one, so columns not put
            // above end up null.
            db.replace("activity", null, initialValues);
        } else {
            // insert returns the new row id, or -1 on error; the id is written back so later
            // persists replace this row.
            activity.id = db.insert("activity", null, initialValues);
        }
        db.close();
    }


    public void persist(Trigger trigger)
    {
        ContentValues initialValues = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        if(trigger.id != 0) {
            initialValues.put("id", trigger.id);
        }
        initialValues.put("activity_id",trigger.activity_id);
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

        initialValues.put("start_time",trigger.start_time);
        initialValues.put("end_time",trigger.end_time);

        // Null dates, a null repeat and a non-positive repeat_interval are left out, so they are
        // stored as null, and a replace also clears them.
        if(trigger.start_date != null) {
            initialValues.put("start_date", dt.format(trigger.start_date));
        }
        if(trigger.end_date != null) {
            initialValues.put("end_date",dt.format(trigger.end_date));
        }
        if(trigger.anchor_date != null) {
            initialValues.put("anchor_date",dt.format(trigger.anchor_date));
        }



        if(trigger.repeat != null) {
            initialValues.put("repeat", trigger.repeat);
        }
        if(trigger.repeat_interval > 0) {
            initialValues.put("repeat_interval", trigger.repeat_interval);
        }

        initialValues.put("mon", trigger.mon);
        initialValues.put("tue", trigger.tue);
        initialValues.put("wed", trigger.wed);
        initialValues.put("thu", trigger.thu);
        initialValues.put("fri", trigger.fri);
        initialValues.put("sat", trigger.sat);
        initialValues.put("sun", trigger.sun);
        initialValues.put("notify", trigger.notify);
        initialValues.put("notify_interval", trigger.notify_interval);
        initialValues.put("inverse", trigger.inverse);
        if(trigger.id != 0) {
            db.replace("trigger", null, initialValues);
        } else {
            trigger.id = db.insert("trigger", null, initialValues);
        }
        Log.d("Store","Persisting trigger " + trigger.id);
        db.close();
    }

    /**
     * An activity has no date of its own: these are the activities of the triggers active on
     * date, whatever their times.
     */
    public ActivityCollection get_activities(Date date)
    {
        TriggerCollection triggers = get_triggers(date, true, true, null);
        String[] ids = new String[triggers.size()];
        String marks = "";
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.toString(triggers.get(i).activity_id);
            marks += (i == 0) ? "?" : ",?";
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c;
        c = db.rawQuery("select * from activity where id in (" + marks + ");", ids);
        ActivityCollection result = new ActivityCollection(c);
        db.close();
        return result;
    }
    public ActivityCollection get_activities()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c;
        c = db.rawQuery("select * from activity;", new String[]{});

        ActivityCollection result = new ActivityCollection(c);
        db.close();
        return result;
    }
    public ActivityCollection get_activities_to_sync()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c;
        c = db.rawQuery("select * from activity where sync=1;", new String[]{});

        ActivityCollection result = new ActivityCollection(c);
        db.close();
        return result;
    }
    /**
     * Empties both tables but keeps the schema.
     */
    public void reset()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from activity;");
        db.execSQL("delete from trigger;");
        db.close();
    }

    /**
     * Returns the triggers active at date, in the query's order. skip_start ignores start times,
     * so triggers that haven't begun yet still pass; skip_end likewise ignores end times.
     */
    public TriggerCollection get_triggers(Date date, boolean skip_start, boolean skip_end, Location location){
        //location is only logged
        Log.d("get_triggers", "Triggers for: "+date+ " location: " + location);
        //get day of week! 1 = sunday, 7 = saturday
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only weekly repeats use this, in the switch below.
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        //get date only
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // c is date truncated to local midnight, so the date-range and repeat checks ignore the
        // time of day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c_triggers;

        TriggerCollection all_triggers;
        // Regular triggers (inverse false, 0) come before inverse ones, so each inverse trigger
        // can remove regular ones already collected; within each group the order follows
        // start_time.
        c_triggers = db.rawQuery("select trigger.* from trigger order by inverse asc, start_time;",new String[] {});
        all_triggers = new TriggerCollection(c_triggers);
        TriggerCollection return_triggers = new TriggerCollection();
        Log.d("get_triggers", "total trigger "+all_triggers.size());
        for(Trigger trigger : all_triggers){
            //verify if active for today
            // First check start and end time!
            if(!skip_start && trigger.start_time != null)
            {
                String[] time_split = trigger.start_time.split(":");
                // "HH:mm" becomes minutes since midnight, so "07:30" gives 450; at 07:15 (435) the
                // trigger hasn't started and is skipped. Integer.parseInt throws on any other
                // format.
                int minutes = Integer.parseInt(time_split[0]) * 60 + Integer.parseInt(time_split[1]);

                if(date.getHours() * 60 + date.getMinutes() < minutes) {
                    continue;
                }
            }
            if(!skip_end && trigger.end_time != null) {
                String[] time_split = trigger.end_time.split(":");
                int minutes = Integer.parseInt(time_split[0]) * 60 + Integer.parseInt(time_split[1]);

                // The end minute itself still counts: with end "08:00", at 08:00 the check 480 >
                // 480 is false, so the trigger passes.
                if (date.getHours() * 60 + date.getMinutes() > minutes) {
                    continue;
                }
            }
            if(trigger.repeat != null) {
                //check if not in start/end range
                if(( trigger.start_date == null || !c.getTime().before(trigger.start_date)) && (trigger.end_date == null || !c.getTime().after(trigger.end_date))) {
                    if (trigger.repeat.compareTo("day") == 0 && trigger.repeat_interval > 0) {
                        // Without a start_date, days are counted from the epoch, so every 2 days
                        // means even day numbers since 1970-01-01.
                        int days_passed = (int)Math.floor(c.getTimeInMillis() / (24 * 60 * 60 * 1000));

                        if(trigger.start_date != null)
                        {
                            // Days since start_date: with interval 3 and start_date 6 days
                            // earlier, 6 % 3 == 0 passes, while 7 days would skip.
                            days_passed = (int)Math.floor(c.getTimeInMillis() / (24*60*60*1000) - Math.floor(trigger.start_date.getTime() / (24*60*60*1000)));
                        }
                        if(days_passed % trigger.repeat_interval != 0){
                            continue;
                        }
                    }
                    if (trigger.repeat.compareTo("week") == 0) {
                        if(trigger.repeat_interval > 0) {
                            //Get weeks passed since initialization
                            //Get initialisation date
                            Calendar init = Calendar.getInstance();
                            // The default anchor is noon on 1900-01-01, used when neither
                            // start_date nor anchor_date is set.
                            init.set(Calendar.MILLISECOND, 0);
                            init.set(Calendar.MINUTE, 0);
                            init.set(Calendar.SECOND, 0);
                            init.set(Calendar.HOUR_OF_DAY, 12);
                            init.set(Calendar.YEAR, 1900);
                            init.set(Calendar.MONTH, 0);
                            init.set(Calendar.DAY_OF_MONTH, 1);
                            if(trigger.start_date != null || trigger.anchor_date != null) {
                                Date set_start_date = trigger.start_date;
                                if(trigger.anchor_date != null) {
                                    // anchor_date takes precedence over start_date.
                                    set_start_date = trigger.anchor_date;
                                }
                                init = Calendar.getInstance();
                                init.setTime(set_start_date);

                                // Truncates to midnight and then moves to the Monday of that
                                // calendar week, whose first day depends on the locale, so weeks
                                // are counted from a Monday.
                                init.set(Calendar.HOUR_OF_DAY, 0);
                                init.set(Calendar.MINUTE, 0);
                                init.set(Calendar.SECOND, 0);
                                init.set(Calendar.MILLISECOND, 0);

                                //Get monday
                                init.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            }

                            //Determine weeks passed.
                            long diff = DateHelper.daysBetween(init, c);
                            // With interval 2 and 10 days since the anchor, 10 / 7 gives 1 week
                            // and 1 % 2 != 0, so the trigger is skipped; 14 days gives 2 and it
                            // passes.
                            int weeks_passed = (int) Math.floor(diff / 7);
                            if (weeks_passed % trigger.repeat_interval != 0) {
                                continue; //Wrong week
                            }
                        }
                        // Weekday flags apply to every "week" repeat, with or without an interval;
                        // other repeat values skip this check. Inside the switch, continue skips
                        // to the next trigger, while break only leaves the switch.
                        switch (day_of_week) {
                            case Calendar.SUNDAY:
                                if (!trigger.sun) {
                                    continue;
                                }
                                break;
                            case Calendar.MONDAY:
                                if (!trigger.mon) {
                                    continue;
                                }
                                break;
                            case Calendar.TUESDAY:
                                if (!trigger.tue) {
                                    continue;
                                }
                                break;
                            case Calendar.WEDNESDAY:
                                if (!trigger.wed) {
                                    continue;
                                }
                                break;
                            case Calendar.THURSDAY:
                                if (!trigger.thu) {
                                    continue;
                                }
                                break;
                            case Calendar.FRIDAY:
                                if (!trigger.fri) {
                                    continue;
                                }
                                break;
                            case Calendar.SATURDAY:
                                if (!trigger.sat) {
                                    continue;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Triggers outside their start/end date range are dropped.
                    continue;
                }
            }
            else {
                // A one-off trigger with a start_date applies only on that calendar day; without
                // one it applies every day.
                if(trigger.start_date != null && (trigger.start_date.getYear() != date.getYear() || trigger.start_date.getMonth() != date.getMonth() || trigger.start_date.getDate() != date.getDate())) {
                    continue;
                }

            }
            //add trigger action
            if(trigger.action != 0) continue; //only triggers without an action are handled
            //check for inverse
            if(trigger.inverse) {
                // Asks the result to drop every trigger of the same activity, so an inverse
                // trigger suppresses its activity during its own time window; the inverse trigger
                // itself is never added.
                for(Trigger second_trigger : all_triggers) {
                    if(second_trigger.activity_id == trigger.activity_id) {
                        return_triggers.remove(second_trigger);
                    }
                }
            } else {
                return_triggers.add(trigger);
            }
        }
        db.close();
        return return_triggers;
    }

    public Trigger get_current_trigger() {
        // The last element is the regular active trigger that comes latest in start_time order.
        TriggerCollection triggers = get_triggers(new Date(), false, false, null);

        if(triggers.size() == 0) {
            return null;
        } else {
            return triggers.get(triggers.size() -1);
        }
    }

    public Trigger get_next_trigger() {
        Date now = new Date();
        // With skip_start set, triggers later today that haven't begun are included alongside
        // those still running.
        TriggerCollection next_triggers = get_triggers(now, true, false, null);
        Trigger current_trigger = get_current_trigger();
        boolean reached = false;
        for(Trigger trigger: next_triggers) {
            // Returns the trigger right after the current one in that list, or the first one when
            // nothing is current; the result is null when the current trigger is last or missing
            // from the list.
            if(reached || current_trigger == null) {
                return trigger; //return the next trigger
            } else if(trigger.id == current_trigger.id) {
                reached = true;
            }
        }
        return null;
    }
    /**
     * Returns null when no row has this id.
     */
    public Activity get_activity(long id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        c = db.rawQuery("select * from activity where id = ?;", new String[]{Long.toString(id)});
        ActivityCollection collection = new ActivityCollection(c);
        db.close();
        if(collection.size() == 0) {
            return null;
        }
        return collection.get(0);
    }
    /**
     * Returns null when no row has this id.
     */
    public Trigger get_trigger(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        c = db.rawQuery("select * from trigger where id = ?;", new String[]{Long.toString(id)});
        TriggerCollection collection = new TriggerCollection(c);
        db.close();
        if(collection.size() == 0) {
            return null;
        }
        return collection.get(0);
    }
    public TriggerCollection get_triggers_for_activity(long activity_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        c = db.rawQuery("select * from trigger where activity_id = ?;", new String[]{Long.toString(activity_id)});
        TriggerCollection collection = new TriggerCollection(c);
        db.close();
        return collection;
    }
    public TriggerCollection get_triggers() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c_triggers;
        c_triggers = db.rawQuery("select * from trigger;", new String[]{});
        TriggerCollection collection = new TriggerCollection(c_triggers);
        db.close();
        return collection;
    }

}
