/*
 * Each test gets a fresh HttpServer on a free loopback port, whose handler maps request paths to a
 * fixed status and body. call enqueues a real OkHttp request with an anonymous subclass of either
 * callback, then blocks on a latch until onResponse or onFailure has recorded a one-line summary.
 * One test covers the plain callback and the other the envelope-reading one.
 */
package com.common.unit.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The callbacks as BaseHttp uses them (handed to enqueue), against a local server.
 */
public class DefaultRequestCallbackTest {

    private HttpServer server;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back, so tests never clash
        // over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /error answers 500; every other path, listed or not, answers 200.
            int status = path.equals("/error") ? 500 : 200;
            String body;
            switch (path) {
                case "/ok": body = "{\"hello\":1}"; break;
                case "/error": body = "boom"; break;
                case "/self-ok": body = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"remain_seconds\":\"60\"}}"; break;
                case "/self-token": body = "{\"code\":0,\"msg\":\"ok\",\"access_token\":\"a1\"}"; break;
                case "/self-denied": body = "{\"code\":401,\"msg\":\"token expired\"}"; break;
                case "/self-garbage": body = "<html>maintenance</html>"; break;
                // Unlisted paths such as /empty get an empty body.
                default: body = "";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For this server a length of -1 sends no body at all, while 0 would mean a chunked
            // body, so empty answers are sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs one call and returns "ok:<body>" or "fail:<code>:<msg>". */
    private String call(String url, boolean self) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array is used because the anonymous callbacks can only capture effectively
        // final locals. The latch's countDown and await make the write visible to this thread.
        String[] result = new String[1];
        DefaultRequestCallback callback = self
                ? new SelfDefaultRequestCallback() {
                    @Override public void onResponse(String body) { result[0] = "ok:" + body; done.countDown(); }
                    @Override public void onFailure(int code, String msg) { result[0] = "fail:" + code + ":" + msg; done.countDown(); }
                }
                : new DefaultRequestCallback() {
                    @Override public void onResponse(String body) { result[0] = "ok:" + body; done.countDown(); }
                    @Override public void onFailure(int code, String msg) { result[0] = "fail:" + code + ":" + msg; done.countDown(); }
                };
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
        // The callback runs on OkHttp's dispatcher thread; if it has not run after 10 seconds, the
        // test fails.
        assertTrue("callback not called", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void successHttpErrorEmptyBodyAndNetworkFailure() throws Exception {
        assertEquals("ok:{\"hello\":1}", call(url("/ok"), false));
        assertTrue(call(url("/error"), false).startsWith("fail:" + ErrorEnum.NET.getId() + ":HTTP 500"));
        assertTrue(call(url("/empty"), false).startsWith("fail:" + ErrorEnum.EMPTY.getId() + ":"));

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The socket is closed when the block ends, so the port is free again and the call
            // most likely meets a refused connection.
            closedPort = s.getLocalPort();
        }
        assertTrue(call("http://127.0.0.1:" + closedPort + "/ok", false)
                .startsWith("fail:" + ErrorEnum.NET.getId() + ":"));
    }

    @Test
    public void selfCallbackUnwrapsTheEnvelope() throws Exception {
        assertEquals("ok:{\"remain_seconds\":\"60\"}", call(url("/self-ok"), true));
        // With no data field, the whole body is passed on.
        assertEquals("ok:{\"code\":0,\"msg\":\"ok\",\"access_token\":\"a1\"}", call(url("/self-token"), true));
        assertEquals("fail:401:token expired", call(url("/self-denied"), true));
        assertTrue(call(url("/self-garbage"), true).startsWith("fail:" + ErrorEnum.PARSE.getId() + ":"));
        assertTrue(call(url("/error"), true).startsWith("fail:" + ErrorEnum.NET.getId() + ":"));
    }
}
