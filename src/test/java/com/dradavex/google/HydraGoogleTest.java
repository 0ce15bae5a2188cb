/*
 * Calls HydraGoogle the way the engine does and answers each screen it starts for a result through
 * Google.answer, as the platform would. HydraGoogle keeps its activity and sign-in state in
 * statics, so setUp puts them back to null and SIGNED_OUT before starting the app, calls init with
 * the new activity and drains the engine log. Each test then checks which
 * HydraSocialGooglePlayServices callbacks the engine heard, or which screens were started.
 * StandInPlayGames supplies the achievements, scores and overlay states.
 */
package com.dradavex.google;

import static com.dradavex.google.Google.answer;
import static com.dradavex.google.Google.engine;
import static com.dradavex.google.Google.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraGoogle;
import com.dradavex.singingmonsters.full.MyActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.StandInPlayGames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** HydraGoogle (sign-in client), called as the engine calls it; its screens answered as the platform would. */
@RunWith(RobolectricTestRunner.class)
public class HydraGoogleTest {
    /**
     * Drive's app-data scope only, with no games or profile scope.
     */
    private static final Scope[] DRIVE = {new Scope("https://www.googleapis.com/auth/drive.appdata")};

    private MyActivity activity;

    @Before
    public void startApp() throws Exception {
        // HydraGoogle keeps its activity and state in statics for the life of the process: each test is a new process.
        ReflectionHelpers.setStaticField(HydraGoogle.class, "_activity", null);
        // STATE is a private nested enum, so its SIGNED_OUT constant is fetched by name.
        ReflectionHelpers.setStaticField(HydraGoogle.class, "_state", new AtomicReference<>(
                ReflectionHelpers.getStaticField(Class.forName("com.dradavex.hydra.HydraGoogle$STATE"), "SIGNED_OUT")));
        activity = AppHost.start().get();
        idle();
        HydraGoogle.init(activity);
        // Drains the log so each test sees only the engine lines its own calls produce.
        AppHost.takeEngineLog();
    }

    private void signInToGames() {
        HydraGoogle.signIn(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, null);
        // Answers OK with data; the data is the sign-in screen's own intent.
        answer(activity, HydraGoogle.RC_SIGN_IN, Activity.RESULT_OK, true);
    }

    @Test
    public void signInAndOutReachTheEngine() {
        signInToGames();
        assertTrue(HydraGoogle.signedIn());
        assertTrue(engine("onGooglePlayDidLogin()"));

        HydraGoogle.signOut();
        // Idles so the posted logout callback reaches the engine.
        idle();
        assertFalse(HydraGoogle.signedIn());
        assertTrue(engine("onGooglePlayDidLogout()"));
    }

    @Test
    public void initHandsTheLaunchesToARecreatedActivity() throws Exception {
        // A new MyActivity (the game started again in the same process) hands itself to init:
        // screens launch from it, not from the destroyed one, so their results reach the game.
        activity = AppHost.start().get();
        HydraGoogle.init(activity);
        // init swaps in the new activity.
        assertSame(activity, ReflectionHelpers.getStaticField(HydraGoogle.class, "_activity"));
    }

    @Test
    public void failedOrCancelledSignInFailsAndAllowsAnother() {
        HydraGoogle.signIn(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, null);
        answer(activity, HydraGoogle.RC_SIGN_IN, Activity.RESULT_CANCELED, false);
        HydraGoogle.signIn(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, null);
        // An OK answer without data fails just as a cancel does.
        answer(activity, HydraGoogle.RC_SIGN_IN, Activity.RESULT_OK, false);
        // Each failed attempt refreshes the menus, then reports the failure.
        assertEquals(Arrays.asList(Google.GPS + "onRefreshMenus()", Google.GPS + "onGooglePlayDidFail()",
                Google.GPS + "onRefreshMenus()", Google.GPS + "onGooglePlayDidFail()"), AppHost.takeEngineLog());

        signInToGames();
        assertTrue(HydraGoogle.signedIn());
    }

    @Test
    public void permissionsSignInWhenSignedOutAndAskWhenMissing() {
        // While signed out, asking for permissions goes through the sign-in screen, and that
        // sign-in grants Drive but not Play Games.
        HydraGoogle.requestPermissions(DRIVE);
        answer(activity, HydraGoogle.RC_SIGN_IN, Activity.RESULT_OK, true);
        assertTrue(HydraGoogle.isDriveAvailable());
        assertFalse(HydraGoogle.isPlayGamesAvailable());

        HydraGoogle.requestPermissions(GoogleSignInOptions.DEFAULT_SIGN_IN.getScopeArray());
        // Once signed in, missing scopes are asked for on a separate permission screen.
        answer(activity, HydraGoogle.RC_REQ_PERM, Activity.RESULT_OK, true);
        assertTrue(HydraGoogle.signedIn());
        assertTrue(HydraGoogle.isProfileAvailable() && HydraGoogle.hasPermissions("profile") && HydraGoogle.isDriveAvailable());
    }

    @Test
    public void achievementsAndLeaderboard() {
        StandInPlayGames.defineAchievement("g_steps", 5);
        StandInPlayGames.defineAchievement("g_plain", 1);
        signInToGames();
        AppHost.takeEngineLog();

        HydraGoogle.incrementAchievement("g_steps", 2);
        // g_steps has 5 steps, so 2 + 3 completes it and gives a single callback. g_unknown below
        // was never defined and gives none.
        HydraGoogle.incrementAchievement("g_steps", 3);
        HydraGoogle.unlockAchievement("g_plain");
        HydraGoogle.unlockAchievement("g_unknown");
        idle();
        assertEquals(Arrays.asList(Google.GPS + "onGooglePlayAchievement(id=g_steps)", Google.GPS + "onGooglePlayAchievement(id=g_plain)"),
                AppHost.takeEngineLog());

        HydraGoogle.showAchievements();
        idle();
        answer(activity, HydraGoogle.RC_SHOW_ACHIEVEMENTS, Activity.RESULT_CANCELED, false);
        HydraGoogle.submitLeaderboardScore("lb_depth", 42);
        // The score is recorded as a long.
        assertEquals(Arrays.asList(42L), StandInPlayGames.scores.get("lb_depth"));
        HydraGoogle.showLeaderboard("lb_depth");
        idle();
        answer(activity, HydraGoogle.RC_SHOW_LEADERBOARD, Activity.RESULT_CANCELED, false);
    }

    @Test
    public void videoCaptureOverlayStartsOnceAndIsFollowed() {
        signInToGames();
        HydraGoogle.startVideoCapture();
        idle();
        answer(activity, HydraGoogle.RC_VIDEO_CAPTURE, Activity.RESULT_OK, false);
        // Overlay state 2 is logged as capture started.
        StandInPlayGames.overlayStateChanged(2);
        assertTrue(ShadowLog.getLogsForTag(HydraGoogle.APP_TAG).stream()
                .anyMatch(l -> l.msg.endsWith("CAPTURE_OVERLAY_STATE_CAPTURE_STARTED")));

        HydraGoogle.startVideoCapture();
        idle();
        // A second capture request while the first is still running starts no new screen.
        assertFalse(Google.started(activity, HydraGoogle.RC_VIDEO_CAPTURE));
        StandInPlayGames.overlayStateChanged(4);
    }
}
