package com.dradavex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.LocalFileManager;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDownloadManager;
import com.dradavex.singingmonsters.full.MyActivity;
import com.android.vending.billing.InAppBillingStandIn;
import com.dradavex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the start and the tests: starts the stand-in server, launches
 * MyActivity from its launcher intent, is the GL thread (renderer callbacks and queued events)
 * and reads the engine stand-in's log.
 */
public final class AppHost
{
    /** Starts the stand-in server and MyActivity from the launcher intent, through onResume. */
    public static ActivityController<MyActivity> start() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /** Starts MyActivity from the given intent (e.g. a deep link). */
    public static ActivityController<MyActivity> start(Intent intent) throws Exception
    {
        StandInServer.start();
        bindBilling();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// as on a device
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, intent).create();
        // GLSurfaceView's own GL thread would run queued events at random times: stop it, so
        // they wait in its queue for runQueued.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(gameView(controller.get()), "mGLThread"), "requestExitAndWait");
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    /** The billing service stand-in the app binds (the store app's part); a test may mark items owned on it. */
    public static InAppBillingStandIn billing;

    /** Makes bindService hand the app the billing service stand-in, as a device with the store app does. */
    public static InAppBillingStandIn bindBilling()
    {
        billing = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), billing);
        return billing;
    }

    /** Runs the screen the activity last started through an IntentSender for a result, and hands its result back. */
    public static void answerIntentSender(Activity activity) throws Exception
    {
        ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        request.send();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
    }

    /** The GL thread's start: surface created and sized, then frames drawn. */
    public static void playGL(Activity activity, int width, int height, int frames)
    {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(gameView(activity), "mRenderer");
        runQueued(activity);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        drawFrames(activity, frames);
    }

    /** Draws frames, each after the events queued before it, as the GL thread does. */
    public static void drawFrames(Activity activity, int frames)
    {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(gameView(activity), "mRenderer");
        for (int i = 0; i < frames; i++)
        {
            runQueued(activity);
            renderer.onDrawFrame(null);
        }
        runQueued(activity);
    }

    /** Runs the events queued with queueEvent, in order, including those they queue. */
    public static void runQueued(Activity activity)
    {
        List<Runnable> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(gameView(activity), "mGLThread"), "mEventQueue");
        while (!queue.isEmpty())
            queue.remove(0).run();
    }

    public static GLSurfaceView gameView(Activity activity)
    {
        return find(activity.getWindow().getDecorView());
    }

    private static GLSurfaceView find(View view)
    {
        if (view instanceof GLSurfaceView)
            return (GLSurfaceView)view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            GLSurfaceView found = find(((ViewGroup)view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The engine stand-in's calls since the last clear, one line each. */
    public static List<String> engineLog()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            lines.add(item.msg);
        return lines;
    }

    private static final Map<Long, File> downloaded = new HashMap<>();

    /**
     * Plays the download provider: fetches each newly enqueued DownloadManager request from its URI
     * (the stand-in server), writes it where the request says (as "name-N.ext" when that path is
     * taken, as the platform does), answers openDownloadedFile, broadcasts DOWNLOAD_COMPLETE to the
     * app and runs the main thread. Returns how many downloads it finished.
     */
    public static int completeDownloads() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        if (ShadowContentResolver.getProvider(Uri.parse("content://downloads")) == null)
            Robolectric.setupContentProvider(Downloads.class, "downloads");
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        int done = 0;
        for (Map.Entry<Long, DownloadManager.Request> entry : new ArrayList<>(requests.entrySet()))
        {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(entry.getValue());
            if (request.getStatus() != 0)
                continue;
            File file = new File(request.getDestination().getPath());
            String name = file.getName(), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            for (int n = 1; file.exists(); n++)
                file = new File(file.getParent(), name.substring(0, name.length() - ext.length()) + "-" + n + ext);
            file.getParentFile().mkdirs();
            HttpURLConnection http = (HttpURLConnection)new URL(request.getUri().toString()).openConnection();
            request.setStatus(DownloadManager.STATUS_FAILED);
            if (http.getResponseCode() == 200)
            {
                try (InputStream in = http.getInputStream())
                {
                    Files.copy(in, file.toPath());
                }
                downloaded.put(entry.getKey(), file);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long)entry.getKey()));
            done++;
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** The part of the downloads provider that openDownloadedFile reaches. */
    public static class Downloads extends ContentProvider
    {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            File file = downloaded.get(ContentUris.parseId(uri));
            if (file == null)
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Clears what a new process would not have: the mediator's preference handles and network
     * list, and the NewsFlash singletons and the engine front's wrappers.
     */
    public static void newProcess()
    {
        for (Field f : BBBMediator.class.getDeclaredFields())
            if (f.getType() == SharedPreferences.class)
                ReflectionHelpers.setStaticField(BBBMediator.class, f.getName(), null);
        ReflectionHelpers.setStaticField(BBBMediator.class, "networkString", "");
        for (Class<?> c : new Class<?>[] {NewsFlash.class, NativeAdManager.class, LocalFileManager.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        for (Class<?> c : new Class<?>[] {DisplayManager.class, NewsFlashDownloadManager.class})
            ReflectionHelpers.setStaticField(c, "_instance", null);
        ReflectionHelpers.setStaticField(BBBNewsFlash.class, "nativeWrappers_", new ArrayList<BBBNewsFlash>());
        ReflectionHelpers.setStaticField(BBBNewsFlash.class, "isNewsFlashConfigured", false);
    }

    /** Plays the main thread and the download provider while background work runs, until done. */
    public static void until(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out; engine said " + engineLog(), System.currentTimeMillis() < end);
            Thread.sleep(5);
            completeDownloads();
        }
    }

    /** Returns the engine log and clears all logs. */
    public static List<String> takeEngineLog()
    {
        List<String> lines = engineLog();
        ShadowLog.clear();
        return lines;
    }
}
