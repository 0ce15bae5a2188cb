// Stand-in for Google Mobile Ads' rewarded video (com.google.android.gms.ads.reward.RewardedVideoAd),
// one per app (MobileAds.getRewardedVideoAdInstance). loadAd fills an ad unit of the app's publisher
// (see MobileAds), served by AdMob itself; show() plays it once: opened, started, completed, rewarded,
// closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd
{
    private String userId;
    private RewardedVideoAdListener listener;
    private String loadedAdUnit;
    private String adapterClassName;

    public void setUserId(String id) { userId = id; }

    public void setRewardedVideoAdListener(RewardedVideoAdListener l) { listener = l; }

    public boolean isLoaded() { return loadedAdUnit != null; }

    public String getMediationAdapterClassName() { return adapterClassName; }

    public void pause(Context context)
    {
        // The stand-in plays nothing in the background, so there is nothing to hold.
    }

    public void resume(Context context)
    {
    }

    public void loadAd(final String adUnitId, AdRequest request)
    {
        final boolean fills = MobileAds.fills(adUnitId);
        Log.i(MobileAds.TAG, "loadAd " + adUnitId + " user " + userId + " " + request + (fills ? " filled" : " no fill"));
        MobileAds.post(new Runnable() {
            @Override
            public void run()
            {
                loadedAdUnit = fills ? adUnitId : null;
                adapterClassName = fills ? AdMobAdapter.class.getName() : null;
                if (listener == null)
                    return;
                if (fills)
                    listener.onRewardedVideoAdLoaded();
                else
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show()
    {
        if (loadedAdUnit == null)
            return;
        Log.i(MobileAds.TAG, "show " + loadedAdUnit + " user " + userId);
        MobileAds.post(new Runnable() {
            @Override
            public void run()
            {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem());
                }
                loadedAdUnit = null;
                if (listener != null)
                    listener.onRewardedVideoAdClosed();
            }
        });
    }
}
