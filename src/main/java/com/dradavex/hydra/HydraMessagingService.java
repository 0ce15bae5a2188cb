package com.dradavex.hydra;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push messaging of the app. HydraSocialGooglePlayProxy reaches its statics by name to turn push
 * notifications on or off and to read the device's token.
 */
public class HydraMessagingService {

	private static final String TAG = "HydraMessagingService";

	/**
	 * Enable or disable push notifications
	 */
	public static void enablePushNotifications(boolean enable) {
		Log.d(TAG, String.format("enablePushNotifications(%b)", enable));
		FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
	}

	/**
	 * Push token of the device, or null while it is not yet issued
	 */
	public static String getToken(Context context) {
		final Task<String> task = FirebaseMessaging.getInstance().getToken();
		return task.isSuccessful() ? task.getResult() : null;
	}
}
