/*
 * Caps a RecyclerView's height at a size read from its XML attributes by swapping the parent's
 * height spec for an AT_MOST spec during measure.
 */
package com.download.ytb.view.pullnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.start.R;

public class MaxHeightRecyclerView extends RecyclerView {
    /**
     * Height cap in pixels. It stays 0 when the view is built without attributes, and 0 or a
     * negative match_parent/wrap_content value turns the cap off.
     */
    private int mMaxHeight;
    public MaxHeightRecyclerView(Context context) {
        super(context);
    }
    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    private void initialize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // Reads index 0 of the styleable as a layout dimension, with the current field value as
        // the default.
        mMaxHeight = a.getLayoutDimension(0, mMaxHeight);
        a.recycle();
    }
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Example: a cap of 300 with an incoming EXACTLY 800 spec gives AT_MOST 300, so the list
        // wraps its items up to 300px and scrolls beyond that.
        int newHeightSpec = mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight,
                MeasureSpec.AT_MOST) : heightSpec;
        super.onMeasure(widthSpec, newHeightSpec);
    }
}
