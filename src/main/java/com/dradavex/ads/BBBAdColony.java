/*
 * Adapts AdColony interstitial and rewarded ads to BBBMediator. load checks the ad type, the
 * configured flag kept by BBBAdColonyEventListener and the zone id, then requests an interstitial.
 * BBBAdColonyInterstitialListener receives the result, stores the filled ad and reports success or
 * failure. show runs similar checks and plays the stored ad; opened, closed and clicked events
 * arrive later through the listener and are passed to the mediator. A show only succeeds after a
 * fill has stored an ad.
 */
package com.dradavex.ads;

import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

public class BBBAdColony extends BBBNetwork
{
    private static final String		LOG_TAG					= BBBAdColony.class.getSimpleName();

    /**
     * Shared by every instance, so AdColony.setRewardListener runs only while this field is null.
     * onDestroy clears it, after which the next load registers a new listener with the SDK.
     */
    private static BBBAdColonyRewardListener rewardListener	= null;

    // Members pertaining to AdColony Interstitial ads only
    private AdColonyInterstitial	adcolonyAd				= null;
    /**
     * Created on the first load that reaches the request and reused after that; it holds this
     * instance so callbacks report against it.
     */
    private BBBAdColonyInterstitialListener interstitialListener = null;

    //------------------------------------------------------------------------------------
    //---- BBBNetwork functions                      						    	        --
    //------------------------------------------------------------------------------------

    public void setAd(AdColonyInterstitial ad) {
        // Called from onRequestFilled. A new fill replaces any earlier ad, and show uses whichever
        // ad is stored.
        adcolonyAd = ad;
    }

    @Override
    public void initReal(String userId)
    {
        // Only logs. SDK configuration happens in BBBAdColonyEventListener.grantDataConsent, which
        // load and show check through isConfigured.
        BBBLogger.log(Log.VERBOSE, LOG_TAG, "initAdColony");
    }

    /**
     *  Requests an interstitial for the configured zone.
     */

