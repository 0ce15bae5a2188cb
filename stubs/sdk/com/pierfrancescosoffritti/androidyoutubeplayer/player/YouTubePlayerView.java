// Stand-in for the android-youtube-player library's YouTubePlayerView: a FrameLayout holding the
// custom player UI, with a player that has no video. It reports ready once initialized, the video
// id and UNSTARTED after loadVideo, and PLAYING then ENDED on play; release() stops it.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout {
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean released = false;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View inflateCustomPlayerUI(int layoutId) {
        removeAllViews();
        View ui = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(ui);
        return ui;
    }

    /**
     * Ignores handleNetworkEvents, which the library uses to decide whether to watch network
     * changes.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        final YouTubePlayer player = new YouTubePlayer() {
            public boolean addListener(YouTubePlayerListener listener) {
                return !listeners.contains(listener) && listeners.add(listener);
            }

            public boolean removeListener(YouTubePlayerListener listener) {
                return listeners.remove(listener);
            }

            // Ignores startSeconds, unlike the library; only the video id, then UNSTARTED, are
            // reported.
            public void loadVideo(final String videoId, float startSeconds) {
                report(new Event() { public void to(YouTubePlayerListener l) { l.onVideoId(videoId); } });
                state(PlayerConstants.PlayerState.UNSTARTED);
            }

            // No video plays: PLAYING and ENDED come in back-to-back turns, without the library's
            // duration or second callbacks.
            public void play() {
                state(PlayerConstants.PlayerState.PLAYING);
                state(PlayerConstants.PlayerState.ENDED);
            }
        };
        main.post(new Runnable() {
            public void run() {
                if (released) return;
                initListener.onInitSuccess(player);
                report(new Event() { public void to(YouTubePlayerListener l) { l.onReady(); } });
            }
        });
    }

    public void release() {
        released = true;
        listeners.clear();
    }

    private interface Event { void to(YouTubePlayerListener listener); }

    private void state(final PlayerConstants.PlayerState state) {
        report(new Event() { public void to(YouTubePlayerListener l) { l.onStateChange(state); } });
    }

    // Each event reaches the listeners in a later main-thread turn, as the web player's do.
    private void report(final Event event) {
        main.post(new Runnable() {
            public void run() {
                if (released) return;
                for (YouTubePlayerListener l : new ArrayList<>(listeners))
                    event.to(l);
            }
        });
    }
}
