// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not part of this project): keeps the tracking
// and stopped flags (startTracking does not undo stopTracking(true)) and the customer user id,
// logs each call and event it gets (tag "AppsFlyer"), and gives this process a stand-in AppsFlyer
// UID.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;

    private boolean tracking;
    private boolean stopped;
    private String customerUserId;
    private String uid;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void init(String devKey, Object conversionListener, Context context) {
        Log.i(TAG, "init(" + devKey + ")");
    }

    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            uid = "standin-" + UUID.randomUUID();
        }
        return uid;
    }

    public void startTracking(Application application) {
        tracking = !stopped;
        Log.i(TAG, "startTracking()");
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
        stopped = isTrackingStopped;
        tracking &= !isTrackingStopped;
        Log.i(TAG, "stopTracking(" + isTrackingStopped + ")");
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking(" + senderId + ")");
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken(" + token + ")");
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId(" + id + ")");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent(" + eventName + ", " + eventValues + ") tracking=" + tracking + " customer=" + customerUserId);
    }
}
