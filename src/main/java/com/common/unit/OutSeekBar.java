/*
 * Seek bar that goes fully transparent in live type, ignores touches, and paints nothing when
 * drawn. Outside live type it still drops touches whenever its alpha is 0 or less, so fading it
 * out with setAlpha also stops dragging.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class OutSeekBar extends AppCompatSeekBar implements AlphaTouchControl {
    public OutSeekBar(Context context) {
        super(context);
    }

    public OutSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mLiveType = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLiveType) {
            return false;
        }
        // Any code that zeroes the alpha disables dragging here, even outside live type.
        if (getAlpha() <= 0) {
            return false;
        }
        return super.dispatchTouchEvent(event);

    }


    @Override
    public void setLiveType(boolean mliveType) {
        mLiveType = mliveType;
        if (mLiveType) {
            setAlpha(0);
        } else {
            setAlpha(1);
        }
        // Redraws at once so the hidden or restored state shows.
        invalidate();
    }


    @Override
    public void draw(Canvas canvas) {
        if (mLiveType) {
            // Nothing is painted, because the method returns before super.draw.
            canvas.translate(10_000_000f, 0f);
            return;
        }
        super.draw(canvas);
    }
}
