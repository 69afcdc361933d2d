/*
 * Text view that sets its view alpha to 0 and refuses touches while in live type, and restores
 * alpha 1 when the mode is cleared. mDisappear is package-private with no setter here, so only
 * same-package code such as a subclass can set it to stop both drawing and touches.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class AlphaTouchTextView extends AppCompatTextView implements AlphaTouchControl {
    private boolean mLiveType = false;

    public AlphaTouchTextView(Context context) {
        super(context);
    }

    public AlphaTouchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiveType(boolean liveType) {
        mLiveType = liveType;
        if (mLiveType) {
            setAlpha(0f);
        } else {
            setAlpha(1f);
        }
    }

    boolean mDisappear = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A false return leaves the event unconsumed, so a hidden view does not block taps meant
        // for views beneath it.
        if (mLiveType || mDisappear) {
            return false;
        }
        return super.dispatchTouchEvent(event);

    }

    @Override
    public void draw(Canvas canvas) {
        if (mDisappear) {
            return;
        }
        super.draw(canvas);
    }
}
