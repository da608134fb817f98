/*
 * Checks GetDeviceHash's map of interface MAC addresses and the single-address form, then its
 * salted device id. The id test writes ANDROID_ID and sets Build.SERIAL by reflection to model an
 * older device. It resets the serial to Build.UNKNOWN before it ends.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GetDeviceHashTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void macAddressesOfTheDeviceInterfaces() {
        Map<String, String> macs = GetDeviceHash.getMacAddress();
        assertEquals("", macs.get("lo")); // the loopback has no hardware address
        for (String mac : macs.values()) {
            // Each value is either empty or upper-case hex bytes joined by colons, such as
            // 02:00:00:AB:CD:EF.
            assertTrue(mac, mac.matches("([0-9A-F]{2}(:[0-9A-F]{2})*)?"));
        }
        String wlan0 = macs.getOrDefault("wlan0", "");
        // The single-address form prefers wlan0, falls back to eth0, and is empty when neither
        // exists.
        assertEquals(wlan0.isEmpty() ? macs.getOrDefault("eth0", "") : wlan0, GetDeviceHash.getMacAddressStringOS6());
    }

    @Test
    public void idIsStableOnOneDevice() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = new GetDeviceHash().get(context, "salt");
        assertTrue(id, id.matches("[0-9a-f]{32}")); // an HmacMD5 of ANDROID_ID: the serial reads "unknown" from Android 8 on
        // The same salt gives the same id, and another salt gives another id.
        assertEquals(id, new GetDeviceHash().get(context, "salt"));
        assertNotEquals(id, new GetDeviceHash().get(context, "other"));

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC123"); // an older device
        String older = new GetDeviceHash().get(context, "salt");
        assertTrue(older, older.matches("[0-9a-f]{32}"));
        // A readable serial changes the id even with the same ANDROID_ID and salt.
        assertNotEquals(id, older);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
    }
}
