// Stand-in for Play Games' CaptureState (not part of this project).
package com.google.android.gms.games.video;

public final class CaptureState {
    private final boolean overlayVisible;

    public CaptureState(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
