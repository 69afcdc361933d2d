/*
 * Shows a horizontally scrollable row of text tabs and keeps one of them highlighted. setTitle
 * rebuilds the tabs inside an inner LinearLayout and reapplies the stored selection. A tab click
 * goes through setCurrentItem, which restyles every tab and posts a runnable that scrolls the
 * chosen tab to the centre, and then reports the index to the OnTabSelectedListener. onMeasure
 * computes a width cap that each TabView applies to itself.
 */
package com.syrenor.spn.download.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syrenor.spn.R;

public class DownloadPageIndicator extends HorizontalScrollView {
    private static final CharSequence EMPTY_TITLE = "";

    private ViewPager.OnPageChangeListener mListener;
    private Runnable mTabSelector;
    private OnTabSelectedListener mTabSelectedListener;
    private final LinearLayout mTabLayout;
    /**
     * Index last passed to setCurrentItem; setTitle reapplies it to the new set of tabs.
     */
    private int mSelectedTabIndex;
    /**
     * Per-tab width cap, or -1 for none; set in onMeasure before the tabs are measured.
     */
    private int mMaxTabWidth;

    public DownloadPageIndicator(Context context) {
        this(context, null);
    }

    public DownloadPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        mTabLayout = new LinearLayout(context);
        mTabLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mTabSelectedListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an exact width the inner layout is stretched to the viewport, so the weight-1 tabs
        // share the full width.
        final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int childCount = mTabLayout.getChildCount();
        if (childCount > 1 &&
                (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            // More than three tabs are capped at 40% of the width, e.g. 400 px of a 1000 px spec.
            // Two or three tabs may take the full width, and a single tab or an unspecified width
            // gets no cap.
            if (childCount > 3) {
                mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
        } else {
            mMaxTabWidth = -1;
        }

        getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredWidth();
    }

    private void animateToTab(final int position) {
        final View tabView = mTabLayout.getChildAt(position);
        // Drops any pending scroll so only the latest selection moves the strip.
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            public void run() {
                // Read when the runnable runs, after layout, so positions are current; a 200 px
                // tab at left 600 in a 400 px view scrolls to 600 - 100 = 500, centring it.
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        post(mTabSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll requested while detached stays in mTabSelector and is posted again once the
        // view is attached.
        if (mTabSelector != null) {
            post(mTabSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The runnable is kept, not cleared, so onAttachedToWindow can post it again.
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }

    public void setTitle(String[] titles) {
        mTabLayout.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            addTab(i, titles[i]);
        }
        // The selection survives a retitle; if it lies past the new tab count, no tab is
        // highlighted.
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    private void addTab(int index, CharSequence text) {
        TabView tabView = new TabView(getContext());
        tabView.mIndex = index;
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);
        tabView.setText(text);
        // Zero width with weight 1 gives every tab an equal share of the layout width.
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * An index outside the tabs deselects them all and scrolls nowhere.
     */
    public void setCurrentItem(int item) {
        mSelectedTabIndex = item;
        final int tabCount = mTabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final TabView child = (TabView) mTabLayout.getChildAt(i);
            final boolean isSelected = i == item;
            child.setSelected(isSelected);

            if (isSelected) {
                child.setTextColor(getContext().getResources().getColor(R.color.new_green));
                // Only the selected tab gets the indicator line at the bottom; the others get the
                // empty drawable there.
                child.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fav_indicator_line_empty, 0, R.drawable.fav_indicator_line_d);
            } else {
                child.setTextColor(getContext().getResources().getColor(R.color.color_666666));
                child.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fav_indicator_line_empty, 0, R.drawable.fav_indicator_line_empty);
            }

            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int ind = ((TabView)view).getIndex();
            // The tab is restyled before the listener is told of the change.
            setCurrentItem(ind);
            if(null != mTabSelectedListener) {
                mTabSelectedListener.onTabSelected(ind);
            }
        }
    };

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }


    private class TabView extends TextView {
        private int mIndex;

        public TabView(Context context) {
            super(context, null);

            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            setBackgroundResource(R.drawable.menu_item_bg_ripple);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Re-measure if we went beyond our maximum size.
            if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
                // Measures once freely, then again at exactly the cap when the natural width
                // exceeds it, holding long titles to the cap.
                super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        }

        public int getIndex() {
            return mIndex;
        }

    }

    public interface OnTabSelectedListener {

        void onTabSelected(int position);

    }

}
