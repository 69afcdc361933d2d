/*
 * Seek bar whose setLiveType only flips the flag and redraws, leaving alpha unchanged. While the
 * flag is set, draw paints nothing and touches are ignored. Touches are also dropped whenever
 * alpha is 0 or less, whatever the live type.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class OutSeekBarB extends AppCompatSeekBar implements AlphaTouchControl {
    public OutSeekBarB(Context context) {
        super(context);
    }

    public OutSeekBarB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutSeekBarB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mLiveType = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLiveType) {
            return false;
        }
        // A zero alpha set by other code disables dragging even in normal mode.
        if (getAlpha() <= 0) {
            return false;
        }
        return super.dispatchTouchEvent(event);

    }


    @Override
    public void setLiveType(boolean mliveType) {
        mLiveType = mliveType;
        // Alpha is left as it was, so hiding in live type relies on draw painting nothing.
        invalidate();
    }


    @Override
    public void draw(Canvas canvas) {
        if (mLiveType) {
            // The method returns before super.draw, so the view paints nothing.
            canvas.translate(10_000_000f, 0f);
            return;
        }
        super.draw(canvas);
    }
}
