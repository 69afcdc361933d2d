package com.download.ytb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A ticker: once started it scrolls its (endless) list by a few pixels every frame until stopped.
 * Touches are ignored, so the ticker can't be dragged.
 */
public class AutoPollRecycler extends RecyclerView {
    private static final long FRAME_MS = 16;
    private static final int STEP_PX = 2;

    private boolean running;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            scrollBy(STEP_PX, STEP_PX);
            postDelayed(this, FRAME_MS);
        }
    };

    public AutoPollRecycler(Context context) {
        super(context);
    }

    public AutoPollRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (running) stop();
        running = true;
        postDelayed(poll, FRAME_MS);
    }

    public void stop() {
        running = false;
        removeCallbacks(poll);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return true;
    }
}
