package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.AppHost;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;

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
    static final String PARAMS = "platform=android&lang=en";
    ActivityController<MyActivity> controller;
    MyActivity activity;
    StandInServer server;

    @Before
    public void start() throws Exception
    {
        // A new process each test: the mediator's static handles would read the last test's preferences
        for (Field f : BBBMediator.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == SharedPreferences.class)
                ReflectionHelpers.setStaticField(BBBMediator.class, f.getName(), null);
        ReflectionHelpers.setStaticField(BBBMediator.class, "networkString", "");
        controller = AppHost.start();
        activity = controller.get();
        server = StandInServer.start();
        server.requests.clear();
        server.failing.clear();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    /** Runs the UI thread until the engine has heard the line more than the given times (the work runs on background threads too). */
    static void await(String line, long times) throws InterruptedException
    {
        for (int i = 0; i < 300 && heard(line) <= times; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(line + " not in " + AppHost.engineLog(), heard(line) > times);
    }

    static void await(String line) throws InterruptedException
    {
        await(line, 0);
    }

    static long heard(String line)
    {
        return AppHost.engineLog().stream().filter(line::equals).count();
    }

    static void fetch(String expected) throws InterruptedException
    {
        long before = heard(expected);
        BBBMediator.getMediationData("player-7", PARAMS, true);
        await(expected, before);
    }

    /** Consent, then the first session's fetch (which registers the network listeners) and the next one (which sets them up). */
    static void ready() throws InterruptedException
    {
        BBBMediator.giveDataTrackingConsent(true);
        fetch("BBBAds.mediationSucceeded()");
        fetch("BBBAds.mediationSucceeded()");
    }

    static boolean sdkSaid(String tag, String text)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void fetchUsesServerThenCacheThenFails() throws Exception
    {
        BBBMediator.giveDataTrackingConsent(true);
        server.failing.add("/mediation");
        fetch("BBBAds.mediationFailed()");
        assertFalse(BBBMediator.hasPlacement("reward"));

        server.failing.clear();
        fetch("BBBAds.mediationSucceeded()");
        String request = server.requests.stream().filter(r -> r.startsWith("POST /mediation ")).reduce((a, b) -> b).get();
        assertTrue(request, request.startsWith("POST /mediation mv=3&androidID=") && request.endsWith("&userLocation=not_yet_implemented&" + PARAMS));
        assertTrue(BBBMediator.hasPlacement("reward"));
        assertFalse(BBBAdTest.isActive());

        server.failing.add("/mediation");
        fetch("BBBAds.mediationSucceeded()");
        assertTrue(BBBMediator.hasPlacement("reward"));
    }

    @Test
    public void loadFallsThroughTheWaterfall() throws Exception
    {
        ready();
        BBBMediator.loadPlacement("interstitial", "");
        await("BBBAds.adDidLoad(placement=interstitial, network=Supersonic)");
        assertTrue(sdkSaid("Ads", "loadAd ca-app-pub-1111111111111111/1000000001"));
        BBBMediator.loadPlacement("reward", "");
        await("BBBAds.adDidLoad(placement=reward, network=AdMob)");
        assertTrue(sdkSaid("AdColony", "requestInterstitial vz-other not filled"));
    }

    @Test
    public void consentUserIdAndChildDirectedReachTheNetworks() throws Exception
    {
        ready();
        assertTrue(sdkSaid("AdColony", "configure app-standin zones [vz-reward, vz-video] testMode=false gdprConsent=1"));
        assertTrue(sdkSaid("IronSource", "setConsent true"));
        assertTrue(sdkSaid("IronSource", "setUserId player-7"));
        assertTrue(sdkSaid("Tapjoy", "setUserConsent 1"));
        assertTrue(sdkSaid("Tapjoy", "setUserID player-7"));

        BBBMediator.setChildDirected();
        assertTrue(BBBMediator.checkIfChildDirected());
        assertTrue(sdkSaid("Tapjoy", "belowConsentAge true"));
        assertTrue(sdkSaid("AdColony", "setAppOptions testMode=false gdprConsent=1 gdprRequired=true userId=player-7 userAge=12"));

        BBBMediator.giveDataTrackingConsent(false);
        assertFalse(BBBMediator.checkForDataConsent());
        assertTrue(sdkSaid("Tapjoy", "setUserConsent 0"));
        assertTrue(sdkSaid("IronSource", "setConsent false"));
        BBBMediator.loadPlacement("interstitial", "");
        await("BBBAds.adDidFailLoad(placement=interstitial, network=, error=100)");
    }

    @Test
    public void loadRulesTimeoutCapAndFrequency() throws Exception
    {
        ready();
        BBBMetrics.setDebugLogging(true);
        // video gives Tapjoy 100 ms: its answer waits on the UI thread while the timer moves on
        BBBMediator.loadPlacement("video", "");
        for (int i = 0; i < 50 && !sdkSaid("Tapjoy", "requestContent video_unit"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(400);
        await("BBBAds.adDidLoad(placement=video, network=Tapjoy)");
        assertTrue(metricsSaid("\"network\":\"Tapjoy\",\"placement_id\":\"video_unit\",\"code\":106"));

        // video: one show per 5 minutes; reward: one impression a day
        BBBMediator.showPlacement("video", "", true, false);
        await("BBBAds.adDidDismiss(placement=video, network=Tapjoy)");
        BBBMediator.loadPlacement("video", "");
        await("BBBAds.adDidFailLoad(placement=video, network=, error=102)");

        assertFalse(BBBMediator.isPlacementLimitReached("reward"));
        BBBMediator.loadPlacement("reward", "");
        await("BBBAds.adDidLoad(placement=reward, network=AdMob)");
        BBBMediator.showPlacement("reward", "", true, false);
        await("BBBAds.adDidDismiss(placement=reward, network=AdMob)");
        assertTrue(BBBMediator.isPlacementLimitReached("reward"));
        BBBMediator.loadPlacement("reward", "");
        await("BBBAds.adDidFailLoad(placement=reward, network=, error=103)");
    }

    /** A metrics event was logged holding all the parts. */
    static boolean metricsSaid(String... parts)
    {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("BBBMetrics::logEvent(") && Arrays.stream(parts).allMatch(item.msg::contains));
    }

    @Test
    public void showPreloadedAndAutoShownWithIndicator() throws Exception
    {
        ready();
        BBBMetrics.setDebugLogging(true);
        BBBMediator.showPlacement("interstitial", "", true, false);
        await("BBBAds.adDidFailShow(placement=interstitial, network=, error=204)");

        BBBMediator.loadPlacement("interstitial", "");
        await("BBBAds.adDidLoad(placement=interstitial, network=Supersonic)");
        BBBMediator.showPlacement("interstitial", "", true, false);
        await("BBBAds.adDidShow(placement=interstitial, network=Supersonic)");
        await("BBBAds.adDidDismiss(placement=interstitial, network=Supersonic)");
        assertTrue(metricsSaid("BBBMetrics::logEvent(interstitial_ua_imp_1)"));

        BBBMediator.showPlacement("reward", "", false, true);
        ProgressBar spinner = null;
        for (int i = 0; i < 50 && spinner == null; i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
            spinner = find(activity.getWindow().getDecorView(), ProgressBar.class);
        }
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await("BBBAds.adDidShow(placement=reward, network=AdMob)");
        await("BBBAds.adDidDismiss(placement=reward, network=AdMob)");
        assertEquals(View.GONE, spinner.getVisibility());
        // the reward was earned: the dismiss report says the view completed
        assertTrue(metricsSaid("\"event\":\"dismiss\",\"placement\":\"reward\"", "\"code\":214"));
    }

    static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            T found = find(((ViewGroup)view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void placementQueries() throws Exception
    {
        ready();
        assertTrue(BBBMediator.hasPlacement("video"));
        assertFalse(BBBMediator.hasPlacement("banner"));
        assertEquals("100", BBBMediator.getPlacementParameter("video", "timeout"));
        assertEquals("300000", BBBMediator.getPlacementParameter("video", "total_frequency_ms"));
        assertEquals("1", BBBMediator.getPlacementParameter("reward", "impression_cap"));
        assertEquals("0", BBBMediator.getPlacementParameter("reward", "impression_count"));
        assertEquals("", BBBMediator.getPlacementParameter("interstitial", "total_capping_ms"));
        assertFalse(BBBMediator.isPlacementLoaded("interstitial"));
        BBBMediator.loadPlacement("interstitial", "");
        await("BBBAds.adDidLoad(placement=interstitial, network=Supersonic)");
        assertTrue(BBBMediator.isPlacementLoaded("interstitial"));
        assertEquals("Supersonic", BBBMediator.getPlacementParameter("interstitial", "loaded_network"));
        assertEquals("player-7", BBBMediator.getUserId());
        assertEquals(5, BBBMediator.getNetworksArray().length());

        BBBMediator.clearMediationData();
        assertFalse(BBBMediator.hasPlacement("video"));
    }

    @Test
    public void brandedPixelGoesToTheSetting() throws Exception
    {
        BBBMediator.sendBrandedAdImpression("brand_x", "1700");
        for (int i = 0; i < 300 && server.requests.isEmpty(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("GET /gampad/ad?iu=/718/pixeltester/brand_x&sz=1x1&c=1700", server.requests.get(0));
    }

    @Test
    public void deepLinksReachTheEngine() throws Exception
    {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbmsm://game/island?x=1&y=two")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.studio.example/go/shop")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/go/market")));
        assertEquals(Arrays.asList("BBBDeepLinkWrapper.saveDeepLink(action=island, jsonParams={\"x\":\"1\",\"y\":\"two\"})",
            "BBBDeepLinkWrapper.handleDeepLink(action=island)",
            "BBBDeepLinkWrapper.saveDeepLink(action=shop, jsonParams={})",
            "BBBDeepLinkWrapper.handleDeepLink(action=shop)"),
            AppHost.engineLog().stream().filter(l -> l.startsWith("BBBDeepLinkWrapper.")).collect(Collectors.toList()));
    }

    @Test
    public void reportsReachMetrics() throws Exception
    {
        ready();
        BBBMetrics.setDebugLogging(true);
        BBBMediator.loadPlacement("interstitial", "");
        await("BBBAds.adDidLoad(placement=interstitial, network=Supersonic)");
        assertTrue(metricsSaid("BBBMetrics::logEvent(ad_report, ad_data, {\"event\":\"load\",\"placement\":\"interstitial\",\"mediationid\":\"med-standin-1\",\"attempted\":[{\"network\":\"AdMob\"",
            "\"code\":210,", "}],\"network\":\"Supersonic\",\"placement_id\":\"DefaultInterstitial\",\"code\":200"));
    }

    @Test
    public void testModeOverlayScreensAndButtons() throws Exception
    {
        ready();
        String base = server.url("");
        System.setProperty(StandInServer.SETTING, base + "/testmode");
        try
        {
            fetch("BBBAds.mediationSucceeded()");
        }
        finally
        {
            System.setProperty(StandInServer.SETTING, base);
        }
        assertTrue(BBBAdTest.isActive());
        shadowOf(Looper.getMainLooper()).idle();
        click("ad_test_show");
        ViewGroup grid = view("ad_test_placement_grid");
        assertEquals(6, grid.getChildCount());
        clickText(grid, "interstitial");
        assertEquals("interstitial", ((TextView)view("ad_placement_title")).getText().toString());
        click("ad_test_load");
        await("BBBAds.adDidLoad(placement=interstitial, network=Supersonic)");
        assertTrue(((TextView)view("ad_text_log")).getText().toString().contains("Load succeeded on network = Supersonic"));
        click("ad_test_show");
        await("BBBAds.adDidShow(placement=interstitial, network=Supersonic)");

        click("ad_test_back");
        click("ad_test_hide");
        click("ad_test_logs");
        clickText(view("ad_test_log_level_grid"), "Level 4");
        assertEquals(4, BBBLogger.getLevel());
        assertEquals(4, activity.getSharedPreferences(activity.getPackageName() + ".bbb.loggerlevel", 0).getInt("bbb.loggerlevel", 1));

        click("ad_test_show");
        click("ad_test_toggle_data_consent");
        assertFalse(BBBMediator.checkForDataConsent());
        click("ad_test_delete");
        assertFalse(BBBAdTest.isActive());
        assertEquals(null, view("ad_test_show"));
    }

    <T extends View> T view(String name)
    {
        return activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    void click(String name)
    {
        view(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView)view).getText().toString()))
            view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
            clickText(((ViewGroup)view).getChildAt(i), text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
