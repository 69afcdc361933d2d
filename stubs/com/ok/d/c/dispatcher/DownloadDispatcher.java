// Stand-in for OkDownload's DownloadDispatcher, relocated to com.ok.d: queues tasks, runs at most the parallel
// limit at once (higher priority first), cancels them, and refuses a task already queued or a file already in use.
package com.ok.d.c.dispatcher;

import com.ok.d.DownloadTask;
import com.ok.d.c.IdentifiedTask;
import com.ok.d.c.cause.EndCause;
import com.ok.d.c.listener.DownloadListener4WithSpeed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadDispatcher {

    private static volatile int maxParallelRunningCount = 5;
    private static volatile DownloadDispatcher current;

    private final List<DownloadCall> readyAsyncCalls = new ArrayList<>();
    private final List<DownloadCall> runningAsyncCalls = new ArrayList<>();
    private final List<DownloadCall> runningSyncCalls = new ArrayList<>();
    final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "OkDownload Download");
        t.setDaemon(true);
        return t;
    });

    public DownloadDispatcher() {
        current = this;
    }

    /** How many queued tasks may transfer at once (at least 1). Waiting tasks start when it rises. */
    public static void setMaxParallelRunningCount(int count) {
        maxParallelRunningCount = Math.max(1, count);
        DownloadDispatcher d = current;
        if (d != null) {
            synchronized (d) {
                d.promoteCalls();
            }
        }
    }

    public void enqueue(DownloadTask task, DownloadListener4WithSpeed listener) {
        DownloadCall call = new DownloadCall(task, listener, this);
        synchronized (this) {
            EndCause refused = refusal(task);
            if (refused != null) {
                executor.execute(() -> call.end(refused, null));
                return;
            }
            readyAsyncCalls.add(call);
            Collections.sort(readyAsyncCalls, (a, b) -> Integer.compare(b.task.getPriority(), a.task.getPriority()));
            promoteCalls();
        }
    }

    /** Runs the task on the calling thread, outside the parallel limit. */
    public void execute(DownloadTask task, DownloadListener4WithSpeed listener) {
        DownloadCall call = new DownloadCall(task, listener, this);
        synchronized (this) {
            EndCause refused = refusal(task);
            if (refused != null) {
                call.end(refused, null);
                return;
            }
            runningSyncCalls.add(call);
        }
        call.run();
    }

    public synchronized boolean isRunning(DownloadTask task) {
        for (DownloadCall call : all()) {
            if (call.task.getId() == task.getId()) return true;
        }
        return false;
    }

    /** Cancels the task with this id, waiting or running; it ends with CANCELED. */
    public boolean cancel(IdentifiedTask task) {
        List<DownloadCall> found = new ArrayList<>();
        synchronized (this) {
            for (DownloadCall call : all()) {
                if (call.task.getId() == task.getId()) found.add(call);
            }
            cancelCalls(found);
        }
        return !found.isEmpty();
    }

    public void cancelAll() {
        synchronized (this) {
            cancelCalls(all());
        }
    }

    private void cancelCalls(List<DownloadCall> calls) {
        for (DownloadCall call : calls) {
            if (readyAsyncCalls.remove(call)) {
                executor.execute(() -> call.end(EndCause.CANCELED, null));
            } else {
                runningAsyncCalls.remove(call);
                runningSyncCalls.remove(call);
                call.cancel();
            }
        }
        promoteCalls();
    }

    synchronized void finished(DownloadCall call) {
        runningAsyncCalls.remove(call);
        runningSyncCalls.remove(call);
        promoteCalls();
    }

    private void promoteCalls() {
        while (runningAsyncCalls.size() < maxParallelRunningCount && !readyAsyncCalls.isEmpty()) {
            DownloadCall call = readyAsyncCalls.remove(0);
            runningAsyncCalls.add(call);
            executor.execute(call);
        }
    }

    private EndCause refusal(DownloadTask task) {
        File file = task.getFile();
        for (DownloadCall call : all()) {
            if (call.task.getId() == task.getId()) return EndCause.SAME_TASK_BUSY;
            if (file != null && file.equals(call.task.getFile())) return EndCause.FILE_BUSY;
        }
        return null;
    }

    private List<DownloadCall> all() {
        List<DownloadCall> all = new ArrayList<>(readyAsyncCalls);
        all.addAll(runningAsyncCalls);
        all.addAll(runningSyncCalls);
        return all;
    }
}
