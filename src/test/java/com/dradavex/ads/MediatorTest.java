/*
 * Exercises the engine's mediation calls against the config that StandInServer serves from
 * /mediation. Each test starts from AppHost.newProcess and a started activity, with the server's
 * request log and failing paths emptied and metrics debug logging on, so that BBBMetrics events
 * appear in ShadowLog. Most tests call ready() (consent plus a first fetch) and then load and show
 * placements. They check exact engine-log lines through heard, await and load, and SDK lines
 * through said. Between them the tests cover fetch fallback, consent, the waterfall, timeouts and
 * caps, native ads, the test-mode overlay, the branded pixel and deep links.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.AppHost;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The engine's mediation calls on the running app, against the stand-in server and ad SDKs. */
@RunWith(RobolectricTestRunner.class)
public class MediatorTest
{
    /**
     * Format it with placement, then network, to get the exact engine line for a load.
     */
    static final String LOADED = "BBBAds.adDidLoad(placement=%s, network=%s)";
    ActivityController<MyActivity> controller;
    MyActivity activity;
    StandInServer server;

    @Before
    public void start() throws Exception
    {
        AppHost.newProcess();
        controller = AppHost.start();
        activity = controller.get();
        server = StandInServer.start();
        // Empties the request log and any failing path an earlier test added, so neither affects
        // this test's checks.
        server.requests.clear();
        server.failing.clear();
        // Needed so the BBBMetrics logEvent lines that said("BBBMetrics", ...) looks for are
        // written.
        BBBMetrics.setDebugLogging(true);
    }

    static long heard(String line)
    {
        // Counts whole-line equals, unlike NetworksTest's prefix match, so the full argument list
        // has to match.
        return AppHost.engineLog().stream().filter(line::equals).count();
    }

    static void await(String line) throws Exception
    {
        AppHost.until(() -> heard(line) > 0);
    }

    static void fetch(String expected) throws Exception
    {
        // Takes the count before the call, so a line left over from an earlier fetch can't satisfy
        // the wait; the loop then polls for up to 2000 rounds of 5 ms.
        long before = heard(expected);
        BBBMediator.getMediationData("player-7", "platform=android&lang=en", true);
        // the UI thread waits for the fetch, then runs what it posted there
        for (int i = 0; i < 2000 && heard(expected) == before; i++)
            Thread.sleep(5);
        assertTrue(heard(expected) > before);
        // Runs the listener registration and setup that the fetch posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Consent and the first session's fetch, which registers the network listeners and sets them up. */
    static void ready() throws Exception
    {
        BBBMediator.giveDataTrackingConsent(true);
        fetch("BBBAds.mediationSucceeded()");
    }

    static void load(String placement, String network) throws Exception
    {
        String line = String.format(LOADED, placement, network);
        // Counting from before lets the same placement be loaded again and still wait for a new
        // line, as news_box is in nativeAdDataThroughTheMediator.
        long before = heard(line);
        BBBMediator.loadPlacement(placement, "");
        AppHost.until(() -> heard(line) > before);
    }

    static boolean said(String tag, String... parts)
    {
        // Every part has to appear in the same message, in any order.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> Arrays.stream(parts).allMatch(item.msg::contains));
    }

    @Test
    public void fetchUsesServerThenCacheThenFails() throws Exception
    {
        BBBMediator.giveDataTrackingConsent(true);
        server.failing.add("/mediation");
        // No server and no cache yet, so the fetch fails and there are no placements.
        fetch("BBBAds.mediationFailed()");
        assertFalse(BBBMediator.hasPlacement("reward"));

        server.failing.clear();
        fetch("BBBAds.mediationSucceeded()");
        // The POST body carries the second argument of getMediationData after fixed fields;
        // androidID matches any value.
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("POST /mediation mv=3&androidID=.*&userLocation=not_yet_implemented&platform=android&lang=en")));
        assertTrue(BBBMediator.hasPlacement("reward"));
        // A normal config leaves the test-mode overlay off, unlike
        // testModeOverlayScreensAndButtons.
        assertFalse(BBBAdTest.isActive());

