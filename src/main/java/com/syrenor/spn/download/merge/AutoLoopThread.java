package com.syrenor.spn.download.merge;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread that runs its task once when started, and again every {@link #setInterval}
 * milliseconds once an interval is set. Work can also be posted to its {@link #getHandler}.
 */
public class AutoLoopThread extends HandlerThread {
    private volatile Runnable task;
    private volatile long interval;
    private Handler handler;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            Runnable t = task;
            if (t != null) {
                try {
                    t.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (interval > 0) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoLoopThread(String name) {
        super(name);
    }

    @Override
    public synchronized void start() {
        super.start();
        handler = new Handler(getLooper());
        handler.post(loop);
    }

    public Handler getHandler() {
        return handler;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public long getInterval() {
        return interval;
    }

    /** Repeats the task every interval ms from now on (0 stops the repeats). */
    public void setInterval(long interval) {
        this.interval = interval;
        if (handler != null) {
            handler.removeCallbacks(loop);
            if (interval > 0) {
                handler.postDelayed(loop, interval);
            }
        }
    }
}
