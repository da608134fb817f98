/*
 * Drives ValdelixHttpClient against a LocalHttpServer on loopback. GET and POST both carry the UA
 * parameters, and a Set-Cookie from the GET returns as a Cookie header on the later POST. A binary
 * GET hands over raw bytes, while a 500 or a refused connection reaches onFailure. Requests finish
 * asynchronously, so each test idles the main looper until its handlers set done, and JsonAnswer
 * also records whether its callback ran on the main looper.
 */
package jp.valdelix.sdk.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import jp.valdelix.sdk.common.LocalHttpServer;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdelixHttpClientTest {

    private LocalHttpServer server;

    // keeps the answer, and whether it came on the main looper
    static class JsonAnswer extends ValdelixHttpJsonResponseHandler {
        JSONObject json;
        Throwable error;
        boolean done, onMainLooper;

        @Override
        protected void onSuccess(JSONObject responseJson) {
            json = responseJson;
            finish();
        }

        @Override
        protected void onFailure(Throwable e, JSONObject responseJson) {
            error = e;
            json = responseJson;
            finish();
        }

        /**
         * Both callbacks call this. done is what idleUntil polls, so it is set after the looper
         * check.
         */
        void finish() {
            onMainLooper = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
        // Each test gets a new server on a free port, and its constructor points the SDK's base
        // URL at it.
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ValdelixHttpClient client() {
        return ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
    }

    @Test
    public void getAndPostSendParametersAndKeepCookies() throws Exception {
        server.answer("/api", 200, "{\"error_code\":\"100000000\"}", "Set-Cookie", "sid=s1; Path=/");
        JsonAnswer get = new JsonAnswer();
        client().get(server.baseUrl + "/api", ValdelixSettings.getUaParamsGET(), get);
        // The GET must complete before the POST is sent, so its cookie is stored first and
        // received holds the GET at index 0 and the POST at index 1.
        LocalHttpServer.idleUntil(() -> get.done);
        JsonAnswer post = new JsonAnswer();
        client().post(server.baseUrl + "/api", new ArrayList<>(ValdelixSettings.getUaParamsPOST()), post);
        LocalHttpServer.idleUntil(() -> post.done);

        assertEquals("100000000", get.json.getString("error_code"));
        assertTrue(get.onMainLooper && post.onMainLooper);
        LocalHttpServer.Request g = server.received.get(0), p = server.received.get(1);
        assertEquals("GET", g.method);
        // Parameters are form-encoded: a space becomes + and a slash becomes %2F, and
        // cr=0&format=json come last.
        assertTrue(g.uri, g.uri.contains("ua_os=Android+") && g.uri.contains("ua_sdk=valdelix%2F1.0.0")
                && g.uri.endsWith("&cr=0&format=json"));
        // The GET went out before any Set-Cookie arrived, so it carries no cookie.
        assertNull(g.cookie);
        assertEquals("POST", p.method);
        assertTrue(p.body, p.body.contains("ua_os=Android+") && p.body.endsWith("&cr=0&format=json"));
        // another client instance: the cookie was kept in the SDK's preferences
        assertEquals("sid=s1", p.cookie);
    }

    @Test
    public void binaryGetAndFailures() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        server.answer("/bin", 200, image);
        server.answer("/error", 500, "{\"error_code\":\"999999999\"}");
        // A one-slot array, because the anonymous handler can only assign through a final
        // reference.
        final byte[][] bin = new byte[1][];
        // With these flag arguments the bytes arrive through onSuccessBin, and the string
        // callbacks are left empty.
        client().get(server.baseUrl + "/bin", null, false, new ValdelixHttpResponseHandler() {
            @Override
            protected void onSuccess(String response) {
            }

            @Override
            protected void onFailure(Throwable error, String response) {
            }

            @Override
            protected void onSuccessBin(byte[] response) {
                bin[0] = response;
            }
        }, true);
        JsonAnswer error = new JsonAnswer();
        client().get(server.baseUrl + "/error", null, error);
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so the request below is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        JsonAnswer refused = new JsonAnswer();
        client().get("http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/x", null, refused);
        // All three requests are in flight at once, and the loop idles until every handler has
        // reported.
        LocalHttpServer.idleUntil(() -> bin[0] != null && error.done && refused.done);

        assertArrayEquals(image, bin[0]);
        assertTrue(server.received.stream().anyMatch(r -> "/bin".equals(r.uri)));
        // The 500 arrives as an HttpResponseException, and its JSON body is still parsed and
        // passed to onFailure.
        assertEquals(500, ((HttpResponseException) error.error).getStatusCode());
        assertEquals("999999999", error.json.getString("error_code"));
        // A refused connection has no body, so onFailure gets an error and null JSON.
        assertTrue(refused.error != null && refused.json == null);
    }
}
