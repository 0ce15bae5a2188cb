/*
 * Connects the Google Mobile Ads SDK to the mediation framework for interstitial and rewarded
 * video ads. onCreate initializes the SDK once and sets a static flag; load and show refuse to run
 * until it is set. initReal builds each instance's SDK ad object and adds the instance to a static
 * list, so lifecycle pause and resume reach every rewarded ad. The two inner listener classes turn
 * SDK callbacks into BBBNetworkEvents tagged with the mediated network name and report them to
 * BBBMediator. registerEventListener reads listener names from the network config, and the
 * network-name lookups match those names against the SDK's adapter class name.
 */
package com.dradavex.ads;

import android.os.Bundle;

import com.dradavex.newsflash.NewsFlash;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

import java.util.ArrayList;

public class BBBAdMob extends BBBNetwork {
	static private final String LOG_TAG = BBBAdMob.class.getSimpleName();

    /**
     * Holds an InterstitialAd or a RewardedVideoAd, chosen by type, and every use casts it to
     * match. It stays null until initReal sets it, and for REWARD it is set later on the UI
     * thread.
     */
    private Object mAd;
    /**
     * Shared by all instances. onCreate sets it after SDK initialization, and a failed
     * initialization or onDestroy clears it. While it is false, load and show report
     * NETWORK_NOT_READY, and onPause and onResume do nothing.
     */
    private static boolean wasConfigCalled = false;
    /**
     * Shared by all instances and set only by setChildDirected. Nothing here clears it, so every
     * later request from any instance is tagged for child-directed treatment.
     */
    private static boolean isChildDirected = false;
    /**
     * Each instance that ran initReal, appended once per call. Calling initReal twice on one
     * instance therefore lists it twice.
     */
    private static ArrayList<BBBAdMob> adapters = new ArrayList<BBBAdMob>();
    /**
     * Listener names taken from the config by registerEventListener, which replaces the list on
     * each call. It is null before the first call.
     */
    private static ArrayList<String> eventListenerList;
    
    /**
     * Only rewarded ads are paused; interstitials have nothing to pause here. A null mAd, for
     * example before the UI-thread runnable has run, is skipped.
     */
    private void Pause() {
        if (mAd != null && type == AdType.REWARD) { 
            ((RewardedVideoAd) mAd).pause(BBBAds.getActivity());
        }   
    }
    
    private void Resume() {
    	if (mAd != null && type == AdType.REWARD) { 
            ((RewardedVideoAd) mAd).resume(BBBAds.getActivity());
        }
    }

