package com.sysatro.cndao;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Where an observer is told: on the writer's thread, on the main thread, or on a worker. */
final class ObserverThread {
    static final int CALLER = 0;
    static final int MAIN = 1;
    static final int ASYNC = 2;

    private static Handler mainHandler;
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    private ObserverThread() {
    }

    /** post: always queue the call, even when already on the right thread. */
    static void run(int thread, boolean post, Runnable runnable) {
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (thread == MAIN && (post || !onMain)) {
            synchronized (ObserverThread.class) {
                if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        } else if (thread == ASYNC && (post || onMain)) {
            WORKER.execute(runnable);
        } else {
            runnable.run();
        }
    }
}
