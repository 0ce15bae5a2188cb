// Stand-in for Play Games' VideosClient (not part of this project): the capture overlay's state as
// StandInPlayGames keeps it.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {
    public static final int CAPTURE_OVERLAY_STATE_SHOWN = 1;
    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_STARTED = 2;
    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED = 3;
    public static final int CAPTURE_OVERLAY_STATE_DISMISSED = 4;

    public interface OnCaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    /**
     * Only overlay visibility is set here; Play Games' CaptureState also gives capture mode,
     * quality and whether capturing is running.
     */
    public Task<CaptureState> getCaptureState() {
        return Tasks.forResult(new CaptureState(StandInPlayGames.isOverlayVisible()));
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forResult(StandInPlayGames.screen("CAPTURE_OVERLAY"));
    }

    public void registerOnCaptureOverlayStateChangedListener(OnCaptureOverlayStateListener listener) {
        StandInPlayGames.listenToOverlay(listener, listener::onCaptureOverlayStateChanged);
    }
}
