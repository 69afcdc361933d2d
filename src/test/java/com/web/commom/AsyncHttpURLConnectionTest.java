/*
 * Drives AsyncHttpURLConnection against an in-process HttpServer on a loopback port. A 200
 * carrying a Content-Length is reported through onHttpComplete with that length. A 404 and an
 * unparsable URL both end in onHttpError with "url_error". probe turns whichever callback fires
 * into one string, so each case is a single assertion.
 */
package com.web.commom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The size probe the quality dialog runs for every stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpURLConnectionTest {

    private static String probe(String url) throws InterruptedException {
        // The callback comes from another thread; the latch and the one-element array carry the
        // result back, and the 10-second wait fails the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        new AsyncHttpURLConnection(url, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override public void onHttpError(String msg) { result[0] = "error:" + msg; done.countDown(); }
            @Override public void onHttpComplete(long length) { result[0] = "size:" + length; done.countDown(); }
            @Override public void onHttpRedirect(String to) { result[0] = "redirect:" + to; done.countDown(); }
        }).send();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void reportsTheLengthOrUrlError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Length", "123456");
            // Length -1 sends no body; the client is expected to report the 123456 from the header
            // added above.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("size:123456", probe(base + "/video.mp4"));
            assertEquals("error:url_error", probe(base + "/gone"));
            assertEquals("error:url_error", probe("not a url"));
        } finally {
            // stop(0) shuts the server at once, even when an assertion above failed.
            server.stop(0);
        }
    }
}
