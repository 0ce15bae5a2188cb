// Stand-in for Google Mobile Ads' interstitial listener (com.google.android.gms.ads.AdListener).
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdImpression() {}

    public void onAdLeftApplication() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
