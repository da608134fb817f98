/*
 * Walks PermissionRequest through asking for storage access on a GameActivity. A first check shows
 * an explanation dialog, and its OK leads to a runtime permission request under code 10573. A
 * denial sends the player to the app's settings page, and coming back from it starts the asking
 * again until the permissions are granted. The main looper is idled after each step so that posted
 * work runs before the next assert.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    /**
     * Both permissions in the order the request must list them, since assertArrayEquals also
     * compares order.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Built anew for each test, because JUnit creates a new instance for every test method.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /** Polls until the dialog shows, presses its OK, and polls again: the permissions are requested. */
    private void askUntilRequested() {
        // The first check only shows the dialog and reports not ready.
        assertFalse(PermissionRequest.PermissionRequestCheck(activity));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To save and load game data, PES needs access to the device's storage.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the check still reports false while the request is outstanding.
        assertFalse(PermissionRequest.PermissionRequestCheck(activity));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(10573, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    @Test
    public void refusedForGoodOpensSettingsAndGrantedPasses() {
        askUntilRequested();
        // Both permissions denied. The next check treats this as refused for good and opens the
        // settings page.
        activity.onRequestPermissionsResult(10573, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(PermissionRequest.PermissionRequestCheck(activity));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings page is opened for this package through a package: URI.
        assertEquals("package:jp.obririx.pesrtsobt", settings.intent.getDataString());
        assertEquals(10573, settings.requestCode);

        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // back from the settings: ask again
        askUntilRequested();
        // The shadow application's permission state is made to agree with the granted results
        // delivered next.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(10573, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(PermissionRequest.PermissionRequestCheck(activity));
        // The first check after the grant still returns false, and only the one after it passes.
        assertTrue(PermissionRequest.PermissionRequestCheck(activity));
        assertTrue(PermissionRequest.PermissionCheck(activity));
    }
}
