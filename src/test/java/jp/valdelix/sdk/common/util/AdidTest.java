/*
 * Writes an ad id through Adid, reads it back, deletes it and reads it again. getAdId answers
 * through a handler after asking the server's /app/info. The answer given here lists another app
 * and then this app's own package, and the entry for this package is the one that must be found.
 * The helper idles the main looper until a callback fires.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.util.concurrent.atomic.AtomicReference;

import jp.valdelix.sdk.common.LocalHttpServer;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdidTest {

    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
        ValdelixSettings.setCategoryId("7");
        // Empties the SDK cache so the request count at the end reflects this test only.
        ValdelixCache.removeAllCache();
        // Reports external storage as mounted before Adid reads or writes the id.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // what getAdId answers: {adIdFrom, adType}, null, or the error
    private static Object getAdId(Adid adid) throws Exception {
        // Holds a one-element array, so a null success can be told apart from no callback yet.
        AtomicReference<Object[]> result = new AtomicReference<>();
        adid.getAdId(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object found) {
                result.set(new Object[] {found});
            }

            @Override
            public void onFailure(Throwable error) {
                result.set(new Object[] {error});
            }
        });
        LocalHttpServer.idleUntil(() -> result.get() != null);
        return result.get()[0];
    }

    @Test
    public void writeThenGetFindsThisAppsEntryAndDeleteRemovesIt() throws Exception {
        server.answer("/app/info", 200, "{\"error_code\":\"100000000\",\"list\":[{\"appli_id\":\"9\","
                + "\"default_package\":\"other.app\"},{\"appli_id\":\"1\",\"default_package\":\""
                + RuntimeEnvironment.getApplication().getPackageName() + "\"}]}");
        Adid adid = new Adid(SdkType.SDK_VALDELIX);

        adid.writeAdId("101", "JP", "7", "2");
        // writeAdId's first and fourth arguments come back as {adIdFrom, adType}; the country and
        // category are not returned.
        assertArrayEquals(new String[] {"101", "2"}, (String[]) getAdId(adid));

        adid.deleteAdId();
        assertNull(getAdId(adid));
        // Two lookups but only one request, so the second getAdId reused the first /app/info
        // answer.
        assertEquals(1, server.received.size());
    }
}
