/*
 * Checks the network helper against three connectivity states set through the ConnectivityManager
 * shadow: connected Wi-Fi, mobile LTE with Wi-Fi disconnected, and no network at all. canUseWiFi
 * follows the Wi-Fi entry, while getCurrentNetworkInfo describes the active network as type name,
 * subtype name, extra info and state joined by colons, or an empty string when nothing is active.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wifiMobileAndNoNetwork() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi has no subtype name, so the description keeps an empty field between two colons,
        // and the SSID's quotes come through unchanged from the extra info.
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", "\"home\"");
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        assertTrue(Reachability.canUseWiFi(context));
        assertEquals("WIFI::\"home\":CONNECTED", Reachability.getCurrentNetworkInfo(context));

        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE", "internet"));
        assertFalse(Reachability.canUseWiFi(context));
        assertEquals("MOBILE:LTE:internet:CONNECTED", Reachability.getCurrentNetworkInfo(context));

        // With both entries null the helper must cope with no NetworkInfo at all and give false
        // and an empty string.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        cm.setActiveNetworkInfo(null);
        assertFalse(Reachability.canUseWiFi(context));
        assertEquals("", Reachability.getCurrentNetworkInfo(context));
    }

    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, String extra) {
        // newInstance takes only the numeric type and subtype, so the names that appear in the
        // description are written into the object's fields by reflection below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName); // as the connectivity service names it
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        shadowOf(info).setExtraInfo(extra);
        return info;
    }
}
