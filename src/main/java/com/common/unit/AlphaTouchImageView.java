/*
 * Image view with two ways to hide. Live type sets the image alpha to 0 and ignores touches, and
 * setLiveType(false) restores it. Disappear is one-way: it also zeroes the alpha, ignores touches
 * and skips drawing entirely.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class AlphaTouchImageView extends AppCompatImageView implements AlphaTouchControl {

    private boolean mLiveType = false;

    public AlphaTouchImageView(Context context) {
        super(context);
    }

    public AlphaTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiveType(boolean liveType) {
        mLiveType = liveType;
        if (mLiveType) {
            setImageAlpha(0);
        } else {
            setImageAlpha(255);
        }
    }

    boolean mDisappear = false;

    public void setDisappear() {
        mDisappear = true;
        setImageAlpha(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A false return leaves the touch unconsumed, so it goes on to the views beneath.
        if (mLiveType || mDisappear) {
            return false;
        }
        return super.dispatchTouchEvent(event);

    }

    @Override
    public void draw(Canvas canvas) {
        // Skipping draw also leaves out the background and foreground, not only the image that
        // setImageAlpha(0) hid.
        if (mDisappear) {
            return;
        }
        super.draw(canvas);
    }
}
