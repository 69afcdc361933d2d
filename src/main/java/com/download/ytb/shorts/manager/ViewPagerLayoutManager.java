/*
 * Lays out children in one vertical, non-reversed column and lets a PagerSnapHelper settle each
 * fling on a single child. Attaching to a RecyclerView hooks up the snap helper and a child
 * attach/detach listener, and detaching removes that listener again. scrollVerticallyBy records
 * the last dy in mDrift, which the detach callback reads to tell whether a page left going forward
 * or back. onScrollStateChanged reports the snapped page once scrolling goes idle, then forwards
 * every state to the listener.
 */
package com.download.ytb.shorts.manager;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.listener.OnViewPagerListener;

/**
 * A vertical list that snaps to one full-screen page at a time and reports the pages to an
 * OnViewPagerListener.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private OnViewPagerListener mListener;
    /**
     * Last dy passed to scrollVerticallyBy; zero or positive means the list moved toward later
     * items. It starts at 0, so a detach before any scroll counts as forward.
     */
    private int mDrift;
    private RecyclerView.OnChildAttachStateChangeListener mChildListener;

    public ViewPagerLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mSnapHelper.attachToRecyclerView(view);
        view.addOnChildAttachStateChangeListener(mChildListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View child) {
                // Fires only when the attached child is the only one present, which is the case
                // for the first laid-out page; attaches that happen while other children are on
                // screen do not call it.
                if (mListener != null && getChildCount() == 1) {
                    mListener.onInitComplete();
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View child) {
                if (mListener != null) {
                    mListener.onPageRelease(mDrift >= 0, getPosition(child));
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Guards against a detach without a prior attach and against removing the listener twice.
        if (mChildListener != null) {
            view.removeOnChildAttachStateChangeListener(mChildListener);
            mChildListener = null;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // The view the helper would settle on; when it is null no page is reported, but the
            // state is still forwarded below.
            View snap = mSnapHelper.findSnapView(this);
            if (snap != null && mListener != null) {
                int position = getPosition(snap);
                // Example: with 5 items, settling on position 4 passes isBottom true; position 3
                // passes false.
                mListener.onPageSelected(position, position == getItemCount() - 1);
            }
        }
        if (mListener != null) {
            mListener.onScrollStateChanged(state);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Stored before delegating, so detach callbacks fired while super recycles views already
        // see this scroll's direction.
        mDrift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }
}
