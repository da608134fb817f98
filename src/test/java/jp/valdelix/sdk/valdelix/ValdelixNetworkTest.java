/*
 * Holds the shared helpers the reward tests also use, plus tests of SDK initialization, user ids
 * and activity results. await runs the main looper until a condition holds, since the SDK answers
 * there from worker threads. Events records every handler and listener callback in arrival order.
 * initialize points the SDK at a base URL and returns its first answer. The tests check failure
 * with no server, then success in both environments, the user id on the next login, and activity
 * results closing a listener.
 */
package jp.valdelix.sdk.valdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adserver.ValdelixAdServer;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.reward.RewardNetwork;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdelixNetworkTest {

    static ValdelixAdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ValdelixAdServer.shared();
    }

    // Runs the main looper until done holds (the SDK answers there from its worker threads).
    public static void await(BooleanSupplier done) {
        // Fails the test once 15 seconds pass without the condition holding.
        long limit = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Runs main-looper tasks posted by worker threads; the 5 ms sleep then gives those
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < limit);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    // A handler, and both listener styles, that log what they get.
    public static class Events implements ValdelixNetworkHandler, ValdelixWebViewListener, ValdelixWebViewListener2 {
        /**
         * Callbacks may be added from worker threads while the test thread reads and removes
         * entries.
         */
        public final List<Object> log = new CopyOnWriteArrayList<Object>();

        public Object next() {
            // Takes the oldest entry, so results are consumed in arrival order; it times out
            // through await if nothing comes.
            await(() -> !log.isEmpty());
            return log.remove(0);
        }

        public void onSuccess(Object result) { log.add(result); }
        public void onFailure(Throwable error) { log.add(error); }
        /**
         * Both listener styles log the same words, so a test passes whichever style the SDK calls;
         * failures are logged as the Throwable itself.
         */
        public void OnOpened() { log.add("opened"); }
        public void OnFailedOpen(Throwable error) { log.add(error); }
        public void OnClosed() { log.add("closed"); }
        public void OnClosedWithError(int errorCode, String description) { log.add("closedWithError " + errorCode); }
        public void onOpened(ValdelixListenerContainer c) { log.add("opened"); }
        public void onLoaded(ValdelixListenerContainer c) { log.add("loaded"); }
        public void onFailedOpen(ValdelixListenerContainer c, int errorCode, String description, Throwable error) { log.add(error); }
        public void onFailed(ValdelixListenerContainer c, int errorCode, String description, Throwable error) { log.add(error); }
        public void onClosedWithError(ValdelixListenerContainer c, int errorCode, String description) { log.add("closedWithError " + errorCode); }
        public void onClosed(ValdelixListenerContainer c) { log.add("closed"); }
    }

    // initializes the SDK against the server at baseUrl and gives its answer
    public static Object initialize(String baseUrl, Environment env) {
        ValdelixSettings.setBaseUrl(baseUrl);
        Events h = new Events();
        // Uses app id "1001" with the default application from Robolectric.
        ValdelixNetwork.initialize(RuntimeEnvironment.getApplication(), "1001", env, h);
        return h.next();
    }

    /**
     * Throws ClassCastException if the entry is not a ValdelixException.
     */
    static ErrorCode code(Object error) {
        return ((ValdelixException) error).getErrorCode();
    }

    @Test
    public void initializeFailsWithoutServerThenSetsUpInBothEnvironments() {
        // Initialize fails with no server at this address, and the next status call fails with
        // VALDELIX_NEED_TO_INITIALIZE.
        Object failed = initialize("http://127.0.0.1:1", Environment.SANDBOX);
        assertTrue(failed instanceof Throwable);
        Events before = new Events();
        RewardNetwork.getAdStatus(before);
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, code(before.next()));

        for (Environment env : new Environment[] {Environment.SANDBOX, Environment.RELEASE}) {
            int logins = server.count("/auth/login");
            Object udid = initialize(server.url, env);
            assertTrue(ValdelixSettings.isInitialized());
            assertEquals(ValdelixSettings.getUdid(), udid);
            assertEquals(env, ValdelixSettings.getEnvironment());
            // Debug mode is on only in SANDBOX; each environment must also log in again.
            assertEquals(env == Environment.SANDBOX, ValdelixSettings.isDebug());
            assertTrue(server.count("/auth/login") > logins);
        }
    }

    @Test
    public void userIdGoesWithTheNextLoginAndActivityResultClosesItsListener() {
        initialize(server.url, Environment.SANDBOX);
        // Marks where the request log stands so only requests made after setUserId are searched.
        int from = server.requests.size();
        ValdelixNetwork.setUserId("42");
        Events h = new Events();
        // The request log is copied before slicing because other threads may append to it; the
        // third space-separated part of each request is searched for user_id.
        RewardNetwork.getAllInstallFlg(h);
        assertEquals("0", h.next());
        // other SDK types may log in meanwhile; the login after setUserId carries the id
        assertTrue(new ArrayList<>(server.requests).subList(from, server.requests.size()).stream().anyMatch(r -> r.startsWith("POST /auth/login")
                && "42".equals(ValdelixAdServer.param(r.split(" ")[2], "user_id"))));

        Events l = new Events();
        ValdelixNetwork.putActivityResultListener(30600, new ValdelixListenerContainer(null, null, null, (ValdelixWebViewListener2) l));
        // A code with no listener registered triggers nothing; the registered code closes the
        // listener once, and the empty log shows no second callback.
        ValdelixNetwork.handleActivityResult(30601, 0, null);
        ValdelixNetwork.handleActivityResult(30600, 0, null);
        assertEquals("closed", l.next());
        assertTrue(l.log.isEmpty());
    }
}
