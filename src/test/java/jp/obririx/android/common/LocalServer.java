/*
 * Runs a JDK HttpServer whose single context records each request's method, URI, headers and body
 * into volatile fields and counts it. It then hands the exchange to a test-supplied Handler on a
 * cached thread pool. Tests read those fields after the client has ended, so they see the latest
 * request only. Static helpers build fixed-length or chunked replies, Range-aware 206 slices, gzip
 * round trips and a position-dependent byte pattern. Two latches let a test hold a response back,
 * and close opens both so no handler stays blocked.
 */
package jp.obririx.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for the game's server: a JDK HttpServer on 127.0.0.1 (ephemeral port) that keeps the last request. */
final class LocalServer implements AutoCloseable {
    final HttpServer http;
    /**
     * gate releases staged's first bytes and hold releases the rest. Each opens once and stays
     * open, so a later staged call on the same server no longer waits.
     */
    final CountDownLatch gate = new CountDownLatch(1), hold = new CountDownLatch(1);
    volatile String method, uri;
    volatile Headers headers;
    volatile byte[] body;
    /**
     * Incremented on the handler thread before the handler runs, so a handler sees 1 on the first
     * request and 2 on the next.
     */
    volatile int requests;

    interface Handler {
        void handle(LocalServer server, HttpExchange ex) throws IOException;
    }

    LocalServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            try {
                method = ex.getRequestMethod();
                uri = ex.getRequestURI().toString();
                headers = ex.getRequestHeaders();
                // The body is read before the handler runs, so body is filled even when the
                // handler replies without reading it.
                body = ex.getRequestBody().readAllBytes();
                requests++;
                handler.handle(this, ex);
            } catch (IOException e) {
                // the client went away
            } finally {
                // Closing the exchange ends the response, chunked or not, whether the handler
                // returned or failed.
                ex.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    /** Replies with a fixed length, or chunked when length is 0. */
    static void reply(HttpExchange ex, int status, byte[] data, long length) throws IOException {
        // The JDK server takes -1 as no body and 0 as chunked. An empty array therefore always
        // gets -1, while a length of 0 with data streams it chunked.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : length);
        ex.getResponseBody().write(data);
    }

    static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        reply(ex, status, data, data.length);
    }

    /** Serves data, or the part that a valid "bytes=a-b" Range asks for with 206. */
    static void serve(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        // The end must be empty or not below the start. For example, "bytes=4000-" on 5000 bytes
        // serves bytes 4000 to 4999 with "Content-Range: bytes 4000-4999/5000". A range that fails
        // this falls back to the whole body with 200.
        if (m.matches() && (m.group(2).isEmpty() || Long.parseLong(m.group(2)) >= Long.parseLong(m.group(1)))) {
            int from = Integer.parseInt(m.group(1));
            // An end past the data is clipped to the last index, so "bytes=0-9999" on 5000 bytes
            // serves 0 to 4999.
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            reply(ex, 206, Arrays.copyOfRange(data, from, to + 1));
        } else {
            reply(ex, 200, data);
        }
    }

    /** Waits for the gate, sends the first cut bytes of data, then the rest once hold opens. */
    void staged(HttpExchange ex, byte[] data, int cut) throws IOException {
        await(gate);
        // The headers announce the whole length, so a client that stops after the cut has received
        // an incomplete body.
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data, 0, cut);
        // Flushing pushes the first cut bytes to the client while the handler then blocks on hold.
        ex.getResponseBody().flush();
        await(hold);
        ex.getResponseBody().write(data, cut, data.length - cut);
    }

    static void await(CountDownLatch latch) {
        try {
            // Waits at most ten seconds and ignores whether the latch opened, so a latch that
            // never opens only delays the handler.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    static String gunzip(byte[] data, int length) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data, 0, length)).readAllBytes(), UTF_8);
    }

    static byte[] pattern(int length) {
        byte[] data = new byte[length];
        // Each byte depends on its position and on i/256, so a slice taken at a wrong offset
        // compares unequal.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 31 + i / 256);
        return data;
    }

    @Override
    public void close() {
        // Opening both latches first lets blocked staged handlers finish before stop(0) shuts the
        // server down.
        gate.countDown();
        hold.countDown();
        http.stop(0);
    }
}
