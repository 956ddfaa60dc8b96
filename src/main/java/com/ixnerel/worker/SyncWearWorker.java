/*
 * Pushes the locally stored activities and their triggers to a wearable through the Wearable Data
 * API. doWork builds a GoogleApiClient, blocks until it connects, calls synchronize directly, then
 * disconnects. The client also registers this worker for connection callbacks, and onConnected, if
 * called, runs synchronize again when at least one node is connected. synchronize turns each
 * activity and its action-0 triggers into a JSON array and uploads each distinct activity image
 * once as a 250x250 PNG asset. It then puts the JSON as an asset under "/resync", together with
 * display preferences.
 */
package com.ixnerel.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.ixnerel.BitmapCacher;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Trigger;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncWearWorker extends Worker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Set through the "force" input key; defaults to false, and then the resync request carries no
	 * "time" field.
	 */
	private boolean force;
	/**
	 * Created anew in each doWork call; synchronize and the node callback both send through it, so
	 * it must be built before either runs.
	 */
	private GoogleApiClient googleClient;
	private final Context context;

	public SyncWearWorker(
			@NonNull Context context,
			@NonNull WorkerParameters params) {
		super(context, params);
		this.context = context;
		// SynchronizeWorker sets this key to true when it enqueues a resync after finding the data
		// already in sync.
		this.force = params.getInputData().getBoolean("force", false);
	}

	@NonNull
	@Override
	public Result doWork() {
		googleClient = new GoogleApiClient.Builder(context)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		Log.d("SyncWearWorker", "Waiting for connection ...");
		// Waits on the worker's background thread; if the connection fails, isConnected is false,
		// nothing is sent, and the job still reports success.
		googleClient.blockingConnect();
		if (googleClient.isConnected()) {
			Log.d("SyncWearWorker", "Connected! Synchronizing ...");
			synchronize();
			// Disconnects only after synchronize, because every putDataItem call in synchronize
			// goes through this client.
			googleClient.disconnect();
		}
		Log.d("SyncWearWorker", "Finished.");

		return Result.success();
	}

	private static Asset createAssetFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 90 has no effect on the bytes produced.
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteStream);
		return Asset.createFromBytes(byteStream.toByteArray());
	}

	private PutDataRequest createPutRequestFromString(String path, String message, long id) {
		PutDataMapRequest updateConfigRequest = PutDataMapRequest.create(path);
		DataMap updateConfigDataMap = new DataMap();
		updateConfigDataMap.putString("message", message);
		updateConfigDataMap.putLong("id", id);
		updateConfigDataMap.putLong("time", new Date().getTime());
		updateConfigRequest.getDataMap().putAll(updateConfigDataMap);
		return updateConfigRequest.asPutDataRequest();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Asks for the connected nodes asynchronously; the callback returns without syncing when
		// the list is empty.
		Wearable.NodeApi.getConnectedNodes(googleClient).setResultCallback(
				new ResultCallback<NodeApi.GetConnectedNodesResult>() {
					@Override
					public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
						Log.e("Sync", "Google Wear connected: " + getConnectedNodesResult.getNodes().size());
						if (getConnectedNodesResult.getNodes().size() == 0) {
							return;
						}
						synchronize();
					}
				}
		);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Sends all activities to the wearable
	 */
	private void synchronize() {
		Log.e("SyncWearService", "Force = " + this.force);

		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		BitmapCacher bitmapCacher = new BitmapCacher(context);
		Store store = new Store(context);

		// Holds image names already uploaded during this call, so an image shared by several
		// activities is sent only once.
		List<String> sentImages = new ArrayList<String>();

		List<Activity> existingActivities = store.get_activities();

		JSONArray activities;
			try {
				activities = new JSONArray();

			for (Activity activity : existingActivities) {
					JSONObject activityData = new JSONObject();
					activityData.put("description", activity.description);
					activityData.put("image", activity.image);
					activityData.put("color", activity.color);
					activityData.put("type", activity.type);
					JSONArray jsonTriggers = new JSONArray();
					List<Trigger> triggers = store.get_triggers_for_activity(activity.id);
					for (Trigger trigger : triggers) {
						// Only triggers whose action is 0 are sent; triggers with any other action
						// value are left out of the wearable's list.
						if (trigger.action != 0L) {
							continue;
						}
						JSONObject triggerData = new JSONObject();
						triggerData.put("start_time", trigger.start_time);
						triggerData.put("end_time", trigger.end_time);
						// Dates become month/day/year text; putting null with org.json removes the
						// key, so a missing date shows up as an absent field rather than a null
						// value.
						if (trigger.start_date != null)
							triggerData.put("start_date", df.format(trigger.start_date));
						else
							triggerData.put("start_date", null);

						if (trigger.end_date != null)
							triggerData.put("end_date", df.format(trigger.end_date));
						else
							triggerData.put("end_date", null);

						if (trigger.anchor_date != null)
							triggerData.put("anchor_date", df.format(trigger.anchor_date));
						else
							triggerData.put("anchor_date", null);

						triggerData.put("repeat", trigger.repeat);
						triggerData.put("repeat_interval", trigger.repeat_interval);
						triggerData.put("mon", trigger.mon);
						triggerData.put("tue", trigger.tue);
						triggerData.put("wed", trigger.wed);
						triggerData.put("thu", trigger.thu);
						triggerData.put("fri", trigger.fri);
						triggerData.put("sat", trigger.sat);
						triggerData.put("sun", trigger.sun);
						triggerData.put("notify", trigger.notify);
						triggerData.put("notify_interval", trigger.notify_interval);
						triggerData.put("inverse", trigger.inverse);

						jsonTriggers.put(triggerData);
					}
					activityData.put("triggers", jsonTriggers);
					activities.put(activityData);

					// Skips null and empty image names, and names already in sentImages.
					if (activity.image != null && activity.image.compareTo("") != 0 && sentImages.indexOf(activity.image) == -1) {
						Bitmap image = bitmapCacher.getImage(activity.image);
						if (image != null) {
							// Every image is forced to 250x250 without filtering, whatever its
							// original aspect ratio.
							Bitmap scaledImage = Bitmap.createScaledBitmap(image, 250, 250, false);
							final Asset asset;
							try {
								asset = createAssetFromBitmap(scaledImage);
								// Each image gets its own data item at "/image/" plus its name;
								// the time field makes the item differ from a previous put, so the
								// Data API treats it as changed.
								final PutDataMapRequest request = PutDataMapRequest.create("/image/" + activity.image);
								request.getDataMap().putAsset("image", asset);
								request.getDataMap().putLong("time", System.currentTimeMillis());
								PutDataRequest putRequest = request.asPutDataRequest();
								putRequest.setUrgent();
								Wearable.DataApi.putDataItem(googleClient, putRequest);

								sentImages.add(activity.image);
							} catch (final OutOfMemoryError e) {
								// An OutOfMemoryError while compressing or building the asset
								// skips only this image; the name is not added to sentImages, so a
								// later activity with the same image tries again.
								continue;
							}
						}
					}
				}

			// getBytes uses the platform default charset, which is UTF-8 on Android.
			final Asset activityAsset = Asset.createFromBytes(activities.toString().getBytes());

			final PutDataMapRequest request = PutDataMapRequest.create("/resync");
			request.getDataMap().putAsset("activities", activityAsset);
			// Unset preferences fall back to these defaults: show_next true, show_time false,
			// show_analog true, sound false, vibrate true.
			request.getDataMap().putBoolean("show_next", prefs.getBoolean("show_wear_next", true));
			request.getDataMap().putBoolean("show_time", prefs.getBoolean("show_wear_time", false));
			request.getDataMap().putBoolean("show_analog", prefs.getBoolean("show_wear_analog", true));
			request.getDataMap().putBoolean("wear_notify_sound", prefs.getBoolean("wear_notify_sound", false));
			request.getDataMap().putBoolean("wear_notify_vibrate", prefs.getBoolean("wear_notify_vibrate", true));

			// Without force, an unchanged activity list yields an identical data item, so the
			// wearable may see no change; the timestamp makes the forced item differ every time.
			if (force) {
				request.getDataMap().putLong("time", System.currentTimeMillis());
			}
			PutDataRequest putRequest = request.asPutDataRequest();
			putRequest.setUrgent();
			Wearable.DataApi.putDataItem(this.googleClient, putRequest);

		} catch (JSONException e) {
			// A JSONException aborts the rest of the sync: images already put stay sent, but no
			// /resync item is written.
			e.printStackTrace();
		}
	}
}
