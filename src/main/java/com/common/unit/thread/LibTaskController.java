package com.common.unit.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * post/postDelayed run on the main thread; run starts a new background thread for each task (a task may
 * keep its thread, e.g. to run a Looper; a pooled thread would still hold the Looper of an earlier task).
 */
public class LibTaskController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void run(Runnable runnable) {
        new Thread(runnable).start();
    }
}
