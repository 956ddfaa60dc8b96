/*
 * Mirrors data items sent from the paired handset into the local store, shared preferences and
 * bitmap cache, then broadcasts "com.ixnerel.wear.dataReceived" so views can refresh.
 * onDataChanged handles a "/resync" item inline: it replaces all settings, activities and
 * triggers, reading the JSON payload through fetchAsset. It hands each "/image/..." item to its
 * own FetchBitmap thread, which decodes the image through loadBitmapFromAsset. Both asset readers
 * share one lazily created GoogleApiClient, built under the lock in connectIfNeeded.
 */
package com.ixnerel.wear.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.ixnerel.wear.BitmapCacher;
import com.ixnerel.wear.database.Store;
import com.ixnerel.wear.database.models.Activity;
import com.ixnerel.wear.database.models.Trigger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives data items from the paired handset and mirrors them into the local store, preferences
 * and bitmap cache, then broadcasts "com.ixnerel.wear.dataReceived" so views can refresh.
 */
public class SyncListenerService extends WearableListenerService {

    /**
     * Created at field initialisation with the service as context, so one Store and one
     * BitmapCacher serve every data event and every image thread.
     */
    private Store store = new Store(this);
	private BitmapCacher cache = new BitmapCacher(this);

    /**
     * Re-read at the start of each onDataChanged call, so it is only set once data has arrived.
     */
    private SharedPreferences settings;
	private GoogleApiClient googleClient = null;

    @Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		Log.v("SyncListenerService", "onDataChanged : " + dataEvents);

		// Trigger dates arrive as two-digit month, two-digit day and four-digit year, separated by
		// slashes; any other layout throws ParseException.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");

        settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Freezing copies the events out of the buffer, so they stay usable inside this loop,
		// whose blocking asset reads can take a long time.
		final List<DataEvent> events = FreezableUtils
				.freezeIterable(dataEvents);

		Log.d("myTag", "got " + events.size() + " messages!");
		for (DataEvent event : events) {

			String path = event.getDataItem().getUri().getPath();
			Log.v("myTag", "Data event received on watch: " + path);

			if (path.equals("/resync")) {
                // A resync replaces everything: activities and triggers are cleared before the new
                // list is persisted, so ids left from an earlier sync are not kept.
                store.reset();

                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                dataMapItem.getDataMap().getLong("time");
                Log.d("myTag", "show_time=" + dataMapItem.getDataMap().getBoolean("show_time"));

                SharedPreferences.Editor editor = this.settings.edit();
                editor.putBoolean("show_time", dataMapItem.getDataMap().getBoolean("show_time"));
                editor.putBoolean("show_analog", dataMapItem.getDataMap().getBoolean("show_analog"));
                editor.putBoolean("show_next", dataMapItem.getDataMap().getBoolean("show_next"));
                editor.putBoolean("wear_notify_sound",dataMapItem.getDataMap().getBoolean("wear_notify_sound"));
                editor.putBoolean("wear_notify_vibrate",dataMapItem.getDataMap().getBoolean("wear_notify_vibrate"));
                editor.commit();

                // Blocks until the asset arrives or the connection fails; on null the rest of this
                // event is skipped, but the loop goes on and the final broadcast still fires.
                byte[] data = fetchAsset(dataMapItem.getDataMap().getAsset("activities"));
                if ( data == null) continue;
                String entityString = new String(data);
                Log.d("Syncer", " Received:" + entityString);

				try {
					JSONArray activities = new JSONArray(entityString);

					for (int i = 0; i < activities.length(); i++) {
						JSONObject activityJson = activities.getJSONObject(i);

						// Id 0 is passed in; the triggers below read activity.id only after
						// store.persist, so persisting must come first.
						Activity activity = new Activity(0, activityJson.optString("type"), activityJson.optString("image"), activityJson.optString("color"), activityJson.optString("description"));
                        store.persist(activity);
                        Log.d("SyncListenerService", "Persisted activity " + activity.id + " (" + activity.description + ")");

						// getJSONArray throws when "triggers" is missing, which ends the whole
						// import at the catch below, leaving only the activities already
						// persisted.
						JSONArray triggers = activityJson.getJSONArray("triggers");

						for (int j = 0; j < triggers.length(); j++) {
							JSONObject triggerJson = triggers.getJSONObject(j);

							// A JSON null or absent key keeps the field null; only present values
							// are parsed.
							Date startDate = null;
							if (!triggerJson.isNull("start_date")) {
								startDate = dateFormatter.parse(triggerJson.getString("start_date"));
							}

							Date endDate = null;
							if (!triggerJson.isNull("end_date")) {
								endDate = dateFormatter.parse(triggerJson.getString("end_date"));
							}

							Date anchorDate = null;
							if (!triggerJson.isNull("anchor_date")) {
								anchorDate = dateFormatter.parse(triggerJson.getString("anchor_date"));
							}

							String startTime = null;
							if (!triggerJson.isNull("start_time")) {
								startTime = triggerJson.getString("start_time");
							}

							String endTime = null;
							if (!triggerJson.isNull("end_time")) {
								endTime = triggerJson.getString("end_time");
							}

							String repeatType = null;
							if (!triggerJson.isNull("repeat")) {
								repeatType = triggerJson.getString("repeat");
							}

							// Unlike the optional fields above, repeat_interval, the seven weekday
							// flags, notify, notify_interval and inverse are read with strict
							// getters, so any missing one aborts the rest of the import.
							Trigger trigger = new Trigger(0, activity.id, startTime, endTime, startDate, endDate, anchorDate, repeatType, triggerJson.getInt("repeat_interval"), triggerJson.getBoolean("mon"), triggerJson.getBoolean("tue"), triggerJson.getBoolean("wed"), triggerJson.getBoolean("thu"), triggerJson.getBoolean("fri"), triggerJson.getBoolean("sat"), triggerJson.getBoolean("sun"), triggerJson.getBoolean("notify"), triggerJson.getInt("notify_interval"), triggerJson.getBoolean("inverse"));
                            store.persist(trigger);
                            Log.d("SyncListenerService", "Persisted trigger " + trigger.id + " for activity " + activity.id + " (" + activity.description +  ")");
						}
					}
				} catch (JSONException e) {
					// Parse and JSON errors are only logged; whatever was persisted before the
					// failure stays in the store.
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
            if (path.startsWith("/image")) {
                // For example "/image/logo" yields the cache key "logo".
                String name = path.replace("/image/", "");
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event
                        .getDataItem());

                Log.d("SyncListenerService", "received " + name);

                // Loading the bitmap blocks, so each image is fetched on its own thread and this
                // loop does not wait for it.
                new FetchBitmap(name, dataMapItem).start();
            }


		}

        // Sent once per batch, after every event has been handled; images still loading on their
        // threads broadcast again when cached.
        Intent intent = new Intent("com.ixnerel.wear.dataReceived");
        sendBroadcast(intent);
		Log.d("myTag", "End of messages");

	}

