// Stand-in for Play Games' Videos API on a GoogleApiClient (not part of this project): capture is
// supported; the overlay's state as StandInPlayGames keeps it.
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.StandInPlayGames;

public final class Videos {
    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        return StandInPlayGames.screen("CAPTURE_OVERLAY");
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        return true;
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        StandInPlayGames.listenToOverlay(client, listener::onCaptureOverlayStateChanged);
    }

    public void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client) {
        StandInPlayGames.listenToOverlay(client, null);
    }
}
