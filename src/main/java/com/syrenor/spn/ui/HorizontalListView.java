/*
 * Places every adapter item in one row and shifts the row left when the selected item would
 * otherwise be cut off at the right edge. rebuild() creates all the adapter's views at once; it
 * runs on setAdapter and whenever the adapter's observer reports a change. onMeasure gives each
 * child its own width and the view's full height, and onLayout places the children left to right.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row list: the adapter's views side by side, left to right. When the row is wider than the
 * view it is shifted so the selected item (setSelection) is in sight. A tap on an item reports it
 * to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private int mSelection;
    /**
     * Registered only on the current adapter; both change and invalidation throw away all children
     * and build them again.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter first so its later changes no longer rebuild this view.
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        rebuild();
    }

    @Override
    public View getSelectedView() {
        // Child index equals adapter position because rebuild adds one child per item, in order.
        return mSelection >= 0 && mSelection < getChildCount() ? getChildAt(mSelection) : null;
    }

    @Override
    public void setSelection(int position) {
        // Only stored here; onLayout reads it on the next pass to decide the shift.
        mSelection = position;
        requestLayout();
    }

    private void rebuild() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final int position = i;
                // No convertView is passed, so each rebuild gets a fresh view for every item.
                View child = mAdapter.getView(i, null, this);
                // The listener captures the position at build time; rebuild runs on every data
                // change, so positions stay in step.
                child.setOnClickListener(v -> performItemClick(v, position, mAdapter.getItemId(position)));
                LayoutParams lp = child.getLayoutParams();
                // Items without their own params wrap their width and fill the row's height.
                if (lp == null) {
                    lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout adds without a layout request per child; the single
                // requestLayout below covers them all.
                addViewInLayout(child, -1, lp, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children get exactly the view's measured height and an unbounded width, so each takes
        // its natural width.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int total = 0;
        int selectedEnd = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
            // selectedEnd ends as the right edge of the selected child; for example, widths 100,
            // 120 and 80 with selection 2 give 300.
            if (i <= mSelection) selectedEnd = total;
        }
        int width = right - left;
        // Shifts only when the selected item would pass the right edge. Width 250 with selectedEnd
        // 300 gives x = -50, so the row starts 50 px off the left and the selected item ends at
        // 250.
        int x = selectedEnd > width ? width - selectedEnd : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
