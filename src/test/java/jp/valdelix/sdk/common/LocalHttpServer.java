package jp.valdelix.sdk.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server on the loopback address, on a free port, for the SDK's tests. It answers each
 * path as told, records the requests, and the SDK's base-URL setting points at it.
 */
public class LocalHttpServer {

    public static class Request {
        public String method, uri, body, cookie;
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    public final String baseUrl;
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        ValdelixSettings.setBaseUrl(baseUrl);
    }

    // answers path with status and body; headers are name, value pairs
    public void answer(String path, int status, String body, String... headers) {
        answer(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public void answer(String path, int status, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
            received.add(request);
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    public void stop() {
        server.stop(0);
    }

    // runs the main looper until done holds, for at most 10 seconds
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long limit = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < limit);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
