/*
 * Moves an activity's window content into this frame and lets a ViewDragHelper slide it to the
 * right; once it reaches the full width, the activity finishes with no transition.
 * attachToActivity has to run after the content view exists, which is why SwipeBackActivity calls
 * it from onPostCreate. Touch handling stays off while mEdgeFlags is 0. Otherwise the callback
 * captures only the moved content, and only from a tracked-edge touch, and computeScroll drives
 * the settle after release.
 */
package com.download.ytb.swipefinish;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

/**
 * Wraps an activity's content. A drag from a tracked edge moves the content along; released past
 * a third of the width (or flung) it slides out and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

    private final ViewDragHelper mDragHelper;
    private Activity mActivity;
    private View mContentView;
    /**
     * Shared by the touch overrides and the callback: 0 turns off interception, touch handling and
     * capture together.
     */
    private int mEdgeFlags;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /**
     * @param edgeFlags ViewDragHelper.EDGE_* bits (1 = left edge); 0 turns swiping off.
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // The child must leave the decor before addView, because a view that still has a parent
        // can't be added elsewhere; this layout then takes its place in the decor.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only steals the gesture from child views when an edge is tracked and the helper has
        // decided to drag.
        return mEdgeFlags != 0 && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEdgeFlags == 0) {
            return super.onTouchEvent(event);
        }
        // Every event is consumed while tracking is on, so the helper sees the whole gesture
        // through to release.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the settle is still moving; invalidating again makes computeScroll run on the
        // next frame until the view arrives.
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == mContentView && mDragHelper.isEdgeTouched(mEdgeFlags, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            // Any positive range lets the helper treat the content as horizontally draggable; 0
            // keeps it from capturing at all.
            return mEdgeFlags != 0 ? 1 : 0;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Keeps the content between its resting spot and one full width to the right: with
            // width 1080, a left of -50 becomes 0 and 1200 becomes 1080.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // Any rightward fling, or a drop past a third of the width, slides the content out;
            // otherwise it returns to 0. Width 1080: left 400 is over 360 and goes to 1080, while
            // left 300 with xvel 0 goes back.
            int left = xvel > 0 || releasedChild.getLeft() > getWidth() / 3 ? getWidth() : 0;
            mDragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Position callbacks can keep arriving at full width, so isFinishing prevents a second
            // finish; overridePendingTransition(0, 0) drops the exit animation because the content
            // has already slid away.
            if (left >= getWidth() && !mActivity.isFinishing()) {
                mActivity.finish();
                mActivity.overridePendingTransition(0, 0);
            }
        }
    }
}
