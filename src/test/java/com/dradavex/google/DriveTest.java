/*
 * Writes and reads Drive app-folder saves through HydraSocialGooglePlayServices on a started app.
 * Each call runs on a worker thread, and Google.waitFor delivers what that thread posts to the
 * main looper: after a write it waits for a single post, and after a read it waits for the
 * onGoogleDriveData engine line.
 */
package com.dradavex.google;

import static com.dradavex.google.Google.idle;
import static com.dradavex.google.Google.waitFor;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraSocialGooglePlayServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drive app-folder saves through the legacy client; reads and writes run on worker threads. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Before
    public void startApp() throws Exception {
        AppHost.start();
        idle();
    }

    @Test
    public void lastSaveOfASlotLoadsBack() throws Exception {
        HydraSocialGooglePlayServices.writeData("save_a.dat", "island=7;coins=120");
        // Waits for the write to post its result, so the second write starts only after the first
        // has finished.
        waitFor(null);
        HydraSocialGooglePlayServices.writeData("save_a.dat", "island=8;coins=50");
        waitFor(null);
        HydraSocialGooglePlayServices.readData("save_a.dat");
        // Two writes to the same slot leave only the later content.
        waitFor("onGoogleDriveData(data=island=8;coins=50, errorCode=0)");
    }

    @Test
    public void missingFileAnswersNotFound() throws Exception {
        HydraSocialGooglePlayServices.readData("never_saved.dat");
        // A missing file comes back as empty data with error code 4.
        waitFor("onGoogleDriveData(data=, errorCode=4)");
    }
}
