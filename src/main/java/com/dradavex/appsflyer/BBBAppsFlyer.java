/*
 * Wraps the AppsFlyer SDK in static calls that send attribution data and in-app events only while
 * the user's data-tracking consent, stored in shared preferences, is true. onCreate must run
 * first: it caches the context, starts the SDK with the manifest's appsflyer_key, then starts
 * tracking and uninstall tracking. Most later methods use that cached context. Every event,
 * user-id and token call rereads the stored consent through checkForDataConsent, so a value
 * written by giveDataTrackingConsent applies from the next call. For uninstall tracking, a push
 * token is fetched by reflection and the last one sent is saved so it is not sent again.
 */
package com.dradavex.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BBBAppsFlyer {
	private static Context mContext = null;
	private static Activity mActivity = null;
	private static Application mApplication = null;

	private static String mAppsFlyerId = null;
	private static String mSenderId = null;

	/**
	 * Cached copy of the consent that checkForDataConsent overwrites from preferences on each
	 * read.
	 */
	private static boolean mAppsFlyerDataConsent = false;
	private static SharedPreferences consentSettings = null;


	/**
	 * The saved state is unused; setup is the same as onCreate(Activity).
	 */
	public static void onCreate(Bundle savedInstanceState, Activity activity) {
		onCreate(activity);
	}

	public static void onCreate(Activity activity) {
		// Cache
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mApplication = activity.getApplication();

		// If the manifest has no key, startTracking never runs and this stays false, so a later
		// grant counts as a change even when true is already stored.
		mAppsFlyerDataConsent = false;
		try {
			// Get the AppsFlyer key from the Android Manifest
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				String key = ai.metaData.getString("appsflyer_key");
				if (key != null) {
					// The second argument, passed as null, is the conversion listener.
					AppsFlyerLib.getInstance().init(key, null, mContext);
					mAppsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(mContext);

					// Also pick up the Firebase Sender ID for uninstall tracking
					// Read as a string (a @string value), since a float would lose digits of the id. A
					// missing key leaves mSenderId null, so uninstall tracking is skipped.
					mSenderId = ai.metaData.getString("fcm_sender_id");
					// Both calls do nothing unless consent is already stored as true, so a launch
					// before consent sends nothing until giveDataTrackingConsent(true).
					startTracking(mApplication);
					enableUninstallTracking(mSenderId);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BBBAppsFlyer", "Unable to get application meta-data", e);
			throw new NullPointerException("Null/Empty game");
		}
	}

	// Return the AppsFlyer ID, or an empty string if not initialized
	public static String getAppsFlyerId() {
		return mAppsFlyerId != null ? mAppsFlyerId : "";
	}

	public static void giveDataTrackingConsent(boolean lGive) {
		// Only a change is saved and sent to the SDK; calling with true twice saves once, but the
		// token check below still runs both times.
		if (lGive != mAppsFlyerDataConsent) {
			mAppsFlyerDataConsent = lGive;
			if (consentSettings == null) {
				// The same file name and key are used in BBBFirebaseAnalytics, so consent written
				// by either class is read by both.
				consentSettings = mContext.getSharedPreferences(mContext.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = consentSettings.edit();
			editor.putBoolean(mContext.getPackageName(), lGive);
			// commit writes synchronously; startTracking and enableUninstallTracking below reread
			// this value.
			editor.commit();
			// Revoking stops the SDK's tracking for the rest of the launch; a grant lifts that first.
			AppsFlyerLib.getInstance().stopTracking(!lGive, mContext);
			if (lGive) {
				startTracking(mApplication);
				enableUninstallTracking(mSenderId);
			}
		}
		// Always check token if given
		if (lGive) {
			updateServerUninstallToken(); // Check in case already have user push ID
		}
	}

	private static boolean checkForDataConsent() {
		if (consentSettings == null) {
			consentSettings = mContext.getSharedPreferences(mContext.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
		}
		// A missing entry reads as false, so there is no consent until one is saved.
		mAppsFlyerDataConsent = consentSettings.getBoolean(mContext.getPackageName(), false);
		return mAppsFlyerDataConsent;
	}

	private static void startTracking(Application app) {
		if (checkForDataConsent()) {
			AppsFlyerLib.getInstance().startTracking(app);
		}
	}

	private static String getToken() {
		SharedPreferences prefs = mContext.getSharedPreferences("BBBAppsFlyerPrefs", Context.MODE_PRIVATE);
		// Last token sent to AppsFlyer, or null if none was saved yet.
		return prefs.getString("FirebasePushToken", null);
	}

	private static void saveToken(String token) {
		if (token != null) {
			SharedPreferences prefs = mContext.getSharedPreferences("BBBAppsFlyerPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("FirebasePushToken", token);
			editor.commit();
		}
	}

	private static void enableUninstallTracking(String senderId) {
		// Skipped when the manifest gave no fcm_sender_id.
		if (checkForDataConsent() && mSenderId != null) {
			AppsFlyerLib.getInstance().enableUninstallTracking(senderId);
		}
	}

	// Send the Hydra push token to AppsFlyer when it differs from the saved one
	private static void updateServerUninstallToken() {
		if (checkForDataConsent()) {
			String lastToken = getToken();
			String pushToken = null;
			try {
				// The class is resolved by name at run time; if it is absent, the exception is
				// logged and pushToken stays null, so nothing is sent.
				Class<?> clz = Class.forName("com.dradavex.hydra.HydraSocial");
				if (clz != null) {
					Method getInstance = clz.getMethod("getInstance");
					Object inst = getInstance.invoke(null);
					pushToken = (String) clz.getMethod("getPushToken").invoke(inst);
				}
			} catch (Exception e) {
				Log.e("BBBAppsFlyer", "Error calling HydraSocial getPushToken(): ", e);
			}
			// For example, the same token fetched on two grants is sent only on the first, because
			// the second equals the saved one.
			if (pushToken != null && !pushToken.isEmpty() && !pushToken.equals(lastToken)) {
				AppsFlyerLib.getInstance().updateServerUninstallToken(mContext, pushToken);
				// Saved only after sending, so the next comparison is against the token AppsFlyer
				// last received.
				saveToken(pushToken);
			}
		}
	}

	public static void setUserId(String userId) {
		if (checkForDataConsent()) {
			// Without consent the id is dropped, not queued for later.
			AppsFlyerLib.getInstance().setCustomerUserId(userId);
		}
	}

	public static void trackEvent(String eventName) {
		trackEvent(eventName, null);
	}

	/**
	 * eventValues may be null, as the one-argument overload passes.
	 */
	public static void trackEvent(String eventName, Map<String, Object> eventValues) {
		if (checkForDataConsent()) {
			AppsFlyerLib.getInstance().trackEvent(mContext, eventName, eventValues);
		}
	}


	// Following are standard events

	public static void trackLevelUp(int level) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_level", level);
		trackEvent("af_level_achieved", eventValue);
	}

	public static void trackLogin() {
		trackEvent("af_login", null);
	}

	public static void trackPurchase(String productId, String productType, float price) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// price is boxed as a Float; the currency is fixed at USD and the quantity at 1 per call.
		eventValue.put("af_revenue", price);
		eventValue.put("af_content_id", productId);
		eventValue.put("af_content_type", productType);
		eventValue.put("af_currency", "USD");
		eventValue.put("af_quantity", 1);
		trackEvent("af_purchase", eventValue);
	}

	public static void trackTutorialCompletion(String tutorialName) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_success", true);
		eventValue.put("af_tutorial_id", tutorialName);
		trackEvent("af_tutorial_completion", eventValue);
	}


	public static void trackAdView(String placement, String provider) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Ad view and ad click send the same parameter keys and differ only in event name.
		eventValue.put("af_adrev_placement_id", placement);
		eventValue.put("af_adrev_network_name", provider);
		trackEvent("af_ad_view", eventValue);
	}

	public static void trackAdClick(String placement, String provider) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_adrev_placement_id", placement);
		eventValue.put("af_adrev_network_name", provider);
		trackEvent("af_ad_click", eventValue);
	}
}
