/*
 * A ViewPager that takes over a touch gesture from its child views only when the movement is
 * mostly horizontal, so vertical scrolling inside a page stays with the child. On ACTION_DOWN each
 * intercept method stores the start point in the shared x and y fields, and later move events are
 * compared with that point.
 */
package com.syrenor.spn.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class DownloadViewPager extends ViewPager {
    public DownloadViewPager(@NonNull Context context) {
        super(context);
    }

    public DownloadViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These hold the start point of the current gesture; they are set on ACTION_DOWN and read by
     * both intercept methods.
     */
    float x = 0;
    float y = 0;
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // intercept only when the movement is mostly horizontal
                return Math.abs(x - event.getX()) > Math.abs(y - event.getY());
        }
        return super.onInterceptHoverEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // intercept only when the movement passes the touch slop and is mostly horizontal
                float dx = Math.abs(x - event.getX());
                // With a touch slop of 16 px, a move of dx 20 and dy 5 is intercepted, dx 20 and
                // dy 30 is not, and dx 10 is never intercepted.
                if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(y - event.getY())) {
                    return true;
                }
                break;
        }
        // Returning super's answer in all other cases lets ViewPager keep its own drag state up to
        // date.
        return super.onInterceptTouchEvent(event);
    }
}
