/*
 * Exercises HttpImpl against LocalServer. It covers the GET query built from the data, the POST
 * body and headers, a chunked gzip reply, the error kinds for a 404 and for a refused connection,
 * and Cancel. The static send helper starts a request and polls IsEnd every 10 ms for up to ten
 * seconds. HttpDownloadImplTest reuses that helper for its own runs.
 */
package jp.obririx.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import org.junit.Test;

public class HttpImplTest {
    /**
     * The empty line in the middle checks that received text keeps blank lines as they are.
     */
    static final String TEXT = "line one\n\nline two\n";

    /** Starts the request and polls IsEnd as the engine does. */
    static HttpImpl send(HttpImpl http, String url, String cookie, byte[] data, boolean isPost) throws Exception {
        // SendRequest returns 0 once the request has started. The outcome is read only after IsEnd
        // turns true.
        assertEquals(0, http.SendRequest(url, false, cookie, data, isPost));
        for (int i = 0; i < 1000 && !http.IsEnd(); i++) Thread.sleep(10);
        assertTrue(http.IsEnd());
        return http;
    }

    static String text(HttpImpl http) {
        // The bytes are decoded up to the length that GetReceivedDataLength reports, not up to the
        // array size.
        return new String(http.GetReceivedData(), 0, http.GetReceivedDataLength(), UTF_8);
    }

    @Test
    public void getSendsParametersAndPostSendsBodyWithHeaders() throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> LocalServer.reply(ex, 200, TEXT.getBytes(UTF_8)))) {
            // For a GET the data "a=1&b=2" is appended to the path as a query, as the URI recorded
            // by the server shows.
            HttpImpl get = send(new HttpImpl(false), server.url("/api"), "sid=1", "a=1&b=2".getBytes(), false);
            assertEquals("GET /api?a=1&b=2", server.method + " " + server.uri);
            assertEquals("sid=1", server.header("Cookie"));
            assertFalse(get.IsError());
            assertEquals(200, get.GetStatusCode());
            assertEquals(TEXT.length(), get.GetContentLength());
            assertEquals(TEXT, text(get));

            HttpImpl post = new HttpImpl(false);
            post.SetUserAgent("Engine/1");
            post.SetContentType("application/json");
            send(post, server.url("/api"), "sid=42", "{\"a\":1}".getBytes(UTF_8), true);
            assertEquals("POST /api {\"a\":1}", server.method + " " + server.uri + " " + new String(server.body, UTF_8));
            assertEquals("Engine/1", server.header("User-Agent"));
            assertEquals("application/json", server.header("Content-Type"));
            assertEquals("sid=42", server.header("Cookie"));
            // Accept-Encoding gzip is expected even though no setter for it was called.
            assertEquals("gzip", server.header("Accept-Encoding"));
            assertEquals(TEXT, text(post));
            // the thread has run once: a second request on the same instance is refused
            assertEquals(-1, post.SendRequest(server.url("/again"), false, null, null, false));
        }
    }

    @Test
    public void chunkedGzipResponseArrivesWholeWithItsEncoding() throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 makes the reply chunked, so the client cannot learn the size up front.
            LocalServer.reply(ex, 200, LocalServer.gzip(TEXT), 0);
        })) {
            HttpImpl http = send(new HttpImpl(false), server.url("/gz"), null, null, false);
            assertFalse(http.IsError());
            assertEquals("gzip", http.GetContentEncoding());
            // The data comes back still compressed, so the test inflates it itself before
            // comparing.
            assertEquals(TEXT, LocalServer.gunzip(http.GetReceivedData(), http.GetReceivedDataLength()));
        }
    }

    @Test
    public void notFoundAndRefusedConnectionAreErrors() throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> LocalServer.reply(ex, 404, "no".getBytes()))) {
            HttpImpl http = send(new HttpImpl(false), server.url("/missing"), null, null, false);
            assertTrue(http.IsError());
            assertEquals(404, http.GetStatusCode());
            // A 404 still reports its status code, with ERR_INVALID_STATUS_CODE as the error kind.
            assertEquals(HttpImpl.ERR_INVALID_STATUS_CODE, http.GetLastError());
        }
        int port;
        // Binding to port 0 and closing the socket at once yields a port that nothing listens on,
        // so the connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HttpImpl http = send(new HttpImpl(false), "http://127.0.0.1:" + port + "/", null, null, false);
        assertTrue(http.IsError());
        // A refused connection maps to ERR_UNKNOWN.
        assertEquals(HttpImpl.ERR_UNKNOWN, http.GetLastError());
    }

    @Test
    public void cancelEndsTheRequestAsCanceled() throws Exception {
        byte[] data = LocalServer.pattern(4000);
        try (LocalServer server = new LocalServer((s, ex) -> s.staged(ex, data, 1000))) {
            HttpImpl http = new HttpImpl(false);
            assertEquals(0, http.SendRequest(server.url("/slow"), false, null, null, false));
            // Cancel comes before the gate opens, so the handler has sent no data yet.
            http.Cancel();
            server.gate.countDown();
            for (int i = 0; i < 1000 && !http.IsEnd(); i++) Thread.sleep(10);
            // IsError is true for a canceled request, and GetLastError reports ERR_CANCELED as the
            // kind.
            assertTrue(http.IsError());
            assertEquals(HttpImpl.ERR_CANCELED, http.GetLastError());
        }
    }
}
