/*
 * Runs a singleton that manages data consent and library setup, loads ad placements one at a time,
 * passes results to a delegate registered for each placement, shows ads and reports clicks,
 * impressions and deletes. init stores the activity, checks stored consent, builds the shared
 * query string newsParams and starts an asynchronous init request; the library only counts as
 * configured once initCompleted runs. load records the placement's delegate, refuses work without
 * consent or configuration, queues the request while another load is busy, and otherwise fetches
 * or reuses the placement. imageDataDownloadComplete and jsonDataFailed end a load: they clear
 * busy and, once configured, start the next queued request.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dradavex.newsflash.layouts.NewsFlashLayout;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlash {

    /**
     * A message prints only when its level is at or below this value. The default, LOGLEVEL_ERROR,
     * prints errors only.
     */
    private static int logLevel = NewsFlash.LOGLEVEL_ERROR;
    private Activity activity;
    private Context context;
    /**
     * Set to false by init and to true only by initCompleted, so load, show and the queue stay
     * inactive until the init request has answered.
     */
    private boolean isNewsFlashConfigured = false;
    /**
     * True while one load is in flight; load sets it, and imageDataDownloadComplete and
     * jsonDataFailed clear it.
     */
    private boolean busy = false;
    private HashMap<String, String> placementData;
    /**
     * Null until init creates it, so checkNextRequest needs init to have run.
     */
    private Queue<NewsFlashRequestObject> nextUpQueue = null;
    private static final String LOG_TAG = "NewsFlash";
    private static NewsFlash instance = null;
    /**
     * Maps a placement name to the delegate passed to the latest load for that name; a later load
     * for the same name replaces the earlier delegate.
     */
    private Map<String, NewsFlashDelegate> loadedRequests = null;
    private boolean hasDataConsent = false;
    private SharedPreferences consentSettings = null;
    /**
     * Local clock minus the value handed to initCompleted; it stays null before that or when no
     * value was given.
     */
    private Long timeOffset = null;
    /**
     * Query string appended to every load request; init rebuilds it from initParams, first-run
     * data and the screen resolution.
     */
    private String newsParams = "";
    private String gameName = "";

    /**
     * Returns true only when the ad is non-null, a delegate is registered for its placement, the
     * library is configured and an activity is stored. A null ad or a missing delegate is only
     * logged, while the last two failures also call the delegate's onShowFailed with a reason
     * object.
     */
    private boolean canShowAd(NativeAd ad) {
        if(ad == null) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error: canShowAd: Ad passed is null");
            return false;
        }

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "canShowAd: " + ad.getPlacementName());

        // Lazy creation lets this lookup run safely even before init has built the map.
        if(loadedRequests == null)
            loadedRequests = new HashMap<>();

        NewsFlashDelegate delegate = loadedRequests.get(ad.getPlacementName());
        if(delegate == null) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error in canShowAd. Delegate not set");
            return false;
        }

        if(!isNewsFlashConfigured) {
            JSONObject obj = new JSONObject();
            // JSONObject.put declares JSONException, so it is caught here and the failure callback
            // below still runs, with a possibly empty reason object.
            try {
                obj.put("reason", "canShowAd: NewsFlash is not configured");
            } catch (Exception ex) {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding showFailed reason in canShowAd");
            }
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error: canShowAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_NOT_READY", obj);
            return false;
        }

        if(activity == null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("reason", "canShowAd: NewsFlash activity is null");
            } catch (Exception ex) {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding showFailed reason in canShowAd. Activity is null");
            }
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error: canShowAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_SHOW_FAILED", obj);
            return false;
        }

        return true;
    }

    /**
     * Counts app launches in a preferences file named after the package plus ".newsflash.install".
     * The first run stores a session count of 0 and the creation time, and each later run adds one
     * to the count. Both values are then appended to newsParams; on the third launch, for example,
     * it gains "news_created=<creation millis>&news_sessions=2". Any exception, such as a null
     * activity, is logged as a warning and leaves newsParams without these values.
     */
    private void checkFirstRun() {
        try {
            SharedPreferences prefs = this.activity.getApplicationContext().getSharedPreferences(this.activity.getApplicationContext().getPackageName() + ".newsflash.install", Context.MODE_PRIVATE);
            boolean isFirstRun = prefs.getBoolean(this.activity.getApplicationContext().getPackageName(), true);
            this.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Is first Run? " + isFirstRun);
            if(isFirstRun) {
                //Code to run once
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(this.activity.getApplicationContext().getPackageName(), false);
                editor.putInt(this.activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0); //0 on the first boot
                editor.putLong(this.activity.getApplicationContext().getPackageName() + ".newsflash.time.created", System.currentTimeMillis());
                editor.apply();
            } else {
                //Code to run on every later start
                int sessions = prefs.getInt(this.activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(this.activity.getApplicationContext().getPackageName() + ".newsflash.session.count", sessions + 1);
                editor.apply();
            }

            long date_created = prefs.getLong(this.activity.getApplicationContext().getPackageName() + ".newsflash.time.created", 0);
            int sessionCount = prefs.getInt(this.activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
            // The ampersand is added only when parameters already exist, so an empty string
            // becomes "news_created=…&news_sessions=…" with no leading separator.
            if(this.newsParams.equals("")) {
                this.newsParams = "news_created=" + date_created + "&" + "news_sessions=" + sessionCount;
            } else {
                this.newsParams += "&news_created=" + date_created + "&" + "news_sessions=" + sessionCount;
            }
        } catch(Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught while checking first run. " + e.getMessage());
        }
    }

    /**
     * Creates the single shared instance on first use; all of the library's state lives on this
     * object.
     */
    public static NewsFlash getInstance() {
        if(NewsFlash.instance == null) {
            NewsFlash.instance = new NewsFlash();
        }

        return NewsFlash.instance;
    }

    /**
     * Prints when the configured logLevel is at least the message level, and the level picks the
     * Android log call. Levels 4 and 5 both go to Log.v, and any level below 1 prints nothing.
     * Example: with logLevel 2, errors (1) and warnings (2) print but a debug message (3) does
     * not.
     */
    public static void log(int level, String tag, String msg) {
        if(level == LOGLEVEL_ERROR && logLevel >= level)
            Log.e(tag, msg);
        else if(level == LOGLEVEL_WARNING && logLevel >= level )
            Log.w(tag, msg);
        else if(level == LOGLEVEL_DEBUG && logLevel >= level )
            Log.d(tag, msg);
        else if(level >= LOGLEVEL_VERBOSE && logLevel >= level )
            Log.v(tag, msg);
    }

    /**
     * URLs beginning with "bbb" are not opened; they go to the placement's delegate through
     * handleIntent. Any other URL is opened with an ACTION_VIEW intent, and if no app can handle
     * it a warning is logged instead of the exception escaping.
     */
    private void resolveURL(String url, String placementName) {
        if(url.startsWith("bbb")) {
            handleIntent(placementName, url);
        } else {
            try {
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if(activity != null) {
                    activity.startActivity(intent);
                }
                else {
                    NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "reportNativeClick failed. Activty is null");
                }
            } catch (ActivityNotFoundException anfe) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Unable to call native ad intent: " + anfe.getMessage());
            }
        }
    }

    /**
     * Static, so it changes filtering for every later log call from any class.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Reads the consent flag, keyed by package name with a default of false, and caches both the
     * preferences object and the result in hasDataConsent. Any exception, including a null context
     * before init or resetActivity, is logged and reported as no consent.
     */
    public boolean checkForDataConsent() {
        boolean consent = false;
        try {
            if(consentSettings == null)
                consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);

            hasDataConsent = consentSettings.getBoolean(context.getPackageName(), false);
            NewsFlash.log(NewsFlash.LOGLEVEL_ALL, LOG_TAG, "checkForDataConsent: " + hasDataConsent);
            consent = consentSettings.getBoolean(context.getPackageName(), false);
        } catch (Exception ex) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error when checking data consent. Setting to false: " + ex.toString());
            consent = false;
        }
        return consent;
    }

    /**
     * Removes one request from the head of the queue and runs it through load. Removal follows the
     * PriorityQueue ordering of the request objects, which is not necessarily the order in which
     * they arrived.
     */
    public void checkNextRequest() {
        if(nextUpQueue.size() > 0) {
            NewsFlashRequestObject obj = nextUpQueue.remove();
            load(obj.getPlacement(), obj.getParams(), obj.getDelegate());
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns null when no load has registered a delegate for this name.
     */
    public NewsFlashDelegate getDelegateForPlacement(String placementName) {
        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();

        return loadedRequests.get(placementName);
    }

    public String getGameName() { return gameName; }

    /**
     * Deprecated: Use show(NativeAd ad) instead.
     * Shows the given ad.
     * @param ad NativeAd to show.
     */
    @Deprecated
    public void showVideoForAd(NativeAd ad) {
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: showVideoForAd is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");
        show(ad);
    }

    /**
     * Deprecated: Use show(NativeAd ad) instead.
     * Shows the given ad.
     * @param ad NativeAd to show.
     */
    @Deprecated
    public void showNativeCardForAd(NativeAd ad) {
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: showNativeCardForAd is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");
        show(ad);
    }

    /**
     * Deprecated: Use show(NativeAd ad) instead.
     * Shows the first ad of this placement.
     * @param placementName The name of the placement to take the ad from.
     */
    @Deprecated
    public void showNativeAdList(String placementName) {
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: showNativeAdList is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");

        NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(placement == null || placement.getNativeAds().size() == 0) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "showNativeAdList placement: " + placementName + " does not exit or contained no ads.");
            return;
        }

        this.show(placement.getNativeAd(0));
    }

    /**
     * Returns null when the placement is unknown; the placement itself decides what an
     * out-of-range position yields.
     */
    public NativeAd getNativeAd(String placementName, int position) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getNativeAd: " + placementName);

        NativeAdManager manager = NativeAdManager.getInstance();
        NativeAdPlacement placement = manager.getNativeAdPlacement(placementName);
        if(placement == null) {
            return null;
        }

        return  placement.getNativeAd(position);
    }

    /**
     * A placement with no ads also yields null, before any lookup by id is attempted.
     */
    public NativeAd getNativeAdById(String placementName, int bbbAdId) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getNativeAd: " + placementName );

        NativeAdManager manager = NativeAdManager.getInstance();
        NativeAdPlacement placement = manager.getNativeAdPlacement(placementName);
        if( placement == null || placement.getNativeAds().size() == 0 ) {
            return null;
        }

        return  placement.getAdById(bbbAdId);
    }

    /**
     * An unknown placement yields an empty string rather than null.
     */
    public String getNativePlacementJson(String placementName) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getNativePlacementJson: " + placementName);
        NativeAdManager manager = NativeAdManager.getInstance();
        NativeAdPlacement placement = manager.getNativeAdPlacement(placementName);
        if(placement == null) {
            return "";
        }

        return placement.getJsonRepresentation();
    }

    /**
     * Offset computed in initCompleted; it is null before then or when init supplied no value.
     */
    public Long getOffsetTime() {
        return timeOffset;
    }

    public HashMap<String, String> getPlacementData() {
        return this.placementData;
    }

    /**
     * Writes to preferences only when the new value differs from the cached hasDataConsent, so
     * repeated calls with the same value do nothing. Withdrawing consent clears every cached ad.
     * Any exception forces the cached flag to false and clears the ads, but the stored preference
     * may then be left unchanged.
     */
    public void giveDataTrackingConsent(boolean consent) {
        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_ALL, LOG_TAG, "giveDataTrackingConsent: " + consent + " and current: " + hasDataConsent);
            //If we have changed data tracking consent state, execute code
            if(consent != hasDataConsent) {
                if(consentSettings == null)
                    consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);

                //set the new setting
                SharedPreferences.Editor editor = consentSettings.edit();
                editor.putBoolean(context.getPackageName(), consent);
                editor.apply();

                hasDataConsent = consent;

                if(!consent) {
                    NativeAdManager.getInstance().clearAllNativeAds();
                }
            }
        } catch (Exception ex) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error when changing data consent. Setting to false: " + ex.toString());
            hasDataConsent = false;
            NativeAdManager.getInstance().clearAllNativeAds();
        }
    }

    /**
     * Does nothing when no delegate is registered for the placement.
     */
    public void handleIntent(String placementName, String intent) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "handleIntent " + intent);
        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();

        NewsFlashDelegate delegate = loadedRequests.get(placementName);
        if(delegate != null)
            delegate.onHandleIntent(intent);
    }

    //The images of a placement are complete. Mark as loaded. Send Callback
    public void imageDataDownloadComplete(String placementName) {
        // Ends a load: the placement is marked loaded, the delegate is told, busy is cleared and
        // the next queued request starts. When load finds a cached placement it calls this
        // directly on the same thread, so checkNextRequest can re-enter load here.
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "imageDataDownloadComplete for " + placementName);

        NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(placement != null)
            placement.setLoaded(true);

        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();

        NewsFlashDelegate delegate = loadedRequests.get(placementName);
        if(delegate != null)
            delegate.onImageDataDownloadComplete(placementName);

        //We have completed the call to one function. Unstick the busy loop and call next item on the queue if this isnt the first call
        this.busy = false;
        // The queue is only used once configured; init is what creates nextUpQueue, and load only
        // queues requests after configuration.
        if(isNewsFlashConfigured) {
            this.checkNextRequest();
        }
    }

    /**
     * Without stored consent the method returns right after saving the activity and context, so
     * the library stays unconfigured and every load fails. Otherwise newsParams is built in order:
     * initParams, then first-run values, then resolution. For example, "a=1" becomes
     * "a=1&news_created=…&news_sessions=N&<resolution>". The game name comes from the argument, or
     * else from the "game" key of initParams, and the init request is sent with "&game=" and that
     * name appended.
     */
    public void init(Activity activity, String gameName, String initParams) {
        Log.d(LOG_TAG, "NewsFlash Library init");
        this.activity = activity;
        this.context = this.activity.getApplicationContext();

        if(!checkForDataConsent()) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash cannot be initialized until data consent is given");
            return;
        }

        // Replacing newsParams, rather than appending to it, keeps a repeated init from stacking
        // old parameters.
        this.newsParams = initParams;
        this.checkFirstRun();

        String resolution = NewsFlashUtils.getResolution();
        if(this.newsParams.isEmpty()) {
            this.newsParams = resolution;
        } else {
            this.newsParams += "&" + resolution;
        }

        NewsFlashDownloadManager.getInstance().setContext(this.context);
        // Re-initialising drops any queued requests and registered delegates, and clears placement
        // data.
        this.placementData = null;
        this.busy = false;
        this.nextUpQueue = new PriorityQueue<>();
        this.loadedRequests = new HashMap<>();

        isNewsFlashConfigured = false;

        if(gameName != null && !gameName.isEmpty())
            this.gameName = gameName;
        else {
            // Parse errors are ignored, so gameName keeps its earlier value, which is "" on a
            // first init.
            try {
                Map<String, String> paramsMap = NewsFlashUtils.splitQuery(initParams);
                if (paramsMap.containsKey("game"))
                    this.gameName = paramsMap.get("game");
            } catch (Exception ex) {
                //Swallow this, error somewhere in the processing
            }
        }

        NewsFlashRequestObject requestObject = new NewsFlashRequestObject("init", this.newsParams + "&game=" + this.gameName, null);
        new NewsFlashRequester().initNewsFlashAsync(requestObject);
    }

    /**
     * The library becomes configured even when success is false.
     */
    public void initCompleted(boolean success, Long timeOffset) {
        // Success only changes the log message; configuration below happens either way.
        if(!success) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash initialized, but may not have downloaded all assets");
        } else {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash successfully initialized");
        }

        if(timeOffset != null) {
            // Example: if the local clock reads 1,000,500 and 1,000,000 is passed, the stored
            // offset is 500.
            this.timeOffset = System.currentTimeMillis() - timeOffset;
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Newsflash init with time offset: " + this.timeOffset.toString());
        } else {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Newsflash init did not recieve a time offset. Timers will not work");
        }

        isNewsFlashConfigured = true;
    }

    public boolean isConfigured() {
        return isNewsFlashConfigured;
    }

    /**
     * Returns false for an unknown placement as well as for one that is not yet loaded.
     */
    public boolean isPlacementLoaded(String placementName) {
        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(nativeAdPlacement != null) {
            return nativeAdPlacement.isLoaded();
        }

        return false;
    }

    /**
     * Only notifies the delegate; busy stays set until imageDataDownloadComplete or jsonDataFailed
     * ends the load.
     */
    public void jsonDataDownloaded(String placementName) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "jsonDataDownloaded for " + placementName);

        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();

        NewsFlashDelegate delegate = loadedRequests.get(placementName);
        if(delegate != null)
            delegate.onJsonDataDownloaded(placementName);
    }

    /**
     * Notifies the delegate, marks the placement as not loaded, clears busy and starts the next
     * queued request. load also calls it for early rejections such as no consent, no configuration
     * or an empty name.
     */
    public void jsonDataFailed(String placementName, String message) {
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "jsonDataFailed for " + placementName + " with error: " + message);

        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();

        NewsFlashDelegate delegate = loadedRequests.get(placementName);
        if(delegate != null)
            delegate.onJsonDataFailed(placementName, message);

        NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(placement != null)
            placement.setLoaded(false);

        //We have completed the call to one function. Unstick the busy loop and call next item on the queue if this isnt the first call
        this.busy = false;
        if(isNewsFlashConfigured) {
            this.checkNextRequest();
        }
    }

    /**
     * The delegate is registered before any check, so even rejected requests reach it through
     * jsonDataFailed. Each request carries the caller's params followed by "&" and newsParams.
     */
    public void load(String placementName, String params, NewsFlashDelegate newsFlashDelegate) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "load for placement: " + placementName);

        if(this.loadedRequests == null)
            this.loadedRequests = new HashMap<>();
        this.loadedRequests.put(placementName, newsFlashDelegate);

        if(!checkForDataConsent()) {
            this.jsonDataFailed(placementName, "NewsFlash does not have data consent");
            return;
        }

        if(!isNewsFlashConfigured) {
            this.jsonDataFailed(placementName, "NewsFlash not configured");
            return;
        }

        NewsFlashRequestObject requestObject = new NewsFlashRequestObject(placementName, params + "&" + this.newsParams, newsFlashDelegate);

        //If we are busy, add this placement to the up next queue
        if(busy) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NewsFlash busy, adding request to up next");
            this.nextUpQueue.add(requestObject);
            return;
        }

        // True only for the empty string; a null name would throw here.
        if(placementName.compareTo("") == 0) {
            this.jsonDataFailed(placementName, "Placement string is empty");
            return;
        }

        // Set before every path below; a path ends either in one of the completion callbacks or in
        // an asynchronous request.
        busy = true;

        if(this.placementData == null)
            this.placementData = new HashMap<>();

        //Check for boolean local params
        try {
            // Only the exact value "true" counts. For example, "clear_cache=true" clears this
            // placement's cached ads and "clear_all=true" clears all ads, while a missing key or
            // any other value changes nothing. A parse failure is logged and the load continues.
            Map<String, String> paramsMap = NewsFlashUtils.splitQuery(params);
            boolean shouldClear = paramsMap.containsKey("clear_cache") ? paramsMap.get("clear_cache").contentEquals("true") : false;
            if(shouldClear)
                NativeAdManager.getInstance().clearNativeAdCache(placementName);

            boolean shouldClearAll = paramsMap.containsKey("clear_all") ? paramsMap.get("clear_all").contentEquals("true") : false;
            if(shouldClearAll)
                NativeAdManager.getInstance().clearAllNativeAds();
        } catch (Exception ex) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "error in load: " + ex.getMessage());
        }

        NativeAdManager manager = NativeAdManager.getInstance();
        NativeAdPlacement placement = manager.getNativeAdPlacement(placementName);
        // An unknown placement is fetched over the network; a known one is either completed at
        // once or only has its images loaded.
        if(placement == null) {
            if(this.activity != null) {
                new NewsFlashRequester().getAdsAsync(requestObject);
            }
            else {
                //Failing the request also unsticks the busy loop
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error: Activity is null, make sure you properly initialized NewsFlash");
                this.jsonDataFailed(placementName, "null activity");
            }
        } else {
            //This placement has already been created. If it has images, and they are loaded, we have no more work to do
            if(!requestObject.loadImages() || placement.areImagesLoaded()) {
                this.imageDataDownloadComplete(placementName);
            } else {
                NewsFlashRequester requester = new NewsFlashRequester();
                requester.setRequestObject(requestObject);
                placement.loadImages(requester);
            }
        }
    }

    //Return true if we used the back button to close the current view, false otherwise
    public boolean onBackPressed() {
        NewsFlashLayout layout = DisplayManager.getInstance().getCurrentDisplay();
        if(layout != null) {
            // An exception from closeView is reported as the back press not being handled.
            try {
                layout.closeView(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    //Report a click on an ad button, then open its click target
    public void reportNativeAdClick(int bbbAdId, String placementName, int buttonIndex) {
        // If the ad has report_params, they are parsed as the query of the reporting URL, and
        // "action"=click and "button_index" are added before an asynchronous POST. Button 0 then
        // opens the advertiser's click_url when present; any other button, or a missing click_url,
        // uses action_buttons[buttonIndex].click_url from the ad's extra data. For example,
        // buttonIndex 2 opens the third button's URL, and an index outside the array is logged as
        // a JSONException.
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "reportNativeAdClick for " + placementName + " with id: " + bbbAdId);

        NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd(bbbAdId, placementName);
        if(nativeAd == null)
            return;

        //Send the post, then perform the promised action
        if(nativeAd.getAdvertiserData().containsKey("report_params")) {
            try {
                String reportParams = (String)nativeAd.getAdvertiserData().get("report_params");
                // Prefixing the reporting URL lets splitQuery read report_params as that URL's
                // query string.
                Map<String, String> postData = NewsFlashUtils.splitQuery(new URL(NewsFlashConstants.reportingURL + "?" + reportParams));
                HashMap<String, Object> finalData = new HashMap<>();
                for(Map.Entry<String, String> entry : postData.entrySet())
                    finalData.put(entry.getKey(), entry.getValue());

                finalData.put("action", "click");
                finalData.put("button_index", buttonIndex);
                new NativeAdManager.SendPostRequest(NewsFlashConstants.reportingURL).execute(finalData);
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "reportNativeAdClick: " + e.getMessage());
            }
        }

        if(nativeAd.getAdvertiserData().containsKey("click_url") && buttonIndex == 0) {
            resolveURL(String.valueOf(nativeAd.getAdvertiserData().get("click_url")), placementName);
        } else {
            try {
                JSONObject obj = new JSONObject(nativeAd.getExtraData());
                JSONArray actionButtonArray = obj.getJSONArray("action_buttons");
                JSONObject actionButton = actionButtonArray.getJSONObject(buttonIndex);
                resolveURL(actionButton.getString("click_url"), placementName);
            } catch(JSONException json) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "reportNativeAdClick: JSONException trying to get button " + json.getMessage());
            }
        }
    }

    /**
     * Posts the ad's report_params with "action"=delete to the deleting URL; unlike a click,
     * nothing is opened. An unknown ad id returns without doing anything.
     */
    public void reportNativeAdDelete(int bbbAdId, String placementName) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "reportNativeAdDelete for " + placementName + " with id: " + bbbAdId);

        NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd(bbbAdId, placementName);
        if(nativeAd == null)
            return;

        if(nativeAd.getAdvertiserData().containsKey("report_params")) {
            try {
                String reportParams = (String)nativeAd.getAdvertiserData().get("report_params");
                Map<String, String> postData = NewsFlashUtils.splitQuery(new URL(NewsFlashConstants.deletingURL + "?" + reportParams));
                HashMap<String, Object> finalData = new HashMap<>();
                for(Map.Entry<String, String> entry : postData.entrySet())
                    finalData.put(entry.getKey(), entry.getValue());

                finalData.put("action", "delete");
                new NativeAdManager.SendPostRequest(NewsFlashConstants.deletingURL).execute(finalData);
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "reportNativeAdDelete: " + e.getMessage());
            }
        }
    }

    /**
     * Posts the ad's report_params with "action"=impression to the reporting URL; failures are
     * logged at error level.
     */
    public void reportNativeAdImpression(int bbbAdId, String placementName) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "reportNativeAdImpression for " + placementName + " with id: " + bbbAdId);

        NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd(bbbAdId, placementName);

        if(nativeAd == null) {
            return;
        }

        if(nativeAd.getAdvertiserData().containsKey("report_params") ) {
            try {
                String reportParams = (String)nativeAd.getAdvertiserData().get("report_params");
                Map<String, String> postData = NewsFlashUtils.splitQuery(new URL(NewsFlashConstants.reportingURL + "?" + reportParams));
                HashMap<String, Object> finalData = new HashMap<>();
                for(Map.Entry<String, String> entry : postData.entrySet())
                    finalData.put(entry.getKey(), entry.getValue());

                finalData.put("action", "impression");
                new NativeAdManager.SendPostRequest(NewsFlashConstants.reportingURL).execute(finalData);
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "reportNativeAdImpression: " + e.getMessage());
            }
        }

    }

    /**
     * Replaces the stored activity and context only when none is stored or isDirty is true. For
     * example, with an activity already stored and isDirty false, the call changes nothing.
     */
    public void resetActivity(Activity activity, boolean isDirty) {
        if(this.activity == null || isDirty) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
        }
    }

    /**
     * Changes a static field of NewsFlashConstants, so every later request that reads it uses the
     * new value.
     */
    public void setAssetURL(String val) {
        NewsFlashConstants.assetURL = val;
    }

    public void setBaseURL(String val) {
        NewsFlashConstants.baseURL = val;
    }

    /**
     * Replaces the whole map; load creates an empty one if this was left null.
     */
    public void setPlacementData(HashMap<String, String> data) {
        this.placementData = data;
    }

    /**
     * Show the ad through the NewsFlash DisplayManager if it can be shown
     * @param ad Native ad to display
     */
    public void show(NativeAd ad) {

        NewsFlash.log( NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show call" );
        if(canShowAd(ad))
            DisplayManager.getInstance().show( ad );
    }

    /**
     * Larger values are more verbose: logLevel acts as a threshold, and a message prints when its
     * level is at or below it.
     */
    public static final int LOGLEVEL_ERROR = 1;
    public static final int LOGLEVEL_WARNING = 2;
    public static final int LOGLEVEL_DEBUG = 3;
    public static final int LOGLEVEL_VERBOSE = 4;
    public static final int LOGLEVEL_ALL = 5; //Post every message

}
