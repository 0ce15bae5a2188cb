// Stand-in for the Tapjoy SDK's static entry point (com.tapjoy.Tapjoy); ad and analytics services are
// not rebuilt. connect keeps the SDK key and succeeds for a non-empty one. Once connected, a
// placement request fills with a video (the SDK names no placements, they live on the dashboard, so
// every named placement has content); before that it fails through onRequestFailure. User id,
// consent, level, tags, tracked events, purchases and completed actions are kept or logged (tag
// "Tapjoy"). Callbacks arrive on the main looper, as the SDK answers asynchronously.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

public class Tapjoy
{
    static final String TAG = "Tapjoy";

    private static String sdkKey;
    private static boolean connected;
    private static final Set<String> userTags = new TreeSet<>();

    public static boolean connect(Context context, String key, Hashtable<String, Object> flags, final TJConnectListener listener)
    {
        final boolean ok = context != null && key != null && !key.isEmpty();
        if (ok)
            sdkKey = key;
        Log.i(TAG, "connect " + key + " " + flags + (ok ? " ok" : " failed"));
        post(new Runnable() {
            @Override
            public void run()
            {
                connected = connected || ok;
                if (listener == null)
                    return;
                if (ok)
                    listener.onConnectSuccess();
                else
                    listener.onConnectFailure();
            }
        });
        return ok;
    }

    public static boolean isConnected() { return connected; }

    public static void setDebugEnabled(boolean enabled) { Log.i(TAG, "setDebugEnabled " + enabled); }

    public static void setUserID(String id) { Log.i(TAG, "setUserID " + id); }

    public static void setUserConsent(String consent) { Log.i(TAG, "setUserConsent " + consent); }

    public static void belowConsentAge(boolean below) { Log.i(TAG, "belowConsentAge " + below); }

    public static void onActivityStart(Activity activity) { Log.i(TAG, "onActivityStart " + activity); }

    public static void onActivityStop(Activity activity) { Log.i(TAG, "onActivityStop " + activity); }

    public static void actionComplete(String actionId) { Log.i(TAG, "actionComplete " + actionId + " for " + sdkKey); }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener)
    {
        return new TJPlacement(name, listener);
    }

    public static void trackEvent(String name) { track(null, name, null, null, name); }

    public static void trackEvent(String name, long value) { track(null, name, null, null, "value=" + value); }

    public static void trackEvent(String category, String name, long value) { track(category, name, null, null, "value=" + value); }

    public static void trackEvent(String category, String name, String p1, String p2) { track(category, name, p1, p2, ""); }

    public static void trackEvent(String category, String name, String p1, String p2, long value) { track(category, name, p1, p2, "value=" + value); }

    public static void trackEvent(String category, String name, String p1, String p2,
                                  String value1Name, long value1, String value2Name, long value2, String value3Name, long value3)
    {
        track(category, name, p1, p2, value1Name + "=" + value1 + " " + value2Name + "=" + value2 + " " + value3Name + "=" + value3);
    }

    private static void track(String category, String name, String p1, String p2, String values)
    {
        Log.i(TAG, "trackEvent category=" + category + " name=" + name + " p1=" + p1 + " p2=" + p2 + " " + values);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId)
    {
        Log.i(TAG, "trackPurchase " + productId + " " + currencyCode + " " + price + " campaign=" + campaignId);
    }

    public static void setUserLevel(int level) { Log.i(TAG, "setUserLevel " + level); }

    public static void setPushNotificationDisabled(boolean disabled) { Log.i(TAG, "setPushNotificationDisabled " + disabled); }

    public static void addUserTag(String tag)
    {
        userTags.add(tag);
        Log.i(TAG, "userTags " + userTags);
    }

    public static void removeUserTag(String tag)
    {
        userTags.remove(tag);
        Log.i(TAG, "userTags " + userTags);
    }

    static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
