/*
 * Checks runtime permission requests, the handling of their results, and the deep links and
 * notification opens that arrive in intents. The permission test follows one microphone request
 * through a denial that can be explained, one that cannot, and a grant. It reads requests from
 * ShadowActivity, dialogs from ShadowAlertDialog and metrics through InputTest.metricsLog.
 */
package com.dradavex.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.dradavex.AppHost;
import com.dradavex.metrics.BBBMetrics;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsIntentsTest
{
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    @Test
    public void permissionsRequestedResultsLoggedAndDenialsExplained() throws Exception
    {
        MyActivity activity = AppHost.start().get();
        ShadowActivity shadow = shadowOf(activity);
        // At start: the permissions whose meta-data names "onCreate".
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        // The engine asks for those of its own event.
        MyLib lib = MyLib.getInstance();
        // The event name "microphone" selects RECORD_AUDIO, and the given 1 becomes the request
        // code.
        lib.requestManifestPermissions("microphone", 1);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {MIC}, shadow.getLastRequestedPermission().requestedPermissions);

        BBBMetrics.setDebugLogging(true);
        // Denied while a rationale may be shown: explain and ask again on Allow.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        activity.onRequestPermissionsResult(1, new String[] {MIC}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("The microphone is needed to record your monsters.", shadowOf(dialog).getMessage().toString());
        // A request made while the explanation dialog is open still goes out with its own code 5.
        // After Allow and an idle main looper, the repeated request is for the microphone, not the
        // camera asked for last.
        lib.requestPermission(Manifest.permission.CAMERA, 5);
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {MIC}, shadow.getLastRequestedPermission().requestedPermissions);
        // Denied for good: point to the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, false);
        activity.onRequestPermissionsResult(1, new String[] {MIC}, new int[] {PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("The microphone is needed to record your monsters. Allow it in the app settings.", shadowOf(dialog).getMessage().toString());

        // The grant is set on the application before the result arrives, so hasPermission reads
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        assertTrue(lib.hasPermission(MIC));
        activity.onRequestPermissionsResult(1, new String[] {MIC}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Each result logs one event naming the permission: the two denials log 0 and the grant
        // logs 1.
        assertEquals(List.of("BBBMetrics::logEvent(request_permission, " + MIC + ", 0)",
                "BBBMetrics::logEvent(request_permission, " + MIC + ", 0)",
                "BBBMetrics::logEvent(request_permission, " + MIC + ", 1)"), InputTest.metricsLog("request_permission"));
    }

    @Test
    public void deepLinksAndNotificationOpensReachEngineAndMetrics() throws Exception
    {
        // From the launch link, the path open_store becomes the action and the query becomes JSON
        // with the value kept as the string "42"; the link is both saved and handled.
        ActivityController<MyActivity> app = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbmsm://game/open_store?item=42")));
        List<String> log = AppHost.takeEngineLog();
        assertTrue(log.toString(), log.containsAll(List.of("BBBDeepLinkWrapper.saveDeepLink(action=open_store, jsonParams={\"item\":\"42\"})",
                "BBBDeepLinkWrapper.handleDeepLink(action=open_store)")));

        BBBMetrics.setDebugLogging(true);
        // An intent whose source extra is push_notification is logged as push_notification_open,
        // with its id extra as the value.
        app.newIntent(new Intent().putExtra("source", "push_notification").putExtra("id", "p7"));
        assertEquals(List.of("BBBMetrics::logEvent(push_notification_open, id, p7)"), InputTest.metricsLog("push_notification_open"));
        // An https link on a new intent is handled too, with its path visit becoming the action.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.studio.example/visit?island=3")));
        assertTrue(AppHost.takeEngineLog().contains("BBBDeepLinkWrapper.handleDeepLink(action=visit)"));
    }
}
