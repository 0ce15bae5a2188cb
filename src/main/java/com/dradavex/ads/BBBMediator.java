/*
 * Mediates ads from several ad-network adapters for named placements, all through static state.
 * getMediationData posts device and game parameters to a mediation server on a background task.
 * loadPlacementsFromJSON turns the reply into placements with ranked networks, and a reply that
 * parses is cached in shared preferences as a fallback. loadPlacement picks the next untried
 * network by priority or weighted random rank, starts a timeout and asks that network to load. The
 * network's callbacks retry the next network, keep impression caps and frequency gaps in
 * preferences, and notify BBBAds and the ClarkKent reporter. Fetches and loads wait for recorded
 * data consent.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dradavex.newsflash.DeviceDataGrabber;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NativeAdPlacement;
import com.dradavex.newsflash.NewsFlash;

/**
 * All members are static, so one mediator serves the whole process, and most calls reach the
 * Android context and activity through BBBAds. Callbacks can arrive on the UI thread, on a Timer
 * thread or on an AsyncTask thread. The placements list is swapped whole rather than edited, so a
 * loop over it sees one consistent list.
 */
public class BBBMediator {

    //Controls loading spinner
    private static LinearLayout indicatorLayout;
    /**
     * Both are set together when the spinner is added over the activity content and cleared
     * together when it is removed. startLoadingIndicator treats both being null as no spinner
     * showing.
     */
    private static ProgressBar loadingIndicator;

    /**
     * Held in memory for the session and mirrored to the .bbb.user preferences by setUserId. It is
     * passed to every network at parse time and to the event broadcaster after a successful parse.
     */
    private static String userID = "";
    /**
     * Rebuilt from scratch by AsyncMediationDataGetter before each mediation request; it forms the
     * start of the POST body, ahead of the game's own parameters.
     */
    public static String deviceParams = "";
    public static String paramsFromGame = "";
    /**
     * Holds the param of the latest loadPlacement call on any placement; loadFailed falls back to
     * it when a network reports failure without a param of its own.
     */
    public static String requestParams = "";
    /**
     * Taken from a platform=value pair in the game's mediation parameters; it keeps its old value
     * when a later request has no such pair.
     */
    public static String platformName = "";
    /**
     * uaID and mediationID are read from the uaid and mediationid keys of a mediation response,
     * before its placements are parsed.
     */
    public static String uaID = "";
    public static String mediationID = "";
    /**
     * Volatile and replaced whole, never changed in place: a reset sets a new empty list, and a parse
     * sets the list it has finished. A reader on the UI thread sees either the old list or the new one.
     */
    private static volatile List<Placement> placements = new ArrayList<>();

    /**
     * Each preference file is opened lazily on first use and then kept for the process. The file
     * names are the package name plus a fixed suffix, so separate apps keep separate values.
     */
    private static SharedPreferences sessionSettings = null;
    private static SharedPreferences placementSettings = null;
    private static SharedPreferences consentSettings = null;
    private static SharedPreferences coppaSettings = null;

    // This contains the most recent mediation data response.
    private static String networkString = "";

    // Flag for the first session after data consent was given.
    private static boolean isFirstConsentSession = false;

    /**
     * Loaded from preferences by checkForDataConsent in onCreate and changed by
     * giveDataTrackingConsent. Fetching, loading and listener registration each check it first.
     */
    public static boolean hasDataConsent = false;
    /**
     * Only ever set to true in this class; setChildDirected persists true and nothing here writes
     * false to the preference.
     */
    public static boolean isChildDirected = false;

    /**
     * One configured ad slot from the mediation response. networks is kept sorted, and
     * loadedNetwork holds the network whose ad is ready until it is shown or consumed. timeCreated
     * is the parse time shared with the networks built for it, so callbacks from networks of an
     * older parse can be told apart.
     */
    private static class Placement {
        public String name;
        public String rankType;
        public BBBNetwork loadedNetwork;
        /**
         * Set when a show is asked for without a preloaded ad; loadSucceeded then shows the ad as
         * soon as it loads and clears the flag.
         */
        public boolean autoShow;
        public List<BBBNetwork> networks;
        public long timeCreated;
        /**
         * Milliseconds taken from the placement's timeout param, or -1 when that param is absent
         * or not a number; it is handed to every network's init.
         */
        public long timeoutValue;
        /**
         * Zero means no limit. frequencyInMs is the minimum gap after a dismissal before the next
         * load. cappingInMs is the window in which at most impressionCap impressions are allowed.
         */
        public long frequencyInMs;
        public long cappingInMs;
        public int impressionCap;
        /**
         * Optional string params from the placement JSON; after a parse this map is not null but
         * may be empty.
         */
        public HashMap<String, String> params;
        private Timer loadTimeoutTimer;

        /**
         * Creates a new daemon Timer on each call, so the timer thread does not keep the process
         * alive. TimeoutTask then runs on that thread, not the UI thread, and reports a timeout
         * through loadFailed after the network's loadTimeoutValue milliseconds.
         */
        public void startLoadTimer(BBBNetwork network, String loadParam) {
            loadTimeoutTimer = new Timer("load_timeout", true);
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Starting load timer for network: " +
                          network.name + " with placement: " + name + " with timer: " + network.loadTimeoutValue);
            loadTimeoutTimer.schedule(new TimeoutTask(network, loadParam), network.loadTimeoutValue);
        }

        /**
         * Returns true only if a timer was running. Nulling the field is what makes isTimerActive
         * false again, which lets loadPlacement start the next network.
         */
        public boolean cancelLoadTimer() {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Cancelling load timer for placement: " + name);
            if (loadTimeoutTimer != null) {
                loadTimeoutTimer.cancel();
                loadTimeoutTimer = null;
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Load timer successfully cancelled");
                return true;
            } else {
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Failed to cancel load timer, timer == null");
                return false;
            }
        }

