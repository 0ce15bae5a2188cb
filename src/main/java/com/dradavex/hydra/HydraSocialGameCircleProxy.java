package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Amazon GameCircle counterpart of HydraSocialGooglePlayProxy. This Google build carries no
 * GameCircle client, so every call is only logged.
 */
class HydraSocialGameCircleProxy {

	// Tag
	private String APP_TAG = "HydraSocial";

	public void init(Context context, Activity activity) {
		Log.d(APP_TAG, "GameCircle not available in this build: init");
	}

	public void onResume() {
		Log.d(APP_TAG, "GameCircle not available in this build: onResume");
	}

	public void onPause() {
		Log.d(APP_TAG, "GameCircle not available in this build: onPause");
	}

	public void onDestroy() {
		Log.d(APP_TAG, "GameCircle not available in this build: onDestroy");
	}

	public void setLeaderboardName(String name) {
		Log.d(APP_TAG, "GameCircle not available in this build: setLeaderboardName " + name);
	}
}
