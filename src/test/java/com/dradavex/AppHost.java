package com.dradavex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dradavex.singingmonsters.full.MyActivity;
import com.android.vending.billing.InAppBillingStandIn;
import com.dradavex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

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

    /** Returns the engine log and clears all logs. */
    public static List<String> takeEngineLog()
    {
        List<String> lines = engineLog();
        ShadowLog.clear();
        return lines;
    }
}
