// Stand-in for SmartTabLayout (com.ogaclejapan.smarttablayout) in the app's modified form: a strip of tabs for a
// ViewPager, one per page title, with an indicator under the selected tab; tapping a tab shows its page. The fork's
// setters: text colour and size for normal and selected tabs, a bold selected tab, equal-width tabs
// (setStl_layout_weight) and the indicator width (dp).
package com.ogaclejapan.smarttablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Builds one TextView tab per adapter page title and restyles the tabs whenever the selected page
 * changes. It draws an indicator that slides between tabs as the pager scrolls.
 */
public class SmartTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor = 0x99000000;
    private int selectedColor = 0xde000000;
    private float normalSizePx;
    private float selectedSizePx;
    private boolean bold;
    private int layoutWeight;
    private int indicatorWidthPx;
    private ViewPager viewPager;
    private int selected;
    private float offset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            selected = position;
            offset = positionOffset;
            tabStrip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            selected = position;
            offset = 0;
            updateTabs();
        }
    };

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet reaches only HorizontalScrollView, so none of the stl_ XML attributes that
     * the public SmartTabLayout reads are applied, and styling comes only from the setters.
     */
    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        normalSizePx = selectedSizePx = 14 * getResources().getDisplayMetrics().scaledDensity;
        indicatorPaint.setColor(0xff3f51b5);
        tabStrip = new TabStrip(context, (int) (2 * density));
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabTextColor(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        updateTabs();
    }

    /** Text sizes in pixels, of the other tabs and of the selected one. */
    public void setTabTextSize(int normalSizePx, int selectedSizePx) {
        this.normalSizePx = normalSizePx;
        this.selectedSizePx = selectedSizePx;
        updateTabs();
    }

    /** Whether the selected tab's text is bold. */
    public void setBold(boolean bold) {
        this.bold = bold;
        updateTabs();
    }

    /** A weight above 0 shares the width among the tabs equally. */
    public void setStl_layout_weight(int weight) {
        this.layoutWeight = weight;
        for (int i = 0; i < tabStrip.getChildCount(); i++) tabStrip.getChildAt(i).setLayoutParams(tabParams());
    }

    /** The indicator's width in dp; 0 makes it as wide as the tab. */
    public void setIndicatorWidth(int widthDp) {
        this.indicatorWidthPx = (int) (widthDp * getResources().getDisplayMetrics().density);
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, 0, pad, 0);
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, tabParams());
        }
        selected = viewPager.getCurrentItem();
        updateTabs();
    }

    private LinearLayout.LayoutParams tabParams() {
        return layoutWeight > 0
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, layoutWeight)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void updateTabs() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean isSelected = i == selected;
            tab.setSelected(isSelected);
            tab.setTextColor(isSelected ? selectedColor : normalColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, isSelected ? selectedSizePx : normalSizePx);
            tab.setTypeface(isSelected && bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        View tab = tabStrip.getChildAt(selected);
        if (tab != null) smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        tabStrip.invalidate();
    }

    /** The row of tabs, drawing the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        private final int indicatorThickness;

        TabStrip(Context context, int indicatorThickness) {
            super(context);
            this.indicatorThickness = indicatorThickness;
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null) return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (next != null && offset > 0) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            if (indicatorWidthPx > 0) {
                float center = (left + right) / 2;
                left = center - indicatorWidthPx / 2f;
                right = center + indicatorWidthPx / 2f;
            }
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
