/*
 * Checks the activity's life cycle against the engine log: start-up and the first frames, and
 * pause and resume driven by window focus, by the activity and by the engine. It also covers
 * tear-down and the three ways to exit. Each test starts a fresh activity through AppHost and
 * compares what takeEngineLog returns after each step, running deferred GL-thread work with
 * runQueued where needed.
 */
package com.dradavex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.dradavex.AppHost;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
    @Test
    public void startsAndRendersFrames() throws Exception
    {
        ActivityController<MyActivity> app = AppHost.start();
        List<String> log = AppHost.takeEngineLog();
        // Creating the activity alone reaches the engine only through HydraGame.init(); the GL
        // calls come with playGL.
        assertEquals(Collections.singletonList("HydraGame.init()"), log);

        AppHost.playGL(app.get(), 1920, 1080, 3);
        log = AppHost.takeEngineLog();
        assertEquals("MyLib.initGL()", log.get(0));
        // Worked for the init check below: the target height stays 320 and the width becomes 320 ×
        // 1920 / 1080 ≈ 568.889, printed from a float as 568.888916.
        assertTrue(log.contains("HydraSocial.init()"));
        // 1920x1080 widens the 480x320 target to the screen's aspect.
        assertTrue(log.contains("MyLib.init(apkPath=" + MyLib.getInstance().getApkPath()
                + ", width=1920, height=1080, targetWidth=568.888916, targetHeight=320.000000)"));
        assertEquals(3, Collections.frequency(log, "MyLib.tick()"));
    }

    @Test
    public void pausesResumesAndTearsDown() throws Exception
    {
        ActivityController<MyActivity> app = AppHost.start();
        // The start-up calls are drained so that each check below sees only what its own step
        // adds.
        AppHost.playGL(app.get(), 800, 480, 1);
        AppHost.takeEngineLog();

        // Focus loss pauses once; the following onPause finds the game already paused.
        app.windowFocusChanged(false);
        app.pause();
        AppHost.runQueued(app.get());
        assertEquals(Collections.singletonList("MyLib.pause(paused=true)"), AppHost.takeEngineLog());
        // Resumed under another window, the game stays paused until focus returns.
        app.resume();
        AppHost.runQueued(app.get());
        assertTrue(AppHost.takeEngineLog().isEmpty());
        app.windowFocusChanged(true);
        AppHost.playGL(app.get(), 800, 480, 1);
        assertTrue(AppHost.takeEngineLog().contains("MyLib.pause(paused=false)"));

        // The engine asks for a pause and a resume; both run on the GL thread.
        MyLib.getInstance().requestPauseGame();
        MyLib.getInstance().requestResumeGame();
        AppHost.runQueued(app.get());
        assertEquals(List.of("MyLib.pause(paused=true)", "MyLib.pause(paused=false)"), AppHost.takeEngineLog());

        // Tear-down from the running state logs a pause, the engine's kill and the social kill;
        // containsAll leaves their order and any other calls unchecked.
        app.pause().stop().destroy();
        AppHost.runQueued(app.get());
        List<String> log = AppHost.takeEngineLog();
        assertTrue(log.toString(), log.containsAll(List.of("MyLib.pause(paused=true)", "MyLib.kill()", "HydraSocial.kill()")));
    }

    @Test
    public void exitsFromMenuDialogAndEngine() throws Exception
    {
        ActivityController<MyActivity> app = AppHost.start();
        // Menu item 0 leaves the activity running, while item 1 finishes it.
        shadowOf(app.get()).clickMenuItem(0);
        assertFalse(app.get().isFinishing());
        shadowOf(app.get()).clickMenuItem(1);
        assertTrue(app.get().isFinishing());

        app = AppHost.start();
        MyLib.getInstance().showExitDialog();
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(app.get().isFinishing());
        // Back on the dialog cancels it too.
        MyLib.getInstance().showExitDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        MyLib.getInstance().showExitDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's finish is seen only after the main looper is idled, while
        // requestShutdown below is checked at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());

        app = AppHost.start();
        MyLib.getInstance().requestShutdown();
        assertTrue(app.get().isFinishing());
    }
}
