/*
 * Exercises HydraSocial's Facebook features under Robolectric: login, logout, friend sync, app
 * events, sharing and game requests. It checks both the engine calls that AppHost records and the
 * lines the Facebook classes write to ShadowLog. Each test logs out of LoginManager, starts the
 * app and clears the log. Login is played by answerLogin, which skips started activities until it
 * reaches FacebookActivity, hands that activity a result and idles the main looper so callbacks
 * run. Tests that need a session call login() first, and later steps depend on the token it leaves
 * as current.
 */
package com.dradavex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The user id and the app id share one value, and the expected engine and log strings are
     * built from these constants.
     */
    private static final String USER = "100000000000001";
    private static final String APP_ID = "100000000000001";

    private ActivityController<MyActivity> controller;
    private HydraSocial social;

    @Before
    public void startApp() throws Exception {
        // Logging out before the app starts keeps a token left by an earlier test from logging the
        // app in at start.
        LoginManager.getInstance().logOut();
        controller = AppHost.start();
        social = HydraSocial.getInstance();
        ShadowLog.clear();
    }

    /** Plays the Facebook login screen: answers the login the app started with the given result. */
    private void answerLogin(int resultCode) {
        ShadowActivity activity = shadowOf((Activity) controller.get());
        ShadowActivity.IntentForResult started;
        // Each call takes one started intent off the queue, so intents for other activities are
        // consumed and skipped until the Facebook screen is reached.
        do {
            started = activity.getNextStartedActivityForResult();
        } while (!"com.facebook.FacebookActivity".equals(started.intent.getComponent().getClassName()));
        // The result carries no data intent, only the result code.
        activity.receiveResult(started.intent, resultCode, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String login() {
        social.facebookAuthorize();
        answerLogin(Activity.RESULT_OK);
        // Returns the token now current so the asserts can build the exact engine strings that
        // include it.
        return AccessToken.getCurrentAccessToken().getToken();
    }

    /**
     * Collects only the messages, in the order they were logged, for the given tag.
     */
    private static List<String> logOf(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void loginReachesTheEngineWithUserAndToken() {
        String token = login();
        List<String> log = AppHost.engineLog();
        // Passing the log as the assertion message prints every engine call when the expected one
        // is missing.
        assertTrue(log.toString(), log.contains(
                "HydraSocial.onFacebookReadyToAuth(uid=" + USER + ", token=" + token + ", appId=" + APP_ID + ")"));
        assertTrue(log.contains("HydraSocial.onFacebookDidLogin(token=" + token + ")"));
        assertEquals(USER, social.facebookUid());
        assertEquals("Stand In", social.facebookFullName());
    }

    @Test
    public void cancelledLoginReportsDidNotLogin() {
        social.facebookAuthorize();
        answerLogin(Activity.RESULT_CANCELED);
        List<String> log = AppHost.engineLog();
        assertTrue(log.toString(), log.contains("HydraSocial.onFacebookDidNotLogin()"));
        assertFalse(social.facebookIsSessionValid());
    }

    @Test
    public void expiredTokenOrFailedProfileReportsDidNotLogin() throws Exception {
        long now = System.currentTimeMillis();
        // The first date is already 1 s in the past, so authorize reports a failed login at once,
        // with no looper idling needed.
        AccessToken.setCurrentAccessToken(new AccessToken("old", APP_ID, new ArrayList<String>(), new Date(now - 1000), new Date(now + 86400000)));
        social.facebookAuthorize();
        // takeEngineLog drains the log, so the second check below sees only the second attempt's
        // outcome.
        assertEquals(List.of("HydraSocial.onFacebookDidNotLogin()"), AppHost.takeEngineLog());

        // The token runs out while the profile request is under way, so the request fails.
        AccessToken.setCurrentAccessToken(new AccessToken("short", APP_ID, new ArrayList<String>(), new Date(now + 500), new Date(now + 86400000)));
        social.facebookAuthorize();
        // Sleeping 600 ms passes the first date, set 500 ms ahead, before the idle lets the
        // profile request finish.
        Thread.sleep(600);
        idle();
        assertEquals(List.of("HydraSocial.onFacebookDidNotLogin()"), AppHost.takeEngineLog());
    }

    @Test
    public void logoutEndsTheSession() {
        login();
        social.facebookLogout();
        assertTrue(AppHost.engineLog().contains("HydraSocial.onFacebookDidLogout()"));
        assertFalse(social.facebookIsSessionValid());
        // After logout the user id reads as an empty string.
        assertEquals("", social.facebookUid());
    }

    @Test
    public void friendsSyncAnswersTheUsersFriendIds() {
        login();
        social.facebookRequestFriendIds();
        idle();
        // The user has no friends here, so the friend id list prints as empty after "friendIds=".
        assertTrue(AppHost.engineLog().contains("HydraSocial.onFacebookFriendsReadyToSync(uid=" + USER + ", friendIds=)"));
    }

    @Test
    public void appEventsAndPurchasesAreLogged() {
        Map<String, String> params = new HashMap<>();
        params.put("island", "7");
        // The four calls below are logged in call order, so each assert reads its own index from 0
        // to 3.
        social.logFacebookEvent("tutorial_done");
        social.logFacebookEvent("coins_spent", 25.0);
        social.logFacebookEvent("visit", params);
        social.logFacebookPurchase(4.99, "USD");
        List<String> log = logOf("AppEventsLogger");
        assertEquals("app=" + APP_ID + " event=tutorial_done", log.get(0));
        assertEquals("app=" + APP_ID + " event=coins_spent value=25.0", log.get(1));
        assertEquals("app=" + APP_ID + " event=visit island=7", log.get(2));
        // A purchase is logged as the fb_mobile_purchase event, with the amount as its value and
        // the currency as a parameter.
        assertEquals("app=" + APP_ID + " event=fb_mobile_purchase value=4.99 fb_currency=USD", log.get(3));
    }

    @Test
    public void linkAndOpenGraphSharesComplete() {
        login();
        social.facebookPostToFeedScraped("https://link.studio.example/island");
        social.facebookPostToFeed("https://link.studio.example/win", "https://link.studio.example/win.png",
                "name", "I won", "A victory", "", false);
        List<String> log = AppHost.engineLog();
        // Post ids are the user id followed by a count of shares in call order, so the scraped
        // link gets _1 and the feed post gets _2.
        assertTrue(log.toString(), log.contains("HydraSocial.onFacebookPostComplete(postId=" + USER + "_1)"));
        assertTrue(log.contains("HydraSocial.onFacebookPostComplete(postId=" + USER + "_2)"));
        // The second ShareDialog line belongs to the feed post, which is shared as a
        // games.celebrate action.
        assertTrue(logOf("ShareDialog").get(1).contains("games.celebrate"));
    }

    @Test
    public void gameRequestsSentReceivedAndDeleted() {
        // Logged out: the request waits for the login, then is sent.
        MyLib.getInstance().sendRequestDialog(11, 22, 33, "bob", "nursery");
        // Answering the login is what lets the waiting request go out, so no explicit login() is
        // needed first.
        answerLogin(Activity.RESULT_OK);
        MyLib.getInstance().sendTorchRequestDialog(44, 55, "ann");
        List<String> sent = logOf("GameRequestDialog");
        assertEquals(sent.toString(), 2, sent.size());
        // The request id is the second space-separated word of each GameRequestDialog line.
        String nursery = sent.get(0).split(" ")[1];
        String torch = sent.get(1).split(" ")[1];

        // Both request ids reach the app as a comma-separated query parameter in a new view
        // intent, which handleFacebookRequests then reads.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link.studio.example/?request_ids=" + nursery + "," + torch)));
        MyLib.getInstance().handleFacebookRequests();
        idle();
        List<String> log = AppHost.engineLog();
        // Each request comes back with the fields it was sent with; the torch request had no item,
        // so its itemId is 0.
        assertTrue(log.toString(), log.contains("MyLib.facebookRequestReceived(myUserId=11, islandId=22, itemId=33, sku=bob, requestId=nursery)"));
        assertTrue(log.contains("MyLib.facebookRequestReceived(myUserId=44, islandId=55, itemId=0, sku=ann, requestId=torch)"));

        String deleted = "DELETE " + nursery;
        boolean found = false;
        for (String line : logOf("GraphRequest")) {
            // Any GraphRequest line that deletes the first request and ends with a success body
            // satisfies the check.
            found |= line.startsWith(deleted) && line.endsWith("{\"success\":true}");
        }
        assertTrue(logOf("GraphRequest").toString(), found);
    }

    /** facebookAuthorize(perms) asks for each permission of a comma-separated list. */
    @Test
    public void loginAsksEachPermission() {
        // The space after the comma is trimmed, so both names arrive as exact permissions.
        social.facebookAuthorize("email, user_friends");
        answerLogin(Activity.RESULT_OK);
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("email"));
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends"));
    }
}
