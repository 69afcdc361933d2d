// Stand-in for AndroidVideoCache (com.danikula.videocache) in the app's modified form, which exposes
// getCacheFile(url): a small HTTP proxy on 127.0.0.1 that serves a media URL from a file cache, fetching from the
// origin what the cache lacks (a partly cached file is served from disk, then resumed with a Range request) and
// keeping the cache under its size limit, least recently used files first.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private static final String TEMP_SUFFIX = ".download";

    private final File cacheRoot;
    private final long maxCacheSize;
    private final ServerSocket serverSocket;
    private final int port;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "VideoCache proxy");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> urlLocks = new HashMap<>();

    public HttpProxyCacheServer(Context context) {
        this(new Builder(context));
    }

    private HttpProxyCacheServer(Builder builder) {
        this.cacheRoot = builder.cacheRoot;
        this.maxCacheSize = builder.maxCacheSize;
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("can't open the cache proxy's socket", e);
        }
        port = serverSocket.getLocalPort();
        pool.execute(this::acceptLoop);
    }

    /** The URL to play url through: a file:// URI when it is fully cached, else the proxy's URL. */
    public String getProxyUrl(String url) {
        if (isCached(url)) return Uri.fromFile(getCacheFile(url)).toString();
        try {
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return completeFile(url).exists();
    }

    /** The cache file of url: the complete file, or while not complete the part fetched so far. */
    public File getCacheFile(String url) {
        File complete = completeFile(url);
        return complete.exists() ? complete : tempFile(url);
    }

    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private File completeFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        String ext = "";
        if (path != null && path.lastIndexOf('.') > 0 && path.length() - path.lastIndexOf('.') <= 5) {
            ext = path.substring(path.lastIndexOf('.'));
        }
        return new File(cacheRoot, md5(url) + ext);
    }

    private File tempFile(String url) {
        File complete = completeFile(url);
        return new File(complete.getParentFile(), complete.getName() + TEMP_SUFFIX);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- serving ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            long rangeStart = -1;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String spec = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = spec.indexOf('-');
                    if (dash > 0) rangeStart = Long.parseLong(spec.substring(0, dash).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeHead(s.getOutputStream(), "400 Bad Request", -1, -1, -1, null);
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            OutputStream out = s.getOutputStream();
            Object lock;
            synchronized (urlLocks) {
                lock = urlLocks.get(url);
                if (lock == null) {
                    lock = new Object();
                    urlLocks.put(url, lock);
                }
            }
            // Requests for one URL run one after another here, each holding that URL's lock
            // through its whole transfer, whereas AndroidVideoCache lets several clients of the
            // same URL read at once through one shared source.
            synchronized (lock) {
                if (isCached(url)) {
                    serveFile(completeFile(url), rangeStart, out);
                } else if (rangeStart > 0) {
                    // Any request starting past byte 0 of a URL not fully cached goes to the
                    // origin uncached here, while AndroidVideoCache still serves it through the
                    // cache when the source length is known and the offset lies within a fifth of
                    // that length beyond what is cached.
                    relay(url, rangeStart, out);
                } else {
                    fetchAndCache(url, out);
                }
            }
        } catch (IOException ignored) {
            // the client went away, or the origin failed
        }
    }

    private static void writeHead(OutputStream out, String status, long length, long rangeStart, long total, String mime)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        if (mime != null) head.append("Content-Type: ").append(mime).append("\r\n");
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        if (rangeStart >= 0) {
            head.append("Content-Range: bytes ").append(rangeStart).append('-')
                    .append(total > 0 ? String.valueOf(total - 1) : "").append('/')
                    .append(total > 0 ? String.valueOf(total) : "*").append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void serveFile(File file, long rangeStart, OutputStream out) throws IOException {
        file.setLastModified(System.currentTimeMillis());
        long total = file.length();
        long from = Math.max(0, rangeStart);
        if (rangeStart > 0) writeHead(out, "206 Partial Content", total - from, from, total, null);
        else writeHead(out, "200 OK", total, -1, -1, null);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = raf.read(buf)) != -1) out.write(buf, 0, n);
        }
        out.flush();
    }

    /** A range the cache can't answer from its start: passed on from the origin, not cached. */
    private static void relay(String url, long rangeStart, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        try {
            int code = conn.getResponseCode();
            long length = conn.getContentLengthLong();
            if (code == 206) {
                writeHead(out, "206 Partial Content", length, rangeStart, length >= 0 ? rangeStart + length : -1, conn.getContentType());
            } else {
                writeHead(out, code + " " + conn.getResponseMessage(), length, -1, -1, conn.getContentType());
            }
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) copy(in, out, null);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Serves url from its start: the part already on disk, then the rest from the origin, which is cached too. */
    private void fetchAndCache(String url, OutputStream out) throws IOException {
        File temp = tempFile(url);
        long have = temp.exists() ? temp.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = conn.getResponseCode();
            if (code == 416 && have > 0 && temp.renameTo(completeFile(url))) {
                // The part on disk was the whole file already.
                trim();
                serveFile(completeFile(url), -1, out);
                return;
            }
            if (code >= 400) {
                writeHead(out, code + " " + conn.getResponseMessage(), -1, -1, -1, null);
                return;
            }
            long length = conn.getContentLengthLong();
            if (code != 206) have = 0;
            long total = length >= 0 ? have + length : -1;
            writeHead(out, "200 OK", total, -1, -1, conn.getContentType());
            if (have > 0) {
                try (InputStream cached = new FileInputStream(temp)) {
                    byte[] buf = new byte[8192];
                    long left = have;
                    int n;
                    while (left > 0 && (n = cached.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
            long written;
            try (InputStream in = conn.getInputStream(); FileOutputStream cache = new FileOutputStream(temp, have > 0)) {
                written = have + copy(in, out, cache);
            }
            if (total < 0 || written == total) {
                File complete = completeFile(url);
                if (temp.renameTo(complete)) trim();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Copies in to out (and to cache first, so what was fetched is kept even when out fails). */
    private static long copy(InputStream in, OutputStream out, OutputStream cache) throws IOException {
        byte[] buf = new byte[8192];
        long count = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            if (cache != null) cache.write(buf, 0, n);
            count += n;
            out.write(buf, 0, n);
        }
        out.flush();
        return count;
    }

    /** Deletes the least recently used complete files while the cache is over its limit. */
    private void trim() {
        File[] files = cacheRoot.listFiles(f -> !f.getName().endsWith(TEMP_SUFFIX));
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (size <= maxCacheSize) break;
            size -= f.length();
            f.delete();
        }
    }

    public static final class Builder {
        private File cacheRoot;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder cacheDirectory(File file) {
            this.cacheRoot = file;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            this.maxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