        server.failing.add("/mediation");
        // The server fails again, but the config saved by the previous fetch still gives success
        // and the placements.
        fetch("BBBAds.mediationSucceeded()");
        assertTrue(BBBMediator.hasPlacement("reward"));
    }

    @Test
    public void consentUserIdAndChildDirectedReachTheNetworks() throws Exception
    {
        ready();
        // Consent given before the fetch reaches all three SDKs, and the player id becomes each
        // one's user id.
        assertTrue(said("AdColony", "configure app-standin zones [vz-reward, vz-video] testMode=false gdprConsent=1"));
        assertTrue(said("IronSource", "setConsent true"));
        assertTrue(said("IronSource", "setUserId player-7"));
        assertTrue(said("Tapjoy", "setUserConsent 1"));
        assertTrue(said("Tapjoy", "setUserID player-7"));

        BBBMediator.setChildDirected();
        assertTrue(BBBMediator.checkIfChildDirected());
        assertTrue(said("Tapjoy", "belowConsentAge true"));
        // Child-directed reaches AdColony as userAge=12 alongside the earlier consent and user id.
        assertTrue(said("AdColony", "setAppOptions", "gdprConsent=1", "userId=player-7 userAge=12"));

        BBBMediator.giveDataTrackingConsent(false);
        assertFalse(BBBMediator.checkForDataConsent());
        assertTrue(said("Tapjoy", "setUserConsent 0"));
        assertTrue(said("IronSource", "setConsent false"));
        // Withdrawing consent updates each SDK at once, without a new fetch.
        assertTrue(said("AdColony", "setAppOptions", "gdprConsent=0"));
        BBBMediator.loadPlacement("interstitial", "");
        // After the withdrawal, the load fails with no network named.
        await("BBBAds.adDidFailLoad(placement=interstitial, network=, error=100)");
    }

    @Test
    public void loadFallsThroughTheWaterfall() throws Exception
    {
        ready();
        // AdMob ranks first for interstitial and gets no fill, so the load falls through to
        // Supersonic.
        load("interstitial", "Supersonic");
        assertTrue(said("Ads", "loadAd ca-app-pub-1111111111111111/1000000001", "no fill"));
        // For reward, AdColony's zone is not filled, so AdMob loads.
        load("reward", "AdMob");
        assertTrue(said("AdColony", "requestInterstitial vz-other not filled"));
    }

    @Test
    public void loadRulesTimeoutCapAndFrequency() throws Exception
    {
        ready();
        // video gives Tapjoy 100 ms: its answer waits on the UI thread while the timer moves on
        BBBMediator.loadPlacement("video", "");
        // Runs main-looper tasks one at a time, at most 50, until Tapjoy has been asked; its
        // answer stays queued.
        for (int i = 0; i < 50 && !said("Tapjoy", "requestContent video_unit"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits well past the 100 ms timeout, so the attempt has already timed out before the
        // answer is delivered.
        Thread.sleep(400);
        await(String.format(LOADED, "video", "Tapjoy"));
        // The report lists the timed-out Tapjoy attempt with code 106, even though the placement
        // ends up loaded from Tapjoy.
        assertTrue(said("BBBMetrics", "\"attempted\":[{\"network\":\"Tapjoy\",\"placement_id\":\"video_unit\",\"code\":106"));

        // video: one show per 5 minutes; reward: one impression a day
        BBBMediator.showPlacement("video", "", true, false);
        await("BBBAds.adDidDismiss(placement=video, network=Tapjoy)");
        // total_frequency_ms is 300000 (five minutes), so a load right after the show fails with
        // 102.
        BBBMediator.loadPlacement("video", "");
        await("BBBAds.adDidFailLoad(placement=video, network=, error=102)");

        // reward's impression_cap is 1; the cap is reached only once a show has been dismissed.
        assertFalse(BBBMediator.isPlacementLimitReached("reward"));
        load("reward", "AdMob");
        BBBMediator.showPlacement("reward", "", true, false);
        await("BBBAds.adDidDismiss(placement=reward, network=AdMob)");
        assertTrue(BBBMediator.isPlacementLimitReached("reward"));
        BBBMediator.loadPlacement("reward", "");
        // A capped placement fails to load with 103.
        await("BBBAds.adDidFailLoad(placement=reward, network=, error=103)");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lateFailureAfterTheTimeoutLeavesTheNextNetworkTimed() throws Exception
    {
        ready();
        // the mediator's own AdColony object for reward, as AdColony's callbacks carry it
        Object reward = ((List<Object>)ReflectionHelpers.getStaticField(BBBMediator.class, "placements")).stream()
            .filter(p -> "reward".equals(ReflectionHelpers.getField(p, "name"))).findFirst().get();
        // Index 0 is the rank-1 network, AdColony, which is the same object AdColony's callbacks
        // carry.
        BBBNetwork adColony = ((List<BBBNetwork>)ReflectionHelpers.getField(reward, "networks")).get(0);
        BBBMediator.loadPlacement("reward", "");
        // AdColony times out before it answers, and AdMob loads next
        BBBMediator.loadFailed(adColony, new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_TIMEOUT), "");
        // AdColony's own failure comes late: AdMob's load is still timed, so a second load waits for it
        shadowOf(Looper.getMainLooper()).runOneTask();
        BBBMediator.loadPlacement("reward", "");
        // Only one AdMob loadAd for this unit means the second loadPlacement waited instead of
        // starting another.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").stream().filter(i -> i.msg.startsWith("loadAd ca-app-pub-0000000000000000/2000000002")).count());
    }

    @Test
    public void showPreloadedAndAutoShownWithIndicator() throws Exception
    {
        ready();
        BBBMediator.showPlacement("interstitial", "", true, false);
        // Showing an unloaded placement fails at once with 204 and no network.
        await("BBBAds.adDidFailShow(placement=interstitial, network=, error=204)");

        load("interstitial", "Supersonic");
        BBBMediator.showPlacement("interstitial", "", true, false);
        await("BBBAds.adDidShow(placement=interstitial, network=Supersonic)");
        await("BBBAds.adDidDismiss(placement=interstitial, network=Supersonic)");
        // A completed show is also logged to metrics as an impression event named after the
        // placement.
        assertTrue(said("BBBMetrics", "BBBMetrics::logEvent(interstitial_ua_imp_1)"));

        // This show is not preceded by a load; the spinner found below is visible while the ad
        // loads, and gone after the dismiss.
        BBBMediator.showPlacement("reward", "", false, true);
        ProgressBar spinner = null;
        // Runs one task at a time, up to 50, until a ProgressBar is in the window's view tree.
        for (int i = 0; i < 50 && spinner == null; i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
            spinner = find(activity.getWindow().getDecorView());
        }
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await("BBBAds.adDidShow(placement=reward, network=AdMob)");
        await("BBBAds.adDidDismiss(placement=reward, network=AdMob)");
        assertEquals(View.GONE, spinner.getVisibility());
        // the reward was earned: the dismiss report says the view completed
        assertTrue(said("BBBMetrics", "\"event\":\"dismiss\",\"placement\":\"reward\"", "\"code\":214"));
    }

    static ProgressBar find(View view)
    {
        // Depth-first: the first ProgressBar in child order wins, and a parent is returned only if
        // none of its children holds one.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
            if (find(((ViewGroup)view).getChildAt(i)) != null)
                return find(((ViewGroup)view).getChildAt(i));
        return view instanceof ProgressBar ? (ProgressBar)view : null;
    }

    @Test
    public void placementQueries() throws Exception
    {
        ready();
        assertTrue(BBBMediator.hasPlacement("video"));
        assertFalse(BBBMediator.hasPlacement("banner"));
        // Parameters come back as strings.
        assertEquals("100", BBBMediator.getPlacementParameter("video", "timeout"));
        assertEquals("300000", BBBMediator.getPlacementParameter("video", "total_frequency_ms"));
        assertEquals("1", BBBMediator.getPlacementParameter("reward", "impression_cap"));
        // A parameter the placement lacks comes back as an empty string.
        assertEquals("", BBBMediator.getPlacementParameter("interstitial", "total_capping_ms"));
        assertFalse(BBBMediator.isPlacementLoaded("interstitial"));
        load("interstitial", "Supersonic");
        assertTrue(BBBMediator.isPlacementLoaded("interstitial"));
        assertEquals("Supersonic", BBBMediator.getPlacementParameter("interstitial", "loaded_network"));
        assertEquals("player-7", BBBMediator.getUserId());
        // The networks array holds five entries.
        assertEquals(5, BBBMediator.getNetworksArray().length());

        // Drops the placements that the fetch set up.
        BBBMediator.clearMediationData();
        assertFalse(BBBMediator.hasPlacement("video"));
    }

    @Test
    public void nativeAdDataThroughTheMediator() throws Exception
    {
        ready();
        // the first session's re-run onCreate leaves the NewsFlash network not ready until the next fetch
        fetch("BBBAds.mediationSucceeded()");
        // Waits until NewsFlash reports configured before its placement can load.
        AppHost.until(() -> NewsFlash.getInstance().isConfigured());
        // news_box's NewsFlash network has its own placement id, nf_plain
        load("news_box", "NewsFlash");
        // The native JSON holds an ad_list whose first entry carries the ad's fields.
        JSONObject ad = new JSONObject(BBBMediator.getNativePlacementJson("news_box")).getJSONArray("ad_list").getJSONObject(0);
        assertEquals("Monster Island", ad.getString("title"));
        // reading the data takes the loaded ad: the next read needs the next load
        assertNull(BBBMediator.getNativeMainImgData("news_box"));
        load("news_box", "NewsFlash");
        // The image bytes must equal the file the server serves, read from the project's stubs
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/newsflash/plain_main.png")), BBBMediator.getNativeMainImgData("news_box"));
        load("news_box", "NewsFlash");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/newsflash/plain_icon.png")), BBBMediator.getNativeIconImgData("news_box"));

        // An impression with ad id 101 becomes a POST to the native report path carrying ad=101.
        BBBMediator.reportNativeAdImpression(101, "news_box");
        AppHost.until(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /prod/native/report") && r.contains("ad=101")));

        load("nf_plain", "NewsFlash");
        BBBMediator.showPlacement("nf_plain", "", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the full-screen view's action button reports the click to the engine.
        click("fullscreenview_actionBtn");
        assertTrue(AppHost.engineLog().stream().anyMatch(l -> l.startsWith("BBBAds.adWasClicked(placement=nf_plain, network=NewsFlash")));

        assertFalse(BBBMediator.isNewsFlashVideo("nf_plain"));
        load("nf_video", "NewsFlash");
        assertTrue(BBBMediator.isNewsFlashVideo("nf_video"));
    }

    @Test
    public void reportsReachMetrics() throws Exception
    {
        ready();
        load("interstitial", "Supersonic");
        // The load report lists AdMob's failed attempt with code 210, then the loaded Supersonic
        // unit with code 200, under the mediationid from the server's config.
        assertTrue(said("BBBMetrics", "BBBMetrics::logEvent(ad_report, ad_data, {\"event\":\"load\",\"placement\":\"interstitial\",\"mediationid\":\"med-standin-1\",\"attempted\":[{\"network\":\"AdMob\"",
            "\"code\":210,", "}],\"network\":\"Supersonic\",\"placement_id\":\"DefaultInterstitial\",\"code\":200"));
    }

    @Test
    public void testModeOverlayScreensAndButtons() throws Exception
    {
        ready();
        String base = server.url("");
        // Points StandInServer at its test-mode path for this single fetch; the finally block
        // restores the base so later requests reach the normal paths.
        System.setProperty(StandInServer.SETTING, base + "/testmode");
        try
        {
            fetch("BBBAds.mediationSucceeded()");
        }
        finally
        {
            System.setProperty(StandInServer.SETTING, base);
        }
        AppHost.until(BBBAdTest::isActive);	// the fetch makes the overlay after it tells the engine
        shadowOf(Looper.getMainLooper()).idle();
        click("ad_test_show");
        // The placement grid has six children.
        assertEquals(6, ((ViewGroup)view("ad_test_placement_grid")).getChildCount());
        clickText(view("ad_test_placement_grid"), "interstitial");
        // Clicking a placement in the grid puts its name in the title, and the load and show
        // buttons then act on it.
        assertEquals("interstitial", ((TextView)view("ad_placement_title")).getText().toString());
        click("ad_test_load");
        await(String.format(LOADED, "interstitial", "Supersonic"));
        assertTrue(((TextView)view("ad_text_log")).getText().toString().contains("Load succeeded on network = Supersonic"));
        click("ad_test_show");
        await("BBBAds.adDidShow(placement=interstitial, network=Supersonic)");

        click("ad_test_back");
        click("ad_test_hide");
        click("ad_test_logs");
        clickText(view("ad_test_log_level_grid"), "Level 4");
        assertEquals(4, BBBLogger.getLevel());
        // The chosen level is kept in the app's loggerlevel preferences as well as in BBBLogger.
        assertEquals(4, activity.getSharedPreferences(activity.getPackageName() + ".bbb.loggerlevel", 0).getInt("bbb.loggerlevel", 1));

        click("ad_test_show");
        click("ad_test_toggle_data_consent");
        assertFalse(BBBMediator.checkForDataConsent());
        click("ad_test_delete");
        // Delete turns test mode off and removes the overlay's views, so the lookup below finds
        // nothing.
        assertFalse(BBBAdTest.isActive());
        assertNull(view("ad_test_show"));
    }

    View view(String name)
    {
        // Ids are resolved by resource name in the app's package at run time.
        return activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    void click(String name)
    {
        view(name).performClick();
        // Idles so that work posted by the click runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(View view, String text)
    {
        // Clicks every TextView in the subtree whose text matches exactly, not just the first one.
        if (view instanceof TextView && text.equals(((TextView)view).getText().toString()))
            view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
            clickText(((ViewGroup)view).getChildAt(i), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brandedPixelGoesToTheSetting() throws Exception
    {
        BBBMediator.sendBrandedAdImpression("brand_x", "1700");
        // The branded impression becomes a 1x1 GET on the server's /gampad/ad path, with the name
        // in iu and the second argument as c.
        AppHost.until(() -> server.requests.contains("GET /gampad/ad?iu=/718/pixeltester/brand_x&sz=1x1&c=1700"));
    }

    @Test
    public void deepLinksReachTheEngine() throws Exception
    {
        // The action is the last path segment, and query parameters become jsonParams; a link with
        // no query gives {}.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbmsm://game/island?x=1&y=two")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.studio.example/go/shop")));
        // This host is not handled, so no deep-link line follows for market.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/go/market")));
        assertEquals(Arrays.asList("BBBDeepLinkWrapper.saveDeepLink(action=island, jsonParams={\"x\":\"1\",\"y\":\"two\"})",
            "BBBDeepLinkWrapper.handleDeepLink(action=island)",
            "BBBDeepLinkWrapper.saveDeepLink(action=shop, jsonParams={})",
            "BBBDeepLinkWrapper.handleDeepLink(action=shop)"),
            AppHost.engineLog().stream().filter(l -> l.startsWith("BBBDeepLinkWrapper.s") || l.startsWith("BBBDeepLinkWrapper.h")).collect(Collectors.toList()));
    }
}
