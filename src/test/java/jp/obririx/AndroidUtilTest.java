/*
 * Robolectric tests of AndroidUtil's static helpers, run against a live GameActivity. They cover
 * directories, display DPI, version codes, expansion paths, assets, window flags, process control,
 * the clipboard and saving to the photos album. Each check sets up its shadow state first, then
 * compares the helper's result with the platform's own value or a worked number.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;
import android.view.WindowManager;

import com.epicgames.ue4.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
    private final GameActivity activity = game.get();

    @Test
    public void appInfoFollowsItsRules() {
        assertEquals(activity.getFilesDir().getPath(), AndroidUtil.getApplicationDirectory(activity));
        assertEquals(activity.getCacheDir().getPath(), AndroidUtil.getCacheDirectory(activity));
        assertEquals(activity.getExternalFilesDir(null).getPath(), AndroidUtil.getExternalFilesDirectory(activity));
        assertEquals(Environment.getExternalStorageDirectory() + "/jp.obririx.pesrtsobt", AndroidUtil.getDebugDirectory(activity));
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setXdpi(400);
        display.setYdpi(402);
        // 401 is the mean of the x and y DPI, 400 and 402.
        assertEquals(401f, AndroidUtil.getDisplayDPI(activity), 0f);
        // Expects the SDK level the test runs under to be 35.
        assertEquals(35, AndroidUtil.getOSVersion());
        // Both cases match dropping the last two digits and keeping six: 10203040 / 100 = 102030,
        // and 123456789 / 100 = 1234567, whose last six digits are 234567.
        assertEquals(102030, AndroidUtil.getAppVersionCode(activity)); // manifest: 10203040
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 123456789;
        assertEquals(234567, AndroidUtil.getAppVersionCode(activity));
        assertEquals(activity.getObbDir() + "/main.1.jp.obririx.pesrtsobt.obb", AndroidUtil.getMainExpansionFilePath(activity));
        assertEquals(activity.getObbDir() + "/patch.1.jp.obririx.pesrtsobt.obb", AndroidUtil.getPatchExpansionFilePath(activity));
    }

    @Test
    public void assetsAreFoundSizedAndReadAndAMissingNameGivesTheDefaults() {
        // The asset holds "-log\n", which is 5 bytes. A missing name reads as absent, with size 0,
        // and gives one zero byte.
        assertTrue(AndroidUtil.isExistAssetFile(activity, "UE4CommandLine.txt"));
        assertEquals(5, AndroidUtil.AssetFileSize(activity, "UE4CommandLine.txt"));
        assertArrayEquals("-log\n".getBytes(), AndroidUtil.AssetFileRead(activity, "UE4CommandLine.txt"));
        assertFalse(AndroidUtil.isExistAssetFile(activity, "missing.bin"));
        assertEquals(0, AndroidUtil.AssetFileSize(activity, "missing.bin"));
        assertArrayEquals(new byte[] {0}, AndroidUtil.AssetFileRead(activity, "missing.bin"));
    }

    @Test
    public void windowAndProcessControl() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        AndroidUtil.KeepScreenON(activity);
        // Masks only the keep-screen-on bit, so other window flags do not affect the check.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        AndroidUtil.KeepScreenOFF(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        AndroidUtil.PesStop(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Without an earlier PesReboot, the check neither starts an activity nor kills the
        // process.
        AndroidUtil.PesRebootCheck(activity); // no reboot asked yet: nothing happens
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        AndroidUtil.PesReboot(activity);
        assertTrue(activity.isFinishing());
        // The relaunch and the kill happen only after destroy, so they are asserted after the
        // lifecycle ends.
        game.pause().stop().destroy(); // GameActivity checks for the reboot in onDestroy
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ReflectionHelpers.setStaticField(AndroidUtil.class, "RebootFlag", false); // a new process starts without it

        // Clears the kill recorded by the reboot, so that PesExit's own kill is the one checked.
        ShadowProcess.clearKilledProcesses();
        AndroidUtil.PesExit(activity);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipboardAndPhotosAlbum() {
        assertTrue(AndroidUtil.SetTextOnClipboard(activity, "copied"));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(AndroidUtil.WriteToPhotosAlbum(activity, png.toByteArray()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The file is saved in the public Pictures folder with a 14-digit name and a .png ending,
        // and its path is handed to the media scanner.
        assertTrue(saved[0].getName().matches("\\d{14}\\.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // Bytes that are not an image make the write return false.
        assertFalse(AndroidUtil.WriteToPhotosAlbum(activity, "not an image".getBytes()));
    }
}
