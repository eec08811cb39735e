package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnora.android.followme.Sync.ClientSyncManager;

/**
 * The work a push message asks for once the device is online: "trigger-delegate" sends and fetches
 * the user's data (a new message), "content-available" also brings the show's data up to date.
 */
public class PushNotificationWorker extends Worker {

	private static final String TAG = "PushNotificationWorker";

	public PushNotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context ctx = getApplicationContext();
		if (!SyncEngine.hasOpenShow(ctx)) {
			return Result.success();
		}
		if (getInputData().getKeyValueMap().containsKey("content-available")) {
			Log.d(TAG, "Show data sync");
			SyncEngine.runSync(ctx, null, false);
		}
		ClientSyncManager.sync(ctx);
		return Result.success();
	}
}
