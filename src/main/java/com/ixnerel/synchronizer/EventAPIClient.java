/*
 * Keeps the local event log in step with the server for one client. Unsynced local events are
 * pushed first: deleted ones are removed remotely if they ever got a server id, and the others are
 * POSTed and marked synced. The pull then asks for events updated since the cursor held in the
 * shared Sync record. Events not yet stored are inserted and linked to local triggers and
 * activities by external id, and any embedded evaluation is saved too. Finally the cursor is moved
 * to the newest update time seen and persisted, and old events are purged.
 */
package com.ixnerel.synchronizer;

import android.content.Context;
import android.util.Log;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Evaluation;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Sync;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.APINotFound;
import com.ixnerel.exceptions.AccountExpiredException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAPIClient extends APIClient {
    /**
     * Sync record holding the last_modified_event cursor; it is changed in place during the pull.
     */
    private final Sync sync;
    private final Store store;
    /**
     * Sent as the "source" of every uploaded event.
     */
    private final String device_name;

    public EventAPIClient(Context context, Sync sync, Store store, String device_name) {
        super(context);
        this.sync = sync;
        this.store = store;
        this.device_name = device_name;
    }

    public void sync(Client client) throws AccountExpiredException, APIFailure, APIConnectionFailure {
        /* Push all unsynced events to the server. */
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Upload timestamps are formatted in UTC.
        date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Trigger trigger;
        for (Event event : store.get_unsynced_events()) {
            // A non-null deleted value marks the event as deleted; it is marked synced without
            // being uploaded.
            if (event.deleted != null) {
                // Here -1 means the event was never uploaded, unlike triggers and activities,
                // which use 0; 0 marks an upload the server answered without an id.
                if (event.external_id != -1l && event.external_id != 0l)
                    delete("/event/" + event.external_id);
                event.synced = true;
                store.persist(event);
                continue;
            }
            JSONObject api_event = new JSONObject();
            try {
                // A trigger id of 0 means no trigger, and a trigger missing from the store is also
                // left out of the request.
                if (event.trigger_id != 0l) {
                    trigger = store.get_trigger(event.trigger_id);
                    if (trigger != null)
                        api_event.put("trigger", trigger.external_id);
                }
                api_event.put("part", event.part_id);
                api_event.put("person", client.id);
                api_event.put("type", event.type);
                api_event.put("date", date_format.format(event.date));
                api_event.put("created", date_format.format(event.created));
                api_event.put("source", device_name);
                api_event.put("message", event.message);
                api_event.put("status", event.status);
                api_event.put("points", event.points);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /* Create the event on the server. */
            try {
                // APIFailure and APIConnectionFailure are not caught here, so they end the sync
                // before this event is marked synced, leaving it unsynced for the next run.
                JSONObject result = post("/event", api_event);
                event.external_id = result.getLong("id");
            } catch (APINotFound e) {
                // A not-found answer and a reply without an id both record 0, and the event is
                // still marked synced.
                event.external_id = 0l;
            } catch (JSONException e) {
                /* This will happen if there is no *id* in the result. */
                e.printStackTrace();
                event.external_id = 0l;
            }
            /* Mark the event as synced. */
            event.synced = true;
            store.persist(event);
        }

        /* Get all events (updated since the last update) from the server. */
        String last_modified_uri = "/event?slf=1&person=" + client.id;
        if (sync.last_modified_event == null) {
            Date t = new Date();
            // With no cursor yet, the pull starts one day back: 24 * 60 * 60 * 1000 = 86,400,000
            // ms before now.
            t.setTime(t.getTime() - (1 * 24 * 60 * 60 * 1000));
            sync.last_modified_event = t;
        }
        // Unlike date_format, this formatter keeps the device's default time zone.
        SimpleDateFormat last_modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /* Increase the date by 1 second, to ensure we don't get the last update again. */
        sync.last_modified_event.setTime(sync.last_modified_event.getTime() + 1000l);
        // The cursor has been moved forward on the Sync object itself, so the caller sees the
        // change even when nothing is persisted below.
        try {
            last_modified_uri += "&updated_since=" +
                    URLEncoder.encode(last_modified.format(sync.last_modified_event), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONArray result;
        try {
            // The failure is printed and rethrown unchanged, which ends the sync before any pulled
            // events are stored.
            result = get(last_modified_uri);
        } catch (APIFailure e) {
            e.printStackTrace();
            throw e;
        }

        JSONObject modified_event;
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        Date new_last_modified = null;
        // The offset is taken once, for the current moment, and applied to every pulled timestamp.
        int offset = tz.getOffset(now.getTime());
        for (int i = 0; i < result.length(); i++) {
            try {
                modified_event = (JSONObject) result.get(i);
            } catch (JSONException e) {
                /* This will happen on parsing errors. */
                e.printStackTrace();
                modified_event = null;
            }
            // Events tied to neither a trigger nor an activity are skipped completely and do not
            // move the cursor.
            if (!modified_event.isNull("trigger") || !modified_event.isNull("activity")) {
                /* Parse created and updated dates. */
                try {
                    String type = modified_event.getString("type");
                    String status = null;
                    if (!modified_event.isNull("status"))
                        status = modified_event.getString("status");

                    // Server times are seconds; for example, 1,700,000,000 s becomes
                    // 1,700,000,000,000 ms, minus 3,600,000 ms for a zone one hour ahead of UTC.
                    Date created = new Date(modified_event.getInt("created") * 1000l - offset);
                    Date updated = new Date(modified_event.getInt("updated") * 1000l - offset);
                    Date date = new Date(modified_event.getInt("date") * 1000l - offset);
                    /* Update last updated date to the last date of the last modified event. */
                    if (new_last_modified == null || updated.after(new_last_modified))
                        new_last_modified = updated;

                    // Events already stored are left as they are, so later server changes to them
                    // are not applied.
                    if (store.event_exists(modified_event.getLong("id")))
                        continue;

                    /* Resolve the local trigger and activity of the new event. */
                    long trigger_id = 0l;
                    long activity_id = 0l;
                    // Trigger and activity ids stay 0 when no local match exists, so the event is
                    // still stored, just unlinked.
                    if (!modified_event.isNull("trigger")) {
                        trigger = store.get_trigger_by_external(
                                modified_event.getLong("trigger"));
                        if (trigger != null)
                            trigger_id = trigger.id;
                    }
                    if (!modified_event.isNull("activity")) {
                        Activity activity = store.get_activity_by_external(
                                modified_event.getLong("activity"));
                        if (activity != null)
                            activity_id = activity.id;
                    }

                    /* Set (optional) message. */
                    String message = null;
                    if (!modified_event.isNull("message"))
                        message = modified_event.getString("message");

                    /* Set evaluation. */
                    long evaluation = 0;
                    if (!modified_event.isNull("evaluation"))
                        evaluation = modified_event.getLong("evaluation");

                    /* Insert the new event. */
                    store.persist(new Event(-1l, modified_event.getLong("id"), trigger_id, activity_id,
                            date, created, null, type, true, message, status, 0,
                            false, evaluation));
                    /* Check for evaluation details and sync them to database. */
                    if (modified_event.has("_evaluation")) {
                        JSONObject eval = modified_event.getJSONObject("_evaluation");
                        store.persist(new Evaluation(eval.getLong("id"), eval.getString("name"),
                                eval.getString("color"), eval.getString("image")));
                    }

                } catch (JSONException e) {
                    // A malformed event is logged and skipped, and the loop continues; if the
                    // error comes after the cursor step, that event's update time still counts.
                    Log.e("EventAPIClient", "Except: "+ e);
                    e.printStackTrace();
                }
            }
        }


        /* Save last modified date of modified events if valid. */
        if (new_last_modified != null) {
            sync.last_modified_event = new_last_modified;
            store.persist(sync);
        }

        /* Delete older events. */
        store.purge_events();
    }
}