    /**
     * Blocking: connects lazily and waits on the asset fetch, so it must not run on the main
     * thread. Returns null when the asset is unknown or no connection is made; a read error
     * returns whatever bytes were read before it.
     */
    public byte[] fetchAsset(Asset asset) {
		connectIfNeeded();
		// The client is checked before the asset, so with no connection even a null asset returns
		// null instead of throwing.
		if (this.googleClient == null) {
			return null;
		}
        if (asset == null) {
            throw new IllegalArgumentException(
                    "Asset must be non-null");
        }
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(
                this.googleClient, asset).await();
        InputStream input = result.getInputStream();
        if (input == null) {
            Log.w("SyncListenerService", "Requested an unknown Asset.");
            return null;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        // The stream is read in 16 KB chunks until end of stream, and the buffer grows to fit the
        // whole asset.
        byte[] data = new byte[16384];

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // After an IOException this holds only the bytes read before it, possibly none.
        return buffer.toByteArray();
    }

    /**
     * Upper bound for one blocking connect attempt, sixty seconds.
     */
    private static final long TIMEOUT_MS = 60000L;

    private GoogleApiClient connect() {
        GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API).build();

        // Waits up to TIMEOUT_MS; a failed result returns null, so googleClient stays null and the
        // next connectIfNeeded call tries again.
        ConnectionResult result = apiClient.blockingConnect(TIMEOUT_MS,
                TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }

        return apiClient;
    }

    /**
     * Connects when there is no client yet. The image threads call this at once, so the check and
     * the connect are made under one lock and share a single client.
     */
    private synchronized void connectIfNeeded() {
        if (this.googleClient == null) {
            this.googleClient = connect();
        }
    }

    /**
     * Unlike fetchAsset, a null asset yields null instead of an exception; no connection yields
     * null too.
     */
    public Bitmap loadBitmapFromAsset(Asset asset) {
		connectIfNeeded();
        if (asset == null || this.googleClient == null) {
            return null;
        }
		DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(
				this.googleClient, asset).await();
        InputStream assetInputStream = result.getInputStream();
        if (assetInputStream == null) {
            Log.w("SyncListenerService", "Requested an unknown Asset.");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
        try {
            assetInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    class FetchBitmap extends Thread {
        DataMapItem dataMapItem;
        String name;

        FetchBitmap(String name, DataMapItem d) {
            dataMapItem = d;
            this.name = name;
        }

        public void run() {
            // Reads the "image" asset from the item captured at construction, so the thread does
            // not touch the event buffer released when onDataChanged returns.
            Asset imageAsset = dataMapItem.getDataMap().getAsset("image");
            Log.d("/image", "bitmap imageAsset" + imageAsset);
            Bitmap bitmap = loadBitmapFromAsset(imageAsset);


            if (bitmap != null) {
                Log.d("/image", "got image " + name);

                cache.cacheImage(name, bitmap);

                // Sent only once the bitmap is cached, so views that refresh on it find the image;
                // a failed load sends nothing.
                Intent intent = new Intent("com.ixnerel.wear.dataReceived");
                sendBroadcast(intent);
            }

        }
    }
}
