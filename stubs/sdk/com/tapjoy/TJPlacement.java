// Stand-in for the Tapjoy SDK's placement (com.tapjoy.TJPlacement). requestContent fills once Tapjoy
// is connected (onRequestSuccess, then onContentReady), else onRequestFailure; showContent plays the
// video once: onContentShow, onVideoStart, onVideoComplete, onContentDismiss.
package com.tapjoy;

import android.util.Log;

public class TJPlacement
{
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener)
    {
        this.name = name;
        this.listener = listener;
    }

    public String getName() { return name; }

    public void setVideoListener(TJPlacementVideoListener l) { videoListener = l; }

    public boolean isContentAvailable() { return contentAvailable; }

    public boolean isContentReady() { return contentReady; }

    public void requestContent()
    {
        // Fill rests only on the connection and a non-empty name, unlike the SDK, where the server
        // decides and may return no content.
        final boolean fills = Tapjoy.isConnected() && name != null && !name.isEmpty();
        Log.i(Tapjoy.TAG, "requestContent " + name + (fills ? " filled" : " failed"));
        final TJPlacement self = this;
        Tapjoy.post(new Runnable() {
            @Override
            public void run()
            {
                if (!fills) {
                    listener.onRequestFailure(self, new TJError(1, "Tapjoy is not connected"));
                    return;
                }
                contentAvailable = true;
                listener.onRequestSuccess(self);
                contentReady = true;
                listener.onContentReady(self);
            }
        });
    }

    public void showContent()
    {
        if (!contentReady)
            return;
        contentReady = false;
        contentAvailable = false;
        Log.i(Tapjoy.TAG, "showContent " + name);
        final TJPlacement self = this;
        Tapjoy.post(new Runnable() {
            @Override
            public void run()
            {
                // No video error, purchase or reward callback is ever sent here.
                listener.onContentShow(self);
                if (videoListener != null) {
                    videoListener.onVideoStart(self);
                    videoListener.onVideoComplete(self);
                }
                listener.onContentDismiss(self);
            }
        });
    }
}
