/*
 * Sends analytics events to Firebase Analytics only while the data-tracking consent stored in
 * shared preferences is true, and turns Firebase collection on or off to match it. onCreate must
 * run first, because every other method uses the context and FirebaseAnalytics instance it caches.
 * The preferences file and key are the same as in BBBAppsFlyer, so a choice stored by either class
 * governs both.
 */
package com.dradavex.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BBBFirebaseAnalytics {
	private static boolean mFirebaseDataConsent = false;
	private static SharedPreferences consentSettings = null;
	private static Context mContext = null;

	private static FirebaseAnalytics mFirebaseAnalytics;

	private static Activity mActivity = null;

	public static void onCreate(Activity activity) {
		Log.d("BBBFirebaseAnalytics","onCreate");

		// Cache
		mActivity = activity;
		mContext = activity.getApplicationContext();

		// Reset here; the first checkForDataConsent call reloads it from preferences.
		mFirebaseDataConsent = false;
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}

	public static void giveDataTrackingConsent(boolean lGive) {
		Log.d("BBBFirebaseAnalytics","giveDataTrackingConsent: "+lGive);
		// Compared with the stored value, since the cached flag starts false each launch.
		if (lGive != checkForDataConsent()) {
			// Needed because checkForDataConsent just set the flag to the opposite, stored value.
			mFirebaseDataConsent = lGive;
			if (consentSettings == null) {
				consentSettings = mContext.getSharedPreferences(mContext.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = consentSettings.edit();
			editor.putBoolean(mContext.getPackageName(), lGive);
			editor.commit();
		}
		// Collection follows the consent: switched on by a grant, off by a withdrawal.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(mFirebaseDataConsent);
	}

	private static boolean checkForDataConsent() {
		if (consentSettings == null) {
			consentSettings = mContext.getSharedPreferences(mContext.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
		}
		mFirebaseDataConsent = consentSettings.getBoolean(mContext.getPackageName(), false);
		Log.d("BBBFirebaseAnalytics","checkForDataConsent: "+mFirebaseDataConsent);
		return mFirebaseDataConsent;
	}

	/**
	 * eventValues is passed on unchanged; the one-argument overload supplies an empty Bundle, not
	 * null.
	 */
	public static void trackEvent(String eventName, Bundle eventValues) {
		if (checkForDataConsent()) {
			Log.d("BBBFirebaseAnalytics","trackEvent "+eventName);
			mFirebaseAnalytics.logEvent(eventName, eventValues);
		}
	}

	public static void trackEvent(String eventName) {
		trackEvent(eventName, new Bundle());
	}

	public static void trackLevelUp(int level) {
		Log.d("BBBFirebaseAnalytics","trackLevelUp "+level);

		Bundle eventValue = new Bundle();
		// The int level is widened to long by putLong.
		eventValue.putLong(FirebaseAnalytics.Param.LEVEL, level);
		trackEvent(FirebaseAnalytics.Event.LEVEL_UP, eventValue);
	}

	public static void trackLogin() {
		Log.d("BBBFirebaseAnalytics","trackLogin ");

		trackEvent(FirebaseAnalytics.Event.LOGIN);
	}
}
