/*
 * Drives HttpRequest under Robolectric through each request type, custom headers, gzip upload,
 * timeout, the log, download to a file with resume, reuse after Clear, cancel and close, and a
 * proxy. The await helper treats any state at or above S_COMPLETE as the end and polls every 10 ms
 * for up to ten seconds. Tests therefore assert the final state themselves. Downloads use the same
 * naming as HttpDownloadImplTest: the temp file is the save name plus ".downloadtmp" in the temp
 * directory.
 */
package jp.obririx.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric stands in for the engine's log, which GetLog's lines also go to.
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Polls GetState as the engine does, until the request has ended one way or another. */
    static HttpRequest await(HttpRequest http) throws Exception {
        // Any state not below S_COMPLETE ends the wait, so error and cancel states end it too. A
        // wait that runs out simply returns, without an assertion.
        for (int i = 0; i < 1000 && http.GetState() < HttpRequest.S_COMPLETE; i++) Thread.sleep(10);
        return http;
    }

    static HttpRequest send(HttpRequest http, String url, String sign, byte[] data, int type) throws Exception {
        // SendRequest returns 0 once the request is under way. The outcome arrives only through
        // GetState.
        assertEquals(0, http.SendRequest(url, sign, data, type));
        return await(http);
    }

    static String text(HttpRequest http) {
        // The bytes are decoded up to the length that GetReceiveDataLength reports, not up to the
        // array size.
        return new String(http.GetReceiveData(), 0, http.GetReceiveDataLength(), UTF_8);
    }

    @Test
    public void eachRequestTypeSendsItsMethodAndData() throws Exception {
        // A large body shows that the whole reply is collected, not just its first part.
        byte[] big = LocalServer.pattern(150_000);
        // GETs get the big pattern back, and every other method gets its own body echoed. This
        // lets each JSON request be checked on the way back.
        try (LocalServer server = new LocalServer((s, ex) -> LocalServer.reply(ex, 200, s.method.equals("GET") ? big : s.body))) {
            // "a=2" is joined to the existing "?v=1" with '&', not with a second '?'.
            HttpRequest get = send(new HttpRequest(0), server.url("/api?v=1"), null, "a=2".getBytes(), HttpRequest.GET);
            assertEquals("GET /api?v=1&a=2", server.method + " " + server.uri);
            assertEquals(HttpRequest.S_COMPLETE, get.GetState());
            assertEquals(200, get.GetStatusCode());
            assertEquals(big.length, get.GetReceiveDataLength());
            // The receive buffer is compared only over its first big.length bytes, the length
            // asserted just above.
            assertArrayEquals(big, Arrays.copyOf(get.GetReceiveData(), big.length));

            send(new HttpRequest(0), server.url("/api"), null, null, HttpRequest.GET);
            // With no data, the path is sent bare, without a trailing '?'.
            assertEquals("GET /api", server.method + " " + server.uri);

            String[] methods = {"PUT", "POST", "DELETE"};
            int[] types = {HttpRequest.PUT, HttpRequest.POST, HttpRequest.DELETE};
            for (int i = 0; i < types.length; i++) {
                // Each body carries its own type value, so the echo ties each reply to its
                // request.
                String json = "{\"type\":" + types[i] + "}";
                HttpRequest http = send(new HttpRequest(0), server.url("/api"), null, json.getBytes(UTF_8), types[i]);
                assertEquals(methods[i] + " " + json, server.method + " " + new String(server.body, UTF_8));
                // Content-Type application/json is expected even though this test never sets one.
                assertEquals("application/json", server.header("Content-Type"));
                assertEquals(json, text(http));
            }
        }
    }

    @Test
    public void headersGzipUploadEncodingTimeoutAndLog() throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> {
            if (s.uri.equals("/slow")) LocalServer.await(s.gate);
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            LocalServer.reply(ex, 200, LocalServer.gzip("{\"ok\":true}"));
        })) {
            // This request is built with 1, and its GetLog is checked for content below. The other
            // tests pass 0, apart from the cancel test.
            HttpRequest http = new HttpRequest(1);
            http.SetUserAgent("Engine/2");
            http.SetAcceptEncoding(true);
            // The header list is cleared before X-Token is added, and X-Token is the extra header
            // asserted to arrive.
            http.HeaderParameterClear();
            http.AppendRequestHeaderParameter("X-Token", "t1");
            // The test gzips the body itself. The assertions below expect it to arrive unchanged
            // and labelled with Content-Encoding gzip.
            send(http, server.url("/api"), "sid=9", LocalServer.gzip("{\"q\":1}"), HttpRequest.POST);
            assertEquals("t1", server.header("X-Token"));
            assertEquals("Engine/2", server.header("User-Agent"));
            assertEquals("gzip", server.header("Accept-Encoding"));
            assertEquals("sid=9", server.header("Cookie"));
            assertEquals("gzip", server.header("Content-Encoding"));
            assertEquals("{\"q\":1}", LocalServer.gunzip(server.body, server.body.length));
            assertEquals("gzip", http.GetContentEncoding());
            assertEquals("{\"ok\":true}", LocalServer.gunzip(http.GetReceiveData(), http.GetReceiveDataLength()));
            assertTrue(http.GetLog().contains("Status Code = 200"));
            // The log holds the status line but not the cookie value.
            assertFalse(http.GetLog().contains("sid=9"));

            HttpRequest slow = new HttpRequest(0);
            // The /slow handler waits on gate, which nothing opens before close. The one-second
            // timeout therefore ends the request in S_ERROR long before the ten-second wait would.
            slow.SetTimeoutSec(1);
            send(slow, server.url("/slow"), null, null, HttpRequest.GET);
            assertEquals(HttpRequest.S_ERROR, slow.GetState());
        }
    }

    @Test
    public void savesToFileAndResumesAfterCancel() throws Exception {
        byte[] data = LocalServer.pattern(5000);
        String dir = folder.getRoot() + "/dl/", tmp = folder.getRoot() + "/tmp/";
        try (LocalServer server = new LocalServer((s, ex) -> {
            // Only the first request gets the staged reply that stops after 1000 bytes. The resume
            // gets Range-aware replies from serve.
            if (s.requests == 1) s.staged(ex, data, 1000);
            else LocalServer.serve(ex, data);
        })) {
            HttpRequest first = new HttpRequest(0);
            first.SetFilePath(dir);
            first.SetTmpFilePath(tmp);
            // The name and the extension are given apart, the extension with its dot. The files
            // become data.bin and data.downloadtmp.
            first.SetSaveFileName("data", ".bin");
            assertEquals(0, first.SendRequest(server.url("/file"), null, null, HttpRequest.GET));
            first.Cancel();
            server.gate.countDown();
            assertEquals(HttpRequest.S_CANCELED, await(first).GetState());
            // Releasing hold lets the staged handler finish, so it does not linger until close.
            server.hold.countDown();
            long kept = new File(tmp + "data.downloadtmp").length();
            assertTrue(kept > 0 && kept <= 1000);
            assertFalse(new File(dir + "data.bin").exists());

            HttpRequest second = new HttpRequest(0);
            second.SetFilePath(dir);
            second.SetTmpFilePath(tmp);
            second.SetSaveFileName("data", ".bin");
            // Even with the size given, the GET's Range is expected to stay open-ended. For
            // example, 700 bytes kept gives "bytes=700-".
            second.SetAssumedFileSize(data.length);
            send(second, server.url("/file"), null, null, HttpRequest.GET);
            assertEquals("bytes=" + kept + "-", server.header("Range"));
            assertEquals(206, second.GetStatusCode());
            assertEquals(HttpRequest.S_COMPLETE, second.GetState());
            assertArrayEquals(data, Files.readAllBytes(new File(dir + "data.bin").toPath()));
            // The downloaded bytes are also in the receive buffer, not only in the file.
            assertArrayEquals(data, Arrays.copyOf(second.GetReceiveData(), data.length));
        }
    }

    /** One object downloads again after Clear: a file already whole, a canceled one, its resume, a missing one, one that cannot take its name. */
    @Test
    public void oneRequestSendsAgainAfterClear() throws Exception {
        byte[] data = LocalServer.pattern(5000);
        String dir = folder.getRoot() + "/dl/", tmp = folder.getRoot() + "/tmp/";
        // Files.write needs the directory to exist already.
        new File(tmp).mkdirs();
        // A whole 5000-byte temp file under the name "old" is in place before any request is made.
        Files.write(new File(tmp + "old.downloadtmp").toPath(), data);
        try (LocalServer server = new LocalServer((s, ex) -> {
            if (s.requests == 1) s.staged(ex, data, 1000);
            else LocalServer.reply(ex, s.uri.equals("/gone") ? 404 : 200, data); // the server ignores Range
        })) {
            HttpRequest http = new HttpRequest(0);
            http.SetFilePath(dir);
            http.SetTmpFilePath(tmp);
            http.SetSaveFileName("old", ".bin");
            http.SetAssumedFileSize(data.length);
            // The temp file already has the assumed size, so the request completes without any
            // call to the server, and requests stays 0.
            assertEquals(HttpRequest.S_COMPLETE, send(http, server.url("/file"), null, null, HttpRequest.GET).GetState());
            assertEquals(0, server.requests);

            // After Clear(true) the object is sent again with only the save name set anew. The
            // paths and the assumed size set earlier still take effect.
            http.Clear(true);
            http.SetSaveFileName("data", ".bin");
            // This is the server's first request, so it gets the staged reply, and the cancel
            // leaves a partial data.downloadtmp.
            assertEquals(0, http.SendRequest(server.url("/file"), null, null, HttpRequest.GET));
            http.Cancel();
            server.gate.countDown();
            assertEquals(HttpRequest.S_CANCELED, await(http).GetState());
            server.hold.countDown();
            long kept = new File(tmp + "data.downloadtmp").length();

            http.Clear(true);
            // The server answers 200 with the whole body despite the Range header, and the file
            // still ends up equal to data.
            assertEquals(HttpRequest.S_COMPLETE, send(http, server.url("/file"), null, null, HttpRequest.GET).GetState());
            assertEquals("bytes=" + kept + "-", server.header("Range"));
            assertArrayEquals(data, Files.readAllBytes(new File(dir + "data.bin").toPath()));

            http.Clear(true);
            // A 404 on a download ends in S_IO_ERROR.
            assertEquals(HttpRequest.S_IO_ERROR, send(http, server.url("/gone"), null, null, HttpRequest.GET).GetState());
            http.Clear(true);
            // The directory "no" does not exist, so the download cannot take its name, and the
            // state is S_IO_ERROR as well.
            http.SetFilePath(folder.getRoot() + "/no/dl/");
            assertEquals(HttpRequest.S_IO_ERROR, send(http, server.url("/file"), null, null, HttpRequest.GET).GetState());
        }
    }

    @Test
    public void cancelStopsReceivingAndCloseDropsDataAndLog() throws Exception {
        // Every request here gets the staged reply, which stops after 1000 bytes until hold opens.
        try (LocalServer server = new LocalServer((s, ex) -> s.staged(ex, LocalServer.pattern(5000), 1000))) {
            HttpRequest http = new HttpRequest(1);
            assertEquals(0, http.SendRequest(server.url("/api"), null, null, HttpRequest.GET));
            http.Cancel();
            server.gate.countDown();
            assertEquals(HttpRequest.S_CANCELED, await(http).GetState());
            assertFalse(http.GetLog().isEmpty());
            // close(true) empties the log to "" and leaves GetReceiveData returning null.
            http.close(true);
            assertEquals("", http.GetLog());
            assertNull(http.GetReceiveData());
        }
    }

    @Test
    public void proxyCarriesTheRequest() throws Exception {
        try (LocalServer target = new LocalServer((s, ex) -> LocalServer.reply(ex, 200, "direct".getBytes()));
                LocalServer proxy = new LocalServer((s, ex) -> LocalServer.reply(ex, 200, "proxied".getBytes()))) {
            HttpRequest http = new HttpRequest(0);
            // SetProxy returns true when it accepts the host and port.
            assertTrue(http.SetProxy("127.0.0.1", proxy.http.getAddress().getPort()));
            send(http, target.url("/api?x=1"), null, "y=2".getBytes(), HttpRequest.GET);
            // The proxy sees the full target URL as the request URI, the form used for plain HTTP
            // through a proxy, with the query still extended by "y=2".
            assertEquals(target.url("/api?x=1&y=2"), proxy.uri);
            // The target never gets a request, and the reply text comes from the proxy.
            assertEquals(0, target.requests);
            assertEquals("proxied", text(http));
        }
    }
}