        /**
         * loadPlacement uses this as its in-progress flag: while a timer is set, a second load of
         * the same placement is refused.
         */
        public boolean isTimerActive() {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Is timer active? " + (loadTimeoutTimer != null));
            return (loadTimeoutTimer != null);
        }
    }

    //This is to set the Ad network to Child Directed or NOT Child Directed.
    public static void setChildDirected() {
        // The flag only goes from false to true here; calling again once it is set does nothing.
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "setChildDirected");

        if (coppaSettings == null)
            coppaSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.coppa", Context.MODE_PRIVATE);

        if (!isChildDirected) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "settingChildDirectedFlag");
            SharedPreferences.Editor editor = coppaSettings.edit();
            editor.putBoolean("isChild", true);
            editor.apply();

            isChildDirected = true;

            if (networkString == null || networkString.equals(""))
                return;
            // We will get isChildDirected info from cache in onCreate();
            BBBEventBroadcaster.getInstance().setChildDirected();
        }
    }

    //Check if the setting for child directed already exists in Shared Preferences
    public static boolean checkIfChildDirected() {
        // Reads the persisted flag into isChildDirected, so the in-memory value follows the
        // preference; the default is false when nothing was stored.
        if (coppaSettings == null)
            coppaSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.coppa", Context.MODE_PRIVATE);
        isChildDirected = coppaSettings.getBoolean("isChild", false);
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "checkIfChildDirected: " + isChildDirected);

        return isChildDirected;
    }

    public static void giveDataTrackingConsent(boolean consent) {

        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "giveDataTrackingConsent: " + consent + " and current: " + hasDataConsent);

        // Repeating the current value returns at once, so nothing is written or broadcast twice.
        // hasDataConsent starts as false, so giving false before onCreate has read the stored
        // value also returns here.
        if (consent == hasDataConsent) {
            return;
        }

        if (consentSettings == null) consentSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = consentSettings.edit();
        // The consent is stored with the package name as the key, inside a file that is also named
        // after the package.
        editor.putBoolean(BBBAds.getContext().getPackageName(), consent);
        editor.apply();

        hasDataConsent = consent;

        // When new consent is first granted, we'll set a flag so we do some extra setup on the next run.
        if (consent) {
            if (sessionSettings == null) {
                sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);
            }

            // Removing the key makes checkFirstSession fall back to its default of true. The next
            // parsed mediation response then replays onCreate, onStart and onResume, which
            // registers the network listeners under the new consent.
            SharedPreferences.Editor editSession = sessionSettings.edit();
            editSession.remove("is.first.session");
            editSession.apply();
        }
        // If it's false, it was just set to that, we need to clear all data
        else {
            // Revoking clears the in-memory response, the placements and the cached response, so
            // neither a later load nor a restart can use data fetched under consent.
            // getMediationData and loadPlacement refuse until consent is given again.
            BBBEventBroadcaster.getInstance().revokeDataConsent();

            networkString = "";
            placements = new ArrayList<>();

            SharedPreferences networkCache = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = networkCache.edit();
            edit.putString("bbb.networkCache", "");
            edit.apply();
        }
    }

    // Check if this specific package has consent
    public static boolean checkForDataConsent() {

        if (consentSettings == null)
            consentSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
        // Defaults to false when no value is stored, so a fresh install starts without consent.
        hasDataConsent = consentSettings.getBoolean(BBBAds.getContext().getPackageName(), false);
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "checkForDataConsent: " + hasDataConsent);

        return hasDataConsent;
    }

    // Checks for if the consent shared prefs have been deleted, if so, this is the first
    // session since collecting consent.
    private static void checkFirstSessionAfterConsent() {
        // Called from loadPlacementsFromJSON, which runs on the AsyncTask thread; the lifecycle
        // replay is therefore posted to the UI thread.
        if (checkFirstSession()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "This is the first session");

            if (sessionSettings == null)
                sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sessionSettings.edit();
            // Writing false makes later parses, in this run or later runs, skip the replay until
            // consent is granted again.
            editor.putBoolean("is.first.session", false);
            editor.apply();

            BBBAds.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replays the lifecycle so that network setup and listeners happen now rather
                    // than at the next launch; onCreate begins by clearing the broadcaster's
                    // listeners.
                    BBBMediator.onCreate();
                    BBBMediator.onStart();
                    BBBMediator.onResume();
                    if (isFirstConsentSession) {
                        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "isFirstSession is now false");
                        isFirstConsentSession = false;
                    }
                }
            });
        }
    }

    private static boolean checkFirstSession() {
        if (sessionSettings == null)
            sessionSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.consent.session", Context.MODE_PRIVATE);

        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Is this first run after consent?: " + sessionSettings.getBoolean("is.first.session", true));
        // The default is true: a missing key counts as a first session, which is the state after a
        // fresh install and right after consent is granted.
        return sessionSettings.getBoolean("is.first.session", true);
    }

    private static void setUserId(String id) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Setting User ID: " + id);
        // The id is kept in memory and written to preferences, so getUserId can recover it after a
        // restart.
        userID = id;

        SharedPreferences userSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString("bbb.id", userID);
        editor.apply();

    }

    // Check if the User ID is set in memory and as that isn't cleared until termination, this should start as the
    // User Id kept in Shared Preferences.
    public static String getUserId() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Get User ID");

        // The in-memory id wins. Otherwise the stored id is used, and the result is null rather
        // than an empty string when neither holds one.
        if (!userID.isEmpty()) {
            return userID;
        } else {
            SharedPreferences userSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.user", Context.MODE_PRIVATE);
            String user_id = userSettings.getString("bbb.id", userID);
            if (user_id != null && !user_id.isEmpty()) {
                return user_id;
            }
        }

        return null;
    }

    // Request and prepare all mediation data
    public static void getMediationData(final String id, final String mediationParams, boolean autoClear) {
        // Without consent nothing is requested and no failure callback is sent.
        if (!hasDataConsent) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Cannot get mediation data because the user has not given data tracking consent");
            return;
        }

        if (placements == null) {
            return;
        }

        // autoClear empties placements first. Without it, a second call while placements are
        // loaded only logs a warning and fetches nothing.
        if (autoClear)
            clearMediationData();

        if (placements.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getMediationData");

            setUserId(id);

            // Stored only. The request body instead sends mediationParams after deviceParams, and
            // deviceParams begins with the same mv=3 pair.
            paramsFromGame = "mv=3&" + mediationParams;
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "paramsFromGame " + paramsFromGame);

            // Only an &-separated string is scanned, and only pairs that split into exactly two
            // parts. Example: 'platform=android&lang=en' sets platformName to 'android'. A lone
            // 'platform=android' with no '&' leaves it unchanged, and so does 'platform=a=b'.
            if (mediationParams.contains("&")) {
                String split[] = mediationParams.split("&");
                for (int i = 0; i < split.length; i++) {
                    if (split[i].contains("=")) {
                        String[] paramSplit = split[i].split("=");
                        if (paramSplit.length == 2) {
                            if (paramSplit[0].equals("platform")) {
                                platformName = paramSplit[1];
                            }
                        }
                    }
                }
            }


            if (platformName.equals("")) {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Platform name could not be parsed");
            }

            // AsyncTask instances must be created and executed on the UI thread, hence the post.
            // The thread-pool executor lets the request run beside other AsyncTasks instead of
            // queuing behind them.
            BBBAds.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new AsyncMediationDataGetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediationParams);
                }
            });
        } else {
            Log.w("BBBMediator", "Clear mediation data before downloading new stuff");
        }
    }

    public static void sendBrandedAdImpression(final String entity, final String timestamp) {
        // Both values are required; if either is null or empty, the call ends with a warning and
        // no request is sent.
        if (entity == null || entity.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Null or empty string found for entity");
            return;
        } else if (timestamp == null || timestamp.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Null or empty string found for timestamp");
            return;
        }

        // execute() uses AsyncTask's default serial executor, so impressions are sent one after
        // another.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new AsyncBrandedAdImpressionSender().execute(entity, timestamp);
            }
        });

    }

    private static void startLoadingIndicator() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "startLoadingIndicator");
        // Both fields being null means no spinner is showing. The check runs on the caller's
        // thread, before the posted runnable builds the views.
        if (loadingIndicator == null && indicatorLayout == null) {
            BBBAds.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Activity curActivity = BBBAds.getActivity();

                    indicatorLayout = new LinearLayout(curActivity);

                    loadingIndicator = new ProgressBar(curActivity);
                    // getIdentifier returns 0 when the app has no id resource of that name, which
                    // leaves the bar without a real id.
                    int progressBarId = BBBAds.getActivity().getResources().getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
                    loadingIndicator.setId(progressBarId);

                    LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    indicatorLayout.addView(loadingIndicator, indicatorLayoutParams);
                    indicatorLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL
                            | android.view.Gravity.CENTER_VERTICAL);

                    // The layout fills the content area and centres the bar, so the spinner sits
                    // in the middle of the screen on top of the existing content.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    curActivity.addContentView(indicatorLayout, layoutParams);
                }
            });
        }
    }

    private static void endLoadingIndicator() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "endLoadingIndicator");
        // Does nothing when no spinner is showing, so failure paths call it without checking
        // first. The removal is posted because views may only be changed on the UI thread.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                    ((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
                    loadingIndicator = null;
                    indicatorLayout = null;
                }
            }
        });
    }

    public static boolean isNewsFlashVideo(String placement) {
        Placement p = getPlacementFromString(placement);
        // Answers only for a loaded NewsFlash network; any other network, or none loaded, gives
        // false.
        if (p != null && p.loadedNetwork != null && p.loadedNetwork.name.equals("NewsFlash")) {
            return BBBNewsFlash.isNewsFlashVideo(p.loadedNetwork.placement_id);
        }

        return false;
    }

    // NewsFlash keeps its placements under the placement_id of the mediator placement's NewsFlash
    // network; a name with no NewsFlash network is taken as that id itself.
    private static String getNewsFlashPlacementId(String placementName) {
        Placement p = getPlacementFromString(placementName);
        if (p != null) {
            for (BBBNetwork n : p.networks) {
                if (n.name.equals("NewsFlash")) {
                    return n.placement_id;
                }
            }
        }
        return placementName;
    }

    public static String getNativePlacementJson(String placementName) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getNativePlacementJson: " + placementName);
        // NativeAdManager keys its native data by the NewsFlash placement id, not by the mediator
        // placement name.
        NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(getNewsFlashPlacementId(placementName));
        String json = "";
        // When the manager has no data, the NewsFlash adapter is asked directly with the mediator
        // name, and its answer is returned as it is, possibly empty.
        if (placementData == null) {
            json = BBBNewsFlash.getNativePlacementJson(placementName);
            if (json == "") {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "placementData is null: " + placementName);
            }
        } else {
            Placement currentPlacement = getPlacementFromString(placementName);
            // Data is handed out only while the placement has a loaded network, and handing it out
            // clears loadedNetwork. isPlacementLoaded then turns false, and after a load only the
            // first native getter to reach this branch returns data.
            if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
                json = placementData.getJsonRepresentation();
                currentPlacement.loadedNetwork = null;
            }
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "json: " + json);
        return json;
    }

    /**
     * Follows the same consume-once rule as the JSON getter but has no fallback: it returns null
     * when the manager has nothing or no network is loaded.
     */
    public static byte[] getNativeMainImgData(String placementName) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getNativeMainImgData: " + placementName);
        NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(getNewsFlashPlacementId(placementName));
        byte[] data = null;
        if (placementData == null) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "placementData is null: " + placementName);
        } else {
            Placement currentPlacement = getPlacementFromString(placementName);
            if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
                data = placementData.getMainImgData();
                currentPlacement.loadedNetwork = null;
            }
        }
        return data;
    }

    /**
     * Returns null in the same cases as getNativeMainImgData and clears loadedNetwork in the same
     * way.
     */
    public static byte[] getNativeIconImgData(String placementName) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getNativeIconImgData: " + placementName);
        NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(getNewsFlashPlacementId(placementName));
        byte[] data = null;
        if (placementData == null) {
            Log.w("BBBMediator", "placementData is null: " + placementName);
        } else {
            Placement currentPlacement = getPlacementFromString(placementName);
            if (currentPlacement != null && currentPlacement.loadedNetwork != null) {
                data = placementData.getIconImgData();
                currentPlacement.loadedNetwork = null;
            }
        }
        return data;
    }

    /**
     * These three methods only map the mediator name to the NewsFlash placement id and forward the
     * call; uniqueId is passed through unchanged.
     */
    public static void reportNativeAdImpression(int uniqueId, String placementName) {
        NativeAdManager.getInstance().reportNativeAdImpression(uniqueId, getNewsFlashPlacementId(placementName));
    }

    public static void reportNativeAdClick(int uniqueId, String placementName) {
        NativeAdManager.getInstance().reportNativeAdClick(uniqueId, getNewsFlashPlacementId(placementName));
    }

    public static void reportNativeAdDelete(int uniqueId, String placementName) {
        NativeAdManager.getInstance().reportNativeAdDelete(uniqueId, getNewsFlashPlacementId(placementName));
    }

    /**
     * Keys are the placement name followed by the pref name, so 'main' and 'Impressions' give
     * 'mainImpressions'. A missing value reads as 0.
     */
    private static int getIntPlacementPref(String adPref, String placementName) {
        if (placementSettings == null) {
            placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
        }

        return placementSettings.getInt(placementName + adPref, 0);
    }

    // Set a placement pref value
    private static void setIntPlacementPref(String adPref, String placementName, int adData) {
        if (placementSettings == null) {
            placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor edit = placementSettings.edit();
        edit.putInt(placementName + adPref, adData);
        edit.apply();
    }

    /**
     * Uses the same key scheme as the int prefs. A missing time reads as 0, so any window measured
     * from it already counts as over.
     */
    private static long getLongPlacementPref(String adPref, String placementName) {
        if (placementSettings == null) {
            placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
        }

        return placementSettings.getLong(placementName + adPref, 0);
    }

    // Set a placement pref value
    private static void setLongPlacementPref(String adPref, String placementName, long adData) {
        if (placementSettings == null) {
            placementSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.placementSettings", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor edit = placementSettings.edit();
        edit.putLong(placementName + adPref, adData);
        edit.apply();
    }

    // Resets the Impression count and capping time if the capping timer is expired based on either the cap start time
    // or current time
    // This should ONLY be called before checking isCapReached() and ONLY in the true circumstance (don't check the timer plus
    // check if the cap has been reached). This means that when the cap has successfully been reached this method has been
    // called already and will there will be no issues counting the impressions and checking for a reset
    private static boolean isCapTimerExpired(String placementString) {
        Placement p = getPlacementFromString(placementString);
        if (p != null) {
            // With no capping configured, the window counts as expired and nothing is written.
            if ((p.impressionCap <= 0) || (p.cappingInMs <= 0)) {
                return true;
            }

            boolean isExpired = true;
            // Check if the current time is less then the cap start time + cappingInMs and set isExpired accordingly
            if (System.currentTimeMillis() <= (getLongPlacementPref("CapStartTime", p.name) + p.cappingInMs)) {
                isExpired = false;
            }

            // An expired window starts a new one at the current time and zeroes the count, so the
            // next impressions count toward the new window.
            if (isExpired) {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Resetting cap timer for placement: " + p.name + " because it expired");
                setLongPlacementPref("CapStartTime", p.name, System.currentTimeMillis());
                setIntPlacementPref("Impressions", p.name, 0);
            }

            return isExpired;
        }

        // An unknown placement gives false here.
        return false;
    }

    private static boolean isCapReached(String placementString) {
        Placement p = getPlacementFromString(placementString);
        if (p != null) {
            // Check to see if there is a cap and reset if timer is expired
            if ((p.impressionCap <= 0) || (p.cappingInMs <= 0) || isCapTimerExpired(placementString)) return false;

            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Placement: " + p.name + ", Impression Cap: " + p.impressionCap + ", Current Impressions: " + getIntPlacementPref("Impressions", p.name));
            // Check if we have preformed the max number of impressions
            return (p.impressionCap <= getIntPlacementPref("Impressions", p.name));
        }

        // An unknown placement counts as capped here, unlike isCapTimerExpired and
        // isFrequencyTimerExpired, which return false for it.
        return true;
    }

    // Convenience method to check if the frequency timer associated with this placement is expired. If not, that is considered
    // the same as being capped.
    private static boolean isFrequencyTimerExpired(String placementString) {
        Placement p = getPlacementFromString(placementString);
        if (p != null) {
            boolean isExpired = true;
            // A frequency of zero or less means no limit, so the timer counts as expired.
            if (p.frequencyInMs > 0) {
                // Example: a 5-minute frequency (300,000 ms) after a dismissal at T blocks loads
                // up to and including T + 300,000. FrequencyStartTime is written only in
                // dismissed.
                if (System.currentTimeMillis() <= (getLongPlacementPref("FrequencyStartTime", p.name) + p.frequencyInMs)) {
                    isExpired = false;
                }
            }

            return isExpired;
        }

        return false;
    }

    // Clears all loaded networks, used to reset realtime data
    public static void clearMediationData() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "clearMediationData");

        // Assigns a fresh list instead of clearing the old one, so a loop already running over the
        // old list is not disturbed. Callbacks from the old networks then fail the timeCreated
        // check or find no placement.
        if (placements != null) placements = new ArrayList<>();

        if (BBBAdTest.isActive()) {
            BBBAdTest.DestroyUI();
        }
        // Test mode is switched on again only when a new response carries test_mode.
        BBBReporter.setIsTestUser(false);
    }

    public static void loadPlacement(String placement, String param) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "loadPlacement: " + placement + " with param: " + param);
        final Placement currentPlacement = getPlacementFromString(placement);
        // Stored before any check. loadFailed without a param falls back to it, and it is shared by
        // all placements, so a newer load on another placement replaces it.
        requestParams = param;

        // Each refusal path below ends the same way: hide the spinner, report the failure with a
        // mediation error code, reset the networks' tried flags and drop autoShow, so the next
        // load starts from the top of the list.
        if (!hasDataConsent) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Cannot load placement, no data consent was given.");
            endLoadingIndicator();
            BBBAds.adDidFailLoad(placement, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_NO_DATA_CONSENT).getCode()));

            if (currentPlacement != null) {
                resetLoadStatusOfNetworks(currentPlacement.networks);
                currentPlacement.autoShow = false;
            }

            if (BBBAdTest.isActive()) {
                BBBAdTest.allNetworksFailed("load");
            }

            return;
        }

        if (currentPlacement != null) {
            // One report per placement stays open across the retries of a load, so each failed
            // network is added to it as an attempt.
            if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placement)) {
                BBBReporter.getReporter("ClarkKent").createReport("load", placement);
            }

            // See if the capping restriction has been reached or time restriction still applies
            if (!isCapReached(currentPlacement.name)) {
                // Then check the frequency timer
                if (isFrequencyTimerExpired(currentPlacement.name)) {
                    final BBBNetwork curNetwork = getNextNetwork(currentPlacement.networks, currentPlacement.rankType);
                    // A running timer means a network is still loading for this placement, so the
                    // new request is dropped without a failure callback. The param stored above
                    // has still replaced requestParams.
                    if (currentPlacement.isTimerActive()) {
                        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "placement is already loading");
                        return;
                    } else if (curNetwork != null) {
                        // Both steps run on the UI thread. Starting the timer first means a
                        // network that reports failure straight from load finds a timer to cancel,
                        // so its retry is not refused as already loading.
                        BBBAds.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentPlacement.startLoadTimer(curNetwork, param);
                                curNetwork.load(param);
                            }
                        });
                    } else {//all_networks_failed
                        endLoadingIndicator();
                        BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, "BBBMediator", "all_networks_failed");
                        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_ALL_NETWORKS_FAILED);
                        BBBAds.adDidFailLoad(placement, "", Integer.toString(event.getCode()));

                        BBBReporter.getReporter("ClarkKent").finalizeReport(placement, event);
                        resetLoadStatusOfNetworks(currentPlacement.networks);
                        currentPlacement.autoShow = false;
                        if (BBBAdTest.isActive()) {
                            BBBAdTest.allNetworksFailed("load");
                        }
                    }
                } else {// frequency_cap_reached
                    endLoadingIndicator();
                    BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "frequency_cap_reached");
                    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_FREQUENCY_CAP_MAX);
                    event.addData("reason", "Frequency Cap Reached");
                    BBBAds.adDidFailLoad(placement, "", Integer.toString(event.getCode()));

                    BBBReporter.getReporter("ClarkKent").finalizeReport(placement, event);
                    resetLoadStatusOfNetworks(currentPlacement.networks);
                    currentPlacement.autoShow = false;
                    if (BBBAdTest.isActive()) {
                        BBBAdTest.allNetworksFailed("load");
                    }
                }
            } else {// view_cap_reached
                endLoadingIndicator();
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "view_cap_reached");
                BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_IMPRESSION_CAP_MAX);
                event.addData("reason", "View Cap Reached");
                BBBAds.adDidFailLoad(placement, "", Integer.toString(event.getCode()));

                BBBReporter.getReporter("ClarkKent").finalizeReport(placement, event);
                resetLoadStatusOfNetworks(currentPlacement.networks);
                currentPlacement.autoShow = false;
                if (BBBAdTest.isActive()) {
                    BBBAdTest.allNetworksFailed("load");
                }
            }
        } else {// placement_not_found
            // For an unknown name only the failure callback is sent; no report is made and the
            // spinner is not touched.
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "placement_not_found");
            BBBAds.adDidFailLoad(placement, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
        }
    }

    public static void showPlacement(String placement, String param, boolean requirePreload, boolean requireLoadingIndicator) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "showPlacement: " + placement + " with param: " + param + " require preload? " + requirePreload + " requireLoadingIndicator? " + requireLoadingIndicator);
        Placement currentPlacement = getPlacementFromString(placement);
        if (currentPlacement != null) {
            // A preloaded ad is shown at once and handed out only once. loadedNetwork is cleared
            // right after the show is posted, so isPlacementLoaded is false while the ad is on
            // screen.
            if (currentPlacement.loadedNetwork != null) {
                if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placement)) {
                    BBBReporter.getReporter("ClarkKent").createReport("show", placement);
                }

                endLoadingIndicator();
                final BBBNetwork networkToShow = currentPlacement.loadedNetwork;
                BBBAds.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // param comes from the show call; the automatic show from loadSucceeded
                        // passes an empty string.
                        networkToShow.show(param);
                    }
                });
                currentPlacement.loadedNetwork = null;

                currentPlacement.autoShow = false;
            } else {
                // With requirePreload true and nothing loaded, the show fails. With it false, the
                // show becomes a load with autoShow set, and loadSucceeded shows the ad once it
                // arrives.
                if (requirePreload) {
                    if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placement)) {
                        BBBReporter.getReporter("ClarkKent").createReport("show", placement);
                    }

                    //No preloaded placement to show
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "placement to show has no preloaded ad");
                    BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_WITHOUT_LOAD);
                    BBBAds.adDidFailShow(placement, "", Integer.toString(event.getCode()));

                    BBBReporter.getReporter("ClarkKent").finalizeReport(placement, event);
                } else {
                    if (requireLoadingIndicator) {
                        startLoadingIndicator();
                    }
                    currentPlacement.autoShow = true;
                    loadPlacement(placement, param);
                }
            }
        } else {
            // An unknown placement fails the show without creating a report.
            BBBAds.adDidFailShow(placement, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "placement_not_found");
        }
    }

    public static boolean isPlacementLoaded(String placement) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "isPlacementLoaded");
        Placement currentPlacement = getPlacementFromString(placement);
        if ((currentPlacement != null) && (currentPlacement.loadedNetwork != null)) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Placement Is Loaded");
            return true;
        }

        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Placement is NOT loaded");
        return false;
    }

    /**
     * Returns an empty string whenever a value is unknown or not configured. Example: with
     * frequencyInMs 300,000 and a stored start time of 1,000, total_frequency_ms gives '300000'
     * and end_frequency_ms gives '301000'.
     */
    public static String getPlacementParameter(String placement, String keyParam) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getPlacementParameter: " + keyParam + " from placement: " + placement);

        Placement p = getPlacementFromString(placement);
        if (p != null) {
            switch (keyParam) {
                case "loaded_network":
                    return (p.loadedNetwork != null) ? p.loadedNetwork.name : "";

                case "total_frequency_ms":
                    return (p.frequencyInMs != 0) ? Long.toString(p.frequencyInMs) : "";

                case "end_frequency_ms":
                    return (p.frequencyInMs != 0) ? Long.toString(getLongPlacementPref("FrequencyStartTime", p.name) + p.frequencyInMs) : "";

                case "total_capping_ms":
                    return (p.cappingInMs != 0) ? Long.toString(p.cappingInMs) : "";

                case "end_capping_ms":
                    return (p.cappingInMs != 0) ? Long.toString(getLongPlacementPref("CapStartTime", p.name) + p.cappingInMs) : "";

                // Both impression values are gated on the capping window, not on the cap itself.
                // Parsing sets the two together, so either both are zero or both are set.
                case "impression_cap":
                    return (p.cappingInMs != 0) ? Long.toString(p.impressionCap) : "";

                case "impression_count":
                    return (p.cappingInMs != 0) ? Integer.toString(getIntPlacementPref("Impressions", p.name)) : "";

                // Any other key is looked up in the placement's own params, and an unknown key
                // gives the empty string.
                default:
                    // Check if a param with the same name is configured for the pacement
                    if (p.params != null && p.params.containsKey(keyParam))
                        return p.params.get(keyParam);
            }
        }

        return "";
    }

    /**
     * True when the cap is reached or the frequency gap has not passed; an unknown placement gives
     * false. Both checks run twice, once for the log, and the cap check may reset an expired
     * window.
     */
    public static boolean isPlacementLimitReached(String placement) {
        Placement currentPlacement = getPlacementFromString(placement);
        boolean isLimitReached = false;
        if (currentPlacement != null) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "isPlacementLimitReached?: " + currentPlacement.name + ", isCapReached: " + isCapReached(currentPlacement.name) + " isFrequencyTimerExpired: " + isFrequencyTimerExpired(currentPlacement.name));
            isLimitReached = (isCapReached(currentPlacement.name) || !isFrequencyTimerExpired(currentPlacement.name));
        }

        return isLimitReached;
    }

    public static boolean hasPlacement(String placement) {
        Placement currentPlacement = getPlacementFromString(placement);
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "hasPlacement?: " + (currentPlacement != null));
        return (currentPlacement != null);
    }

    public static void completeAction(String network, String action) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Complete Action for network: " + network + " and action: " + action);
        try {
            Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + network);
            Method mtd = ntw.getMethod("completeAction", String.class);
            // The method must be a static completeAction(String) on the class named
            // "com.dradavex.ads.BBB" + network; the receiver is ignored for a static method.
            // Every failure is logged and swallowed.
            mtd.invoke(ntw, action);
        } catch (Exception e) {
            Log.e("BBBMediator", "failed to complete action: " + action);
        }
    }

    // Protected Methods
    static protected void loadFailed(BBBNetwork n, BBBNetworkEvent event) {
        // Uses the shared requestParams, which holds the param of the most recent loadPlacement on
        // any placement.
        loadFailed(n, event, requestParams);
    }

    /**
     * Called by networks, and by TimeoutTask from the timer thread. A failure from the current
     * parse marks the network as tried and calls loadPlacement again, which picks the next untried
     * network. When none is left, loadPlacement sends the all-networks-failed callback.
     * loadAttempted stops one network from being retried twice in the same round.
     */
    static protected void loadFailed(BBBNetwork n, BBBNetworkEvent event, String param) {
        String loadParameter = param;

        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_FAILED);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "loadFailed network(" + n.name + ") placement(" + n.placement + ") event(" + event.toString() + ") eventData(" + event.getData().toString() + ")");
        Placement p = getPlacementFromString(n.placement);
        // timeCreated ties the network to the parse that built it. A network from an older or
        // cleared list fails this test, and its callback is only logged.
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadFailed(n.name);
            }
            // A network that already failed (its own failure after its timeout) leaves the timer
            // alone: it belongs to the network that loads since.
            if (!n.loadAttempted)
                p.cancelLoadTimer();
            // With no open report, the failure is recorded as a finished latency report and no
            // next network is tried.
            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement)) {
                // Latency is the time in milliseconds from the network's latencyTime to now.
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.placement_id, n.name, event);
                if (n.loadAttempted == false) {
                    // An empty param from the network falls back to the latest load param.
                    if (param == null || param.isEmpty())
                        loadParameter = requestParams;

                    // Only load the next placement option if we haven't tried this network yet, will be set false until all networks failed to load
                    n.loadAttempted = true;
                    loadPlacement(n.placement, loadParameter);
                }
            } else {
                BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);
            }
        } else {
            endLoadingIndicator();
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadFailed(n.name + " (late callback)");
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") load failed but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    static protected void loadSucceeded(BBBNetwork n) {
        loadSucceeded(n, null);
    }

    /**
     * Only the first network to succeed becomes loadedNetwork. A later success for the same
     * placement while one is loaded is only recorded as an attempt. Resetting the tried flags lets
     * the next load start again from the top network.
     */
    static protected void loadSucceeded(BBBNetwork n, BBBNetworkEvent event) {
        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "loadSucceeded network(" + n.name + ") placement(" + n.placement + ")");
        Placement p = getPlacementFromString(n.placement);
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadSucceeded(n.name, p.name);
            }
            // Cancelled for any current network, so the timeout cannot later report a failure for
            // a load that has already finished.
            p.cancelLoadTimer();
            if (p.loadedNetwork == null) {
                p.loadedNetwork = n;
                resetLoadStatusOfNetworks(p.networks);
                BBBAds.adDidLoad(n.placement, event.getAdapterNetwork(n.name));
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);

                // The flag is cleared before the show, so it covers only this one load.
                if (p.autoShow) {
                    p.autoShow = false;
                    showPlacement(p.name, "", false, false);
                }
            } else {
                if (BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement)) {
                    event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                    BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.placement_id, n.name, event);
                } else {
                    BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
                    event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                    BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);
                }
            }
        } else {
            if (BBBAdTest.isActive()) {
                // The placement may no longer exist, so use the name the network was created with
                BBBAdTest.loadSucceeded(n.name + " (late callback)", n.placement);
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") load succeeded but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    static protected void showFailed(BBBNetwork n, BBBNetworkEvent event) {
        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_SHOW_FAILED);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "showFailed network(" + n.name + ") placement(" + n.placement + ") event(" + event.toString() + ") eventData(" + event.getData().toString() + ")");

        // The spinner is hidden before the placement check, so it goes away even for a late
        // callback.
        endLoadingIndicator();

        Placement p = getPlacementFromString(n.placement);
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showFailed(n.name);
            }
            // The reported code is the first three letters of the network name in upper case
            // followed by the event code: name 'Sample' with code 7 gives 'SAM7'. A name shorter
            // than three characters makes substring throw.
            String prefix = n.name.substring(0, 3).toUpperCase();
            String code = Integer.toString(event.getCode());
            BBBAds.adDidFailShow(n.placement, event.getAdapterNetwork(n.name), (prefix + code));
            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement)) {
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.placement_id, n.name, event);
                // With an open report, the attempt is added and the report closed in two steps;
                // without one, a new latency report is opened and finalized at once.
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement);
            } else {
                BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);
            }
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showFailed(n.name + " (late callback)");
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") show failed but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    static protected void showSucceeded(BBBNetwork n) {
        showSucceeded(n, null);
    }

    static protected void showSucceeded(BBBNetwork n, BBBNetworkEvent event) {
        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "showSucceeded network(" + n.name + ") placement(" + n.placement + ")");
        Placement p = getPlacementFromString(n.placement);
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showSucceeded(n.name);
            }
            BBBAds.adDidShow(n.placement, event.getAdapterNetwork(n.name));

            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement)) {
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);
            } else {
                BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
                event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);
            }

            // ua_imp counts shows per placement in preferences. Example: a limit of 3 sends the
            // metric event 'main_ua_imp_3' on the third show. Later shows keep counting, up to
            // Integer.MAX_VALUE, without sending it again. A non-numeric limit makes
            // Integer.valueOf throw NumberFormatException.
            String key = "ua_imp";
            if (p.params.containsKey(key)) {
                int limit = Integer.valueOf(p.params.get(key));
                if (limit > 0) {
                    int value = getIntPlacementPref(key, p.name);
                    BBBLogger.log(NewsFlash.LOGLEVEL_ALL, "BBBMediator", "check ua_imp value(" + value + ") placement(" + p.name + ")");
                    if (value < Integer.MAX_VALUE) {
                        setIntPlacementPref(key, p.name, value + 1);
                        if ((value + 1) == limit) {
                            BBBLogger.log(NewsFlash.LOGLEVEL_ALL, "BBBMediator", "send ua_imp event");
                            String metricEvent = p.name + "_" + key + "_" + limit;
                            BBBAds.sendMetricEvent(metricEvent);
                        }
                    }
                }
            }
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showSucceeded(n.name + " (late callback)");
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") show succeeded but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    // this is a sink for when ads are dismissed.
    static protected void dismissed(BBBNetwork n, BBBNetworkEvent event) {
        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_DISMISS);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "dismissed network(" + n.name + ") placement(" + n.placement + ")");
        Placement p = getPlacementFromString(n.placement);
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adDismissed(n.name);
            }

            // Only need to increase count and set new time if there is capping info provided. Since we know this placement,
            // can check the placement specific settings directly.
            if (p.impressionCap > 0 && p.cappingInMs > 0) {
                int newImpressionCount = getIntPlacementPref("Impressions", p.name) + 1;
                setIntPlacementPref("Impressions", p.name, newImpressionCount);
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "New impression count for placement " + p.name + " is: " + newImpressionCount);
            }

            // Check if the frequency timer is expired and if so reset the actual timer. If the timer had not expired,
            // there is no harm in resetting the time to the same thing.
            if (isFrequencyTimerExpired(p.name)) {
                if (p.frequencyInMs > 0) { //Don't want the log to sound like everything is expired when there is not frequency at all.
                    BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Resetting frequency timer for placement: " + p.name + " because it is expired");
                }
                // Setting the start here rather than on show means the frequency gap is measured
                // from when the ad was closed.
                setLongPlacementPref("FrequencyStartTime", p.name, System.currentTimeMillis());
            }

            // Optionally pass on the basic placement id if available to help uniquely identify SDK placements for reporting
            // and UA tracking.
            if (event != null) {
                // The network's own placement_id parameter is attached to the dismiss report only
                // when it is not empty.
                String placement_id = n.getNetworkParameter("placement_id");
                if (!placement_id.isEmpty())
                    event.addData("placement_id", placement_id);
            }

            // Each dismissal gets its own report, opened and finalized at once, separate from the
            // load or show report.
            BBBReporter.getReporter("ClarkKent").createReport("dismiss", n.placement);
            BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);

            BBBAds.adDidDismiss(n.placement, n.name);
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adDismissed(n.name + " (late callback)");
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") dismissed but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    static protected void adClicked(BBBNetwork n, String additionalData) {
        adClicked(n, additionalData, null);
    }

    /**
     * A click is reported as a one-shot report, followed by the game callback with any extra data
     * the network passed.
     */
    static protected void adClicked(BBBNetwork n, String additionalData, BBBNetworkEvent event) {
        if (event == null) {
            event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CLICK);
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "adClicked network(" + n.name + ") placement(" + n.placement + ")");
        Placement p = getPlacementFromString(n.placement);
        if (p != null && p.timeCreated == n.timeCreated) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adWasClicked(n.name);
            }
            BBBReporter.getReporter("ClarkKent").createReport("clicked", n.placement);
            BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.placement_id, n.name, event);

            BBBAds.adWasClicked(n.placement, n.name, additionalData);
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adWasClicked(n.name + " (late callback)");
            }
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "network(" + n.name + ") clicked but placement(" + n.placement + ") is old and no longer exists");
        }
    }

    // Public Activity Calls
    static public void onCreate() {
        // Listeners are cleared first, so a replay from checkFirstSessionAfterConsent starts from
        // an empty set.
        BBBEventBroadcaster.getInstance().clearEventListeners();

        checkForDataConsent();
        checkIfChildDirected();

        // The stored log level is read on every onCreate but applied only with consent; the
        // default is LOGLEVEL_ERROR.
        int logLevel = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.loggerlevel", Context.MODE_PRIVATE).getInt("bbb.loggerlevel", NewsFlash.LOGLEVEL_ERROR);
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "onCreate: has data consent: " + hasDataConsent);
        // Sets up the basics we need from networks to get going, Data Tracking related.
        if (hasDataConsent) {

            BBBLogger.setLevel(logLevel);
            BBBReporter.onCreate();
            BBBReporter.getReporter("ClarkKent").setType("ad_report");
            BBBReporter.getReporter("ClarkKent").setKey("ad_data");
            BBBDeepLink.onCreate();
            // The cached response supplies the network list that addNetworkEventListeners reads,
            // so listeners exist before any fresh response arrives.
            if (networkString == null || networkString.isEmpty())
                networkString = getNetworkString();
            // Passes the flag that checkIfChildDirected just read to the broadcaster on each
            // onCreate with consent.
            if (isChildDirected)
                BBBEventBroadcaster.getInstance().setChildDirected();

            addNetworkEventListeners();
            BBBEventBroadcaster.getInstance().onCreate();
        }
    }

    static public void onStart() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onStart");
        // onStart, onResume and onPause only forward to the broadcaster and make no consent check.
        // onStop also calls BBBReporter.onStop, and onDestroy also calls BBBDeepLink.onDestroy.
        BBBEventBroadcaster.getInstance().onStart();
    }

    static public void onResume() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onResume");
        BBBEventBroadcaster.getInstance().onResume();
    }

    static public void onPause() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onPause");
        BBBEventBroadcaster.getInstance().onPause();
    }

    static public void onStop() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onStop");
        BBBReporter.onStop();
        BBBEventBroadcaster.getInstance().onStop();
    }

    static public void onDestroy() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onDestroy");
        BBBDeepLink.onDestroy();
        BBBEventBroadcaster.getInstance().onDestroy();
    }

    static public boolean onBackPressed() {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "onBackPressed");

        // Asks each network named in the response, in order, whether it handles the back press,
        // and the first true stops the loop. A network with no static onBackPressed, or one that
        // returns null, is logged and skipped.
        JSONArray networks = getNetworksArray();
        for (int x = 0; x < networks.length(); x++) {
            try {
                JSONObject network = networks.getJSONObject(x);
                Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + network.getString("name"));
                Method mtd = ntw.getMethod("onBackPressed");
                Object retVal = mtd.invoke(ntw);
                if ((Boolean) retVal == true) return true;
            } catch (Exception e) {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "failed calling onBackPressed for reason" + e);
            }
        }
        return false;
    }

    static public void onReceive(Context context, Intent intent) {
        try {
            // Forwards the broadcast to each network's static onReceive(Context, Intent). One
            // failing network does not stop the rest, but a malformed network entry ends the loop
            // through the outer catch.
            JSONArray networks = getNetworksArray();
            for (int x = 0; x < networks.length(); x++) {
                JSONObject network = networks.getJSONObject(x);
                try {
                    Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + network.getString("name"));
                    Method mtd = ntw.getMethod("onReceive", Context.class, Intent.class);
                    mtd.invoke(ntw, context, intent);
                } catch (Exception e) {
                    BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "failed calling onReceive for class: " + network.getString("name"));
                }
            }
        } catch (Exception e) {
            Log.d("BBBMediator", "failed calling onReceive for json error: " + e);
        }

    }

    // Private Methods
    private static void addNetworkEventListeners() {
        // The network event listeners shouldn't be able to be used unless data consent is given.
        if (!hasDataConsent) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Cannot add network event listeners - no data consent");
            return;
        }

        // A new instance of each network class is created only to register its listener; it is not
        // kept or added to any placement.
        try {
            JSONArray networks = getNetworksArray();
            for (int x = 0; x < networks.length(); x++) {
                JSONObject network = new JSONObject();
                try {
                    network = networks.getJSONObject(x);
                    BBBNetwork n = (BBBNetwork) Class.forName("com.dradavex.ads.BBB" + network.getString("name")).newInstance();
                    n.registerEventListener();
                } catch (Exception e) {
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "failed to add event listener for network: " + network.getString("name") + " for reason: " + e.toString());
                }
            }
        } catch (Exception e) {
            Log.w("BBBMediator", "failed to add event listeners for reason: " + e);
        }
    }

    // This will return the next network
    private static BBBNetwork getNextNetwork(List<BBBNetwork> networks, String rankType) {
        // Returns null when every network was tried, when the list is empty, or when rankType is
        // neither 'percent' nor 'priority' (case ignored). loadPlacement treats null as all
        // networks failed.
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "getNextNetwork");

        if (rankType.equalsIgnoreCase("percent")) {
            BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "RankType is percentage");
            // Weighted random pick among the untried networks. Example: untried ranks 50, 30 and
            // 20 give a total of 100, and a draw of 65 misses [0,50) but falls in [50,80), so the
            // second network is chosen. A total of 0 finds no match and gives null.
            int totalRank = 0;

            for (BBBNetwork n : networks) {
                if (!n.loadAttempted)
                    totalRank += n.rank;
            }

            int cumulativeRank = 0;
            int rngNetwork = (int) (Math.random() * totalRank);
            for (BBBNetwork network : networks) {
                if (!network.loadAttempted) {
                    if (rngNetwork >= cumulativeRank && rngNetwork < network.rank + cumulativeRank) {
                        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getNextNetwork returning: " + network.name);
                        return network;
                    }
                    cumulativeRank += network.rank;
                }
            }
        } else if (rankType.equalsIgnoreCase("priority")) {
            BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "RankType is priority");
            // list is sorted already, choose the first one that has not been attempted
            for (int x = 0; x < networks.size(); x++) {
                if (!networks.get(x).loadAttempted) {
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getNextNetwork: " + networks.get(x).name);
                    return networks.get(x);
                }
            }
        }
        return null;
    }

    private static Placement getPlacementFromString(String placementName) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "getPlacementFromString: " + placementName);
        // Matches names ignoring case and returns the first match, or null when there is none.
        for (Placement placement : placements) {
            if (placement.name.equalsIgnoreCase(placementName)) {
                BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "found placement: " + placementName);
                return placement;
            }
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Placement not found. Returning Null ");
        return null;
    }

    // Convert the value and unit to a single ms value
    private static long getValueInMs(int value, String unit) {
        // Every unit starts as minutes and is scaled up from there. Example: value 2 with unit
        // 'hour' gives 2 × 60 × 1000 = 120,000, then × 60 = 7,200,000 ms. An unknown unit stays in
        // minutes, and zero, negative or null input gives 0.
        long ms = 0;

        // If 0 we won't get in here, also validate the unit is not null
        if (value > 0 && unit != null) {
            ms = (value * 60) * 1000;

            // Now apply the multiplier based on unit, 'minute' doesn't need one.
            switch (unit) {
                case "hour":
                    ms = ms * 60;
                    break;

                case "day":
                    ms = ((ms * 60) * 24);
                    break;

                case "week":
                    ms = (((ms * 60) * 24) * 7);
                    break;
            }
        }
        return ms;
    }

    /**
     * Clears the tried flag on every network of a placement, which ends one round of attempts.
     */
    private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "resetLoadStatusOfNetworks");

        for (BBBNetwork network : networks) {
            network.loadAttempted = false;
        }
    }

    /**
     * Builds the placements in a list of its own and sets placements to it once all are parsed;
     * getMediationData only fetches when the list is empty. Required keys are uaid, mediationid,
     * mediation, and for each placement "placement", "type", "networks" with "name" and "rank". A
     * missing required key throws JSONException, which drops the whole list and returns false.
     */
    private static boolean loadPlacementsFromJSON(String jsonData) {
        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "loadPlacementsFromJSON");

        if (jsonData == null || jsonData.isEmpty()) {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "loadMediation: null or empty jsonData");
            return false;
        }

        BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "loadPlacementsFromJSON: " + jsonData);
        // This runs even if the JSON later fails to parse.
        checkFirstSessionAfterConsent();

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            if (jsonObj != null) {
                uaID = jsonObj.getString("uaid");
                mediationID = jsonObj.getString("mediationid");
                JSONArray mediation = jsonObj.getJSONArray("mediation");
                // One timestamp is shared by every placement and network of this parse, and it is
                // the timeCreated that the callbacks compare.
                long currentTime = System.currentTimeMillis();
                List<Placement> parsed = new ArrayList<>();

                for (int x = 0; x < mediation.length(); x++) {
                    JSONObject placement = mediation.getJSONObject(x);
                    Placement p = new Placement();
                    p.name = placement.getString("placement");
                    p.rankType = placement.getString("type");
                    p.loadedNetwork = null;
                    p.autoShow = false;
                    p.networks = new ArrayList<>();
                    p.timeCreated = currentTime;
                    p.timeoutValue = -1;
                    // default value is 0 mean set no limit on serving auds based on time period.
                    p.frequencyInMs = 0;
                    p.cappingInMs = 0;
                    p.impressionCap = 0;
                    p.loadTimeoutTimer = null;
                    HashMap<String, String> plcParams = new HashMap<>();

                    // Placement params are optional
                    if (placement.has("params")) {
                        JSONObject paramsJSON = placement.getJSONObject("params");
                        Iterator<?> keys = paramsJSON.keys();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = paramsJSON.getString(key);
                            plcParams.put(key, value);
                        }
                    }

                    p.params = plcParams;

                    if (plcParams != null) {
                        try {
                            if (plcParams.containsKey("timeout")) {
                                BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "Timout settings exist: " + plcParams.get("timeout") + " for placement: " + p.name);
                                // A non-numeric timeout is swallowed by the empty catch, and the
                                // placement keeps -1.
                                p.timeoutValue = Long.valueOf(plcParams.get("timeout")).longValue();
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Check that both possible keys in the frequency are not null and available
                    if (!placement.isNull("frequency")) {
                        JSONArray frequencyArray = placement.getJSONArray("frequency");
                        // Only the first object of the frequency array is read, and it needs both
                        // value and unit. Example: value 5 with unit 'minute' gives 300,000 ms. A
                        // missing frequency key counts as null and leaves 0.
                        if (frequencyArray.length() > 0 && !frequencyArray.isNull(0) && frequencyArray.getJSONObject(0).length() > 0) {
                            JSONObject frequencyObj = frequencyArray.getJSONObject(0);
                            if (!frequencyObj.isNull("value") && !frequencyObj.isNull("unit")) {
                                int frequencyValue = frequencyObj.optInt("value");
                                String frequencyUnit = frequencyObj.getString("unit");

                                if (frequencyValue > 0) {
                                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Frequency settings exist for placement: " + p.name);
                                    p.frequencyInMs = getValueInMs(frequencyValue, frequencyUnit);
                                } else {
                                    p.frequencyInMs = 0;
                                }
                            }
                        } else {
                            p.frequencyInMs = 0;
                        }
                    }

                    // Check that both possible keys in the capping are not null and available
                    if (!placement.isNull("capping")) {
                        JSONArray cappingArray = placement.getJSONArray("capping");
                        if (cappingArray.length() > 0 && !cappingArray.isNull(0) && cappingArray.getJSONObject(0).length() > 0) {
                            JSONObject cappingObj = cappingArray.getJSONObject(0);
                            if (!cappingObj.isNull("value") && !cappingObj.isNull("unit")) {
                                // The capping value is the impression count, and the window is one
                                // unit. Example: value 3 with unit 'day' allows 3 impressions per
                                // 86,400,000 ms.
                                p.impressionCap = cappingObj.optInt("value");
                                String cappingUnit = cappingObj.getString("unit");
                                if (p.impressionCap > 0) {
                                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Capping settings exist for placement: " + p.name);
                                    p.cappingInMs = getValueInMs(1, cappingUnit);
                                    // Setup the timer and verify that the capping may still be valid
                                    isCapTimerExpired(p.name);
                                } else {
                                    p.impressionCap = 0;
                                    p.cappingInMs = 0;
                                }
                            }
                        }
                    }

                    // networks is required; a placement without it throws JSONException and the
                    // whole parse fails.
                    JSONArray networks = placement.getJSONArray("networks");

                    for (int y = 0; y < networks.length(); y++) {
                        JSONObject network = networks.getJSONObject(y);
                        String networkName = network.getString("name");
                        int networkRank = network.getInt("rank");
                        // The type defaults to interstitial and is passed on in upper case.
                        String networkType = network.optString("type", "interstitial");
                        HashMap<String, String> params = new HashMap<>();

                        if (network.has("params")) {
                            JSONObject paramsJSON = network.getJSONObject("params");
                            Iterator<?> keys = paramsJSON.keys();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = paramsJSON.getString(key);
                                params.put(key, value);
                            }
                        }

                        try {
                            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Attempting to initialize new network: " + networkName);

                            // Network classes are found by name with the prefix
                            // "com.dradavex.ads.BBB" and need a public no-argument
                            // constructor. A network that fails to load is skipped; the rest of
                            // the placement is kept.
                            BBBNetwork n = (BBBNetwork) Class.forName("com.dradavex.ads.BBB" + networkName).newInstance();
                            BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "Network parameters: placement: " + p.name + " rank: " + networkRank + " user ID: " + userID + " type: " + networkType.toUpperCase());

                            if (n != null) {
                                // currentTime here matches p.timeCreated, and the callbacks
                                // compare it with the network's timeCreated. userID is the id
                                // known at parse time.
                                n.init(networkName, p.name, p.timeoutValue, currentTime, networkRank, userID, networkType.toUpperCase(), params);
                                p.networks.add(n);
                            } else {
                                Log.e("BBBMediator", "Network Object was null and could not be initialized: " + networkName);
                            }
                        } catch (Exception e) {
                            Log.e("BBBMediator", "Network: " + networkName + " failed to initialize, " + e.toString());
                        }
                    }
                    // Sorting uses BBBNetwork's natural order, which the priority rank type
                    // depends on.
                    Collections.sort(p.networks);
                    parsed.add(p);
                }
                // The finished list replaces the old one in a single write.
                placements = parsed;
                // pass the consent and Child Directed info to Event Broadcaster on the UI thread,
                // after the onCreate that checkFirstSessionAfterConsent posted registers the listeners
                BBBAds.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BBBEventBroadcaster.getInstance().setUserId(userID);
                        BBBEventBroadcaster.getInstance().grantDataConsent();
                        if (isChildDirected)
                            BBBEventBroadcaster.getInstance().setChildDirected();
                    }
                });

                return true;
            } else {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "loadMediation: null jsonObj");
                return false;
            }
        } catch (JSONException e) {
            BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, "BBBMediator", "malformed JSON data in mediation: " + e.toString());
            // Nothing was set, so the cached-data retry in AsyncMediationDataGetter still starts
            // from the empty list.
            return false;
        }

    }

    /**
     * Gathers each placement's name and its network names, in list order, for the test overlay.
     */
    private static List<BBBAdTest.TestPlacementInfo> getTestPlacements() {
        List<BBBAdTest.TestPlacementInfo> testPlacements = new ArrayList<>();

        for (int i = 0; i < placements.size(); i++) {
            ArrayList<String> networkNames = new ArrayList<>();

            for (int k = 0; k < placements.get(i).networks.size(); k++) {
                networkNames.add(placements.get(i).networks.get(k).name);
            }

            testPlacements.add(new BBBAdTest.TestPlacementInfo(placements.get(i).name, networkNames));
        }

        return testPlacements;
    }

    // Return the local string
    public static String getNetworkString() {
        // Fills networkString from the cache the first time it is empty, and returns an empty
        // string when neither holds a response.
        if (networkString.equals("")) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Network string == null, getting string from cache");
            networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
        }

        if (!networkString.equals("")) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Returning Network String");
            return networkString;
        }
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Could not get a Network String");
        return "";
    }

    // This returns an array from whatever network string we currently have.
    public static JSONArray getNetworksArray() {
        // Expects the response to hold networkkeys.networks. Any missing key or bad JSON gives an
        // empty array, so callers loop zero times.
        try {
            if (networkString.equals(""))
                networkString = getNetworkString();

            // Return the array contained in the object, could be empty.
            return new JSONObject(networkString).getJSONObject("networkkeys").getJSONArray("networks");
        } catch (Exception e) {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "failed getting the Network array with error: " + e);
            return new JSONArray();
        }
    }

    /**
     * Sends one GET for a branded impression. The params are the entity and then the timestamp,
     * and only the response status is logged; the body is not read.
     */
    private static class AsyncBrandedAdImpressionSender extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection connection = null;

            try {
                // The entity is placed into the query unencoded, followed by a fixed size and the
                // timestamp as c.
                String parameters = params[0] + "&sz=1x1&c=" + params[1];

                // A system property can replace the default server base.
                String url = System.getProperty("dradavex.server", "https://pubads.g.doubleclick.net") + "/gampad/ad?iu=/718/pixeltester/" + parameters;
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Sending branded ad impression to: "+url);
                connection = (HttpURLConnection) new URL(url).openConnection();

                // setFollowRedirects is a static setting that applies to every HttpURLConnection
                // in the process. HttpURLConnection does not follow a redirect to a different
                // protocol, so one 301 or 302 is followed by hand below.
                HttpURLConnection.setFollowRedirects(true);

                connection.setRequestMethod("GET");

                // getResponseCode sends the request, and the Location target is then opened as a
                // fresh GET.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    String newURL = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(newURL).openConnection();
                    connection.setRequestMethod("GET");
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Redirecting to: "+newURL);
                }

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("BBBMediator", "Response Code: " + connection.getResponseCode());
                    Log.e("BBBMediator", "Response Message: " + connection.getResponseMessage());
                }
            } catch (Exception e) {
                Log.e("BBBMediator", "Something happened when trying to get the ad URL: " + e.toString() + " stack: ", e);
            }

            // Runs after both success and failure.
            if (connection != null) {
                connection.disconnect();
            }

            return null;
        }
    }

    // Downloads the mediation data, falling back to the cached copy when the request or its data fails
    private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
        /**
         * A response that parses is used and cached. A response that does not parse, or any
         * exception while sending or reading, falls back to the cached response. mediationFailed
         * is called only when that also fails.
         */
        @Override
        protected Void doInBackground(String... params) {
            //Build parameters string for request
            // DeviceDataGrabber reads its context from NewsFlash, which is not initialised yet.
            NewsFlash.getInstance().resetActivity(BBBAds.getActivity(), false);
            // Parameters are form-style key=value pairs joined by '&' and sent unencoded.
            deviceParams = "";
            deviceParams = deviceParams.concat("mv=3");
            deviceParams = deviceParams.concat("&androidID=" + DeviceDataGrabber.getAndroidID());
            deviceParams = deviceParams.concat("&androidAdID=" + DeviceDataGrabber.getAndroidAdvertisingID());
            deviceParams = deviceParams.concat("&gameVersion=" + DeviceDataGrabber.getGameVersionName());
            deviceParams = deviceParams.concat("&versionCode=" + DeviceDataGrabber.getGameVersionCode());
            deviceParams = deviceParams.concat("&osVersion=" + DeviceDataGrabber.getOSVersion());
            deviceParams = deviceParams.concat("&device=" + DeviceDataGrabber.getDevice());
            deviceParams = deviceParams.concat("&model=" + DeviceDataGrabber.getModel());
            deviceParams = deviceParams.concat("&userLocation=" + DeviceDataGrabber.getUserLocation());
            HttpURLConnection connection = null;

            try {
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Getting Mediation");
                connection = (HttpURLConnection) new URL(System.getProperty("dradavex.server", "https://mediation.adservice.example") + "/mediation").openConnection();

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // The game's parameters follow the device ones, joined with '&' only when they are
                // not empty.
                String parameters = deviceParams + (params[0].length() > 0 ? "&" + params[0] : "");
                BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "mediation parameters: " + parameters);

                // Content-Length counts bytes in the platform default charset, the same encoding
                // used to write the body.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(parameters.getBytes());
                wr.flush();
                wr.close();
                InputStream response = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                String line;
                String result = "";

                // A newline is added back after each line, so the result differs from the body
                // only in its line endings.
                while ((line = reader.readLine()) != null) {
                    result = result.concat(line + "\n");
                }

                response.close();
                reader.close();
                BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, "BBBMediator", "Mediation String recieved: " + result);
                // networkString takes the raw response before parsing; if the response turns out
                // bad, the cached copy replaces it below.
                networkString = result;

                if (loadPlacementsFromJSON(result)) {
                    BBBAds.mediationSucceeded();

                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Caching Ad Network Preferences");
                    SharedPreferences networkCache = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = networkCache.edit();
                    // Only a response that parsed is cached, so a bad response does not overwrite
                    // a good cache.
                    editor.putString("bbb.networkCache", result);
                    editor.apply();

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // A test_mode key in the response, whatever its value, turns on the test
                        // overlay and marks the reporter's user as a test user.
                        if (jsonObj != null && jsonObj.has("test_mode")) {
                            BBBAdTest.createUIOverlay(getTestPlacements());
                            BBBReporter.setIsTestUser(true);
                        }
                    } catch (JSONException e) {
                        Log.e("BBBMediator", "malformed JSON data in mediation: " + e.toString());
                    }
                } else {
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Corrupted data from network, trying cached network preferences");
                    // The cache holds the last response that parsed successfully. An empty cache
                    // fails parsing at once and ends in mediationFailed.
                    networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
                    if (loadPlacementsFromJSON(networkString)) {
                        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Mediation succeeded");
                        BBBAds.mediationSucceeded();
                    } else {
                        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Corrupted data from network, no cached preferences, mediation failed");
                        BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Mediation failed");
                        BBBAds.mediationFailed();
                    }
                }
            } catch (Exception e) {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBMediator", "Failure to recieve network data from server, trying cached network preferences. Error: " + e.toString());
                networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
                if (loadPlacementsFromJSON(networkString)) {
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Mediation succeeded");
                    BBBAds.mediationSucceeded();
                } else {
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Failure to recieve network data from server and cache, mediation failed");
                    BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Mediation failed");
                    BBBAds.mediationFailed();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

            return null;
        }
    }

    /**
     * Holds the network and param of one load attempt, so the timeout reports against that network
     * even after a later load has replaced requestParams.
     */
    private static class TimeoutTask extends TimerTask {
        private BBBNetwork network;
        private String loadParam;

        public TimeoutTask(BBBNetwork n, String lp) {
            this.network = n;
            this.loadParam = lp;
        }

        @Override
        public void run() {
            BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, "BBBMediator", "Ad network (" + network.name + ") load timed out, trying next available network");

            // Runs on the Timer's thread. loadFailed treats this like any other failure: it
            // cancels the timer, marks the network as tried and loads the next one.
            loadFailed(network, new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_TIMEOUT), loadParam);
        }
    }
}
