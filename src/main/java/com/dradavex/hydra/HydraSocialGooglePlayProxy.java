/*
 * Loads an optional Google Play services class by name through reflection, builds it once, and
 * forwards lifecycle, leaderboard and activity-result calls to it. init must run first: until it
 * creates the object, onStart and setLeaderboardName do nothing and onActivityResult returns
 * false. The push-notification methods look up a messaging-service class on every call and invoke
 * its static methods without needing init, though getPushToken passes the application context that
 * init saves. Every reflective failure is logged and swallowed rather than thrown.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Proxy for the optional HydraSocialGooglePlayServices class, which is loaded
 * and called through reflection when it is present.
 */
@SuppressWarnings("rawtypes")
class HydraSocialGooglePlayProxy {
	
	// Reference to instance
	private Object gps;
	private Context context_;
	
	// Tag
	private String APP_TAG = "HydraSocial";
	
	// Class Name
	private String gpsName = "com.dradavex.hydra.HydraSocialGooglePlayServices";
	
	/**
	 * Init
	 */
	public void init(Context context, Activity activity) {
		// Save the application context
		if (context_ == null) {
			// The app-wide context is kept, not the caller's, and it is set only once;
			// getPushToken later passes it to the messaging service.
			context_ = context.getApplicationContext();
		}
		
		// gps stays null after a missing APP_ID or a failed load, so the next init call tries
		// again, while a created instance is reused.
		if (gps == null) {
			try {
				ApplicationInfo appConfig = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// A manifest with no meta-data leaves metaData null; the resulting exception is
				// logged by the catch below.
				String gpsAppId = appConfig.metaData.getString("com.google.android.gms.games.APP_ID");
				if (gpsAppId == null || gpsAppId.isEmpty()) {
					Log.e(APP_TAG, "Need to add com.google.android.gms.games.APP_ID metadata to manifest");
				} else {
					Class clz = java.lang.Class.forName(gpsName);
					Constructor con = clz.getConstructor(Context.class, Activity.class);
					// The loaded class must declare a public (Context, Activity) constructor, or
					// the lookup throws and gps stays null.
					gps = con.newInstance(context, activity);
				}
			} catch (Exception e) {
				Log.e(APP_TAG, "Unable to load Hydra Google Play Services", e);
			}
		}
	}
	
	/**
	 * On start
	 */
	public void onStart() {
		if (gps != null) {
			try {
				final Method m = gps.getClass().getMethod("onStart");
				m.invoke(gps);
			} catch (Exception e) {
				Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "onStart()"), e);
			}
		}		
	}
	
	/**
	 * Set leaderboard name
	 */
	public void setLeaderboardName(String name) {
		if (gps != null) {
			try {
				final Method m = gps.getClass().getMethod("setLeaderboardName", String.class);
				m.invoke(gps, name);
			} catch (Exception e) {
				Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "setLeaderboardName()"), e);
			}
		}		
	}
	
	public boolean onActivityResult(int requestCode, final int resultCode, final Intent intent) {
		boolean handled = false;
		if (gps != null) {
			try {
				final Method m = gps.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
				// A null return from the invoked method fails on unboxing, and handled stays
				// false.
				handled = (Boolean)m.invoke(gps, requestCode, resultCode, intent);
			} catch (Exception e) {
				Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "onActivityResult()"), e);
			}
		}
		return handled;
	}
	
	/**
	 * Enable push notifications
	 */
	@SuppressWarnings("unchecked")
	public void enablePushNotifications(boolean enable) {
		// Invoke
		try {
			final Class clz = java.lang.Class.forName("com.dradavex.hydra.HydraMessagingService");
			if (clz != null) {
				final Method m = clz.getMethod("enablePushNotifications", boolean.class);
				// The null receiver only works if enablePushNotifications is static on that class.
				m.invoke(null, enable);
			}
		} catch (Exception e) {
			Log.e(APP_TAG, "Error calling HydraMessagingService::enablePushNotifications()", e);
		}
	}

	/**
	 * Get push token for device
	 */
	@SuppressWarnings("unchecked")
	public String getPushToken() {
		// Invoke
		try {
			final Class clz = java.lang.Class.forName("com.dradavex.hydra.HydraMessagingService");
			if (clz != null) {
				final Method m = clz.getMethod("getToken", Context.class);
				final String s = (String)m.invoke(null, context_);
				if (s != null) {
					return s;
				}
			}
		} catch (Exception e) {
			Log.e(APP_TAG, "Error calling HydraMessagingService::getToken()", e);
		}
		// An empty string means no token, whether the class is absent, the call fails or it
		// returns null.
		return "";
	}	
}
