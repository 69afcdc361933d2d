package com.common.unit.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * post/postDelayed run on the main thread; run uses a background thread of its own for each busy
 * task (a task may keep its thread, e.g. to run a Looper).
 */
public class LibTaskController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void run(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
