package com.ixnerel.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Trigger;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes every stored activity, with its triggers and image, to the wearable data layer once the
 * Google API client connects.
 */
public class SyncWear extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	GoogleApiClient googleClient;
	/**
	 * Fields built during construction receive the activity as a context before onCreate has run.
	 */
	private Store store = new Store(this);
	private BitmapCacher cache = new BitmapCacher(this);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handheld);
		googleClient = new GoogleApiClient.Builder(this)
		.addApi(Wearable.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
	}

	protected void onStart()  {
		super.onStart();
		googleClient.connect();
	}

	//convert bitmap into assets that can be transferred to wear
	private static Asset createAssetFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		return Asset.createFromBytes(byteStream.toByteArray());
	}

	// generate a datamap request for the string data
	private PutDataRequest createPutRequestFromString(String path, String dataValue, long id) {

		//if DataItem of same path already exists, then this map is added to same dataItem else a new DataItem is created
		PutDataMapRequest createPutRequest = PutDataMapRequest.create(path);

		DataMap sampleDataMap = new DataMap();
		sampleDataMap.putString("message", dataValue);
		sampleDataMap.putLong("id", id);

		// add current time to map
		long time = new Date().getTime();
		sampleDataMap.putLong("time", time);

		//PutDataMapRequest.getDataMap gets the DataMap that will be set as the contents of the DataItem
		createPutRequest.getDataMap().putAll(sampleDataMap);

		//	builds a PutDataRequest based on the modifications made to this PutDataMapRequest
		return createPutRequest.asPutDataRequest();
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnected(Bundle arg0)  {
		SimpleDateFormat ft = new SimpleDateFormat ("MM/dd/yyyy");

		// send the resync to the wearable
		new SendToDataLayerThread(createPutRequestFromString("/rescync", "resync", 0)).start();
		try {
			//iterate through the activities
			for(com.ixnerel.database.models.Activity act:store.get_activities()) {
				Log.d("SyncWear","Serializing activity "+act.id);
				// create json description of activity and associated triggers
				JSONObject activity = new JSONObject();
				activity.put("description", act.description);
				activity.put("image", act.image);
				activity.put("color", act.color);
				activity.put("type", act.type);
				JSONArray trigs = new JSONArray();
				for (Trigger trig : store.get_triggers_for_activity(act.id)) {
					// Only triggers whose action is 0 are sent. All others are skipped.
					if (trig.action != 0L) {
						continue;
					}
					JSONObject trigger = new JSONObject();
					trigger.put("start_time", trig.start_time);
					trigger.put("end_time", trig.end_time);
					if (trig.start_date != null) {
						trigger.put("start_date", ft.format(trig.start_date));
					} else {
						// With JSONObject.put, a null value removes the key rather than storing
						// JSON null, so the receiver sees the date as absent.
						trigger.put("start_date", null);
					}
					if (trig.end_date != null) {
						trigger.put("end_date", ft.format(trig.end_date));
					} else {
						trigger.put("end_date", null);
					}
					trigger.put("repeat", trig.repeat);
					trigger.put("repeat_interval", trig.repeat_interval);
					trigger.put("mon", trig.mon);
					trigger.put("tue", trig.tue);
					trigger.put("wed", trig.wed);
					trigger.put("thu", trig.thu);
					trigger.put("fri", trig.fri);
					trigger.put("sat", trig.sat);
					trigger.put("sun", trig.sun);
					trigger.put("notify", trig.notify);
					trigger.put("notify_interval", trig.notify_interval);
					trigger.put("inverse", trig.inverse);
					trigs.put(trigger);
				}
				activity.put("triggers", trigs);

				// send it to the wearable, under a path of its own so it does not replace the others
				new SendToDataLayerThread(createPutRequestFromString("/activity/" + act.id, activity.toString(3), act.id)).start();
				// Images are sent only for a non-empty name. The cache must return a bitmap for
				// that name, or the size log dereferences null.
				if (act.image != null && act.image.compareTo("") != 0) {
					Bitmap bm = cache.getImage(act.image);
					Log.d("bitmap","Size is "+bm.getWidth()+"x"+bm.getHeight());
					Asset profileAsset = createAssetFromBitmap(bm);
					// Each image has a path of its own; the watch takes the part after "/image/" as
					// the name of the image the asset holds, as does the "name" field.
					String path = "/image/" + act.image;
					String name = act.image;
					PutDataMapRequest dataMap = PutDataMapRequest.create(path);
					dataMap.getDataMap().putAsset("image", profileAsset);
					dataMap.getDataMap().putString("name", name);

					// add current time to map
					long time = new Date().getTime();
					dataMap.getDataMap().putLong("time", time);
					PutDataRequest request = dataMap.asPutDataRequest();
					new SendToDataLayerThread(request).start();
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Disconnects only a connected client, so onStop after a failed connection does nothing to
		// it.
		if (null != googleClient && googleClient.isConnected()) {
			googleClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onConnectionSuspended(int arg0)  {
	}

	class SendToDataLayerThread extends Thread {
		PutDataRequest request;

		SendToDataLayerThread( PutDataRequest request) {
			this.request = request;
		}
		public void run() {

			// await() blocks, which is why each put runs on its own thread and not on the UI
			// thread.
			DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleClient, request).await();
			if(result.getStatus().isSuccess()){
				Log.v("myTag", "DataMap: " + request + " sent successfully to data layer ");
			}
			else {
				// Log an error
				Log.v("myTag", "ERROR: failed to send DataMap to data layer");
			}
		}   
	}
}
