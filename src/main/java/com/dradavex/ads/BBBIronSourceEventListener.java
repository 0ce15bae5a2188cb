/*
 * Adapts the IronSource SDK to the BBBEventListener callbacks. Activity resume and pause are
 * forwarded, consent and user id are passed through, and SDK initialization runs when data consent
 * is granted. A static flag shared by all instances records whether initialization succeeded.
 * onCreate clears the flag so the next grant initializes again, and grantDataConsent sets it only
 * after all three init calls return.
 */
package com.dradavex.ads;

import android.util.Log;

import com.dradavex.newsflash.NewsFlash;
import com.ironsource.mediationsdk.IronSource;

public class BBBIronSourceEventListener extends BBBEventListener
{
    /**
     * Shared by every instance. It is set only in grantDataConsent and cleared in onCreate, so
     * consent must be granted after onCreate for the SDK to be initialized.
     */
    static private boolean isIronSourceConfigured = false;

    // Static Interface
    static public boolean isConfigured()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "isConfigured: " + isIronSourceConfigured);
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "already called initISDemandOnly: " + IronSource.AD_UNIT.REWARDED_VIDEO);
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "already called initISDemandOnly: " + IronSource.AD_UNIT.INTERSTITIAL);
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "already called init: " + IronSource.AD_UNIT.OFFERWALL);

        return isIronSourceConfigured;
    }

    // Interface
    public BBBIronSourceEventListener()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "()");
    }

    // Interface
    @Override
    public String getClassName() { return BBBIronSourceEventListener.class.getSimpleName(); }

    // Interface
    @Override
    public void onCreate()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "onCreate");

        // Resetting here means the first grantDataConsent after each onCreate runs the full
        // initialization again.
        isIronSourceConfigured = false;
    }

    // Interface
    @Override
    public void onResume()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "onResume");

        // Depends on BBBAds.getActivity for the current activity, the same one passed to the init
        // calls.
        IronSource.onResume(BBBAds.getActivity());
    }

    // Interface
    @Override
    public void onPause()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "onPause");

        IronSource.onPause(BBBAds.getActivity());
    }
    // Interface
    @Override
    public void grantDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "grantDataConsent");

        // Consent reaches the SDK on every grant, before the init guard, so repeated grants still
        // update it.
        IronSource.setConsent(true);

        // Guard against multiple configuration attempts
        if(!isIronSourceConfigured)
        {
            BBBLogger.log(Log.DEBUG, "BBBIronSourceEventListener", "configure");
            String jsonStr = "";

            try
            {
                // The app key comes from the mediator's network JSON, from the entry named
                // Supersonic. Any exception while reading it is caught below and leaves the flag
                // false.
                jsonStr = BBBMediator.getNetworkString();
                String appKey = BBBNetwork.getJSONNetwork("Supersonic", jsonStr).getString("appKey");

                if (appKey != null)
                {
                    // Rewarded video and interstitial use demand-only initialization, while the
                    // offerwall uses the regular init. All three use the same app key and the
                    // activity from BBBAds.
                    IronSource.initISDemandOnly(BBBAds.getActivity(), appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
                    IronSource.initISDemandOnly(BBBAds.getActivity(), appKey, IronSource.AD_UNIT.INTERSTITIAL);
                    IronSource.init(BBBAds.getActivity(), appKey, IronSource.AD_UNIT.OFFERWALL);
                    isIronSourceConfigured = true;
                }
                else
                {
                    isIronSourceConfigured = false;
                }

                BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "isIronSourceConfigured: " + isIronSourceConfigured);
            }
            catch (Exception e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, "BBBIronSourceEventListener", "Error configuring with Exception: " + e.toString());
            }
        }
        else
        {
            BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "already configured");
        }
    }

    // Interface
    @Override
    public void revokeDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "revokeDataConsent");

        // This does not clear the configured flag, so a later grant updates consent but does not
        // initialize again.
        IronSource.setConsent(false);
    }

    // Interface
    @Override
    public void setUserId(String userId)
    {
        BBBLogger.log(Log.INFO, "BBBIronSourceEventListener", "setUserId");

        // Sets the dynamic user id
        IronSource.setUserId(userId);
    }

    @Override
    public void setChildDirected()
    {
        // Cannot be set at runtime. This should be configured in the supersonic dashboard
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBIronSourceEventListener", "SetChildDirected called for IronSource. This setting is configured in the IronSource Dashboard. you can find more information here: https://developers.ironsrc.com/ironsource-mobile/ironsource-mobile-child-directed-apps");
    }
}
