/*
 * Exercises Udid.createUdid. Without a context it fails with VALDELIX_NEED_TO_INITIALIZE. With a
 * context it answers the advertising id. When that id differs from the stored udid, it stores the
 * new id, empties the cache and clears the login flag. The same id a second time leaves the cache
 * and login untouched.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UdidTest {

    // the udid, or the error
    private static Object createUdid() throws Exception {
        // A future stands in for looper idling here; get waits up to ten seconds and throws on
        // timeout.
        CompletableFuture<Object> result = new CompletableFuture<>();
        Udid.createUdid(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object udid) {
                result.complete(udid);
            }

            @Override
            public void onFailure(Throwable error) {
                result.complete(error);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void createUdidTakesTheAdvertisingIdAndResetsStateWhenItChanges() throws Exception {
        // A null context is the uninitialized state that makes createUdid fail.
        ValdelixSettings.setContext(null);
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((ValdelixException) createUdid()).getErrorCode());

        Context context = RuntimeEnvironment.getApplication();
        ValdelixSettings.setContext(context);
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();
        // The expected udid is the advertising id the client reports for this context.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        // This stored udid differs from the advertising id. The login flag and cache entry set
        // next must be cleared by the change.
        ValdelixSettings.setUdid("old-udid");
        ValdelixSettings.setIsLogin(true);
        ValdelixCache.setCache("key", "value");
        // SANDBOX makes the SDK write the debug line checked below; RELEASE is set again before
        // the next reads.
        ValdelixSettings.setEnvironment(Environment.SANDBOX);

        assertEquals(adId, createUdid());
        // debug lines go to the log in a debug environment
        assertTrue(ShadowLog.getLogs().stream().anyMatch(e -> e.type == Log.DEBUG && e.msg.contains("udid was changed")));
        ValdelixSettings.setEnvironment(Environment.RELEASE);
        assertEquals(adId, ValdelixSettings.getUdid());
        assertNull(ValdelixCache.getCache("key"));
        assertFalse(ValdelixSettings.isLogin());

        // the same id again keeps the state
        ValdelixSettings.setIsLogin(true);
        ValdelixCache.setCache("key", "value");
        // The stored udid now equals the advertising id, so nothing is reset.
        assertEquals(adId, createUdid());
        assertEquals("value", ValdelixCache.getCache("key"));
        assertTrue(ValdelixSettings.isLogin());
    }
}
