package com.common.unit;

import android.animation.ValueAnimator;

/**
 * A ValueAnimator that its listeners can be told to ignore: set abandon and they skip their work.
 */
public class MValueAnimator extends ValueAnimator {

    public boolean abandon = false;

    public static MValueAnimator ofMFloat(float... values) {
        MValueAnimator animator = new MValueAnimator();
        animator.setFloatValues(values);
        return animator;
    }
}
