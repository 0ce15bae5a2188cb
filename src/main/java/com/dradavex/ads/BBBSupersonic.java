/*
 * Connects IronSource demand-only rewarded video, demand-only interstitial and offerwall ads to
 * the mediator's network interface, reporting every outcome to BBBMediator. Both load and show
 * start with two checks: BBBIronSourceEventListener must report that it is configured, and
 * placement_id must not be empty. After that they branch on the inherited ad type. In each branch
 * they register this object as the SDK listener for that format, then query availability or
 * placement caps. Results go to the mediator either at once from these checks or later through the
 * SDK callbacks. For video and interstitial, those callbacks ignore any instance other than
 * mInstanceID.
 */
package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

/**
 * Each branch of load and show passes this object to the matching IronSource listener setter
 * before querying the SDK, so the callback methods below are the route for any result not decided
 * synchronously.
 */
public class BBBSupersonic extends BBBNetwork implements
											ISDemandOnlyInterstitialListener,
											ISDemandOnlyRewardedVideoListener,
											OfferwallListener
{
    private static final String LOG_TAG = BBBSupersonic.class.getSimpleName();

	private static String appKey = "";
	/**
	 * Demand-only instance id used in every availability, load and show call, and compared against
	 * the instance argument of each video and interstitial callback.
	 */
	private String mInstanceID = "0"; 
	/**
	 * Links two callbacks: onRewardedVideoAdRewarded sets it and onRewardedVideoAdClosed reads and
	 * clears it. Load also clears it, so a reward from an earlier video cannot mark the next one
	 * complete.
	 */
	private boolean isVideoCompleted = false;
	
	/**
	 * Does no SDK setup here; load and show decide readiness through
	 * BBBIronSourceEventListener.isConfigured instead.
	 */
	@Override
	public void initReal(String user)
	{
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "init");
	}

    @Override
    public void load(String param)
    {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "load");
        // Stamped before any check, so even the immediate failures below leave latencyTime set to
        // the start of this call.
        latencyTime = System.currentTimeMillis();

        // Network isn't ready yet.
        if(!BBBIronSourceEventListener.isConfigured()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed: network not configured"); 
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
			event.addData("reason", "network not configured");
            BBBMediator.loadFailed(this, event);
        }
        else if (placement_id.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed: missing placement id"); 
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
            BBBMediator.loadFailed(this, event);
        }
        else if (type == AdType.VIDEO)
        {
        	// Cleared here so that only a reward for the video loaded from now on can mark it
        	// complete.
        	isVideoCompleted = false;		

        	IronSource.setISDemandOnlyRewardedVideoListener(this);
			if (IronSource.isISDemandOnlyRewardedVideoAvailable(mInstanceID))
			{
				if (IronSource.isRewardedVideoPlacementCapped(placement_id)) {
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed, video placement: " + placement_id + " has reached its ad limit");
					BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
				}
				else {
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadSucceeded for video: " + placement_id);
					BBBMediator.loadSucceeded(this); 
				}
			}
			else if (IronSource.isRewardedVideoPlacementCapped(placement_id))
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed, video placement: " + placement_id + " has reached its ad limit");
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed for video");
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
			}
        }
        else if (type == AdType.INTERSTITIAL)
        {
        	IronSource.setISDemandOnlyInterstitialListener(this);		
			if (IronSource.isISDemandOnlyInterstitialReady(mInstanceID))
			{
				if (IronSource.isInterstitialPlacementCapped(placement_id)) {
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed, interstitial placement: " + placement_id + " has reached its ad limit");
					BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
				}
				else {
					BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "interstitial already loaded");
					BBBMediator.loadSucceeded(this); 
				}
			}
			else if (IronSource.isInterstitialPlacementCapped(placement_id))
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed, interstitial placement: " + placement_id + " has reached its ad limit");
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loading interstitial: " + placement_id);
				// The outcome of this request arrives later through onInterstitialAdReady or
				// onInterstitialAdLoadFailed.
				IronSource.loadISDemandOnlyInterstitial(mInstanceID);
			}
        }
        else if (type == AdType.LIST) {
			IronSource.setOfferwallListener(this);		
			if (IronSource.isOfferwallAvailable())
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadSucceeded for offerwall: " + placement_id);
				BBBMediator.loadSucceeded(this); 
			}
			else
			{
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed for offerwall");
			}
        }
        else
        {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed: unsupported ad type");
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE)); 
        }
    }


    @Override
    public void show(String param)
    {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show");
		// Show restamps latencyTime, so the time measured from load is replaced once show is
		// called.
		latencyTime = System.currentTimeMillis();

		// Network isn't ready yet.
		if(!BBBIronSourceEventListener.isConfigured()) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "showFailed: network not ready"); 
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
			event.addData("reason", "network not configured");
			BBBMediator.showFailed(this, event);
		}
        else if (placement_id.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "showFailed: missing placement id"); 
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
            BBBMediator.showFailed(this, event);
        }
        else if (type == AdType.VIDEO)
        {
        	IronSource.setISDemandOnlyRewardedVideoListener(this);		
			if (IronSource.isISDemandOnlyRewardedVideoAvailable(mInstanceID))
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show video: " + placement_id);
				IronSource.showISDemandOnlyRewardedVideo(mInstanceID, placement_id);
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show failed: no video loaded");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
        }
        else if (type == AdType.INTERSTITIAL)
        {
        	IronSource.setISDemandOnlyInterstitialListener(this);		
			if (IronSource.isISDemandOnlyInterstitialReady(mInstanceID))
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show interstitial: " + placement_id);
				IronSource.showISDemandOnlyInterstitial(mInstanceID, placement_id);
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show failed: no interstitial loaded");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
        }
        else if (type == AdType.LIST) {
			IronSource.setOfferwallListener(this);		
			if (IronSource.isOfferwallAvailable())
			{
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show offerwall: " + placement_id);
				IronSource.showOfferwall(placement_id);
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show failed: no offerwall loaded");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
        }
        else
        {
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE)); 
        }
    }
	
    @Override
    public String getClassName()
    {
        return BBBSupersonic.class.getSimpleName();
    }

    @Override
    public void registerEventListener()
    {
        // Each call adds this object and a new BBBIronSourceEventListener to the shared
        // broadcaster.
        BBBEventBroadcaster.getInstance().addEventListener(this);
        BBBEventBroadcaster.getInstance().addEventListener(new BBBIronSourceEventListener());
    }

    // ==================
    // CALLBACKS
    // ==================

    @Override
    public void onRewardedVideoAvailabilityChanged(String instance, boolean available)
    {
    	// Availability changes are only logged; load queries availability directly rather than
    	// tracking it here.
    	if (mInstanceID.equals(instance))
        {
	    	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAvailabilityChanged: " + available);
        }
    }
    
	@Override
	public void onRewardedVideoAdRewarded(String instance, Placement placement) {
		// A reward does not notify the mediator; it only marks the video complete for the close
		// callback to report.
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdRewarded - " + placement.toString());
			isVideoCompleted = true;
        }
	}

	@Override
	public void onRewardedVideoAdShowFailed(String instance, 
			IronSourceError error) {
		// The SDK error code and message are copied into the event data so the failure carries the
		// network's own reason.
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdShowFailed - " + error.toString());
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
			event.addData("errorCode", error.getErrorCode());
			event.addData("errorMsg", error.getErrorMessage());
			BBBMediator.showFailed(this, event);
        }
	}

	@Override
	public void onRewardedVideoAdOpened(String instance) {
		// For video, opening the ad is what counts as a successful show.
		if (mInstanceID.equals(instance))
        {
	    	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdOpened");
	    	BBBMediator.showSucceeded(this); 
        }
	}

	@Override
	public void onRewardedVideoAdClosed(String instance) {
		if (mInstanceID.equals(instance))
        {
	    	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdClosed");
			// For example, a rewarded video that is then closed calls dismissed with
			// NETWORK_VIEW_COMPLETE, while a video closed before any reward calls showFailed with
			// NETWORK_VIEW_INCOMPLETE.
			if (isVideoCompleted) {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "video was fully watched");
				BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "video was prematurely dismissed");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
			}
			// Cleared after every close, so the next video starts out incomplete whichever way
			// this one ended.
			isVideoCompleted = false;
        }
	}

	@Override
	public void onRewardedVideoAdClicked(String instance, Placement placement) {
		if (mInstanceID.equals(instance))
        {
			// Clicks are reported with an empty string as the second argument.
			BBBMediator.adClicked(this, ""); 
        }
	}

	@Override
	public void onInterstitialAdReady(String instance) {
		// Answers the loadISDemandOnlyInterstitial request made in load. It can also arrive for an
		// interstitial that load already reported as ready.
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdReady: " + instance);
			BBBMediator.loadSucceeded(this);
        }
	}

	@Override
	public void onInterstitialAdLoadFailed(String instance, IronSourceError error) {
		if (mInstanceID.equals(instance))
        {
			// The SDK error code and message are copied into the event so the mediator receives
			// the network's own reason for the load failure.
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdLoadFailed: " + instance + " with error: " + error.toString());
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
			event.addData("errorCode", error.getErrorCode());
			event.addData("errorMsg", error.getErrorMessage());
			BBBMediator.loadFailed(this, event);
        }
	}

	@Override
	public void onInterstitialAdOpened(String instance) {
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdOpened: " + instance);
        }
	}

	@Override
	public void onInterstitialAdClosed(String instance) {
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdClosed: " + instance);
			// Interstitial and offerwall closes pass a null event, whereas video closes pass a
			// completion code.
			BBBMediator.dismissed(this, null); 
        }
	}

	@Override
	public void onInterstitialAdShowSucceeded(String instance) {
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdShowSucceeded: " + instance);
			BBBMediator.showSucceeded(this); 
        }
	}

	@Override
	public void onInterstitialAdShowFailed(String instance, IronSourceError error) {
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdShowFailed: " + instance + " with error: " + error.toString());
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
			event.addData("errorCode", error.getErrorCode());
			event.addData("errorMsg", error.getErrorMessage());
			BBBMediator.showFailed(this, event);
        }
	}

	@Override
	public void onInterstitialAdClicked(String instance) {
		if (mInstanceID.equals(instance))
        {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInterstitialAdClicked: " + instance);
			BBBMediator.adClicked(this, ""); 
        }
	}

	/**
	 * Offerwall callbacks carry no instance id, so they are handled without the mInstanceID filter
	 * used above.
	 */
	@Override
	public void onOfferwallAvailable(boolean available) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onOfferwallAvailable: " + available);
	}

	@Override
	public void onOfferwallOpened() {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onOfferwallOpened");
		BBBMediator.showSucceeded(this); 
	}

	@Override
	public void onOfferwallShowFailed(IronSourceError error) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onOfferwallShowFailed");
		// The offerwall show failure is reported the same way as the video and interstitial ones,
		// with the SDK error code and message in the event data.
		BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
		event.addData("errorCode", error.getErrorCode());
		event.addData("errorMsg", error.getErrorMessage());
		BBBMediator.showFailed(this, event); 
	}

	@Override
	public void onOfferwallClosed() {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onOfferwallClosed");
		BBBMediator.dismissed(this, null); 
	}

	/**
	 * Credits are only logged. Nothing is passed to the mediator, and the method returns false.
	 */
	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onOfferwallAdCredited");
		return false;
	}

	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError error) {
		// A failed credit query is only logged and reaches neither the mediator nor any report.
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onGetOfferwallCreditsFailed - " + error.toString());
	}
	
	
}
