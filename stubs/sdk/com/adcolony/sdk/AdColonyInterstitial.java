// Stand-in for the AdColony SDK's filled interstitial (com.adcolony.sdk.AdColonyInterstitial). show()
// plays it once: onOpened, the reward for its zone, onClosed; a shown ad counts as expired.
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial
{
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener)
    {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() { return zoneId; }

    public boolean isExpired() { return shown; }

    public boolean show()
    {
        if (shown)
            return false;
        shown = true;
        Log.i(AdColony.TAG, "show " + zoneId);
        final AdColonyInterstitial ad = this;
        AdColony.post(new Runnable() {
            @Override
            public void run()
            {
                listener.onOpened(ad);
                if (AdColony.rewardListener != null)
                    AdColony.rewardListener.onReward(new AdColonyReward(zoneId));
                listener.onClosed(ad);
            }
        });
        return true;
    }
}
