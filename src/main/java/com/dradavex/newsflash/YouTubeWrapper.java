/*
 * Shows a native ad's YouTube video as a full-screen overlay on the activity, then hands off to
 * DisplayManager or the delegate. show reads a skip delay from the ad's extra data, and playVideo
 * on the UI thread inflates the overlay, locks orientation and starts the player. onInitSuccess
 * stores the player, and onReady takes the video id, reports success and the impression, then
 * loads the video and wires the buttons. onStateChange reveals the overlay and times the close
 * button. stopPlayer, reached on end, error, close or closeView, tears everything down.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradavex.newsflash.layouts.NewsFlashLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import org.json.JSONObject;

public class YouTubeWrapper extends NewsFlashLayout implements YouTubePlayerInitListener, YouTubePlayerListener {
    /**
     * indicatorLayout and loadingIndicator are both null whenever no spinner is held;
     * startLoadingIndicator checks both.
     */
    private LinearLayout indicatorLayout;
    private ProgressBar loadingIndicator;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until onInitSuccess and again after stopPlayer.
     */
    private YouTubePlayer youtubePlayer;
    private FrameLayout adLayout;
    /**
     * Milliseconds before the close button works, -1 until playVideo sets it. Values of 5000 or
     * more get a visible countdown.
     */
    private long skipDelayMilli = -1;

    public YouTubeWrapper(String placementName){
        // Takes the singleton's current activity and the delegate registered for this placement.
        super(NewsFlash.getInstance().getActivity(), placementName, NewsFlash.getInstance().getDelegateForPlacement(placementName), true);
        setLogTag("YouTubeWrapper");
    }

    /**
     * Posted to the UI thread. Hides the spinner and drops both references, so a later
     * startLoadingIndicator can build a new one.
     */
    private void endLoadingIndicator() {
        if (NewsFlash.getInstance().getActivity() != null) {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "endLoadingIndicator");
            NewsFlash.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.GONE);
                        loadingIndicator = null;
                        indicatorLayout = null;
                    }
                }
            });
        }
    }

    /**
     * stopPlayer runs first, so its image handoff or dismiss report happens before onShowFailed
     * reaches the delegate.
     */
    private void showFailed(String reason, JSONObject extraData){
        stopPlayer();
        NewsFlash.getInstance().getDelegateForPlacement(placement).onShowFailed(reason, extraData);
    }

    /**
     * Builds a spinner only when neither view is held. The views are created on the UI thread and
     * laid centred over the whole content area.
     */
    private void startLoadingIndicator() {
        if (NewsFlash.getInstance().getActivity() != null) {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "startLoadingIndicator");
            if (loadingIndicator == null && indicatorLayout == null) {
                NewsFlash.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = NewsFlash.getInstance().getActivity();
                        indicatorLayout = new LinearLayout(activity);
                        loadingIndicator = new ProgressBar(activity);
                        // Looks up an id named "progressBar" in the app's package by name;
                        // getIdentifier returns 0 if there is none.
                        int pbarId = NewsFlash.getInstance().getActivity().getResources().
                                getIdentifier("progressBar", "id", NewsFlash.getInstance().getActivity().getPackageName());
                        loadingIndicator.setId(pbarId);
                        LinearLayout.LayoutParams pbarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        indicatorLayout.addView(loadingIndicator, pbarParams);
                        indicatorLayout.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        activity.addContentView(indicatorLayout, layoutParams);
                    }
                });
            }
        }
    }

    /**
     * fromUser is not read, so user and programmatic closes take the same path.
     */
    @Override
    public void closeView(boolean fromUser){
        // stopPlayer tells DisplayManager of the dismiss, or shows the end card.
        stopPlayer();
    }

    @Override
    public void onCurrentSecond(float second) { }

    @Override
    public void onError(PlayerConstants.PlayerError error) {
        NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "onError: " + error.toString());
        // The video cannot play: it ends as a finished video does.
        stopPlayer();
    }

    @Override
    public void onInitSuccess(YouTubePlayer youTubePlayer) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onInitSuccess");
        // The player is stored here, and onReady and the button handlers depend on it; stopPlayer
        // also runs while it is still null.
        youTubePlayer.addListener(this);
        // The listener is added before the player is stored, and stopPlayer removes it again.
        youtubePlayer = youTubePlayer;
    }

    @Override
    public void onApiChange() { }

    @Override
    public void onPlaybackQualityChange(PlayerConstants.PlaybackQuality playbackQuality) { }

    @Override
    public void onPlaybackRateChange(PlayerConstants.PlaybackRate playbackRate) { }

    /**
     * Each failure path calls showFailed and returns before loadVideo, so the buttons are wired
     * only once a video id exists. A URL whose query holds v=abc gives "abc"; a URL with no v
     * parameter ends in NETWORK_MISSING_DATA.
     */
    @Override
    public void onReady() {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onReady");

        String videoId;
        try{
            if(currentAd == null){
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "nativead is null");
                JSONObject extras = new JSONObject();
                extras.put("reason", "nativead is null");
                showFailed("NETWORK_SHOW_FAILED", extras);
                return;
            }

            // Any exception in this block, for instance from parsing the URL, is caught below and
            // ends in NETWORK_EXCEPTION.
            String videoURL = currentAd.getVideoUrl();
            Uri videoUri = Uri.parse(videoURL);
            videoId = videoUri.getQueryParameter("v");
            if(videoId == null){
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "no video id found");
                JSONObject extras = new JSONObject();
                extras.put("reason", "missing video id");
                extras.put("id", String.valueOf(currentAd.getUniqueId()));
                showFailed("NETWORK_MISSING_DATA", extras);
                return;
            }

            JSONObject extraData = new JSONObject();
            try{
                extraData.put("id", String.valueOf(currentAd.getUniqueId()));
            }catch (Exception e){
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding showSucceeded reason in onReady");
            }
            // Success and the impression are reported before the video is loaded.
            NewsFlash.getInstance().getDelegateForPlacement(placement).onShowSucceeded("NETWORK_SHOW", extraData);
            NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
        }catch (Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "couldn't find video url");
            JSONObject extras = new JSONObject();
            try {
                extras.put("exception", e.getMessage());
            }catch (Exception e2){
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "error caught adding JSON to showFailed call in onInitializationSuccess: "+e2.getMessage());
            }
            showFailed("NETWORK_EXCEPTION", extras);
            return;
        }

        // Starts from 0 seconds on the player stored by onInitSuccess.
        youtubePlayer.loadVideo(videoId, 0);

        Button playBtn = adLayout.findViewById(R.id.yt_playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                youtubePlayer.play();
            }
        });

        final Button closeBtn = adLayout.findViewById(R.id.yt_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tag", "here");
                try {
                    stopPlayer();
                }catch (Exception e){
                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "stop player error: " + e.toString());

                }
            }
        });
        // The close button starts disabled; onStateChange enables it after the skip delay.
        closeBtn.setEnabled(false);
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onStateChange: " + state.toString());

        // End of playback tears down the same way as the close button.
        if (state == PlayerConstants.PlayerState.ENDED) {
            stopPlayer();
        }

        // UNSTARTED is where the overlay is first shown and the close-button timer starts.
        if (state == PlayerConstants.PlayerState.UNSTARTED) {
            endLoadingIndicator();

            final Button closeBtn = adLayout.findViewById(R.id.yt_closeBtn);
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtn.setEnabled(false);
            // The countdown shows the whole seconds left rounded up, so 2500 ms left shows "3". On
            // finish the button shows "X" and becomes enabled.
            if (skipDelayMilli >= 5000) {
                new CountDownTimer(skipDelayMilli, 1000) {
                    public void onTick(long millisUntilFinished) {
                        closeBtn.setVisibility(View.VISIBLE);
                        String text = "" + (((millisUntilFinished / 1000) + 1));
                        closeBtn.setText(text);
                    }

                    public void onFinish() {
                        closeBtn.setVisibility(View.VISIBLE);
                        closeBtn.setText("X");
                        closeBtn.setEnabled(true);
                    }
                }.start();
            }else{
                // Delays below 5000, including 0 when show found no skip time, enable the button
                // after that many milliseconds with no countdown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setEnabled(true);
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                }, skipDelayMilli);
            }
            // The overlay was kept invisible since playVideo and appears only now.
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVideoDuration(float duration) { }

    @Override
    public void onVideoId(String resourceId) { }

    @Override
    public void onVideoLoadedFraction(float loadedFraction) { }

    /**
     * Must run on the UI thread, as show arranges. Any earlier overlay is detached first. The
     * current orientation is locked here, and stopPlayer restores
     * DisplayManager.getOriginalOrientation().
     */
    public void playVideo(long delay){
        startLoadingIndicator();
        if(adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        NewsFlashUtils.lockOrientation(NewsFlash.getInstance().getActivity());
        final LayoutInflater inflater = (LayoutInflater)NewsFlash.getInstance().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myLayout = NewsFlash.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        // The ids looked up by name are kept in inherited fields; the inflation below uses
        // compiled R ids directly.
        layoutResId = activity.getApplicationContext().getResources().getIdentifier(
                "youtube_fillscreen",
                "layout",
                activity.getApplicationContext().getPackageName());
        //get ID from layout
        layoutID = activity.getApplicationContext().getResources().getIdentifier(
                "yt_frameLayout",
                "id",
                activity.getApplicationContext().getPackageName());

        // Inflating with the content view as root attaches the overlay to it.
        adView = inflater.inflate(R.layout.youtube_fullscreen, myLayout);
        adLayout = adView.findViewById(R.id.yt_frameLayout);
        adLayout.setVisibility(View.INVISIBLE);
        youTubePlayerView = adView.findViewById(R.id.yt_view);

        youTubePlayerView.inflateCustomPlayerUI(R.layout.youtube_fullscreen_controls);
        // The player reports back through onInitSuccess and then onReady on this object.
        youTubePlayerView.initialize(this, true);

        // Read only by onStateChange when the player reports UNSTARTED.
        skipDelayMilli = delay;
    }

    @Override
    public void show(NativeAd currentAd) {
        this.currentAd = currentAd;
        // A missing key, unparsable extra data or any exception leaves 0. For example
        // {"video_skip_time":6000} gives a 6000 ms countdown.
        long tempSkipTime = 0;
        try{
            JSONObject json = new JSONObject(currentAd.getExtraData());
            if(json.has("video_skip_time")){
                tempSkipTime = json.getLong("video_skip_time");
            }
        }catch (Exception e){}
        final long skipTime = tempSkipTime;
        activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               playVideo(skipTime);
           }
        });
    }

    /**
     * Both branches release the player view, drop the listener and clear the fields; only an
     * attached overlay also restores the requested orientation.
     */
    public void stopPlayer(){
        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            NewsFlash.getInstance().getActivity().setRequestedOrientation(DisplayManager.getOriginalOrientation());
            adLayout = null;
            if (youTubePlayerView != null) youTubePlayerView.release();
            youTubePlayerView = null;
            if (youtubePlayer != null) youtubePlayer.removeListener(this);
            youtubePlayer = null;
        } else {
            adLayout = null;
            if (youTubePlayerView != null) youTubePlayerView.release();
            youTubePlayerView = null;
            if (youtubePlayer != null) youtubePlayer.removeListener(this);
            youtubePlayer = null;
        }
        endLoadingIndicator();

        // With a non-empty main image URI, the ad's image is shown next through DisplayManager.
        // Otherwise the delegate gets NETWORK_DISMISS and DisplayManager is told the dismiss is
        // final.
        if (currentAd != null && currentAd.getMainImgUri() != null && !currentAd.getMainImgUri().isEmpty()) {
            DisplayManager.getInstance().onDismiss(false);
            DisplayManager.getInstance().show(currentAd, false);
        }else{
            JSONObject extraData = new JSONObject();
            try {
                // If currentAd is null, this throws inside the try, so the dismiss goes out with
                // empty extras.
                extraData.put("id", String.valueOf(currentAd.getUniqueId()));
            }catch (Exception e){
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding dismiss reason in stopPlayer. No native Ads Found");
            }
            NewsFlash.getInstance().getDelegateForPlacement(placement).onDismissed("NETWORK_DISMISS", extraData);
            DisplayManager.getInstance().onDismiss(true);
        }
    }
}
