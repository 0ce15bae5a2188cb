package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradavex.AppHost;
import com.dradavex.appsflyer.BBBAppsFlyer;
import com.dradavex.firebase.BBBFirebaseAnalytics;
import com.dradavex.hydra.HydraSocial;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    // The consent preferences a previous test's app opened are not this app's
    @Before
    public void freshConsent() throws Exception
    {
        ReflectionHelpers.setStaticField(BBBAppsFlyer.class, "consentSettings", null);
        ReflectionHelpers.setStaticField(BBBFirebaseAnalytics.class, "consentSettings", null);
        AppHost.start();
    }

    private static List<String> take(String tag)
    {
        // ShadowLog.clear empties the log for every tag, not only the one asked for, so a take
        // also discards lines from the other SDK.
        List<String> lines = ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void appsFlyerTracksOnlyAfterConsent() throws Exception
    {
        List<String> launch = take("AppsFlyer");
        // At launch the SDK is initialised with its key but does not start tracking, because no
        // consent has been given yet.
        assertTrue(launch.toString(), launch.contains("init(standin-appsflyer-key)") && !launch.contains("startTracking()"));
        // The AppsFlyer id is already available before consent.
        assertTrue(BBBAppsFlyer.getAppsFlyerId().startsWith("standin-"));
        BBBAppsFlyer.trackLogin();
        // A tracked event before consent writes no SDK line at all.
        assertEquals(0, take("AppsFlyer").size());

        BBBAppsFlyer.giveDataTrackingConsent(true);
        List<String> consent = take("AppsFlyer");
        // Granting consent starts tracking and sets up uninstall tracking. The uninstall token is
        // the push token that HydraSocial holds.
        assertTrue(consent.toString(), consent.contains("startTracking()") && consent.contains("enableUninstallTracking(123456789012)")
            && consent.contains("updateServerUninstallToken(" + HydraSocial.getInstance().getPushToken() + ")"));
        // A second grant with the same value logs nothing further.
        BBBAppsFlyer.giveDataTrackingConsent(true);
        assertEquals(0, take("AppsFlyer").size());

        BBBAppsFlyer.setUserId("1000001");
        BBBAppsFlyer.trackLevelUp(5);
        BBBAppsFlyer.trackLogin();
        BBBAppsFlyer.trackPurchase("diamonds_10", "inapp", 0.99f);
        BBBAppsFlyer.trackTutorialCompletion("intro");
        BBBAppsFlyer.trackAdView("p1", "admob");
        BBBAppsFlyer.trackAdClick("p1", "admob");
        String events = String.join("\n", take("AppsFlyer"));
        for (String name : new String[] { "af_level_achieved", "af_login", "af_purchase", "af_tutorial_completion", "af_ad_view", "af_ad_click" })
            assertTrue(events, events.contains("trackEvent(" + name + ", "));
        // A purchase carries USD and a quantity of 1. Every event line ends with the tracking flag
        // and the customer id set above.
        assertTrue(events, events.contains("af_currency=USD") && events.contains("af_quantity=1") && events.contains("tracking=true customer=1000001"));

        // Revoking stops the SDK's tracking; granting again starts it again
        BBBAppsFlyer.giveDataTrackingConsent(false);
        assertEquals(List.of("stopTracking(true)"), take("AppsFlyer"));
        BBBAppsFlyer.giveDataTrackingConsent(true);
        BBBAppsFlyer.trackLogin();
        // After consent is granted again, the login event has a null value map and still carries
        // the customer id set before the revoke.
        assertTrue(take("AppsFlyer").contains("trackEvent(af_login, null) tracking=true customer=1000001"));
    }

    @Test
    public void firebaseLogsEventsOnlyWithConsent() throws Exception
    {
        // Discards the lines logged at launch.
        take("FirebaseAnalytics");
        BBBFirebaseAnalytics.trackLogin();
        assertEquals(0, take("FirebaseAnalytics").size());

        BBBFirebaseAnalytics.giveDataTrackingConsent(true);
        BBBFirebaseAnalytics.trackLevelUp(3);
        BBBFirebaseAnalytics.trackLogin();
        BBBFirebaseAnalytics.trackEvent("island_bought");
        // Granting consent logs the collection switch first, then each event with its bundle. A
        // level-up puts its level in the bundle, while login and named events send an empty
        // bundle.
        assertEquals(List.of("setAnalyticsCollectionEnabled(true)", "logEvent(level_up, Bundle[{level=3}]) collection=true",
            "logEvent(login, Bundle[{}]) collection=true", "logEvent(island_bought, Bundle[{}]) collection=true"), take("FirebaseAnalytics"));

        BBBFirebaseAnalytics.giveDataTrackingConsent(false);
        BBBFirebaseAnalytics.trackLogin();
        // Revoking consent logs only the switch, and the login that follows is dropped.
        assertEquals(List.of("setAnalyticsCollectionEnabled(false)"), take("FirebaseAnalytics"));

        // Consent stored in an earlier launch is withdrawn in the next one before any event
        BBBFirebaseAnalytics.giveDataTrackingConsent(true);
        AppHost.start();
        // Discards the new launch's lines, so only the revocation and anything after it is
        // checked.
        take("FirebaseAnalytics");
        BBBFirebaseAnalytics.giveDataTrackingConsent(false);
        BBBFirebaseAnalytics.trackLogin();
        assertEquals(List.of("setAnalyticsCollectionEnabled(false)"), take("FirebaseAnalytics"));
    }
}
