/*
 * Syncs a client's activities and their triggers with the server in both directions. Locally dirty
 * activities are pushed first: deleted ones are removed remotely, new ones are POSTed to get a
 * server id, and existing ones are PUT, after which their triggers are sent using that server id.
 * Only then does the pull start: all local records are marked not updated, the server's list is
 * upserted by external id, and whatever the server did not return has its alarms cancelled and is
 * removed. Pushing first means activities created here already carry a server id when the pull
 * matches by external id, so they are updated rather than inserted twice.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.exceptions.APIAccessDeniedFailure;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.APINotFound;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.utils.AlarmScheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAPIClient extends APIClient {
    /**
     * Shared store that supplies the dirty records and receives every push and pull result.
     */
    private final Store store;

    public ActivityAPIClient(Context context, Store store) {
        super(context);
        this.store = store;
    }

    public void sync(Client client) throws AccountExpiredException, APIFailure, APIConnectionFailure {
        // Month/day/year pattern used both to send trigger dates and to parse the dates the server
        // returns, so both sides must use this layout.
        SimpleDateFormat date_format = new SimpleDateFormat("MM/dd/yyyy");

        for(Activity activity: store.get_activities_to_sync()) {
            /* First, we want to check if the activity deleted. If so check if we need to delete it on
             * the server (only has to delete it on the client if no external id is set).*/
            if(activity.deleted) {
                // External id 0 means the activity never reached the server, so nothing is deleted
                // remotely; it is still persisted and marked synced below, and its triggers are
                // skipped.
                if(activity.external_id != 0l)
                    delete("/activity/" + activity.external_id + "?person=" + client.id);
            } else {
                /* The activity is still alive. Now check if it is a new activity. If so, we need to
                 * create it on the server. Otherwise update it. */
                JSONObject activity_api = new JSONObject();
                // A failed put only prints the error, and the partly filled object is still sent.
                try {
                    activity_api.put("description", activity.description);
                    activity_api.put("instruction", activity.instruction);
                    activity_api.put("image", activity.image);
                    activity_api.put("color", activity.color);
                    activity_api.put("person", activity.person_id);
                    activity_api.put("type", activity.type);
                    // Settings go out as the string form of the JSON object, while the pull reads
                    // them back with getJSONObject.
                    activity_api.put("settings", activity.settings.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // External id 0 means not yet created on the server, so POST; otherwise PUT to the
                // existing id.
                if(activity.external_id == 0l) {
                    /* Create activity. */
                    JSONObject result = post("/activity", activity_api);
                    try {
                        // The new server id is stored before the triggers are sent, because each
                        // trigger refers to it; if the response has no id, the error is printed
                        // and external_id stays 0.
                        activity.external_id = result.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    /* Update activity. */
                    try {
                        // Access-denied and not-found answers are swallowed, so the activity is
                        // still marked synced; any other failure propagates and ends the whole
                        // sync.
                        put("/activity/" + activity.external_id, activity_api);
                    } catch (APIAccessDeniedFailure e) {
                    } catch (APINotFound e) {
                    }
                }
            }

            // Persisted with its external id before the triggers are sent, but marked synced only
            // after them, so a failure while sending a trigger leaves the activity to sync again.
            store.persist(activity);

            /* If the activity has any triggers (and is not deleted!) we also sync them to the server. */
            if(!activity.deleted) {
                // Triggers are looked up by the local activity id but sent with the activity's
                // server id.
                for(Trigger trigger: store.get_triggers_for_activity(activity.id)) {
                    JSONObject trigger_api = new JSONObject();
                    try {
                        trigger_api.put("activity", activity.external_id);

                        /** Notifications **/
                        trigger_api.put("notify", trigger.notify);
                        // Notification fields are always sent, including zero values.
                        trigger_api.put("notify_interval", trigger.notify_interval);
                        trigger_api.put("notify_prewarn", trigger.notify_prewarn);

                        /** Schedule **/
                        if(trigger.start_time != null)
                            trigger_api.put("start_time", trigger.start_time);
                        // Absent times and dates are left out of the request instead of being sent
                        // as null; dates use date_format.
                        if(trigger.end_time != null)
                            trigger_api.put("end_time", trigger.end_time);
                        if(trigger.start_date != null)
                            trigger_api.put("start_date", date_format.format(trigger.start_date));
                        if(trigger.end_date != null)
                            trigger_api.put("end_date", date_format.format(trigger.end_date));
                        trigger_api.put("repeat", trigger.repeat);
                        trigger_api.put("repeat_interval", trigger.repeat_interval);
                        trigger_api.put("mon", trigger.mon);
                        trigger_api.put("tue", trigger.tue);
                        trigger_api.put("wed", trigger.wed);
                        trigger_api.put("thu", trigger.thu);
                        trigger_api.put("fri", trigger.fri);
                        trigger_api.put("sat", trigger.sat);
                        trigger_api.put("sun", trigger.sun);

                        /** Geo Fencing **/
                        if(trigger.location != 0)
                            trigger_api.put("location", trigger.location);
                        trigger_api.put("only_at_location", trigger.only_at_location);

                        /** Connect Actions **/
                        if(trigger.action != 0)
                            trigger_api.put("action", trigger.action);
                        trigger_api.put("inverse", trigger.inverse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Same create-or-update rule as for activities, but a PUT failure here is not
                    // caught and ends the sync.
                    if(trigger.external_id == 0l) {
                        /* Create trigger. */
                        JSONObject result = post("/trigger", trigger_api);
                        try {
                            trigger.external_id = result.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        /* Update trigger. */
                        put("/trigger/" + trigger.external_id, trigger_api);
                    }
                    // Each trigger is persisted as soon as it is sent, so an id it received is
                    // kept even if a later trigger fails.
                    store.persist(trigger);
                }
            }

            /* Mark the activity as synced. */
            activity.sync = false;
            // This second persist records sync = false, which takes the activity out of
            // get_activities_to_sync.
            store.persist(activity);
        }

        /* At this point all dirty activities and triggers are synchronized. Now it is time to get all of
         * the activites from the server. The acticities in the database which are not updated are deleted
         * if they were not returned. */
        store.mark_not_updated();
        // The query string is passed through unchanged.
        JSONArray activities = get("/activity?slf=1&person="+client.id);
        for(int i=0; i < activities.length(); i++) {
            try {
                JSONObject activity = (JSONObject) activities.get(i);
                // isNull is true for a missing key as well as for JSON null, so points and timer
                // fall back to 0 in both cases.
                int points = 0;
                if(!activity.isNull("points"))
                    points = activity.getInt("points");
                int timer = 0;
                if(!activity.isNull("timer"))
                    timer = activity.getInt("timer");

                /* Check whether the activity is already in the database. If so, update it. */
                Activity existing;
                // Server records are matched to local ones only by external id.
                if((existing = store.get_activity_by_external(activity.getLong("id"))) != null) {
                    // Missing or null description and instruction become empty strings, while
                    // color stays null.
                    String description = "";
                    if(!activity.isNull("description"))
                        description = activity.getString("description");
                    String instruction = "";
                    if(!activity.isNull("instruction"))
                        instruction = activity.getString("instruction");
                    String color = null;
                    if(!activity.isNull("color"))
                        color= activity.getString("color");

                    // Image, type and settings are read with strict getters, so a missing key
                    // throws JSONException and the rest of this activity, including its triggers,
                    // is skipped.
                    existing.image = activity.getString("image");
                    existing.color = color;
                    existing.type = activity.getString("type");
                    existing.description = description;
                    existing.instruction = instruction;
                    // Settings are replaced wholesale rather than merged.
                    existing.settings = activity.getJSONObject("settings");
                    existing.points = points;
                    existing.timer = timer;
                } else {
                    /* Create a new activity in the database with the given description. */
                    String description = "";
                    if(!activity.isNull("description"))
                        description = activity.getString("description");
                    String instruction = "";
                    if(!activity.isNull("instruction"))
                        instruction = activity.getString("instruction");
                    String color = null;
                    if(!activity.isNull("color"))
                        color = activity.getString("color");

                    // A new record is built from the same parsed values, plus the server id and
                    // client.id.
                    existing = new Activity(0l, activity.getLong("id"), client.id, activity.getString("type"),
                            activity.getString("image"), color, description, instruction, points,
                            timer, activity.getJSONObject("settings"), false, false);
                }

                /* Save the activity. */
                store.persist(existing);

                /* Update or insert the activities trigger with the order of the activity and
                 * save it to the database. */
                int order = activity.getInt("order");
                /* Iterate over the triggers. */
                JSONArray triggers = activity.getJSONArray("_triggers");

                // Every trigger of an activity receives that activity's order value.
                for(int j=0; j < triggers.length(); j++) {
                    JSONObject trigger = (JSONObject) triggers.get(j);
                    String start_time = null;
                    if(!trigger.isNull("start_time"))
                        start_time = trigger.getString("start_time");
                    String end_time = null;
                    if(!trigger.isNull("end_time"))
                        end_time = trigger.getString("end_time");
                    Date start_date = null;
                    // A date not in month/day/year form throws ParseException, which ends the
                    // handling of this activity; triggers persisted before that point stay saved.
                    if(!trigger.isNull("start_date"))
                        start_date = date_format.parse(trigger.getString("start_date"));
                    Date end_date = null;
                    if(!trigger.isNull("end_date"))
                        end_date = date_format.parse(trigger.getString("end_date"));
                    Date anchor_date = null;
                    if(!trigger.isNull("anchor_date"))
                        anchor_date = date_format.parse(trigger.getString("anchor_date"));

                    String repeat = null;
                    if(!trigger.isNull("repeat"))
                        repeat = trigger.getString("repeat");
                    int repeat_interval = 0;
                    if(!trigger.isNull("repeat_interval"))
                        repeat_interval = trigger.getInt("repeat_interval");

                    // Action and location default to 0 when missing or null, the same value the
                    // push treats as none.
                    long action = 0l;
                    if(!trigger.isNull("action"))
                        action = trigger.getLong("action");
                    long location = 0l;
                    if(!trigger.isNull("location"))
                        location = trigger.getLong("location");

                    int notify_interval = 0;
                    if(!trigger.isNull("notify_interval"))
                        notify_interval = trigger.getInt("notify_interval");
                    int notify_prewarn = 0;
                    if(!trigger.isNull("notify_prewarn"))
                        notify_prewarn = trigger.getInt("notify_prewarn");

                    // An existing local trigger is reused by server id; otherwise a new one is
                    // made, and either way every field below is overwritten.
                    Trigger t = store.get_trigger_by_external(trigger.getLong("id"));
                    if(t == null)
                        t = new Trigger();
                    t.external_id = trigger.getLong("id");
                    t.activity_id = existing.id;
                    t.order = order;
                    t.start_time = start_time;
                    t.end_time = end_time;
                    t.start_date = start_date;
                    t.end_date = end_date;
                    t.anchor_date = anchor_date;
                    t.repeat = repeat;
                    t.repeat_interval = repeat_interval;
                    // Weekday, location, notify and inverse flags use getBoolean, so a missing
                    // flag throws and skips the rest of this activity.
                    t.mon = trigger.getBoolean("mon");
                    t.tue = trigger.getBoolean("tue");
                    t.wed = trigger.getBoolean("wed");
                    t.thu = trigger.getBoolean("thu");
                    t.fri = trigger.getBoolean("fri");
                    t.sat = trigger.getBoolean("sat");
                    t.sun = trigger.getBoolean("sun");
                    t.action = action;
                    t.location = location;
                    t.only_at_location = trigger.getBoolean("only_at_location");
                    t.notify = trigger.getBoolean("notify");
                    t.notify_interval = notify_interval;
                    t.notify_prewarn = notify_prewarn;
                    t.inverse = trigger.getBoolean("inverse");

                    store.persist(t);
                }
            } catch (JSONException e) {
                // Errors are printed per activity and the loop moves on to the next server record.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /* Finally cancel the alarms of the triggers which were not updated. */
        AlarmScheduler scheduler = new AlarmScheduler(context, store);
        // Alarms are cancelled while the triggers still exist, because remove_not_updated deletes
        // them next.
        for(Trigger trigger: store.get_triggers_not_updated()) {
            scheduler.cancelAlarm(trigger);
        }

        /* After cancelling the alarms, delete the not updated ones from the database. */
        store.remove_not_updated();
    }
}
