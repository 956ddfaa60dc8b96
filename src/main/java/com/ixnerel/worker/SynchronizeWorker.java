/*
 * Runs a Synchronizer and then chains the wearable sync as unique work named "sync_wear" with the
 * KEEP policy, so an already pending wear sync is not duplicated. If the data is already in sync,
 * a wear sync is enqueued only when the "forced" input is true, and then with "force" set so the
 * wearable receives a changed item. Each caught failure returns Result.failure carrying one of the
 * codes below under the "result" key.
 */
package com.ixnerel.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnerel.Synchronizer;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.exceptions.AlreadyInSync;

public class SynchronizeWorker extends Worker {
	private static final String TAG = "SynchronizeWorker";
	private final Context context;
	private final boolean forced;
	/**
	 * Codes are stored as a long under the "result" output key when doWork fails.
	 */
	public static final int SYNC_RESULT_CONNECTION_FAILED = 1;
	public static final int SYNC_RESULT_API_FAILED = 2;
	public static final int SYNC_RESULT_INVALID_KEY = 3;
	public static final int SYNC_RESULT_LICENSE_EXPIRED = 4;


	public SynchronizeWorker(
			@NonNull Context context,
			@NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.forced = workerParams.getInputData().getBoolean("forced", false);

	}

	@NonNull
	@Override
	public Result doWork() {
		Synchronizer synchronizer;
		// With no cacher passed, the Synchronizer makes its own.
		synchronizer = new Synchronizer(context, null);
		Log.d(TAG, "Syncing ... (" + this.forced + ")");

        Log.d("workManager", "Syncing ... (" + this.forced + ")");
		try {
			synchronizer.synchronize();
			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWearWorker.class).build();
			WorkManager.getInstance(this.context).enqueueUniqueWork("sync_wear", ExistingWorkPolicy.KEEP, request);
		} catch (APIFailure apiFailure) {
            Log.d("SyncService", "APIFailure: " + apiFailure);
			apiFailure.printStackTrace();
			return Result.failure(new Data.Builder().putLong("result", SYNC_RESULT_API_FAILED).build());
		} catch (AccountExpiredException e) {
			return Result.failure(new Data.Builder().putLong("result", SYNC_RESULT_LICENSE_EXPIRED).build());
		} catch (AlreadyInSync alreadyInSync) {
			// Under KEEP, a wear sync already queued without force stays in place, and this forced
			// request is dropped.
			if (this.forced) {
				OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWearWorker.class)
						.setInputData(new Data.Builder().putBoolean("force", true).build()).build();
				WorkManager.getInstance(this.context).enqueueUniqueWork("sync_wear", ExistingWorkPolicy.KEEP, request);
			}
		} catch (APIConnectionFailure e) {
            Log.d("workManager", "apiConnectionFailure " + this.forced);
			return Result.failure(new Data.Builder().putLong("result", SYNC_RESULT_CONNECTION_FAILED).build());
		}
        Log.d("workManager", "workManager send success");
		return Result.success();
	}
}
