// Stand-in for OkDownload's DownloadContext (com.liulishuo.okdownload.DownloadContext) in its relocated fork com.ok.d:
// a set of tasks sharing one folder and settings, started together, with a listener told as each task ends and when
// the whole queue has ended. The fork's QueueSet takes a plain header map and returns itself; bind takes (url, name).
package com.ok.d;

import com.ok.d.c.cause.EndCause;
import com.ok.d.c.listener.DownloadListener4WithSpeed;
import com.ok.d.SpeedCalculator;
import com.ok.d.c.breakpoint.BlockInfo;
import com.ok.d.c.breakpoint.BreakpointInfo;
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadContext {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "OkDownload DownloadContext");
        t.setDaemon(true);
        return t;
    });

    private final DownloadTask[] tasks;
    private final DownloadContextListener contextListener;
    private volatile boolean started;

    DownloadContext(DownloadTask[] tasks, DownloadContextListener contextListener) {
        this.tasks = tasks;
        this.contextListener = contextListener;
    }

    public DownloadTask[] getTasks() {
        return tasks;
    }

    public boolean isStarted() {
        return started;
    }

    /** Starts the tasks on a background thread, one after another (serial) or all at once. */
    public void start(DownloadListener4WithSpeed listener, boolean isSerial) {
        started = true;
        AtomicInteger remain = new AtomicInteger(tasks.length);
        DownloadListener4WithSpeed attached = new QueueAttachListener(listener, remain);
        if (isSerial) {
            EXECUTOR.execute(() -> {
                for (DownloadTask task : tasks) {
                    if (!started) break;
                    task.execute(attached);
                }
            });
        } else {
            for (DownloadTask task : tasks) {
                EXECUTOR.execute(() -> {
                    if (started) task.execute(attached);
                });
            }
        }
        if (tasks.length == 0 && contextListener != null) contextListener.queueEnd(this);
    }

    public void startOnSerial(DownloadListener4WithSpeed listener) {
        start(listener, true);
    }

    public void startOnParallel(DownloadListener4WithSpeed listener) {
        start(listener, false);
    }

    /** Cancels the running tasks and starts no more; each running one ends with CANCELED. */
    public void stop() {
        started = false;
        for (DownloadTask task : tasks) {
            OkDownload.with().downloadDispatcher().cancel(task);
        }
    }

    /** Hands each callback on to the caller's listener, then tells the context listener as a task ends. */
    private class QueueAttachListener extends DownloadListener4WithSpeed {
        private final DownloadListener4WithSpeed listener;
        private final AtomicInteger remain;

        QueueAttachListener(DownloadListener4WithSpeed listener, AtomicInteger remain) {
            this.listener = listener;
            this.remain = remain;
        }

        @Override
        public void taskStart(DownloadTask task) {
            if (listener != null) listener.taskStart(task);
        }

        @Override
        public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
            if (listener != null) listener.connectStart(task, blockIndex, requestHeaderFields);
        }

        @Override
        public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
            if (listener != null) listener.connectEnd(task, blockIndex, responseCode, responseHeaderFields);
        }

        @Override
        public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                              Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            if (listener != null) listener.infoReady(task, info, fromBreakpoint, model);
        }

        @Override
        public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {
            if (listener != null) listener.progressBlock(task, blockIndex, currentBlockOffset, blockSpeed);
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
            if (listener != null) listener.progress(task, currentOffset, taskSpeed);
        }

        @Override
        public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
            if (listener != null) listener.blockEnd(task, blockIndex, info, blockSpeed);
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
            if (listener != null) listener.taskEnd(task, cause, realCause, taskSpeed);
            int left = remain.decrementAndGet();
            if (contextListener != null) {
                contextListener.taskEnd(DownloadContext.this, task, cause, realCause, left);
                // The queue has ended once every task has ended, unless it was stopped on the way.
                if (left == 0 && started) contextListener.queueEnd(DownloadContext.this);
            }
        }
    }

    /** The shared settings of a context's tasks. */
    public static class QueueSet {
        private File parentPathFile;
        private Map<String, List<String>> headerMapFields;
        private int minIntervalMillisCallbackProcess = 3000;
        private boolean passIfAlreadyCompleted = true;
        private boolean autoCallbackToUIThread = true;

        public QueueSet setParentPathFile(File parentPathFile) {
            this.parentPathFile = parentPathFile;
            return this;
        }

        /**
         * Each header with its values: the callers' maps come from the stored JSON (name to a list
         * of values) though typed as name to value, so a value is taken as a list when it is one.
         */
        @SuppressWarnings("unchecked")
        public QueueSet setHeaderMapFields(Map<String, ?> headers) {
            if (headers == null) {
                headerMapFields = null;
            } else {
                headerMapFields = new LinkedHashMap<>();
                for (Map.Entry<String, ?> e : headers.entrySet()) {
                    Object v = e.getValue();
                    headerMapFields.put(e.getKey(), v instanceof List ? (List<String>) v : Collections.singletonList(String.valueOf(v)));
                }
            }
            return this;
        }

        public QueueSet setMinIntervalMillisCallbackProcess(int millis) {
            this.minIntervalMillisCallbackProcess = millis;
            return this;
        }

        public QueueSet setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        public QueueSet setAutoCallbackToUIThread(boolean autoCallbackToUIThread) {
            this.autoCallbackToUIThread = autoCallbackToUIThread;
            return this;
        }

        public Builder commit() {
            return new Builder(this);
        }
    }

    public static class Builder {
        private final QueueSet set;
        private final List<DownloadTask> boundTasks = new ArrayList<>();
        private DownloadContextListener listener;

        Builder(QueueSet set) {
            this.set = set;
        }

        /** Adds a task for url saved as filename in the set's folder. */
        public DownloadTask bind(String url, String filename) {
            DownloadTask task = new DownloadTask.Builder(url, set.parentPathFile, filename)
                    .setHeaderMapFields(set.headerMapFields)
                    .setMinIntervalMillisCallbackProcess(set.minIntervalMillisCallbackProcess)
                    .setPassIfAlreadyCompleted(set.passIfAlreadyCompleted)
                    .setAutoCallbackToUIThread(set.autoCallbackToUIThread)
                    .build();
            boundTasks.add(task);
            return task;
        }

        public Builder setListener(DownloadContextListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadContext build() {
            return new DownloadContext(boundTasks.toArray(new DownloadTask[0]), listener);
        }
    }
}
