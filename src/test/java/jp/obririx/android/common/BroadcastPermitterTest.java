/*
 * Checks that BroadcastPermitter holds at most one Wi-Fi multicast lock: enabling twice leaves one
 * active lock, and a single disable releases it.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPermitterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enableTakesTheMulticastLockOnceAndDisableReleasesIt() {
        ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        BroadcastPermitter.EnableBroadcasting(context);
        // A second enable takes no further lock, so one disable is enough to release everything.
        BroadcastPermitter.EnableBroadcasting(context);
        assertEquals(1, wifi.getActiveLockCount());
        BroadcastPermitter.DisableBroadcasting(context);
        assertEquals(0, wifi.getActiveLockCount());
    }
}