    @Override
    public void load(String param)
    {
        // Stamped before any check, so early failures also carry a start time.
        latencyTime = System.currentTimeMillis(); // record the start time of load
        if (type != AdType.VIDEO && type != AdType.REWARD) {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "loadFailed: unknown ad type");
            BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));

        // This ensures that grantDataConsent (and possibly configure) has been called by
        // checking the BBBAdColonyEventListener.isConfigured() from the event listener.
        } else if (BBBAdColonyEventListener.isConfigured()) {

            // placement_id holds the zone id; an empty value fails here instead of reaching the
            // SDK.
            if (placement_id.isEmpty()) {
                BBBLogger.log(Log.INFO, LOG_TAG, "loadFailed: zone id is not set");
                BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
                event.addData("reason", "zone id not set");
                BBBMediator.loadFailed(this, event);

            } else {
                BBBLogger.log(Log.DEBUG, LOG_TAG, "requestInterstitial for zone " + placement_id);

                // Keeps the process to one registered reward listener until onDestroy.
                if (rewardListener == null) {
                    rewardListener = new BBBAdColonyRewardListener();
                    AdColony.setRewardListener(rewardListener);
                }

                if (interstitialListener == null) {
                    interstitialListener = new BBBAdColonyInterstitialListener(this);
                }

                // The result arrives asynchronously in onRequestFilled or onRequestNotFilled; on
                // this path load itself reports nothing to the mediator.
                AdColony.requestInterstitial(placement_id, interstitialListener);
            }

        } else {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "loadFailed: network not configured");
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
            event.addData("reason", "network not configured");
            BBBMediator.loadFailed(this, event);
        }
    }

    /**
     *  Shows the loaded interstitial if it is still valid.
     */

    @Override
    public void show(String param)
    {
        // Restamped for the show, replacing the value set by load.
        latencyTime = System.currentTimeMillis();

        if (BBBAdColonyEventListener.isConfigured()) {

            // Unlike load, show tests the zone id before the ad type, so a call with both wrong
            // reports missing data.
            if (placement_id.isEmpty()) {
                BBBLogger.log(Log.INFO, LOG_TAG, "showFailed: zone id is not set");
                BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
                event.addData("reason", "zone id not set");
                BBBMediator.showFailed(this, event);

            } else if (type != AdType.VIDEO && type != AdType.REWARD) {
                BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed: unknown ad type");
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));

            } else if (adcolonyAd != null) {
                // A stored ad can outlive its validity, since onExpiring only logs; expiry is
                // caught here instead.
                if (adcolonyAd.isExpired()) {
                    BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed: ad expired");
                    BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_AD_EXPIRED));

                } else if (!adcolonyAd.show()) {
                    // Success and dismissal are reported later by onOpened and onClosed. A show the
                    // SDK refuses gets neither, so it is reported here.
                    BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed: show refused");
                    BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
                }
            } else {
                BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed: null ad");
                // Reached when show is called before any fill has stored an ad.
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
            }
        } else {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "showFailed: network not ready");
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
            event.addData("reason", "network not configured");
            BBBMediator.showFailed(this, event);
        }
    }

    @Override
    public String  getClassName()      { return BBBAdColony.class.getSimpleName(); }

    @Override
    public void	   registerEventListener()
    {
        BBBEventBroadcaster.getInstance().addEventListener(this);
        // Each call adds another BBBAdColonyEventListener; its configuration state lives in static
        // fields shared by all instances.
        BBBEventBroadcaster.getInstance().addEventListener(new BBBAdColonyEventListener());
    }

    @Override
    public void onDestroy() {
        // Only the static reward field is cleared; the stored ad and the interstitial listener
        // remain on this instance.
        rewardListener = null;
    }
    //------------------------------------------------------------------------------------
    //---- Interface listener functions (AdColony)      			       	        --
    //------------------------------------------------------------------------------------

    public class BBBAdColonyRewardListener implements AdColonyRewardListener {

        @Override
        public void onReward(final AdColonyReward reward) {
            // Only logs; no reward event is passed to the mediator.
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onReward for zone " + reward.getZoneID());
        }
    }

    public class BBBAdColonyInterstitialListener extends AdColonyInterstitialListener {

        /**
         * The network whose placement_id filters callbacks and which receives the mediator events.
         */
        BBBAdColony mAdcolony;

        public BBBAdColonyInterstitialListener(BBBAdColony adcolony) {
            mAdcolony = adcolony;
        }

        // --- Zone based callbacks ---

        @Override
        public void onRequestNotFilled(AdColonyZone zone)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onRequestNotFilled for zone " + zone.getZoneID());
            // Callbacks for any other zone are ignored. For example, with placement_id "z2", a
            // not-filled callback for "z1" produces no load failure here.
            if (zone.getZoneID().equals(mAdcolony.placement_id)) {
                BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
                // The reason is added only for an invalid zone; otherwise the event carries no
                // reason.
                if (!zone.isValid()) {
                    event.addData("reason", "zone id not set");
                }
                BBBMediator.loadFailed(mAdcolony, event);
            }
        }

        // --- Interstitial (requestInterstitial) based callbacks --- //

        @Override
        public void onRequestFilled(AdColonyInterstitial ad)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onRequestFilled for zone " + ad.getZoneID());
            if (ad.getZoneID().equals(mAdcolony.placement_id)) {
                // The ad is stored before loadSucceeded, so a show started from the success report
                // finds it.
                mAdcolony.setAd(ad);
                BBBMediator.loadSucceeded(mAdcolony);
            }
        }

        @Override
        public void onClosed(AdColonyInterstitial ad)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onClosed for zone " + ad.getZoneID());
            if (ad.getZoneID().equals(mAdcolony.placement_id)) {
                // Dismissal is reported with null data; reward details are not passed on here.
                BBBMediator.dismissed(mAdcolony, null);
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onOpened for zone " + ad.getZoneID());
            if (ad.getZoneID().equals(mAdcolony.placement_id)) {
                // The mediator treats the ad opening as the show succeeding.
                BBBMediator.showSucceeded(mAdcolony);
            }
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad)
        {
            // Only logs; the ad stays stored, and show checks isExpired before playing it.
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onExpiring for zone " + ad.getZoneID());
        }

        @Override
        public void onClicked(AdColonyInterstitial ad)
        {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onClicked for zone " + ad.getZoneID());
            if (ad.getZoneID().equals(mAdcolony.placement_id)) {
                // Clicks are reported with an empty string as the second argument.
                BBBMediator.adClicked(mAdcolony, "");
            }
        }
    }
}
