package com.dradavex;

import com.dradavex.singingmonsters.full.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not part of the test suite): launches MyActivity under Robolectric with the engine
 * stand-in and the stand-in server, prints the log, and plays the host's part (the GL thread
 * draws a few frames, the download provider, the billing service binding).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        ActivityController<MyActivity> app = AppHost.start();
        AppHost.playGL(app.get(), 1920, 1080, 3);
        // Give the background work started above (mediation, metrics) a moment, then play the
        // download provider for what it enqueued, deliver what it posted back and draw once more.
        Thread.sleep(2000);
        AppHost.completeDownloads();
        AppHost.drawFrames(app.get(), 1);
    }
}