	/**
	 * Reads placement_id from the network parameters and creates the ad object for this instance's
	 * type. The rewarded listener is not attached here; load and show attach it. Any exception is
	 * only logged, so the instance can stay registered with mAd still null.
	 */
	@Override
	public void initReal(final String user) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "initReal");
        try {
            placement_id = getNetworkParameter("placement_id");
            // Registration happens before the switch, so the instance is in the lifecycle list
            // even if setup below fails.
            adapters.add(this);
            switch (type) {
                case INTERSTITIAL:
                	BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "interstitial");
                    mAd = new InterstitialAd(BBBAds.getActivity());
                    ((InterstitialAd) mAd).setAdUnitId(placement_id);
                    ((InterstitialAd) mAd).setAdListener(new AdMobAdListener(this));
                    break;
                case REWARD:     
                	BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "rewarded");        
                    // On the UI thread, runOnUiThread runs the block at once; from another thread
                    // it posts the block. In the second case mAd can still be null when initReal
                    // returns.
                    BBBAds.getActivity().runOnUiThread(new Runnable(){
                    	@Override
                    	public void run() {
	                    	 mAd = MobileAds.getRewardedVideoAdInstance(BBBAds.getActivity());
	                         ((RewardedVideoAd) mAd).setUserId(user);
                    	}
                    });
                    break;
                // mAd stays null for any other type, and load and show later report
                // NETWORK_UNKNOWN_AD_TYPE.
                default:
                	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadFailed: unsupported ad type");
                    break;
            }
        } catch (Exception e) {
            BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Network failed to setup adMob: " + e.toString());
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "initReal DONE!");
	}
    
    /**
     * Maps the four AdRequest error codes to their constant names and returns "UNKNOWN" for any
     * other value. The name is used only in log text; the listeners put the raw code in the event.
     */
    private static String errorCodeToString(int errorCode) {
        String reason = "UNKNOWN";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                reason = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                reason = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                reason = "ERROR_CODE_NO_FILL";
                break;
        }
        return reason;
    }
    
    /**
     * Resolves which mediated network served the interstitial. The first configured listener name
     * found inside the adapter class name wins. Failing that, this adapter's own name is used if
     * the class name contains it, and otherwise the full class name. It returns "Unknown" when mAd
     * or the class name is null, so it never returns null. Example: class name "x.foo.FooAdapter"
     * with list ["Bar","Foo"] gives "Foo".
     */
    private String getInterstitialNetworkName() {
    	String networkName = null;
        if (mAd != null) {
        	String networkClassName = ((InterstitialAd) mAd).getMediationAdapterClassName();
        	if (networkClassName != null) {
        		if (BBBAdTest.isActive()) {
        			BBBAdTest.adapterName(networkClassName);
        		}
        		// The match is a substring test in list order, so when two names both appear in
        		// the class name, the one listed earlier is chosen.
        		for (String listenerName: eventListenerList) {
        	    	if (networkClassName.contains(listenerName)) {
        	    		networkName = listenerName;
        	    		return networkName;
        	    	}
        		}
        		if (name != null && networkClassName.contains(name)) {
        			networkName = name;
        		}
        		else {
        			networkName = networkClassName;
        		}
        	}
        }
        if (networkName == null) {
        	networkName = "Unknown";
        }
        return networkName;
    }
    
    /**
     * Same resolution order as getInterstitialNetworkName, but mAd is cast to RewardedVideoAd.
     */
    private String getRewardedNetworkName() {
    	String networkName = null;
        if (mAd != null) {
        	String networkClassName = ((RewardedVideoAd) mAd).getMediationAdapterClassName();
        	if (networkClassName != null) {
        		if (BBBAdTest.isActive()) {
        			BBBAdTest.adapterName(networkClassName);
        		}
        		for (String listenerName: eventListenerList) {
        	    	if (networkClassName.contains(listenerName)) {
        	    		networkName = listenerName;
        	    		return networkName;
        	    	}
        		}
        		if (name != null && networkClassName.contains(name)) {
        			networkName = name;
        		}
        		else {
        			networkName = networkClassName;
        		}
        	}
        }
        if (networkName == null) {
        	networkName = "Unknown";
        }
        return networkName;
    }

    /**
     * Receives SDK callbacks for interstitial ads and forwards the meaningful ones to BBBMediator
     * on behalf of the adapter it was built with.
     */
    private class AdMobAdListener extends AdListener {
        private BBBAdMob adMobAdapter;

        public AdMobAdListener(BBBAdMob adapter) {
            adMobAdapter = adapter;
        }
        
		@Override
        public void onAdClicked() {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdClicked");
        }
        
        /**
         * Every interstitial close is reported as NETWORK_VIEW_COMPLETE, because this listener
         * tracks no partial-view state.
         */
        @Override
        public void onAdClosed() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdClosed");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE);
        	String mediatedNetwork = adMobAdapter.getInterstitialNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
            BBBMediator.dismissed(adMobAdapter, e);
        }
        
        /**
         * The event carries both the network name and the raw numeric errorCode, so the mediator
         * sees the unmapped value.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
        	String reason = errorCodeToString(errorCode);
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdFailedToLoad: " + reason);
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        	String mediatedNetwork = adMobAdapter.getInterstitialNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
            e.addData("errorCode", errorCode);
        	BBBMediator.loadFailed(adMobAdapter, e);
        }
        
        @Override
        public void onAdImpression() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdImpression");
        }
            
        /**
         * Leaving the application is what gets reported as a click; onAdClicked above only logs.
         * The empty string is passed as adClicked's second argument.
         */
        @Override
        public void onAdLeftApplication() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdLeftApplication");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CLICK);
        	String mediatedNetwork = adMobAdapter.getInterstitialNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
        	BBBMediator.adClicked(adMobAdapter, "", e);
        }
        
        @Override
        public void onAdLoaded() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdLoaded");
            BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
            String mediatedNetwork = adMobAdapter.getInterstitialNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
            BBBMediator.loadSucceeded(adMobAdapter, e);
        }
        
        /**
         * Opening the interstitial counts as a successful show.
         */
        @Override
        public void onAdOpened() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onAdOpened");
            BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
            String mediatedNetwork = adMobAdapter.getInterstitialNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
        	BBBMediator.showSucceeded(adMobAdapter, e);
        }
    }
    
    /**
     * Receives rewarded video callbacks. Its complete flag belongs to this listener object, and
     * load and show each attach a new listener, so the flag starts false for every showing.
     */
    private class AdMobRewardedVideoAdListener implements RewardedVideoAdListener {
    	private boolean complete = false;
    	private BBBAdMob adMobAdapter;

    	public AdMobRewardedVideoAdListener(BBBAdMob adapter) {
            adMobAdapter = adapter;
    	}    
   
    	/**
    	 * Either this callback or onRewardedVideoCompleted is enough to mark the view complete.
    	 */
    	@Override
    	public void onRewarded(RewardItem reward) {
    		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewarded");
    		complete = true;
        }
    	
    	/**
    	 * The flag picks the outcome: a user who closes before any reward or completion callback
    	 * produces NETWORK_VIEW_INCOMPLETE, otherwise NETWORK_VIEW_COMPLETE.
    	 */
    	@Override
    	public void onRewardedVideoAdClosed() {
    		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdClosed");
    		BBBNetworkEvent e;
    		if (complete == false) {
    			e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE);
    		} else {
    			e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE);
    		}
    		String mediatedNetwork = adMobAdapter.getRewardedNetworkName();
        	if (mediatedNetwork != null) {
        		e.addData("admob_network", mediatedNetwork);
        	}
    		BBBMediator.dismissed(adMobAdapter, e);        
        }
        
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
        	String reason = errorCodeToString(errorCode);
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdFailedToLoad: " + reason);
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        	String mediatedNetwork = adMobAdapter.getRewardedNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
            e.addData("errorCode", errorCode);
        	BBBMediator.loadFailed(adMobAdapter, e);
        }
        
        @Override
        public void onRewardedVideoAdLeftApplication() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdLeftApplication");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CLICK);
        	String mediatedNetwork = adMobAdapter.getRewardedNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
        	BBBMediator.adClicked(adMobAdapter, "", e);
        }
        
        @Override
        public void onRewardedVideoAdLoaded() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdLoaded");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
        	String mediatedNetwork = adMobAdapter.getRewardedNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
        	BBBMediator.loadSucceeded(adMobAdapter, e);
        }
        
        /**
         * Only logged; show success is reported from onRewardedVideoStarted instead.
         */
        @Override
        public void onRewardedVideoAdOpened() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoAdOpened");
        }
        
        @Override 
        public void onRewardedVideoCompleted() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoCompleted");
        	complete = true;
        }
        
        @Override 
        public void onRewardedVideoStarted() {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardedVideoStarted");
            BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
            String mediatedNetwork = adMobAdapter.getRewardedNetworkName();
            if (mediatedNetwork != null) {
            	e.addData("admob_network", mediatedNetwork);
            }
        	BBBMediator.showSucceeded(adMobAdapter, e);
        }
    }
    
	/**
	 * Stamps latencyTime, then fails at once if the SDK is not configured. Otherwise it builds one
	 * request with the test-device and child-directed options and starts the SDK load. The result
	 * arrives later through the listener callbacks, except for the synchronous failures reported
	 * below.
	 */
	@Override
	public void load(String optionalData) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "load");
        latencyTime = System.currentTimeMillis();
        if (wasConfigCalled == false) {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "loadFailed: network not configured");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
        	e.addData("reason", "network not configured");
        	BBBMediator.loadFailed(this, e);
        	return;
        }
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // The test device is registered only when logging is at LOGLEVEL_ALL, using the uppercased
        // hashed device id, and it is skipped when that id is null.
        if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_ALL) {
        	BBBLogger.log(NewsFlash.LOGLEVEL_ALL,LOG_TAG, "addTestDevice");
        	String hashedDeviceId = BBBAds.getHashedDeviceId();
            if (hashedDeviceId != null) {
                requestBuilder.addTestDevice(hashedDeviceId.toUpperCase());
            }
        }
        if (isChildDirected) {
        	requestBuilder.tagForChildDirectedTreatment(true);
        }
        
        try {
            switch (type) { 
                case INTERSTITIAL:
                	BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "interstitial");
                    ((InterstitialAd) mAd).loadAd(requestBuilder.build());
                    break;
                // The listener is attached before loadAd so that the load callbacks reach it.
                case REWARD:
                	BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "rewarded");
                	((RewardedVideoAd) mAd).setRewardedVideoAdListener(new AdMobRewardedVideoAdListener(this));
                	((RewardedVideoAd) mAd).loadAd(placement_id, requestBuilder.build());
                    break;
                default:
                	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "loadFailed: unsupported ad type");
                	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE);
                	BBBMediator.loadFailed(this,  e);
                    break;
            }
        } catch (IllegalStateException e) {
            BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG, "Admob failed to load. Check that the ad unit ID have not been set.");
            BBBNetworkEvent ne = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
        	BBBMediator.loadFailed(this, ne);
        } catch (Exception e) {
            BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG, "Network failed to initialize " + e.toString());
            BBBNetworkEvent ne = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_EXCEPTION);
            BBBMediator.loadFailed(this, ne);
        }
	}



    /**
     * Stamps latencyTime and shows the ad only if the SDK reports it loaded; otherwise it reports
     * NETWORK_SHOW_FAILED at once. A successful show is reported asynchronously by the listener,
     * not here.
     */
    @Override
	public void show(String optionalData) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "show");
        latencyTime = System.currentTimeMillis();
        if (wasConfigCalled == false) {
        	BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "showFailed: network not ready");
        	BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
        	e.addData("reason", "network not configured");
        	BBBMediator.showFailed(this, e);
        	return;
        }
        try {
        	switch (type) {
        	case INTERSTITIAL:
        		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "interstitial");
        		if(((InterstitialAd) mAd).isLoaded()) {
        			((InterstitialAd) mAd).show();
        		}
        		else {
        			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
        			BBBMediator.showFailed(this, e);
        		}               
        		break;
        	case REWARD:
        		BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "rewarded");
        		// A new listener is attached just before showing, which resets the complete flag
        		// for this viewing.
        		if(((RewardedVideoAd) mAd).isLoaded()) {
        			((RewardedVideoAd) mAd).setRewardedVideoAdListener(new AdMobRewardedVideoAdListener(this));
        			((RewardedVideoAd) mAd).show();
        		}
        		else {
        			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
        			BBBMediator.showFailed(this, e);
        		}
        		break;
        	default:
        		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG,LOG_TAG, "loadFailed: unsupported ad type");
        		BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE);
        		BBBMediator.showFailed(this, e);
        		break;
        	}
        } catch (Exception e) {
        	BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG, "Network failed to show " + e.toString());
        	BBBNetworkEvent ne = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_EXCEPTION);
        	BBBMediator.showFailed(this, ne);
        }
    }

	@Override
	public String getClassName() {
		return BBBAdMob.class.getSimpleName();
	}
	
	/**
	 * Registers this adapter with the broadcaster, then rebuilds eventListenerList from the
	 * "AdMob" entry of the network config string. Any failure is logged and leaves the list
	 * holding only the entries added before it.
	 */
	@Override
	public void registerEventListener() {
		BBBEventBroadcaster.getInstance().addEventListener(this);
		eventListenerList = new ArrayList<String>();
	    try {
	        String jsonStr = BBBMediator.getNetworkString();
	        JSONObject network = getJSONNetwork("AdMob", jsonStr);
	        // "eventListeners" is a semicolon-separated list. Each entry X is loaded as
	        // com.dradavex.ads.BBBXEventListener through its no-arg constructor. Example:
	        // "Foo;Bar" registers BBBFooEventListener and BBBBarEventListener. If the key is
	        // missing, getString throws and the list stays empty.
	        String eventList = network.getString("eventListeners");
	        if (eventList != null && !eventList.isEmpty()) {
	        	String[] eventListenerArr = eventList.split(";");
	        	for (int i = 0; i < eventListenerArr.length; i++) {
	        		BBBEventListener e;
	    			e = (BBBEventListener) Class.forName("com.dradavex.ads." + "BBB" + eventListenerArr[i] + "EventListener").newInstance();
	    			BBBEventBroadcaster.getInstance().addEventListener(e);
	    			// A name is recorded only after its listener has been created and registered.
	    			// Because the catch is outside the loop, one bad entry stops all entries after
	    			// it.
	    			eventListenerList.add(eventListenerArr[i]);
	    		}
	        } 
	    } catch (Exception e) {
	        BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "failed to register adapter listeners for reason" + e ); 
	    }
	}
	
	/**
	 * Initializes the SDK only while the static flag is false, so repeated calls from any instance
	 * are no-ops. An exception leaves the flag false, so the next onCreate tries again.
	 */
	@Override
	public void onCreate() {
        BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "onCreate");
        try {
            if ( !wasConfigCalled ) {
                BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "wasConfigCalled: " + wasConfigCalled);
                MobileAds.initialize(BBBAds.getActivity());
                Bundle extras = new Bundle();
                extras.putString("npa", "0");
                new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                wasConfigCalled = true;
            } 
        } catch (Exception e) {
        	wasConfigCalled = false;
            BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG, "Network failed to initialize " + e.toString());
        }
	}

    /**
     * Clearing the shared flag makes load and show fail on every instance until onCreate
     * initializes again. The adapters list is left as it is.
     */
    @Override
    public void onDestroy() {
        BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "onDestroy");
        wasConfigCalled = false;    
    }

	/**
	 * Called on any instance, this pauses every registered instance, because the list is static.
	 */
	@Override
	public void onPause() {
        BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "onPause");
		if (wasConfigCalled) {
			for (BBBAdMob adapter: adapters) {
				adapter.Pause();
			}
		}
	}

	/**
	 * Mirrors onPause and resumes every registered instance while the SDK is configured.
	 */
	@Override
	public void onResume() {
	    BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE,LOG_TAG, "onResume");
		if (wasConfigCalled) {
			for (BBBAdMob adapter: adapters) {
				adapter.Resume();
			}
		}	
	}
	
	/**
	 * Sets the shared flag that load applies to every later request from any instance.
	 */
	@Override
	public void setChildDirected() {
		isChildDirected = true;
		try {
			new AdRequest.Builder().tagForChildDirectedTreatment(true).build();
		} catch (Exception e) {
			BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG, "Network failed to setChildDirected " + e.toString());
		}
	}
}
