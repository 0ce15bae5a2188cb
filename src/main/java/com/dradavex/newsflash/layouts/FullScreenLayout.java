/*
 * Shows a full-screen native ad inside an Activity by filling a resource layout whose view ids
 * follow a naming convention built from the layout name. The layout name is chosen from the game
 * name and then used to look up every id. show runs on the calling thread only for its validation
 * and null checks, then moves all view work onto the UI thread. There it prepares the view,
 * configures the close button from the ad's extra JSON, loads the images, reports the impression
 * and wires the click handlers. The base class NewsFlashLayout holds the shared fields these steps
 * read and write, such as activity, delegate, currentAd and the resolved ids.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.widget.Button;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FullScreen Layout class implementation.
 */
public class FullScreenLayout extends NewsFlashLayout
{
    
    /**
     * Passes everything to the base layout and only replaces the log tag, so log lines from this
     * layout are marked as FullScreenLayout.
     */
    public FullScreenLayout(Activity activity, String placementName, NewsFlashDelegate callback, boolean baseView)
    {
        super(activity, placementName, callback, baseView);
        this.setLogTag("FullScreenLayout");
    }
    /**
     * different layouts must override this
     */
    @Override
    public void setLayoutName()
    {
        // Picks the prefix used to find every resource in show. The game name "concert_kings" maps
        // to "concertkings", and any other name falls back to "fullscreenview". A new
        // game-specific layout needs its own case here and matching resource names.
        switch (NewsFlash.getInstance().getGameName()) {
            case "concert_kings":
                this.layoutName = "concertkings";
                break;
            default:
                this.layoutName = "fullscreenview";
                break;
        }
    }

    @Override
    public void show(final NativeAd nativeAd) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show");

        // Stops quietly when the base class reports a blocking condition; the delegate is not
        // called on this path.
        if(this.checkForDefaultShowErrors()) {
            return;
        }

        // A missing ad is reported through the delegate as NETWORK_SHOW_FAILED, with the reason in
        // a JSON object; if adding the reason fails, the callback still fires with an empty
        // object.
        if(nativeAd == null) {
            JSONObject showFailedObject = new JSONObject();
            try {
                showFailedObject.put("reason", "showNativeAd Call No Native Ads Found");
            }
            catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            this.delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedObject);
        }
        else {
            // The ad is stored before the UI-thread work is posted, so currentAd is already set
            // while the Runnable is still pending.
            this.currentAd = nativeAd;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // Each id is the layout name plus a fixed suffix; for "concertkings" these
                        // are concertkings_native, concertkings_closeBtn, concertkings_mainImg,
                        // concertkings_actionBtn and concertkings_backdrop. getIdentifier returns
                        // 0 for a name that does not exist.
                        layoutResId = activity.getApplicationContext().getResources().getIdentifier( layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
                        layoutID = activity.getApplicationContext().getResources().getIdentifier( layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
                        closeButton = activity.getApplicationContext().getResources().getIdentifier( layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                        mainImg = activity.getApplicationContext().getResources().getIdentifier( layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                        actionBtn1 = activity.getApplicationContext().getResources().getIdentifier( layoutName + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                        background = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_backdrop", "id", activity.getApplicationContext().getPackageName());

                        // If the view cannot be prepared, the Runnable ends here without calling
                        // destroyView.
                        if(prepareView() == false) {
                            return;
                        }

                        String closeImgVal = null;
                        JSONObject adExtraData = null;
                        try {
                            // Close-button settings are optional: an absent or malformed
                            // extra-data string, or an absent close_button object, leaves
                            // closeImgVal null and skips the delay.
                            adExtraData = new JSONObject(nativeAd.getExtraData());
                            if (adExtraData.has("close_button")){

                                JSONObject closeButtonInfo = adExtraData.getJSONObject("close_button");
                                closeImgVal = DisplayManager.getInstance().retriveAssetPath(closeButtonInfo, "asset_checksum", "asset_url");

                                if(closeButtonInfo != null) {
                                    try {
                                        if (closeButtonInfo.has("close_delay")) {
                                            // close_delay is read as a long and passed on
                                            // unchanged; a value that is not a number is ignored
                                            // through the inner catch.
                                            delayCloseButtonActivation(closeButton, closeButtonInfo.getLong("close_delay"));
                                        }
                                    }
                                    catch (JSONException e) {
                                        //no close button activation data
                                    }
                                }
                            }
                        }
                        catch(JSONException e){
                            // extra data missing or malformed
                        }

                        //Returns true only if loaded image, false if errored for any reason
                        if(setCloseButtonImg(closeButton, closeImgVal) == false){
                            // A failed close-button image tears the view down, so no partial ad
                            // stays on screen; the main image failure below is handled the same
                            // way.
                            destroyView();
                            return;
                        }

                        if(setImage (mainImg, nativeAd.getMainImgUri()) == false){
                            destroyView();
                            return;
                        }

                        // The impression is reported here only for ads without a video URL; ads
                        // with a video leave impression reporting to other code.
                        if(nativeAd.getVideoUrl() == null || nativeAd.getVideoUrl().isEmpty()) {
                            reportImpression();
                        }
                        // The close handler gets layoutID and the base-view flag, so it knows
                        // which view to close.
                        setCloseButtonClick(closeButton, layoutID, isBaseView);

                        // The action button stays inert unless the advertiser data has a click_url
                        // or the extra data lists action_buttons; otherwise the click handler is
                        // bound with index 0.
                        if(!nativeAd.getAdvertiserData().containsKey("click_url") && (adExtraData == null || !adExtraData.has("action_buttons"))) {
                            Button actionButton = activity.findViewById(actionBtn1);
                            actionButton.setClickable(false);
                        }
                        else {
                            setActionNativeAdClick(actionBtn1, layoutID, true, 0);
                        }
                    } catch (Exception e) {
                        // Any other error inside the UI-thread work is logged at debug level only,
                        // and the delegate is not told.
                        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Uncaught error: " + e.getMessage());
                    }
                }
            });
        }
    }
}
