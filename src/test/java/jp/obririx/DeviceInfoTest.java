/*
 * Robolectric test of DeviceInfo's locale code, total memory and dark mode, each driven through
 * shadow or default settings.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localeMemoryAndDarkMode() {
        Locale.setDefault(Locale.JAPAN);
        // The language and country are joined by an underscore.
        assertEquals("ja_JP", DeviceInfo.getLocaleCode());

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1_500_000_000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1_500_000_000, DeviceInfo.getTotalMemory(context));
        // 3 << 30 is 3221225472, which is above Integer.MAX_VALUE (2147483647), so the result is
        // capped. The check relies on the shadow reading the same MemoryInfo object that was
        // changed after setMemoryInfo.
        info.totalMem = 3L << 30; // 3 GiB is more than an int holds
        assertEquals(Integer.MAX_VALUE, DeviceInfo.getTotalMemory(context));

        // The night qualifier turns dark mode on, and notnight turns it off.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(DeviceInfo.IsDarkMode(context));
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(DeviceInfo.IsDarkMode(context));
    }
}
