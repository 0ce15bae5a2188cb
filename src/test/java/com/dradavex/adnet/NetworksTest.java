/*
 * Runs the four ad networks through BBBMediator's static entry points on a running app and checks
 * two logs: AppHost's engine log for the BBBAds callbacks, and ShadowLog tags that the SDKs write
 * to. Before each test, start seeds the network-cache preference with CONFIG and makes the server
 * fail /mediation, so the fetch falls back to that cache. It then gives consent, fetches, waits
 * for mediationSucceeded and idles the UI thread. Network listeners are registered only once that
 * posted work runs, so every test depends on this order.
 */
package com.dradavex.adnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dradavex.AppHost;
import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNetworkEvent;
import com.dradavex.ads.BBBTapjoy;
import com.dradavex.ads.BBBTapjoyEvents;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;
import com.tapjoy.Tapjoy;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The four ad networks through the mediator's engine entry points on the running app. The mediation
 * server is down, so the config comes from the last session's cache: one placement per network.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest
{
    /**
     * Five placements, each with a single network ranked 1. The networkkeys entries carry each
     * SDK's setup: AdColony's zoneIds is a semicolon list, and Supersonic's appKey is what the
     * IronSource SDK is started with.
     */
    static final String CONFIG = "{\"uaid\":\"ua-1\",\"mediationid\":\"med-1\",\"networkkeys\":{\"networks\":["
        + "{\"name\":\"AdMob\",\"eventListeners\":\"AdColony;IronSource;Tapjoy\"},"
        + "{\"name\":\"AdColony\",\"appID\":\"app-standin\",\"zoneIds\":\"vz-reward;vz-video\"},"
        + "{\"name\":\"Supersonic\",\"appKey\":\"standin-app-key\"},{\"name\":\"Tapjoy\",\"sdkKey\":\"standin-sdk-key\"}]},"
        + "\"mediation\":[" + placement("adc", "AdColony", "reward", "vz-reward") + ","
        + placement("admob", "AdMob", "interstitial", "ca-app-pub-0000000000000000/3000000003") + ","
        + placement("isvideo", "Supersonic", "video", "DefaultRewardedVideo") + ","
        + placement("wall", "Supersonic", "list", "DefaultOfferwall") + ","
        + placement("tj_bonus", "Tapjoy", "video", null) + "]}";

    /**
     * A fresh controller comes from AppHost.start for each test; adMobNotReadyGivesOneResult
     * drives it through pause, stop and destroy.
     */
    ActivityController<MyActivity> controller;

    /**
     * Builds one priority placement holding a single rank-1 network.
     */
    static String placement(String name, String network, String type, String id)
    {
        // When id is null the whole params object is left out. placement("tj_bonus", "Tapjoy",
        // "video", null) gives a network entry of just name, rank and type, so Tapjoy's placement
        // is found by its name alone.
        return "{\"placement\":\"" + name + "\",\"type\":\"priority\",\"networks\":[{\"name\":\"" + network + "\",\"rank\":1,\"type\":\""
            + type + "\"" + (id == null ? "" : ",\"params\":{\"placement_id\":\"" + id + "\"}") + "}]}";
    }

    @Before
    public void start() throws Exception
    {
        controller = AppHost.start();
        MyActivity activity = controller.get();
        // commit() writes synchronously, so the cache is in place before the fetch below reads it.
        activity.getSharedPreferences(activity.getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).edit().putString("bbb.networkCache", CONFIG).commit();
        // With /mediation failing, the fetch can only succeed from the cache written just above.
        StandInServer.start().failing.add("/mediation");
        // Consent comes before the fetch so that the SDK setup logs gdprConsent=1.
        BBBMediator.giveDataTrackingConsent(true);
        // the first session's fetch registers the network listeners and sets the SDKs up
        ShadowLog.clear();
        // Polls for up to 300 rounds of 10 ms for the success callback.
        BBBMediator.getMediationData("player-7", "platform=android&lang=en", true);
        // the UI thread waits for the fetch, which posts the listeners' registration there
        for (int t = 0; t < 300 && engineSaid("BBBAds.mediationSucceeded()") < 1; t++)
            Thread.sleep(10);
        // Runs the listener registration that the fetch posted to the UI thread.
        idle();
    }

    static void idle()
    {
        // Runs every task queued on Robolectric's main looper, including network callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the engine hears the line. */
    static void await(String line) throws InterruptedException
    {
        // Each round sleeps 10 ms and then idles, so callbacks posted from worker threads get
        // delivered; the wait gives up after about 3 s and the assertion below fails with the
        // whole engine log.
        for (int i = 0; i < 300 && !AppHost.engineLog().contains(line); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(line + " not in " + AppHost.engineLog(), AppHost.engineLog().contains(line));
    }

    static boolean sdkSaid(String tag, String text)
    {
        // Matches by substring on any message under the tag; entries stay until ShadowLog.clear.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    static long engineSaid(String prefix)
    {
        // Counts lines by prefix, so callbacks with different arguments or error codes all count.
        return AppHost.engineLog().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Loads and shows the placement; the engine hears load, show and dismiss from the network. */
    static void loadAndShow(String placement, String network) throws InterruptedException
    {
        BBBMediator.loadPlacement(placement, "");
        // Each await waits for its own callback in turn, so a show is only issued after the load
        // was heard.
        await("BBBAds.adDidLoad(placement=" + placement + ", network=" + network + ")");
        BBBMediator.showPlacement(placement, "", true, false);
        await("BBBAds.adDidShow(placement=" + placement + ", network=" + network + ")");
        await("BBBAds.adDidDismiss(placement=" + placement + ", network=" + network + ")");
    }

    @Test
    public void adColonyConfiguresThenFillsItsZone() throws Exception
    {
        // The zone list comes from the semicolon-separated zoneIds, and userId is the player id
        // passed to getMediationData.
        assertTrue(sdkSaid("AdColony", "configure app-standin zones [vz-reward, vz-video] testMode=false gdprConsent=1 gdprRequired=true userId=player-7"));
        loadAndShow("adc", "AdColony");
        assertTrue(sdkSaid("AdColony", "requestInterstitial vz-reward filled"));
    }

    @Test
    public void adMobInterstitialNamesItsPartner() throws Exception
    {
        loadAndShow("admob", "AdMob");
        // The unit id comes from the placement's params; childDirected stays null because
        // setChildDirected is never called here.
        assertTrue(sdkSaid("Ads", "loadAd ca-app-pub-0000000000000000/3000000003 testDevices=[] childDirected=null"));
    }

    @Test
    public void adMobNotReadyGivesOneResult() throws Exception
    {
        BBBMediator.loadPlacement("admob", "");
        await("BBBAds.adDidLoad(placement=admob, network=AdMob)");
        // onDestroy leaves AdMob unconfigured: a show now fails once and shows nothing
        controller.pause().stop().destroy();
        // Clears so that the "show " and "loadAd " checks below only see SDK lines logged after
        // the destroy.
        ShadowLog.clear();
        BBBMediator.showPlacement("admob", "", true, false);
        // The error is ADM followed by the NETWORK_NOT_READY code.
        await("BBBAds.adDidFailShow(placement=admob, network=AdMob, error=ADM" + failCode() + ")");
        // Idles once more before counting, so a second callback would have been delivered and
        // caught.
        idle();
        assertEquals(1, engineSaid("BBBAds.adDidFailShow("));
        assertEquals(0, engineSaid("BBBAds.adDidShow("));
        assertFalse(sdkSaid("Ads", "show "));

        BBBMediator.loadPlacement("admob", "");
        // The reload fails across all networks with an empty network name.
        await("BBBAds.adDidFailLoad(placement=admob, network=, error=" + allFailedCode() + ")");
        idle();
        assertEquals(1, engineSaid("BBBAds.adDidFailLoad("));
        assertFalse(sdkSaid("Ads", "loadAd "));
    }

    static int failCode()
    {
        // The expected codes come from BBBNetworkEvent itself, not from a literal, so they follow
        // whatever the enum assigns.
        return new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY).getCode();
    }

    static int allFailedCode()
    {
        return new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_ALL_NETWORKS_FAILED).getCode();
    }

    @Test
    public void ironSourceVideoAndOfferwall() throws Exception
    {
        // The config calls the network Supersonic, but its SDK logs under the tag IronSource, with
        // the appKey from networkkeys.
        assertTrue(sdkSaid("IronSource", "init REWARDED_VIDEO standin-app-key consent true user player-7"));
        loadAndShow("isvideo", "Supersonic");
        assertTrue(sdkSaid("IronSource", "showISDemandOnlyRewardedVideo 0 DefaultRewardedVideo"));
        loadAndShow("wall", "Supersonic");
        assertTrue(sdkSaid("IronSource", "showOfferwall DefaultOfferwall"));
        // Pausing the activity is forwarded to IronSource as onPause.
        controller.pause();
        assertTrue(sdkSaid("IronSource", "onPause"));
    }

    @Test
    public void tapjoyPlacementByNameAndCompleteAction() throws Exception
    {
        loadAndShow("tj_bonus", "Tapjoy");
        assertTrue(sdkSaid("Tapjoy", "requestContent tj_bonus filled"));
        BBBMediator.completeAction("Tapjoy", "act-9");
        assertTrue(sdkSaid("Tapjoy", "actionComplete act-9"));

        // Tapjoy answers a request with no ad: the next load asks again
        BBBTapjoy tapjoy = new BBBTapjoy();
        // A BBBTapjoy built outside the mediator, for a placement the config doesn't have.
        tapjoy.init("Tapjoy", "tj_empty", -1, 0, 1, "player-7", "VIDEO", null);
        tapjoy.load("");
        // Hands back a successful request directly; the count of 2 below shows that the following
        // load requests content again.
        tapjoy.onRequestSuccess(Tapjoy.getPlacement("tj_empty", tapjoy));
        tapjoy.load("");
        assertEquals(2, ShadowLog.getLogsForTag("Tapjoy").stream().filter(i -> i.msg.equals("requestContent tj_empty filled")).count());
    }

    @Test
    public void tapjoyEventsReachTapjoy() throws Exception
    {
        // Clears so that the joined Tapjoy log holds only the calls below.
        ShadowLog.clear();
        BBBTapjoyEvents.trackEvent("level_done", "island3");
        BBBTapjoyEvents.trackEvent("shop", "buy", "gems", "pack", 5);
        BBBTapjoyEvents.trackPurchase("gems_100", 1.99);
        BBBTapjoyEvents.enablePushNotifications(true);
        BBBTapjoyEvents.addUserTag("whale");
        BBBTapjoyEvents.addUserTag("vip");
        BBBTapjoyEvents.removeUserTag("whale");
        BBBTapjoyEvents.setUserLevel(12);
        // trackEvent with two arguments logs a null category and ends with a trailing space.
        // enablePushNotifications(true) shows up as setPushNotificationDisabled false. The tag set
        // prints vip before whale even though whale was added first.
        assertEquals("trackEvent category=null name=level_done p1=island3 p2=null \n"
            + "trackEvent category=shop name=buy p1=gems p2=pack value=5\n"
            + "trackPurchase gems_100 USD 1.99 campaign=null\n"
            + "setPushNotificationDisabled false\n"
            + "userTags [whale]\nuserTags [vip, whale]\nuserTags [vip]\n"
            + "setUserLevel 12",
            ShadowLog.getLogsForTag("Tapjoy").stream().map(i -> i.msg).collect(Collectors.joining("\n")));
    }
}
