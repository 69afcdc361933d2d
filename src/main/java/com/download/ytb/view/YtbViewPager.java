/*
 * Gates both of ViewPager's touch entry points on one flag. While scrollable is false, the pager
 * neither takes touches from its pages nor follows drags. Changing page from code is not affected.
 */
package com.download.ytb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off (setScrollable(false)).
 */
public class YtbViewPager extends ViewPager {

    private boolean scrollable = true;

    public YtbViewPager(Context context) {
        super(context);
    }

    public YtbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False leaves the events to the page's own views.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When off, the event is reported as not consumed, so it goes back up to the parent.
        return scrollable && super.onTouchEvent(ev);
    }
}
