/*
 * Progress bar that can be hidden in two ways. setLiveType toggles the view alpha between 0 and 1
 * and drops touches while it is on. setDisappear is permanent: it zeroes the alpha, drops touches
 * and skips drawing.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public class AlphaTouchProgressBar extends ProgressBar implements AlphaTouchControl {
    private boolean mLiveType = false;

    public AlphaTouchProgressBar(Context context) {
        super(context);
    }

    public AlphaTouchProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaTouchProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLiveType(boolean liveType) {
        mLiveType = liveType;
        if (mLiveType) {
            // View-level alpha fades the whole bar, including its background, unlike setImageAlpha
            // on the image-based siblings.
            setAlpha(0f);
        } else {
            setAlpha(1f);
        }
    }

    boolean mDisappear = false;

    public void setDisappear() {
        mDisappear = true;
        setAlpha(0f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLiveType || mDisappear) {
            return false;
        }
        return super.dispatchTouchEvent(event);

    }

    @Override
    public void draw(Canvas canvas) {
        // Once disappeared, nothing is painted whatever the alpha is later set to.
        if (mDisappear) {
            return;
        }
        super.draw(canvas);
    }

}
