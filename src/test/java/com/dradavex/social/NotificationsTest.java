/*
 * Checks local notifications from scheduling to tapping, and the Firebase push switch and token,
 * all through the game's MyLib and HydraSocial under Robolectric. Scheduling sets an RTC_WAKEUP
 * alarm. Firing that alarm shows a notification only while the activity is paused and stopped,
 * titled with the app's label. Tapping the notification starts the game, which is delivered to the
 * running activity as a new intent and logged as an open through BBBMetrics.
 */
package com.dradavex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void localNotificationScheduledFiredShownAndOpened() throws Exception {
        ActivityController<MyActivity> controller = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        MyLib lib = MyLib.getInstance();
        long before = System.currentTimeMillis();
        // The first argument is a delay in seconds: the trigger bound below is the call time plus
        // 60000 ms. The message body is passed as UTF-8 bytes.
        lib.scheduleAndroidPushNotification(60, 42, "breeding_done", 7, "Egg", "Your monster hatched!".getBytes("UTF-8"));
        lib.scheduleAndroidPushNotification(120, 43, "baking_done", 7, "Egg", "Bread!".getBytes("UTF-8"));
        // Cancelling with the second notification's id, type and 7 removes only that alarm,
        // leaving one.
        lib.cancelAndroidPushNotification(43, "baking_done", 7);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must lie between the time before scheduling and the time now, each plus 60
        // s, because the scheduled moment is taken during the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // While the game is on screen the alarm shows nothing.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // Once paused and stopped the game counts as in the background, and the same alarm now
        // shows a notification.
        controller.pause().stop();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your monster hatched!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title is the app's label, while the text is the decoded body bytes.
        assertEquals("Monsters", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Tapping it opens the game, which logs the open.
        BBBMetrics.setDebugLogging(true);
        shown.contentIntent.send();
        // The intent started by the tap goes back into the running activity as a new intent, which
        // is where the open is logged.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBBMetrics")) {
            logged |= item.msg.equals("BBBMetrics::logEvent(local_notification_open, type, breeding_done)");
        }
        assertTrue(logged);
    }

    /** An app label given as plain text (no string resource) still titles the notification. */
    @Test
    public void localNotificationTitledWithALiteralAppLabel() throws Exception {
        ActivityController<MyActivity> controller = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // labelRes 0 means there is no string resource, so the title has to come from
        // nonLocalizedLabel.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Monsters";
        controller.pause().stop();
        MyLib.getInstance().scheduleAndroidPushNotification(60, 42, "breeding_done", 7, "Egg", "Hatched!".getBytes("UTF-8"));
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Monsters", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushNotificationsEnabledAndTokenRead() throws Exception {
        AppHost.start();
        HydraSocial social = HydraSocial.getInstance();
        // The flag passed to enablePushNotifications turns Firebase auto-init off and on.
        social.enablePushNotifications(false);
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        social.enablePushNotifications(true);
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        String token = social.getPushToken();
        assertFalse(token.isEmpty());
        // Reading the token a second time gives the same value.
        assertEquals(token, social.getPushToken());
    }
}
