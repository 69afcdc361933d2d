/*
 * Runs an HTTP server on a free loopback port for the download tests, where a single handler first
 * records per-request statistics and then picks the response from the request path. The
 * constructor binds and starts the server at once. url builds addresses from the bound port, so it
 * only works between construction and stop. The concurrent fields are written on handler threads
 * and read by the test thread. Bodies come from body(), which is deterministic, so a test can
 * compare a downloaded file with body(size).
 */
package com.syrenor.spn.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Files to download on 127.0.0.1 for the download tests. /file/NAME?size=N[&slow=1][&cd=NAME]
 * serves N bytes (Range honoured; slow sends 8 KiB every 15 ms; cd adds a Content-Disposition);
 * /fail answers 500; /hls/master.m3u8 names its variant by the relative path low/media.m3u8, which lists
 * seg0..seg2.ts (20000 bytes each, slow).
 * It counts hits per path, keeps the Range, User-Agent and Referer headers seen and the most
 * connections open at once.
 */
final class FileServer {
    final HttpServer server;
    /**
     * Keyed by path only, with the query dropped, so "/file/a?size=1" and "/file/a?size=2" add to
     * the same counter.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Raw Range header values in arrival order. A copy-on-write list lets the test iterate while
     * handlers append.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Requests currently inside handle; maxOpen keeps the highest value this has reached.
     */
    final AtomicInteger open = new AtomicInteger();
    final AtomicInteger maxOpen = new AtomicInteger();
    /**
     * Holds only the latest value per header name across all requests, so a later request
     * overwrites an earlier one.
     */
    final Map<String, String> headers = new ConcurrentHashMap<>();

    FileServer() throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each concurrent request its own thread, so slow transfers overlap
        // and maxOpen can rise above 1.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    void stop() {
        server.stop(0);
    }

    static byte[] body(int size) {
        byte[] b = new byte[size];
        // Byte i is (i*31+7) truncated to 8 bits, so the pattern repeats every 256 bytes; i=0
        // gives 7, and i=8 gives 255, stored as -1.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Counted before any path check, so /fail and the playlists are counted too.
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        for (String h : new String[]{"User-Agent", "Referer"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) headers.put(h, v);
        }
        // Incremented before any branch and decremented in finally, so the early returns for /fail
        // and the playlists still balance it.
        maxOpen.accumulateAndGet(open.incrementAndGet(), Math::max);
        try {
            Map<String, String> q = new ConcurrentHashMap<>();
            String query = ex.getRequestURI().getQuery();
            // Splits on '&' and then on the first '=' only; a key with no '=' maps to "", so later
            // checks test presence with containsKey. For example, "size=100&slow=1" gives
            // {size=100, slow=1}.
            if (query != null) for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? p[1] : "");
            }
            if (path.equals("/fail")) {
                // Length -1 sends headers with no body.
                ex.sendResponseHeaders(500, -1);
                return;
            }
            if (path.equals("/hls/master.m3u8")) {
                text(ex, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/media.m3u8\n");
                return;
            }
            if (path.equals("/hls/low/media.m3u8")) {
                StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n");
                for (int i = 0; i < 3; i++) sb.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
                text(ex, sb.append("#EXT-X-ENDLIST\n").toString());
                return;
            }
            // Segments fall through to the file response with a forced size and slow mode, which
            // replace anything in the query.
            if (path.startsWith("/hls/low/seg")) {
                q.put("size", "20000");
                q.put("slow", "1");
            }
            // With no size parameter the body is 50000 bytes.
            byte[] body = body(Integer.parseInt(q.getOrDefault("size", "50000")));
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null) {
                ranges.add(range);
                // Only the start offset is kept and the end is ignored, so the reply always runs
                // to the last byte; "bytes=16384-" gives from = 16384.
                from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                // With a 50000-byte body and from = 16384 this is "bytes 16384-49999/50000".
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            if (q.containsKey("cd")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + q.get("cd") + "\"");
            }
            // The declared length is only the remaining part, for example 50000 - 16384 = 33616.
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Sends 8192-byte chunks from the requested offset, flushing each one so the
                // client sees progress while the transfer runs.
                for (int i = from; i < body.length; i += 8192) {
                    // slow waits before each chunk, so a file is done (and its connection counted closed) with its last byte
                    if (q.containsKey("slow")) Thread.sleep(15);
                    out.write(body, i, Math.min(8192, body.length - i));
                    out.flush();
                }
            } catch (Exception ignored) {
                // the client went away (pause)
            }
        } finally {
            open.decrementAndGet();
            // Closing in finally ends the exchange even when writing failed or nothing was
            // written.
            ex.close();
        }
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Sends a fixed length equal to the UTF-8 byte count, not the character count.
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
