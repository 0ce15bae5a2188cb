// Stand-in for the AdColony SDK's static entry point (com.adcolony.sdk.AdColony); ad services are not
// rebuilt. configure keeps the app id and zones; a request for a configured zone fills, any other goes
// to onRequestNotFilled. Callbacks arrive on the main looper, as the SDK answers asynchronously.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class AdColony
{
    static final String TAG = "AdColony";

    private static String appId;
    private static List<String> zones;
    private static AdColonyAppOptions options;
    static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions appOptions, String appID, String... zoneIds)
    {
        if (activity == null || appID == null || appID.isEmpty() || zoneIds == null || zoneIds.length == 0)
            return false;
        appId = appID;
        zones = Arrays.asList(zoneIds);
        options = appOptions;
        Log.i(TAG, "configure " + appId + " zones " + zones + " " + options);
        return true;
    }

    public static boolean setAppOptions(AdColonyAppOptions appOptions)
    {
        options = appOptions;
        Log.i(TAG, "setAppOptions " + options);
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener)
    {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener)
    {
        final boolean valid = isConfiguredZone(zoneId);
        Log.i(TAG, "requestInterstitial " + zoneId + (valid ? " filled" : " not filled"));
        post(new Runnable() {
            @Override
            public void run()
            {
                if (valid)
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
                else
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }

    static boolean isConfiguredZone(String zoneId)
    {
        return zones != null && zones.contains(zoneId);
    }

    static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
