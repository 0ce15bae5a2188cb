/*
 * Connects the NewsFlash native-ad library to the BBB ad framework. It keeps one wrapper per
 * placement in a static list, created on first use. Each wrapper sends load and show requests to
 * the NewsFlash singleton and, as its delegate, gets the library's callbacks back. Each callback
 * becomes a BBBNetworkEvent, sent to BBBMediator when reportToMediator is true, or otherwise to
 * the "LoisLane" reporter and BBBAds. The static isNewsFlashConfigured flag gates every load and
 * show: onCreate clears it and the first initReal sets it, so initReal must run before any request
 * can succeed.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BBBNewsFlash extends BBBNetwork implements NewsFlashDelegate {
    private static final String LOG_TAG = BBBNewsFlash.class.getSimpleName();

    /**
     * Picks where results go: initReal sets it true and every static entry point sets it false
     * before loading or showing. The last caller therefore decides the route for the library
     * callbacks that follow.
     */
    private boolean reportToMediator = false;
    /**
     * One wrapper per placement name, compared case-insensitively; this class only ever adds to
     * the list, so wrappers live for the whole process.
     */
    private static List<BBBNewsFlash> nativeWrappers_ = new ArrayList<BBBNewsFlash>();
    /**
     * Shared by all wrappers, so the library is initialised at most once between calls to
     * onCreate.
     */
    private static boolean isNewsFlashConfigured = false;

    /**
     * Linear, case-insensitive search, so "Feed" and "feed" resolve to the same wrapper. A miss
     * builds and registers a new one. Null comes back only when building it throws.
     */
    private static BBBNewsFlash getNewsFlashWrapper(String placement) {
        for (BBBNewsFlash n : nativeWrappers_) {
            if (n.placement.equalsIgnoreCase(placement)) {
                return n;
            }
        }
        // Create a new wrapper if one does not exist
        BBBNewsFlash n = null;
        try {
            // Any exception from reflective creation or init is caught, logged, and turned into
            // null; callers check for null and then do nothing.
            n = (BBBNewsFlash)Class.forName("com.dradavex.ads.BBBNewsFlash").newInstance();
            n.init("NewsFlash", placement, -1, System.currentTimeMillis(), 1, "0", "", null);
            // Added only after init returns, so a failed wrapper is never cached and the next
            // lookup tries again.
            nativeWrappers_.add(n);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "Not able to create a new wrapper" + e.toString());
            return null;
        }
        return n;
    }

    /**
     * Clears reportToMediator first, so this load's callbacks reach the reporter and not
     * BBBMediator.
     */
    public static void loadNewsFlash(String placementName, String optionalParameters) {
        BBBNewsFlash n = getNewsFlashWrapper(placementName);
        if (n != null) {
            n.reportToMediator = false;
            n.load(optionalParameters);
        }
    }
    
    /**
     * Uses the wrapper's placement_id, which initReal may have replaced with the placement name.
     * The raw name is used only when no wrapper could be built.
     */
    public static String getNativePlacementJson(String placementName) {
        BBBNewsFlash n = getNewsFlashWrapper(placementName);
        if (n != null) {
            return NewsFlash.getInstance().getNativePlacementJson(n.placement_id);
        }
        return NewsFlash.getInstance().getNativePlacementJson(placementName);
    }
    
    /**
     * The log level is copied to the library on each call so library logging follows the current
     * BBBLogger level. The index selects an ad within the placement's loaded list.
     */
    public void showAtIndex(int index) {
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "show at index: " + index + " for placement: " + placement + " with placement_id: " + placement_id);
        NativeAd ad = NewsFlash.getInstance().getNativeAd(placement_id, index);
        showNativeAd(ad);
    }
    
    public void showByID(int uniqueID) {
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "show by id: " + uniqueID + " for placement: " + placement + " with placement_id: " + placement_id);
        NativeAd ad = NewsFlash.getInstance().getNativeAdById(placement_id, uniqueID);
        showNativeAd(ad);
    }
    
    /**
     * Checks the configured flag before the ad. Not configured reports NETWORK_NOT_READY;
     * configured with a null ad reports NETWORK_SHOW_FAILED with a reason. Only a configured call
     * restamps latencyTime.
     */
    private void showNativeAd(NativeAd ad) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "showNativeAd: for placement: " + placement);
        if (isNewsFlashConfigured) {
            latencyTime = System.currentTimeMillis();
            if (ad != null)
            {
                NewsFlash.getInstance().show(ad);
            } else {
                BBBNetworkEvent error = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED);
                error.addData("reason", "show Call No Native Ads Found");
                showFailed(error);
            }
        } else {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash has not had onCreate called yet: " + placement);
            BBBNetworkEvent error = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
            showFailed(error);
        }
    }
    
    public static boolean onBackPressed() {
        // Returns true BackPress used by NewsFlash, false otherwise
        return NewsFlash.getInstance().onBackPressed();
    }
    
    /**
     * True only when the placement's first ad (index 0) exists and has a non-empty video URL; no
     * ad means false.
     */
    public static boolean isNewsFlashVideo(String placement) {
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
        if (wrapper != null) {
            NativeAd ad = NewsFlash.getInstance().getNativeAd(wrapper.placement_id, 0);
            if (ad != null) {
                if (!ad.getVideoUrl().equals("")) {
                    return true;
                }
            }
        } else {
            NativeAd ad = NewsFlash.getInstance().getNativeAd(placement, 0);
            if (ad != null) {
                if (!ad.getVideoUrl().equals("")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Logs through android.util.Log only when the BBBLogger level is at least the library's
     * warning level. Forcing reporter mode sends the show outcome to BBBAds and the reporter.
     */
    public static void showNewsFlashByIndex(String placement, int index) {
        if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
            android.util.Log.d(LOG_TAG, "showNewsFlash");
        }
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
        if (wrapper != null) {
            wrapper.reportToMediator = false;
            wrapper.showAtIndex(index);
        } else {
            if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
                android.util.Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
            }
        }
    }
    
    /**
     * Same flow as showNewsFlashByIndex, but the ad is chosen by its unique id through showByID.
     */
    public static void showNewsFlashById(String placement, int uniqueId) {
        if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
            android.util.Log.d(LOG_TAG, "showNewsFlash");
        }
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
        if (wrapper != null) {
            wrapper.reportToMediator = false;
            wrapper.showByID(uniqueId);
        } else {
            if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
                android.util.Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
            }
        }
    }
    
    /**
     * Goes through show(""), which always picks the ad at index 0.
     */
    public static void showNewsFlash(String placement) {
        if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
            android.util.Log.d(LOG_TAG, "showNewsFlash");
        }
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement);
        if (wrapper != null) {
            wrapper.reportToMediator = false;
            wrapper.show("");
        } else {
            if (BBBLogger.getLevel() >= NewsFlash.LOGLEVEL_WARNING) {
                android.util.Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
            }
        }
    }
    
    /**
     * In reporter mode, opens a "load" report if none is open and adds latency in milliseconds.
     * For example, latencyTime 1000 and now 1250 gives "250". It then records this network as
     * attempted and finalizes the report with the error.
     */
    public void loadFailed(BBBNetworkEvent error) {
        if (reportToMediator) {
            BBBMediator.loadFailed(this, error);
        } else {
            if (!BBBReporter.getReporter("LoisLane").hasOpenReport(placement)) {
                BBBReporter.getReporter("LoisLane").createReport("load", placement);
            }
            error.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
            BBBReporter.getReporter("LoisLane").addAttemptedNetwork(placement, placement_id, name, error);
            BBBReporter.getReporter("LoisLane").finalizeReport(placement, error);
        }
    }
    
    /**
     * Mirrors loadFailed, but finalizes the report with the success event, placement_id and
     * network name instead of adding an attempt.
     */
    public void loadSucceeded(BBBNetworkEvent load) {
        if (reportToMediator) {
            BBBMediator.loadSucceeded(this);
        } else {
            if (!BBBReporter.getReporter("LoisLane").hasOpenReport(placement)) {
                BBBReporter.getReporter("LoisLane").createReport("load", placement);
            }
            load.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
            BBBReporter.getReporter("LoisLane").finalizeReport(placement, placement_id, name, load);
        }
    }

    /**
     * In reporter mode, BBBAds is told of the failure with the event's message before the report
     * is opened or reused, given latency, and finalized.
     */
    public void showFailed(BBBNetworkEvent error) {
        if (reportToMediator) {
            BBBMediator.showFailed(this, error);
        } else {
            BBBAds.adDidFailShow(placement, name, error.getMessage());
            if (!BBBReporter.getReporter("LoisLane").hasOpenReport(placement)) {
                BBBReporter.getReporter("LoisLane").createReport("show", placement);
            }
            error.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
            BBBReporter.getReporter("LoisLane").addAttemptedNetwork(placement, placement_id, name, error);
            BBBReporter.getReporter("LoisLane").finalizeReport(placement);
        }
    }
    
    /**
     * In reporter mode, BBBAds.adDidShow runs first, then a "show" report is opened if needed and
     * finalized with the event.
     */
    public void showSucceeded(BBBNetworkEvent show) {
        if (reportToMediator) {
            BBBMediator.showSucceeded(this);
        } else {
            BBBAds.adDidShow(placement, name);
            if (!BBBReporter.getReporter("LoisLane").hasOpenReport(placement)) {
                BBBReporter.getReporter("LoisLane").createReport("show", placement);
            }
            show.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
            BBBReporter.getReporter("LoisLane").finalizeReport(placement, placement_id, name, show);
        }
    }
    
    /**
     * Unlike the load and show handlers, this always creates a new "dismiss" report without
     * checking for an open one.
     */
    public void dismissed(BBBNetworkEvent dismiss) {
        if (reportToMediator) {
            BBBMediator.dismissed(this, dismiss);
        } else {
            BBBReporter.getReporter("LoisLane").createReport("dismiss", placement);
            BBBReporter.getReporter("LoisLane").finalizeReport(placement, placement_id, name, dismiss);
        }
    }
    
    /**
     * The mediator path passes an empty string as its second argument; the reporter path always
     * opens a fresh "clicked" report.
     */
    public void adClicked(BBBNetworkEvent click) {
        if (reportToMediator) {
            BBBMediator.adClicked(this, "", click);
        } else {
            BBBReporter.getReporter("LoisLane").createReport("clicked", placement);
            BBBReporter.getReporter("LoisLane").finalizeReport(placement, placement_id, name, click);
        }
    }
    
    /**
     * Only ads without a video URL are counted. The NATIVEAD_IMPRESSION event, carrying the ad's
     * own unique id, goes through showSucceeded and so follows the wrapper's current
     * reportToMediator route. The library is told afterwards. A video ad or an unknown id only
     * logs an error.
     */
    public static void reportNativeAdImpression(int unique_id, String placement_name) {
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement_name);
        if (wrapper != null) {
            NativeAd nativeAd = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
            if (nativeAd != null) {
                if (nativeAd.getVideoUrl().equals("")) {
                    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMPRESSION);
                    event.addData("id", String.valueOf(nativeAd.getUniqueId()));
                    wrapper.showSucceeded(event);
                    NewsFlash.getInstance().reportNativeAdImpression(unique_id, wrapper.placement_id);
                } else {
                    android.util.Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. This ad has a video URL.");
                }
            } else {
                android.util.Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. No ad found for ID: " +  unique_id);
            }
        }
    }
    
    /**
     * Keeps callers without a button index working by sending the click as button 0.
     */
    public static void reportNativeAdClick(int unique_id, String placement_name) {
        // Defaults the button index to 0.
        reportNativeAdClick(unique_id, placement_name, 0);
    }
    
    /**
     * For an ad without video, records a NATIVEAD_CLICK event through adClicked, then reports the
     * click and button index to the library. For a video ad, plays the video and sends no click
     * event from here.
     */
    public static void reportNativeAdClick(int unique_id, String placement_name, int buttonIndex) {
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement_name);
        if (wrapper != null) {
            NativeAd nativeAd = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
            if (nativeAd != null) {
                if (nativeAd.getVideoUrl().equals("")) {
                    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_CLICK);
                    event.addData("id", String.valueOf(nativeAd.getUniqueId()));
                    wrapper.adClicked(event);
                    NewsFlash.getInstance().reportNativeAdClick(unique_id, wrapper.placement_id, buttonIndex);
                } else {
                    NewsFlash.getInstance().showVideoForAd(nativeAd);
                }
            } else {
                android.util.Log.e(LOG_TAG, "BBBNewsFlash - reportClick Failed. No ad found for ID: " +  unique_id);
            }
        }
    }
    
    /**
     * Unlike impressions and clicks, this does not check for video. The NATIVEAD_DISMISS event is
     * passed through showSucceeded, so in reporter mode it also calls BBBAds.adDidShow before the
     * library is told of the delete.
     */
    public static void reportNativeAdDelete(int unique_id, String placement_name) {
        BBBNewsFlash wrapper = getNewsFlashWrapper(placement_name);
        if (wrapper != null) {
            NativeAd nativeAd = NewsFlash.getInstance().getNativeAdById(wrapper.placement_id, unique_id);
            if (nativeAd != null) {
                BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_DISMISS);
                event.addData("id", String.valueOf(nativeAd.getUniqueId()));
                wrapper.showSucceeded(event);
                NewsFlash.getInstance().reportNativeAdDelete(unique_id, wrapper.placement_id);
            } else {
                android.util.Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. No ad found for ID: " +  unique_id);
            }
        }
    }
    
    /**
     * Switches this wrapper to mediator reporting. Initialises the library only when no earlier
     * initReal has since onCreate. Example of the fallback below: placement "home_feed" with an
     * empty placement_id ends with placement_id "home_feed".
     */
    @Override
    public void initReal(String userId) {
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "init");
        reportToMediator = true;
        if (!isNewsFlashConfigured) {
            isNewsFlashConfigured = true;
            NewsFlash.getInstance().init(BBBAds.getActivity(), "", BBBMediator.paramsFromGame);
        }
        // Fall back to the placement name when no placement id is configured
        if (placement_id == null || placement_id.isEmpty()) {
            BBBLogger.log(Log.INFO, LOG_TAG, "placement id is not set, using placement name instead");
            placement_id = placement;
        }
    }

    /**
     * Always shows the ad at index 0. latencyTime is stamped here, and showNativeAd restamps it
     * when the library is configured.
     */
    @Override
    public void show(String optionalParameters) {
        latencyTime = System.currentTimeMillis();
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "show: " + placement + " with placement_id: " + placement_id);
        NativeAd ad = NewsFlash.getInstance().getNativeAd(placement_id, 0);
        showNativeAd(ad);
    }

    /**
     * Makes sure the library is asked to load images. null or "" becomes "load_images=true", and
     * "a=1" becomes "a=1&load_images=true". Any string already containing "load_images", such as
     * "load_images=false", is passed unchanged. Passing this as the delegate routes the callbacks
     * back to this wrapper.
     */
    @Override
    public void load(String optionalParameters) {
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "load: " + placement + " with placement id: " + placement_id);
        if (isNewsFlashConfigured) {
            latencyTime = System.currentTimeMillis();
            String params = optionalParameters;
            if (optionalParameters == null || !optionalParameters.contains("load_images")) {
                if (optionalParameters != null && !optionalParameters.isEmpty()) {
                    params = optionalParameters + "&load_images=true";
                } else {
                    params = "load_images=true";
                }
            }
            NewsFlash.getInstance().load(placement_id, params, this);
        } else {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash has not had onCreate called yet: " + placement);
            BBBNetworkEvent error = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
            loadFailed(error);
        }
    }
    
    @Override
    public String getClassName() {
        return BBBNewsFlash.class.getSimpleName();
    }
    
    /**
     * Resets the library's activity and withdraws tracking consent; unlike grantDataConsent it
     * does not initialise the library again.
     */
    @Override
    public void revokeDataConsent() {
        BBBLogger.log(Log.INFO, LOG_TAG, "revokeDataConsent");
        NewsFlash.getInstance().resetActivity(BBBAds.getActivity(), false);
        NewsFlash.getInstance().giveDataTrackingConsent(false);
    }

    /**
     * After granting consent, the library is initialised again with the current activity. This
     * happens whatever isNewsFlashConfigured holds, and the flag is left as it was.
     */
    @Override
    public void grantDataConsent() {
        BBBLogger.log(Log.INFO, LOG_TAG, "grantDataConsent");
        NewsFlash.getInstance().resetActivity(BBBAds.getActivity(), false);
        NewsFlash.getInstance().giveDataTrackingConsent(true);
        NewsFlash.getInstance().init(BBBAds.getActivity(), "", BBBMediator.paramsFromGame);
    }
    
    /**
     * Sets the shared reporter's type and key. Clearing the flag makes load and show fail with
     * NETWORK_NOT_READY until initReal runs again.
     */
    @Override
    public void onCreate() {
        NewsFlash.setLogLevel(BBBLogger.getLevel());
        BBBLogger.log(Log.DEBUG, LOG_TAG, "onCreate");
        BBBReporter.getReporter("LoisLane").setType("news_report");
        BBBReporter.getReporter("LoisLane").setKey("news_data");
        isNewsFlashConfigured = false;
    }
    
    /**
     * eventName must exactly match an AdError constant name. valueOf throws on any other name, and
     * on null, so such events are logged and dropped. The three callbacks below follow the same
     * rule.
     */
    @Override
    public void onShowFailed(String eventName, JSONObject jsonData) {
        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onShowFailed with eventName: " + eventName + " and data: " + jsonData);
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
            event.addJSONData(jsonData);
            showFailed(event);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "onShowFailed eventName does not exist: " + eventName);
        }
    }

    /**
     * Routed through showSucceeded, so in reporter mode it also calls BBBAds.adDidShow.
     */
    @Override
    public void onShowSucceeded(String eventName, JSONObject jsonData) {
        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onShowSucceeded with eventName: " + eventName + " and data: " + jsonData);
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
            event.addJSONData(jsonData);
            showSucceeded(event);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "onShowSucceeded eventName does not exist: " + eventName);
        }
    }
    
    /**
     * A dismiss event from the library goes to dismissed, which either forwards it to the mediator
     * or opens and finalizes a new "dismiss" report.
     */
    @Override
    public void onDismissed(String eventName, JSONObject jsonData) {
        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onDismissed with eventName: " + eventName + " and data: " + jsonData);
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
            event.addJSONData(jsonData);
            dismissed(event);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "onDismissed eventName does not exist: " + eventName);
        }
    }
    
    /**
     * Routed through adClicked, which in reporter mode opens and finalizes a new "clicked" report.
     */
    @Override
    public void onAdClicked(String eventName, JSONObject jsonData) {
        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdClicked with eventName: " + eventName + " and data: " + jsonData);
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.valueOf(eventName));
            event.addJSONData(jsonData);
            adClicked(event);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "onAdClicked eventName does not exist: " + eventName);
        }
    }
    
    /**
     * Only notifies BBBAds; load success is reported later, once the image downloads complete.
     */
    @Override
    public void onJsonDataDownloaded(String urlName) {
        BBBAds.newsFlashJsonDataDownloaded(placement);
    }
    
    // Called when the JSON data could not be downloaded
    @Override
    public void onJsonDataFailed(String urlName, String errorMessage) {
        // BBBAds hears of the failure before loadFailed reports it, and the library's error
        // message is kept under "errorMsg".
        BBBAds.newsFlashJsonDataFailed(placement, errorMessage);
        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED);
        event.addData("reason", "network error, JSON data could not be downloaded");
        event.addData("errorMsg", errorMessage);
        loadFailed(event);
    }
    
    @Override
    public void onImageDataDownloaded(String urlName, int nativeADIndex) {
        BBBAds.newsFlashImageDataDownloaded(placement, nativeADIndex);
    }

    @Override
    public void onImageDataFailed(String urlName, int index, String errorMessage) {
        // BBBAds is notified in both modes; only the reporting below depends on the mode.
        BBBLogger.log(Log.DEBUG, LOG_TAG, "onImageDataFailed");
        BBBAds.newsFlashImageDataFailed(placement, index, errorMessage);
        // we only want to report this if we are NOT going through the mediators
        if (!reportToMediator) {
            if (!BBBReporter.getReporter("LoisLane").hasOpenReport(placement)) {
                BBBReporter.getReporter("LoisLane").createReport("load", placement);
            }
            BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMAGE_LOAD_FAILED);
            // Looks up the ad at the failed index so its unique id can be attached; the id is left
            // out when no ad is found. The attempt is recorded without finalizing, so the open
            // report stays for a later loadSucceeded or loadFailed to close.
            NativeAd ad = NewsFlash.getInstance().getNativeAd(placement_id, index);
            if (ad != null) {
                event.addData("id", String.valueOf(ad.getUniqueId()));
            }
            event.addData("errorMsg", errorMessage);
            BBBReporter.getReporter("LoisLane").addAttemptedNetwork(placement, placement_id, name, event);
        }
    }
    
    /**
     * Load success is declared only after image downloading completes, so a placement is reported
     * loaded once its images have been fetched.
     */
    @Override
    public void onImageDataDownloadComplete(String urlName) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "onImageDataDownloadComplete: " + urlName);
        BBBAds.newsFlashImageDataDownloadComplete(placement);
        loadSucceeded(new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD));
    }
    
    /**
     * Uri.parse throws NullPointerException on a null string, which is caught and logged. The link
     * is handled only when BBBDeepLink.saveDeepLink returns a non-null value.
     */
    @Override
    public void onHandleIntent(String urlName) {
        Uri url = null;
        try {
            url = Uri.parse(urlName);
            String deepLink = BBBDeepLink.saveDeepLink(url);
            if (deepLink != null) {
                BBBDeepLink.handleDeepLink(deepLink);
            }
        } catch (NullPointerException e) {
            android.util.Log.e(LOG_TAG, "Error: url is null " + e);
        }
    }
    
    /**
     * Answers the library's price request by passing the product id through to BBBAds.
     */
    @Override
    public String getLocalizedPrice(String productId) {
        return BBBAds.getLocalizedPrice(productId);
    }
}
