// Part of the com.ok.d stand-in (OkDownload's download call): one transfer of a task over the connection factory,
// resumed with a Range request from the bytes already on disk, reporting to the listener, ended with an EndCause.
package com.ok.d.c.dispatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ok.d.DownloadTask;
import com.ok.d.OkDownload;
import com.ok.d.SpeedCalculator;
import com.ok.d.c.breakpoint.BlockInfo;
import com.ok.d.c.breakpoint.BreakpointInfo;
import com.ok.d.c.cause.EndCause;
import com.ok.d.c.connection.DownloadConnection;
import com.ok.d.c.listener.DownloadListener4WithSpeed;
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each task is moved as a single block, index 0, whatever its connection count, where OkDownload
 * may split one download into several blocks over parallel connections.
 */
class DownloadCall implements Runnable {

    /** What each task's server said of its file (url and target file -> total length), kept across runs. */
    private static final String BREAKPOINTS = "com.ok.d.breakpoints";
    /** One transfer per task id at a time: a resumed task waits for its cancelled run to stop writing. */
    private static final Map<Integer, Object> LOCKS = new HashMap<>();
    private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/(\\d+)\\s*$");
    private static final Pattern CD_FILENAME = Pattern.compile("filename\\*?=\\s*\"?(?:UTF-8'')?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    final DownloadTask task;
    private final DownloadListener4WithSpeed listener;
    private final DownloadDispatcher dispatcher;
    private volatile boolean canceled;
    private volatile DownloadConnection connection;
    private final SpeedCalculator speed = new SpeedCalculator();
    private final Handler uiHandler;

    DownloadCall(DownloadTask task, DownloadListener4WithSpeed listener, DownloadDispatcher dispatcher) {
        this.task = task;
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.uiHandler = task.isAutoCallbackToUIThread() ? new Handler(Looper.getMainLooper()) : null;
    }

    void cancel() {
        canceled = true;
        DownloadConnection c = connection;
        if (c != null) c.release();
    }

    @Override
    public void run() {
        // A second run for the same task id waits on this lock until the first has finished, so
        // this call never ends with SAME_TASK_BUSY or FILE_BUSY as OkDownload can.
        Object lock;
        synchronized (LOCKS) {
            lock = LOCKS.get(task.getId());
            if (lock == null) {
                lock = new Object();
                LOCKS.put(task.getId(), lock);
            }
        }
        EndCause cause;
        Exception realCause = null;
        synchronized (lock) {
            try {
                if (canceled) {
                    cause = EndCause.CANCELED;
                } else {
                    callback(() -> listener.taskStart(task));
                    cause = transfer();
                    if (cause == EndCause.PRE_ALLOCATE_FAILED) {
                        // The real cause given here is a plain IOException, while OkDownload
                        // reports a PreAllocateException for this end cause.
                        realCause = new IOException("not enough free space in " + task.getParentFile());
                    }
                }
            } catch (Exception e) {
                if (canceled) {
                    cause = EndCause.CANCELED;
                } else {
                    cause = EndCause.ERROR;
                    realCause = e;
                }
            } finally {
                DownloadConnection c = connection;
                if (c != null) c.release();
            }
        }
        dispatcher.finished(this);
        end(cause, realCause);
    }

    void end(EndCause cause, Exception realCause) {
        callback(() -> listener.taskEnd(task, cause, realCause, speed));
    }

    private EndCause transfer() throws IOException {
        if (task.isWifiRequired() && !onWifi()) {
            // Not being on Wi-Fi fails as a plain IOException and so ends with ERROR, where
            // OkDownload raises a NetworkPolicyException.
            throw new IOException("download only allowed on Wi-Fi");
        }
        long offset = 0;
        boolean fromBreakpoint = false;
        File file = task.getFile();
        BreakpointInfo known = file == null ? null : loadBreakpoint(file);
        if (known != null && file.exists()) {
            long length = file.length();
            long total = known.getTotalLength();
            if (total > 0 && length == total && task.isPassIfAlreadyCompleted()) {
                return EndCause.COMPLETED;
            }
            if (total < 0 || length < total) {
                offset = length;
                fromBreakpoint = length > 0;
            }
        }

        DownloadConnection conn = OkDownload.with().connectionFactory().create(task.getUrl());
        connection = conn;
        if (canceled) return EndCause.CANCELED;
        Map<String, List<String>> headers = task.getHeaderMapFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                for (String value : e.getValue()) conn.addHeader(e.getKey(), value);
            }
        }
        if (offset > 0) conn.addHeader("Range", "bytes=" + offset + "-");
        callback(() -> listener.connectStart(task, 0, conn.getRequestProperties()));
        DownloadConnection.Connected connected = conn.execute();
        int code = connected.getResponseCode();
        callback(() -> listener.connectEnd(task, 0, code, connected.getResponseHeaderFields()));
        if (code == 416 && offset > 0) {
            // Nothing left past the bytes on disk: the file is whole.
            progress(offset);
            return EndCause.COMPLETED;
        } else if (code == 206 && offset > 0) {
            // resumed
        } else if (code >= 200 && code < 300) {
            offset = 0;
            fromBreakpoint = false;
        } else {
            throw new IOException("server answered " + code + " for " + task.getUrl());
        }

