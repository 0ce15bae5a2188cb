// Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.InterstitialAd). loadAd
// fills an ad unit of the app's publisher (see MobileAds), served by AdMob itself; show() plays it
// once: onAdOpened, onAdImpression, onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;

public class InterstitialAd
{
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    private String adapterClassName;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String id) { adUnitId = id; }

    public void setAdListener(AdListener l) { listener = l; }

    public boolean isLoaded() { return loaded; }

    public String getMediationAdapterClassName() { return adapterClassName; }

    public void loadAd(AdRequest request)
    {
        if (adUnitId == null || adUnitId.isEmpty())
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        final boolean fills = MobileAds.fills(adUnitId);
        Log.i(MobileAds.TAG, "loadAd " + adUnitId + " " + request + (fills ? " filled" : " no fill"));
        MobileAds.post(new Runnable() {
            @Override
            public void run()
            {
                loaded = fills;
                adapterClassName = fills ? AdMobAdapter.class.getName() : null;
                if (listener == null)
                    return;
                if (fills)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * No ad screen opens, unlike the SDK's full-screen ad; the listener just gets opened,
     * impression and closed on the main looper, never a click or left-application call.
     */
    public void show()
    {
        if (!loaded)
            return;
        Log.i(MobileAds.TAG, "show " + adUnitId);
        MobileAds.post(new Runnable() {
            @Override
            public void run()
            {
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdImpression();
                }
                loaded = false;
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }
}
