// Stand-in for the IronSource mediation SDK's static entry point (com.ironsource.mediationsdk.IronSource);
// ad services are not rebuilt. The init calls keep the app key; each initialized ad unit then has an
// ad ready for the app's one demand-only instance, "0" (IronSource's default instance id). A request
// for any other instance, or before init, fails through the listener's failure callback. A shown
// video or interstitial is replaced by a fresh one. No placement is capped. Callbacks arrive on the
// main looper, as the SDK answers asynchronously.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.EnumSet;

public class IronSource
{
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL }

    static final String TAG = "IronSource";
    private static final String INSTANCE = "0";
    private static final int ERROR_NO_ADS_TO_SHOW = 1;

    private static String appKey;
    private static final EnumSet<AD_UNIT> initialized = EnumSet.noneOf(AD_UNIT.class);
    private static boolean videoAvailable;
    private static boolean interstitialReady;
    private static boolean consent;
    private static String userId;

    private static ISDemandOnlyRewardedVideoListener videoListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static OfferwallListener offerwallListener;

    public static void initISDemandOnly(Activity act, String key, AD_UNIT unit)
    {
        init(act, key, unit);
    }

    public static void init(Activity act, String key, AD_UNIT unit)
    {
        // A null or empty key returns before anything is stored, so no unit counts as initialized
        // and later loads and shows fail through the failure callbacks.
        if (key == null || key.isEmpty())
            return;
        appKey = key;
        initialized.add(unit);
        Log.i(TAG, "init " + unit + " " + appKey + " consent " + consent + " user " + userId);
        if (unit == AD_UNIT.REWARDED_VIDEO)
            loadVideo();
        else if (unit == AD_UNIT.OFFERWALL)
            post(new Runnable() {
                @Override
                public void run()
                {
                    if (offerwallListener != null)
                        offerwallListener.onOfferwallAvailable(true);
                }
            });
    }

    private static void loadVideo()
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                videoAvailable = true;
                if (videoListener != null)
                    videoListener.onRewardedVideoAvailabilityChanged(INSTANCE, true);
            }
        });
    }

    /**
     * These only log here, while the SDK uses them to follow the activity's lifecycle.
     */
    public static void onResume(Activity act) { Log.i(TAG, "onResume " + act); }

    public static void onPause(Activity act) { Log.i(TAG, "onPause " + act); }

    /**
     * The consent flag is only stored and written to the log at the next init; no ad request
     * depends on it.
     */
    public static void setConsent(boolean c)
    {
        consent = c;
        Log.i(TAG, "setConsent " + c);
    }

    public static void setUserId(String id)
    {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener l) { videoListener = l; }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l) { interstitialListener = l; }

    public static void setOfferwallListener(OfferwallListener l) { offerwallListener = l; }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId)
    {
        return videoAvailable && INSTANCE.equals(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId)
    {
        return interstitialReady && INSTANCE.equals(instanceId);
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) { return false; }

    public static boolean isInterstitialPlacementCapped(String placementName) { return false; }

    public static boolean isOfferwallAvailable()
    {
        return initialized.contains(AD_UNIT.OFFERWALL);
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId)
    {
        final boolean fills = initialized.contains(AD_UNIT.INTERSTITIAL) && INSTANCE.equals(instanceId);
        Log.i(TAG, "loadISDemandOnlyInterstitial " + instanceId + (fills ? " ready" : " failed"));
        post(new Runnable() {
            @Override
            public void run()
            {
                // The ready flag is set only when this posted task runs, so
                // isISDemandOnlyInterstitialReady still answers false right after the load call
                // returns.
                interstitialReady = fills;
                if (interstitialListener == null)
                    return;
                if (fills)
                    interstitialListener.onInterstitialAdReady(instanceId);
                else
                    interstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show for instance " + instanceId));
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId, final String placementName)
    {
        final boolean shows = isISDemandOnlyRewardedVideoAvailable(instanceId);
        Log.i(TAG, "showISDemandOnlyRewardedVideo " + instanceId + " " + placementName);
        videoAvailable = videoAvailable && !shows;
        post(new Runnable() {
            @Override
            public void run()
            {
                if (videoListener == null)
                    return;
                if (!shows) {
                    videoListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show for instance " + instanceId));
                    return;
                }
                videoListener.onRewardedVideoAvailabilityChanged(instanceId, false);
                videoListener.onRewardedVideoAdOpened(instanceId);
                // The whole ad runs at once in this fixed order, with no wait for the user to
                // watch it, and the reward always comes before the close.
                videoListener.onRewardedVideoAdRewarded(instanceId, new Placement(placementName));
                videoListener.onRewardedVideoAdClosed(instanceId);
                loadVideo();
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId, final String placementName)
    {
        final boolean shows = isISDemandOnlyInterstitialReady(instanceId);
        Log.i(TAG, "showISDemandOnlyInterstitial " + instanceId + " " + placementName);
        interstitialReady = interstitialReady && !shows;
        post(new Runnable() {
            @Override
            public void run()
            {
                if (interstitialListener == null)
                    return;
                if (!shows) {
                    interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show for instance " + instanceId));
                    return;
                }
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdShowSucceeded(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void showOfferwall(final String placementName)
    {
        final boolean shows = isOfferwallAvailable();
        Log.i(TAG, "showOfferwall " + placementName);
        post(new Runnable() {
            @Override
            public void run()
            {
                if (offerwallListener == null)
                    return;
                if (!shows) {
                    offerwallListener.onOfferwallShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Offerwall is not available"));
                    return;
                }
                // Opened and closed follow each other at once, and onOfferwallAdCredited is never
                // called, unlike the SDK's offerwall, which reports credits earned.
                offerwallListener.onOfferwallOpened();
                offerwallListener.onOfferwallClosed();
            }
        });
    }

    private static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
