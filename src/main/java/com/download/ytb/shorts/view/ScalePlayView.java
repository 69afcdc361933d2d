/*
 * Player view that measures itself 1.2 times the width and height its parent allows when scale is
 * on, and keeps the width but divides the height by 1.2 when off. setScale triggers a new layout
 * only when the flag really changes.
 */
package com.download.ytb.shorts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.syrenor.videoplayer.exo.PlayerView;

public class ScalePlayView extends PlayerView {

    private boolean mScale;

    public void setScale(boolean scale) {
        if (mScale == scale) {
            return;
        }
        mScale = scale;
        if (isSafeToRequestDirectly()) {
            requestLayout();
        } else {
            post(this::requestLayout);
        }
    }

    /**
     * True when this view is mid-layout with a request already pending, or when some ancestor has
     * a pending request; otherwise setScale posts the request to run later.
     */
    private boolean isSafeToRequestDirectly() {
        if (isInLayout()) {
            return isLayoutRequested();
        }

        ViewParent parent = this.getParent();
        while (parent != null) {
            if (parent.isLayoutRequested()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    public ScalePlayView(Context context) {
        super(context);
    }

    public ScalePlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with 1000 by 500 specs: scale on gives 1200 by 600; off gives 1000 by 416, since
        // 500 / 1.2 is truncated by the int cast. The parent's spec modes are kept.
        int width = !mScale ? View.MeasureSpec.getSize(widthMeasureSpec) : (int) (View.MeasureSpec.getSize(widthMeasureSpec) * 1.2f);
        int height = (int) (mScale ? View.MeasureSpec.getSize(heightMeasureSpec) * 1.2f : View.MeasureSpec.getSize(heightMeasureSpec) / 1.2f);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.getMode(widthMeasureSpec)),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.getMode(heightMeasureSpec)));
    }
}