        long total = -1;
        String contentRange = connected.getResponseHeaderField("Content-Range");
        Matcher m = contentRange == null ? null : CONTENT_RANGE_TOTAL.matcher(contentRange);
        if (m != null && m.find()) {
            total = Long.parseLong(m.group(1));
        } else {
            String contentLength = connected.getResponseHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    total = offset + Long.parseLong(contentLength.trim());
                } catch (NumberFormatException ignored) {
                    total = -1;
                }
            }
        }

        if (task.getFilename() == null) {
            task.setFilename(nameFrom(connected.getResponseHeaderField("Content-Disposition"), task.getUrl()));
        }
        file = task.getFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // Only the free space is checked and nothing is reserved for the file, where OkDownload
        // can pre-allocate the file's full length before writing.
        if (total > 0 && parent != null && parent.getUsableSpace() < total - offset) {
            return EndCause.PRE_ALLOCATE_FAILED;
        }

        BreakpointInfo info = new BreakpointInfo(total);
        saveBreakpoint(file, info);
        final boolean resumed = fromBreakpoint;
        callback(() -> listener.infoReady(task, info, resumed, new Listener4SpeedAssistExtend.Listener4SpeedModel(speed)));

        final long start = offset;
        long current = offset;
        long lastCallback = System.nanoTime() / 1000000L;
        byte[] buffer = new byte[8192];
        try (InputStream in = connected.getInputStream(); FileOutputStream out = new FileOutputStream(file, offset > 0)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (canceled) return EndCause.CANCELED;
                out.write(buffer, 0, n);
                current += n;
                speed.downloading(n);
                long now = System.nanoTime() / 1000000L;
                if (now - lastCallback >= task.getMinIntervalMillisCallbackProcess()) {
                    lastCallback = now;
                    progress(current);
                }
            }
        }
        if (canceled) return EndCause.CANCELED;
        if (total > 0 && current != total) {
            throw new IOException("stream ended at " + current + " of " + total + " bytes");
        }
        progress(current);
        final long end = current;
        callback(() -> listener.blockEnd(task, 0, new BlockInfo(start, end), speed));
        return EndCause.COMPLETED;
    }

    private void progress(long current) {
        callback(() -> {
            listener.progressBlock(task, 0, current, speed);
            listener.progress(task, current, speed);
        });
    }

    private void callback(Runnable r) {
        if (listener == null) return;
        if (uiHandler != null) uiHandler.post(r);
        else r.run();
    }

    private SharedPreferences breakpoints() {
        return OkDownload.with().context().getSharedPreferences(BREAKPOINTS, Context.MODE_PRIVATE);
    }

    /**
     * Only the total length is kept, in SharedPreferences under url|absolute path, and the resume
     * offset is the file's length on disk, where OkDownload's breakpoint store keeps each block's
     * offsets.
     */
    private BreakpointInfo loadBreakpoint(File file) {
        String key = task.getUrl() + "|" + file.getAbsolutePath();
        SharedPreferences prefs = breakpoints();
        return prefs.contains(key) ? new BreakpointInfo(prefs.getLong(key, -1)) : null;
    }

    private void saveBreakpoint(File file, BreakpointInfo info) {
        breakpoints().edit().putLong(task.getUrl() + "|" + file.getAbsolutePath(), info.getTotalLength()).apply();
    }

    private static boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) OkDownload.with().context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static String nameFrom(String contentDisposition, String url) {
        if (contentDisposition != null) {
            Matcher m = CD_FILENAME.matcher(contentDisposition);
            if (m.find()) return m.group(1).trim();
        }
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return name.isEmpty() ? "download" : name;
    }
}
