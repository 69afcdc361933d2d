package us.zaltemex.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work: execute runs tasks in parallel on a cached pool, serialExecute runs them one
 * after another, in order, on a single thread.
 */
public class ThreadPool {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void serialExecute(Runnable runnable) {
        SERIAL.execute(runnable);
    }
}
