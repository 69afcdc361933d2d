/*
 * Lottie view whose live type hides the image through alpha 0, shifts the canvas 10,000,000px to
 * the right in draw so the frame lands outside the view, and ignores touches. getLiveType exposes
 * the flag. mDisappear is package-private and has no setter here, so only same-package code can
 * set it to stop drawing altogether.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;

public class AlphaTouchLottieAnimationView extends LottieAnimationView implements AlphaTouchControl {
    public AlphaTouchLottieAnimationView(Context context) {
        super(context);
    }

    public AlphaTouchLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean mLiveType = false;

    public boolean getLiveType() {
        return mLiveType;
    }

    public void setLiveType(boolean liveType) {
        mLiveType = liveType;
        if (mLiveType) {
            setImageAlpha(0);
        } else {
            setImageAlpha(255);
        }
        // Forces a redraw so the change of alpha and offset shows at once.
        invalidate();
    }

    boolean mDisappear = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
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
        if (mLiveType) {
            // super.draw still runs, but everything it paints falls far outside the view's visible
            // area.
            canvas.translate(10_000_000f, 0f);
        }
        super.draw(canvas);
    }
}
