/*
 * Wraps the NewsFlash singleton for cross-promotion placements. init builds the one stored
 * CrossPromo instance, which starts NewsFlash with the game and platform and keeps both for later
 * requests. The static load, show and getter methods forward to NewsFlash; load adds game,
 * platform and load_images to the query string and passes the stored instance as the
 * NewsFlashDelegate. NewsFlash then reports events to that instance, which forwards each one,
 * under CrossPromoDelegate's own method names, to the delegate given to init when one was
 * supplied. init must run before load, which reads the stored instance.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class CrossPromo implements NewsFlashDelegate {

	// If you are looking for your cross promo ad placement names, please see the NewsFlash dashboard.

    public String game                                  = "";
    private static final String LOG_TAG                 = "CrossPromo";
    private CrossPromoDelegate cpDel                    = null;
    public String platform                              = "";

    /**
     * Set by every init call, so a second init replaces it and initialises NewsFlash again.
     */
    private static CrossPromo mInstance                 = null;

    private CrossPromo(Activity activity, String gameName, String platformName, CrossPromoDelegate delegate){
        game =gameName;
        cpDel = delegate;
        platform = platformName;
        NewsFlash.getInstance().init(activity, game, "platform=" + platformName);
        // Runs after NewsFlash init, so it overrides any level chosen through setLogLevel before
        // init; call setLogLevel afterwards to change it.
        NewsFlash.setLogLevel(NewsFlash.LOGLEVEL_ERROR);
    }



    /**
     *  Initialize CrossPromo for the given game and platform.
     */
   public static void init(Activity activity, String gameName, String platformName, CrossPromoDelegate delegate){
       Log.d(LOG_TAG, "init");
       mInstance = new CrossPromo(activity, gameName, platformName, delegate);
   }


    public static void setLogLevel(int logLevel){
        NewsFlash.setLogLevel(logLevel);
    }

    public static void giveDataTrackingConsent(boolean doTrack){
        NewsFlash.getInstance().giveDataTrackingConsent(doTrack);
    }


   public static boolean isLoaded(String placementName){
       return NewsFlash.getInstance().isPlacementLoaded(placementName);
   }

    /**
     * Append another param to the param string
     *
     * @param   jsonParams  the param string to add the param to
     *
     * @param   key         the key effiliated with this param, e.g. "foo" from ?foo=blah
     *
     * @param   param       the param, e.g. blah from ?foo=blah. If key is null, then this is assumend to be the name of the param, e.g. "foo" from ?foo or &foo
     *
     * @return  the new param string
     */
    private static String appendParams(String jsonParams, String key, String param){

        // A null or empty param leaves the string unchanged, so an empty game or platform is left
        // out. Otherwise the pair, or the bare param when key is null, is joined with & only if
        // the string already has content: key "game" and param "g1" turn "a=1" into "a=1&game=g1"
        // and turn "" into "game=g1".
        if (param != null && !param.equals("")){
            if (jsonParams != null && !jsonParams.equals("")){
                if (key != null){
                    jsonParams += "&" + key + "=" + param;
                }
                else{
                    jsonParams += ("&" + param);
                }
            }
            else{
                if (key != null){
                    jsonParams = (key + "=" + param);
                }
                else{
                    jsonParams = param;
                }
            }
        }

        return jsonParams;
    }


   public static void load(String placementName, String params){
       String cpParams = "";

       // The caller's params go first and are copied as given because key is null, e.g. params
       // "x=1", game "g", platform "p" give "x=1&game=g&platform=p".
       cpParams = appendParams(cpParams, null, params);
       cpParams = appendParams(cpParams, "game", mInstance.game);
       cpParams = appendParams(cpParams, "platform", mInstance.platform);


       // images are loaded unless the caller already set load_images
       boolean hasLoadImages = cpParams.contains("load_images");
       // The check is a plain substring test, so load_images appearing anywhere in the string,
       // including inside the game or platform values, suppresses the default.
       if (!hasLoadImages){
           cpParams = appendParams(cpParams, "load_images", "true");
       }

        // Reads mInstance, so init must have been called first.
        NewsFlash.getInstance().load(placementName, cpParams, mInstance);
   }


    public static void show(String placement){
        show(placement, 0);
    }

    /**
     * grab the request ad, and show to user
     *
     * @param   placement   the placement to show ad for
     *
     * @param   index       the Nth instance of ads loaded under this placement
     *
     */
    public static void show(String placement, int index){
        // When no ad exists at that index, nothing is shown and nothing is reported.
        NativeAd ad = NewsFlash.getInstance().getNativeAd(placement, index);
        if (ad != null){
            NewsFlash.getInstance().show(ad);
        }
    }

    public static String getJsonData(String placement){
        return NewsFlash.getInstance().getNativePlacementJson(placement);
    }

    public static String getIconFilePath(String placement){
        return getIconFilePath(placement, 0);
    }

    public static String getIconFilePath(String placement, int index){
        // Null when no ad is loaded at that index; otherwise the ad's icon image URI.
        String retVal = null;
        NativeAd ad =  NewsFlash.getInstance().getNativeAd(placement, index);
        if (ad == null){
            return retVal;
        }

        return ad.getIconImgUri();

    }

    public static String getIconURL(String placement){
        return getIconURL(placement, 0);
    }

    public static String getIconURL(String placement, int index){
        String retVal = null;
        NativeAd ad =  NewsFlash.getInstance().getNativeAd(placement, index);
        if (ad == null){
            return retVal;
        }

        return ad.getIconImgUri();
    }


    //-----------------------------------------------------------------------------
    //   Callbacks
    //-----------------------------------------------------------------------------

    @Override
    public void onShowSucceeded(String placementName, JSONObject extraData) {
        // Each callback below forwards only when a delegate was given to init; with none, the
        // event is dropped.
        if (cpDel != null){
            cpDel.onShowSucceeded(placementName, extraData);
        }
    }

    @Override
    public void onShowFailed(String placementName, JSONObject extraData) {
        if (cpDel != null){
            cpDel.onShowFailed(placementName, extraData);
        }
    }

    @Override
    public void onDismissed(String placementName, JSONObject extraData){
        if (cpDel != null){
            cpDel.onDismissed(placementName, extraData);
        }
    }

    @Override
    public String getLocalizedPrice(String productId) {
        // Always logs a warning and returns an empty string instead of a price.
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "getLocalizedPrice is not yet supproted for CrossPromotion");
        return "";
    }

    @Override
    public void onHandleIntent(String action) {
        if (cpDel != null){
            // Intent actions reach the delegate as deep links.
            cpDel.onDeepLink(action);
        }
    }

    @Override
    public void onJsonDataDownloaded(String placementName) {
        // Downloaded JSON placement data maps to onDataSucceeded and image events to the onLoad
        // methods. onImageDataDownloadComplete becomes onLoadComplete for the whole placement,
        // while per-image success and failure carry the ad index.
        if (cpDel != null){
            cpDel.onDataSucceeded(placementName);
        }
    }

    @Override
    public void onJsonDataFailed(String placementName, String errorMsg) {
        if (cpDel != null){
            cpDel.onDataFailed(placementName, errorMsg);
        }
    }

    @Override
    public void onImageDataDownloadComplete(String placementName) {
        if (cpDel != null){
            cpDel.onLoadComplete(placementName);
        }
    }

    @Override
    public void onImageDataDownloaded(String placementName, int index) {
        if (cpDel != null){
            cpDel.onLoadSucceeded(placementName, index);
        }
    }

    @Override
    public void onImageDataFailed(String placementName, int index, String errorMsg) {
        if (cpDel != null){
            cpDel.onLoadFailed(placementName, index, errorMsg);
        }
    }

    @Override
    public void onAdClicked(String placementName, JSONObject extraData) {
        if (cpDel != null){
            cpDel.onClicked(placementName, extraData);
        }
    }
}
