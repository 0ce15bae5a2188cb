/*
 * Robolectric tests that drive the Google Play Games bridge on a started app against
 * StandInPlayGames, and check both the bridge's answers and the engine callbacks it produces.
 * Setup defines three achievements, with ach_steps already four steps into ten. It then starts the
 * app, idles the main looper so the silent connect completes, and drains the engine log so each
 * test sees only its own callbacks. Several tests disconnect, connect and idle again so that
 * achievement state is read back after a fresh login.
 */
package com.dradavex.google;

import static com.dradavex.google.Google.answer;
import static com.dradavex.google.Google.engine;
import static com.dradavex.google.Google.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraSocialGooglePlayServices;
import com.dradavex.singingmonsters.full.MyActivity;
import com.google.android.gms.games.StandInPlayGames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Google Play Games through the legacy client, which MyActivity starts and connects silently. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private MyActivity activity;

    @Before
    public void startApp() throws Exception {
        StandInPlayGames.defineAchievement("ach_plain", 1);
        StandInPlayGames.defineAchievement("ach_steps", 10);
        StandInPlayGames.increment("ach_steps", 4);
        StandInPlayGames.defineAchievement("ach_collector", 20);
        activity = AppHost.start().get();
        idle();
        // Drains the callbacks produced by the launch and silent connect, so assertions see only
        // what each test causes.
        AppHost.takeEngineLog();
    }

    @Test
    public void connectAndDisconnectReachTheEngine() {
        assertTrue(HydraSocialGooglePlayServices.isConnected());
        HydraSocialGooglePlayServices.disconnect();
        assertFalse(HydraSocialGooglePlayServices.isConnected());
        // The assertions show that this first disconnect, made right after setup, yields no logout
        // callback.
        assertFalse(engine("onGooglePlayDidLogout()"));

        HydraSocialGooglePlayServices.connect();
        idle();
        assertTrue(HydraSocialGooglePlayServices.isConnected());
        // takeEngineLog both returns and drains the log, so the disconnect below is checked only
        // against its own callbacks.
        assertEquals(Arrays.asList(Google.GPS + "onRefreshMenus()", Google.GPS + "onGooglePlayDidLogin()",
                Google.GPS + "onGooglePlayRefresh()", Google.GPS + "onRefreshMenus()"), AppHost.takeEngineLog());

        HydraSocialGooglePlayServices.disconnect();
        assertTrue(engine("onGooglePlayDidLogout()") && engine("onGooglePlayRefresh()"));
    }

    @Test
    public void achievementsAreSetAndReadOnTheirScale() {
        assertFalse(HydraSocialGooglePlayServices.isUnlocked("ach_plain"));
        assertEquals(40.0, HydraSocialGooglePlayServices.getAchievement("ach_steps"), 0.001);
        // An achievement that was never defined reads as -1.0 rather than 0.
        assertEquals(-1.0, HydraSocialGooglePlayServices.getAchievement("ach_none"), 0.001);

        // A one-step achievement set to 100.0 is unlocked, which produces the achievement
        // callback.
        HydraSocialGooglePlayServices.setAchievement("ach_plain", 100.0);
        idle();
        assertTrue(engine("onGooglePlayAchievement(id=ach_plain)"));

        HydraSocialGooglePlayServices.disconnect();
        HydraSocialGooglePlayServices.connect();
        idle();
        assertTrue(HydraSocialGooglePlayServices.isUnlocked("ach_plain"));
        // ach_steps stands at 40, so it is read back but is not unlocked.
        assertFalse(HydraSocialGooglePlayServices.isUnlocked("ach_steps"));
        assertEquals(100.0, HydraSocialGooglePlayServices.getAchievement("ach_plain"), 0.001);
    }

    @Test
    public void partialAchievementTakesItsShareOfSteps() {
        // ach_collector has 20 steps, so the 20.0 share takes 4 of them.
        HydraSocialGooglePlayServices.setAchievement("ach_collector", 20.0);
        idle();
        // Each share counts from the steps already taken; a share already reached takes none.
        HydraSocialGooglePlayServices.setAchievement("ach_collector", 40.0);
        idle();
        // The 40.0 share above brought the total to 8 steps. This 30.0 share asks for 6, which is
        // below 8, so it adds nothing.
        HydraSocialGooglePlayServices.setAchievement("ach_collector", 30.0);
        idle();
        assertFalse(engine("onGooglePlayAchievement(id=ach_collector)"));
        HydraSocialGooglePlayServices.disconnect();
        HydraSocialGooglePlayServices.connect();
        idle();
        assertFalse(HydraSocialGooglePlayServices.isUnlocked("ach_collector"));
        // Eight of twenty steps reads back as 40.0 and not 30.0, so the lower share did not lower
        // the stored progress.
        assertEquals(40.0, HydraSocialGooglePlayServices.getAchievement("ach_collector"), 0.001);
    }

    @Test
    public void leaderboardAndEventsAreRecorded() {
        StandInPlayGames.scores.clear();
        // The fractional score is truncated rather than rounded, giving 1234, and it is stored
        // under the leaderboard id.
        HydraSocialGooglePlayServices.setLeaderboard(1234.9);
        assertEquals(Arrays.asList(1234L), StandInPlayGames.scores.get("CgkIvZ_r2qUBEAIQEg"));

        HydraSocialGooglePlayServices.showLeaderboard();
        // Feeds a cancelled result for the leaderboard request back to the activity, and the
        // bridge answers with a refresh callback.
        answer(activity, HydraSocialGooglePlayServices.REQUEST_LEADERBOARD, Activity.RESULT_CANCELED, false);
        assertTrue(engine("onGooglePlayRefresh()"));

        // An earlier test in the same JVM may already have counted ev_feed. A missing count is
        // taken as 0, so the check is that the call adds 3.
        Integer before = StandInPlayGames.events.get("ev_feed");
        HydraSocialGooglePlayServices.sendEvent("ev_feed", 3);
        assertEquals((before == null ? 0 : before) + 3, (int) StandInPlayGames.events.get("ev_feed"));
    }

    @Test
    public void videoOverlayFlagsFollowTheOverlay() {
        assertTrue(HydraSocialGooglePlayServices.videoCaptureAvailable());
        // While the capture overlay request is pending, the record button is disabled.
        HydraSocialGooglePlayServices.videoCaptureOverlay();
        assertFalse(HydraSocialGooglePlayServices.enableRecordButton());
        answer(activity, HydraSocialGooglePlayServices.REQUEST_CAPTURE, Activity.RESULT_OK, false);
        // Drains the log so that the size check at the end counts only the lines that follow the
        // overlay state changes.
        AppHost.takeEngineLog();

        // After states 1 and 2, the overlay is shown and recording is on. State 3 ends recording,
        // and state 4 hides the overlay and enables the record button again.
        StandInPlayGames.overlayStateChanged(1);
        StandInPlayGames.overlayStateChanged(2);
        assertTrue(HydraSocialGooglePlayServices.showingGooglePlayOverlay());
        assertTrue(HydraSocialGooglePlayServices.googlePlayIsRecording());
        StandInPlayGames.overlayStateChanged(3);
        assertFalse(HydraSocialGooglePlayServices.googlePlayIsRecording());
        StandInPlayGames.overlayStateChanged(4);
        assertFalse(HydraSocialGooglePlayServices.showingGooglePlayOverlay());
        assertTrue(HydraSocialGooglePlayServices.enableRecordButton());
        // Exactly four engine log entries follow the drain above.
        assertEquals(4, AppHost.engineLog().size());
    }
}
