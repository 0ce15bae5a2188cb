// Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds); ad services are
// not rebuilt. initialize reads the app's APPLICATION_ID meta-data; an ad unit of the same publisher
// ("ca-app-pub-N/..." for the app "ca-app-pub-N~...") fills, any other fails with ERROR_CODE_NO_FILL.
// Callbacks arrive on the main looper, as the SDK answers asynchronously.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    public static final String TAG = "Ads";
    private static String appId;
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context)
    {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = meta == null ? null : meta.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            appId = null;
        }
        if (appId == null)
            throw new IllegalStateException("Missing application ID: add com.google.android.gms.ads.APPLICATION_ID to the manifest");
        Log.i(TAG, "initialize " + appId);
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        if (rewardedVideoAd == null)
            rewardedVideoAd = new RewardedVideoAd();
        return rewardedVideoAd;
    }

    /** True when the ad unit belongs to the publisher of the initialized app id. */
    public static boolean fills(String adUnitId)
    {
        int tilde = appId == null ? -1 : appId.indexOf('~');
        return tilde > 0 && adUnitId != null && adUnitId.startsWith(appId.substring(0, tilde) + "/");
    }

    public static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
