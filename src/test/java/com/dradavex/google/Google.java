package com.dradavex.google;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dradavex.AppHost;

import org.robolectric.shadows.ShadowActivity;

/** Plays the Google screens the app starts for a result, and waits on the engine log. */
final class Google {
    static final String GPS = "HydraSocialGooglePlayServices.";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen started with this request code, handing back its own intent as the data when asked. */
    static Intent answer(Activity activity, int requestCode, int resultCode, boolean withData) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        do {
            started = shadow.getNextStartedActivityForResult();
            assertNotNull("no screen started for " + requestCode, started);
        } while (started.requestCode != requestCode);
        shadow.receiveResult(started.intent, resultCode, withData ? started.intent : null);
        idle();
        return started.intent;
    }

    static boolean started(Activity activity, int requestCode) {
        for (ShadowActivity.IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (s.requestCode == requestCode) {
                return true;
            }
        }
        return false;
    }

    static boolean engine(String call) {
        return AppHost.engineLog().contains(GPS + call);
    }

    /** Waits for a worker thread: runs what it posts to the main thread, until the engine hears the call (null: one post). */
    static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (call == null ? !shadowOf(Looper.getMainLooper()).isIdle() : engine(call)) {
                idle();
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("engine never heard " + call, false);
    }
}
