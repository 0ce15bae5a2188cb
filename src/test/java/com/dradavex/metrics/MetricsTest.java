/*
 * Robolectric tests of BBBMetrics, which stores events in an SQLite "events" table through a
 * background worker and posts them in batches to StandInServer. The helpers use reflection to
 * reach the private metrics instance, its worker and its database. rows() queries the stored rows,
 * posts() picks out this test's metrics POSTs, and await() polls until a condition holds. Consent
 * decides what is sent: without it only anonymous rows go out, and with it a signed batch carrying
 * device data is sent and its rows deleted. Failed sends keep rows and set a later send time.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavex.AppHost;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest
{
    /**
     * posts() keeps only requests that start with "POST " followed by this prefix, so the time
     * value and the hash that follows belong to each request.
     */
    static final String PATH = "/production/artemis/6f1c2a9e-3b7d-4e58-9a41-0d2c8b5f7e13?time=";

    private StandInServer server;
    /**
     * The number of requests the server had recorded when the test began; posts() reads only from
     * there on.
     */
    private int seen;

    // Each test's app gets its own metrics store: the worker a previous test's app left is stopped
    @Before
    public void freshMetrics() throws Exception
    {
        Object old = ReflectionHelpers.getStaticField(BBBMetrics.class, "_metrics");
        if (old != null && ReflectionHelpers.getField(old, "_worker") != null)
            ReflectionHelpers.setField(ReflectionHelpers.getField(old, "_worker"), "_finished", true);
        ReflectionHelpers.setStaticField(BBBMetrics.class, "_metrics", null);
        // Each test begins without consent, which the anonymous-only test and the
        // consent-after-launch test both rely on.
        BBBMetrics.setUserConsent(false);
        server = StandInServer.start();
        seen = server.requests.size();
    }

    private ActivityController<MyActivity> start() throws Exception
    {
        ActivityController<MyActivity> controller = AppHost.start();
        // Has to follow AppHost.start, because setup nulled _metrics and this reflection reads the
        // config of the instance the launch leaves there.
        ReflectionHelpers.setField(ReflectionHelpers.getField(metrics(), "_config"), "METRICS_POLL_TIME", 20);
        return controller;
    }

    private static Object metrics()
    {
        return ReflectionHelpers.getStaticField(BBBMetrics.class, "_metrics");
    }

    private static Object worker()
    {
        return ReflectionHelpers.getField(metrics(), "_worker");
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Checks up to 500 times, 10 ms apart (about five seconds), then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    // "event data" of each stored row matching the condition
    private static List<String> rows(String where)
    {
        List<String> found = new ArrayList<>();
        SQLiteOpenHelper db = ReflectionHelpers.getField(metrics(), "_db");
        // The condition is spliced into the SQL as written. Each row is returned as "event data".
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT event, data FROM events WHERE " + where, null))
        {
            while (c.moveToNext())
                found.add(c.getString(0) + " " + c.getString(1));
        }
        return found;
    }

    // The metrics POSTs since the test began: "uri body"
    private List<String> posts()
    {
        List<String> found = new ArrayList<>();
        for (String request : server.requests.subList(seen, server.requests.size()))
            if (request.startsWith("POST " + PATH))
                found.add(request.substring(5));
        return found;
    }

    private static String md5(String text) throws Exception
    {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
        // drops. A digest whose first byte is 0x0a would otherwise print without its leading "0".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Test
    public void launchPauseResumeEventsReachTheStoreWithDefaultData() throws Exception
    {
        BBBMetrics.setDefaultEventData("player_level", "7");
        start().pause().resume();
        await(() -> rows("event LIKE 'game_%'").size() == 4);  // launch, resume, pause, resume
        // Only non-anonymous rows are checked. Each of them carries the default player_level and a
        // launch_time.
        for (String row : rows("event LIKE 'game_%' AND anon = 0"))
            assertTrue(row, row.matches("game_(launch|pause|resume) \\{.*\"player_level\":\"7\".*") && row.contains("\"launch_time\":\""));
    }

    @Test
    public void withConsentOneSignedBatchIsPostedAndItsRowsDeleted() throws Exception
    {
        start();
        // The launch row is stored before consent is given, so the test shows that a row stored
        // without consent is still sent once consent arrives.
        await(() -> !rows("event = 'game_launch'").isEmpty());
        BBBMetrics.setUserConsent(true);
        BBBMetrics.flush();
        // A row disappearing from the store is the sign that its batch was posted successfully.
        await(() -> rows("event = 'game_launch'").isEmpty());

        String post = posts().stream().filter(p -> p.contains("\"game_launch\"")).findFirst().get();
        String uri = post.substring(0, post.indexOf(' ')), body = post.substring(post.indexOf(' ') + 1);
        // The query ends with a numeric time and a hash, which is the MD5 of the body followed by
        // the key.
        assertTrue(uri, uri.matches(".*\\?time=\\d+&hash=" + md5(body + "standin-artemis-key")));
        JSONObject batch = new JSONObject(body);
        // A batch sent with consent includes android_id in device_info.
        assertTrue(batch.getJSONObject("device_info").has("android_id"));
        assertEquals("game_launch", batch.getJSONArray("events").getJSONObject(0).getString("event"));
    }

    @Test
    public void withoutConsentOnlyAnonymousEventsAreSent() throws Exception
    {
        start();
        // An anonymous event is stored with anon = 1, and its name is sent with the prefix
        // "anon_".
        BBBMetrics.logEventAnonymous("tutorial_step", "step", "3");
        BBBMetrics.flush();
        // Waits for both a POST and the anonymous row's deletion, since these happen at different
        // moments.
        await(() -> !posts().isEmpty() && rows("anon = 1").isEmpty());

        // Exactly one POST is made, and the game_launch row, which is not anonymous, stays stored
        // for lack of consent.
        assertEquals(1, posts().size());
        JSONObject batch = new JSONObject(posts().get(0).substring(posts().get(0).indexOf(' ') + 1));
        assertEquals("anon_tutorial_step", batch.getJSONArray("events").getJSONObject(0).getString("event"));
        assertTrue(batch.getJSONObject("device_info").has("launch_id"));
        assertFalse(batch.getJSONObject("device_info").has("android_id"));
        assertEquals(1, rows("event = 'game_launch'").size());
    }

    @Test
    public void failedSendsKeepRowsAndBackOffUntilAFlushSucceeds() throws Exception
    {
        // The server fails requests under this prefix. The finally block removes it again, so the
        // recovery steps below and any later test get normal answers.
        server.failing.add("/production/artemis/");
        try
        {
            start();
            BBBMetrics.setUserConsent(true);
            for (long failures = 1; failures <= 2; failures++)
            {
                final long f = failures;
                BBBMetrics.flush();
                // Each flush adds exactly one counted failure, and the wait is for that exact
                // count.
                await(() -> (long)ReflectionHelpers.getField(worker(), "_sendFailures") == f);
            }
            long delay = (long)ReflectionHelpers.getField(worker(), "_nextSendTime") - System.currentTimeMillis();
            // After two failures, the next send is set between 90 and 144 seconds ahead.
            assertTrue("delay " + delay, delay > 90000 && delay <= 144000);
            assertEquals(1, rows("event = 'game_launch'").size());
        }
        finally
        {
            server.failing.remove("/production/artemis/");
        }
        // Once the server answers normally, this flush sends despite the pending delay. It deletes
        // the row, and the failure count returns to 0.
        BBBMetrics.flush();
        await(() -> rows("event = 'game_launch'").isEmpty());
        await(() -> (long)ReflectionHelpers.getField(worker(), "_sendFailures") == 0);
    }

    @Test
    public void flushBeforeInitAndNullDataValuesAreLoggedWithoutError() throws Exception
    {
        // A flush made before any app has created the metrics instance must not throw.
        BBBMetrics.flush();
        start();
        Map<String, String> data = new HashMap<>();
        data.put("item", null);
        data.put("n", "2");
        // A null value is left out of the stored data, which gives "{}". In the anonymous map,
        // only the non-null "n" entry is kept.
        BBBMetrics.logEvent("shop_open", "item", null);
        BBBMetrics.logEventAnonymous("shop_open", data);
        await(() -> rows("event LIKE '%shop_open'").size() == 2);
        // ORDER BY anon puts the normal row (0) before the anonymous one (1).
        assertEquals(List.of("shop_open {}", "anon_shop_open {\"n\":\"2\"}"), rows("event LIKE '%shop_open' ORDER BY anon"));
    }

    @Test
    public void eachEventNameKeepsAtMostAHundredRows() throws Exception
    {
        start();
        for (int i = 0; i < 120; i++)
            BBBMetrics.logEvent("spam", "n", "" + i);
        // Waiting for the last of the 120 events ensures all writes are done. The count of 100
        // then shows the cap did not turn away the newest row.
        await(() -> rows("data LIKE '%\"n\":\"119\"%'").size() == 1);
        assertEquals(100, rows("event = 'spam'").size());
    }
}
