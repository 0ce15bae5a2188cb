/*
 * Drives the running activity under Robolectric with touches, an accelerometer reading, key
 * presses and a simulated gamepad, and checks the calls each one leaves in the engine log. Each
 * test starts the activity and its GL view through AppHost. It drains the log with takeEngineLog
 * before acting, then reads it again, calling AppHost.runQueued first where an event is handed to
 * the GL thread. metricsLog filters the BBBMetrics logcat lines and is also used by
 * PermissionsIntentsTest.
 */
package com.dradavex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.AppHost;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    @Test
    public void touchAccelerometerKeysAndBack() throws Exception
    {
        ActivityController<MyActivity> app = AppHost.start();
        MyActivity activity = app.get();
        // One 800x480 frame sets up the GL view, and the takeEngineLog right after throws away the
        // start-up calls so the assertions below see only input.
        AppHost.playGL(activity, 800, 480, 1);
        AppHost.takeEngineLog();

        AppHost.gameView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        AppHost.gameView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 210, 0));
        // Touches are handed to the GL thread, so they are read from the log only after runQueued
        // drains that queue.
        AppHost.runQueued(activity);
        // Each touch is logged as its own call plus a touchState snapshot of ten pointer slots,
        // where a free slot holds -1. After the down at (100,200), slot 0 holds that point; after
        // the up at (110,210), every slot is back to -1.
        assertEquals(List.of("MyLib.touchDown(x=100.000000, y=200.000000)",
                "MyLib.touchState(x=[100,-1,-1,-1,-1,-1,-1,-1,-1,-1], y=[200,-1,-1,-1,-1,-1,-1,-1,-1,-1])",
                "MyLib.touchUp(x=110.000000, y=210.000000)",
                "MyLib.touchState(x=[-1,-1,-1,-1,-1,-1,-1,-1,-1,-1], y=[-1,-1,-1,-1,-1,-1,-1,-1,-1,-1])"),
                AppHost.takeEngineLog());

        // The accelerometer is listened to while the game runs; this device gets one now, so
        // the game view picks it up at its next resume.
        SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        app.pause().resume();
        // One reading of x=1, y=2, z=9.5 goes to every registered listener, and the engine gets it
        // unchanged after runQueued.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1, 2, 9.5f}).build());
        AppHost.runQueued(activity);
        assertTrue(AppHost.takeEngineLog().contains("MyLib.accel(x=1.000000, y=2.000000, z=9.500000)"));

        // Back goes to the game as a key up when no ad takes it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the up is logged, as keyCode=4, the platform's back key code; the down produces no
        // call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.runQueued(activity);
        assertEquals(List.of("HydraGame.sendMsgKeyUp(keyCode=4)"), AppHost.takeEngineLog());

        // Volume keys that take the music volume (0 here at start) up and back to 0 report the
        // mute state.
        BBBMetrics.setDebugLogging(true);
        // Debug logging makes BBBMetrics write its events to logcat, where metricsLog reads them.
        // Trace: at volume 0.5, the first volume-up logs status 0 and the second logs nothing. At
        // volume 0, the volume-down logs status 1, so an event appears only when the mute state
        // changes.
        MyLib.getInstance().setDeviceVolume(0.5f);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        MyLib.getInstance().setDeviceVolume(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(List.of("BBBMetrics::logEvent(device_mute, status, 0)", "BBBMetrics::logEvent(device_mute, status, 1)"),
                metricsLog("device_mute"));
    }

    @Test
    public void gamepadKeysSticksAndConnection() throws Exception
    {
        ActivityController<MyActivity> app = AppHost.start();
        MyActivity activity = app.get();
        // The pad gets id 7, the id carried by padKey and by the motion event below, and reports
        // gamepad and joystick sources with X, Z and right-trigger ranges.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(pad);
        // The first frame looks for gamepads and tells the engine.
        AppHost.playGL(activity, 800, 480, 1);
        List<String> log = AppHost.takeEngineLog();
        assertTrue(log.toString(), log.containsAll(List.of("HydraControllerListener.controllerType(controllerTypeCode=2)",
                "HydraControllerListener.controllerName(controllerName=Pad)")));

        // Key and motion events from the pad reach the log without runQueued, unlike the touches
        // in the other test.
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // Back from a pad: the down is dropped, the up reaches the engine as its own back code.
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_Z, 0.05f);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 1);
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // Trace: button A maps to engine code 30 for both down and up, and the back up maps to 70.
        // The stick event reports AXIS_X 0.5 as lx and right trigger 1 as rt, while the 0.05 set
        // on AXIS_Z shows as 0 in every stick field.
        assertEquals(List.of("HydraControllerListener.keyDown(keyCode=30)", "HydraControllerListener.keyUp(keyCode=30)",
                "HydraControllerListener.keyUp(keyCode=70)",
                "HydraControllerListener.axisValue(lx=0.500000, ly=0.000000, rx=0.000000, ry=0.000000, lt=0.000000, rt=1.000000)"),
                AppHost.takeEngineLog());

        // Unplugged: the next refresh, 30 frames on, reports no gamepad.
        shadowOf(input).removeInputDevice(7);
        // 29 frames after the removal bring no controller call at all, and the next frame brings
        // type code -1, so this split pins the refresh to that exact frame.
        AppHost.drawFrames(activity, 29);
        assertTrue(AppHost.takeEngineLog().stream().noneMatch(l -> l.startsWith("HydraControllerListener")));
        AppHost.drawFrames(activity, 1);
        assertTrue(AppHost.takeEngineLog().contains("HydraControllerListener.controllerType(controllerTypeCode=-1)"));
    }

    /**
     * Builds a key event stamped with device id 7 and the gamepad source; keys built this way are
     * logged by HydraControllerListener rather than as the HydraGame key up that a plain back key
     * gives.
     */
    private static KeyEvent padKey(int action, int code)
    {
        return new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * Returns, in logging order, the messages under the BBBMetrics tag for one event name. The
     * comma after the name in the prefix keeps out events whose name only starts with the given
     * one.
     */
    static List<String> metricsLog(String event)
    {
        return ShadowLog.getLogsForTag("BBBMetrics").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("BBBMetrics::logEvent(" + event + ",")).toList();
    }
}
