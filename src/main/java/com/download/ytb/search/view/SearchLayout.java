/*
 * Lays out a list of strings as tappable one-line chips in horizontal rows stacked vertically,
 * with an arrow for showing more. setData measures each chip and compares the running row width
 * with the screen width minus 16dp, and it starts a new row when a chip would not fit. When isHide
 * is true, the chips after the second row are cut off and a down arrow is shown. In the last-item
 * branch, an arrow rotated 180 degrees is added when three or more rows exist or the last chip
 * overflows the second row. Taps on chips and arrows go to the two listener interfaces.
 */
package com.download.ytb.search.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syrenor.base.util.DensityUtil;
import com.download.ytb.start.R;

import java.util.List;

public class SearchLayout extends LinearLayout {

    private boolean background;
    private float textSize;
    private boolean textColor;
    private boolean isHide = true;
    /**
     * Row width budget: screen width minus 16dp, fixed at construction; it is not the view's own
     * measured width.
     */
    private final int mParentWidth;
    private OnMoreClickListener onMoreClickListener;

    /**
     * Collapsed (true, the default) or expanded; it only affects the next setData call.
     */
    public void setHide(boolean hide) {
        isHide = hide;
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mParentWidth = context.getResources().getDisplayMetrics().widthPixels - dip2px(16);
        // Indexes 0, 1 and 2 of the styled attributes are read as the background flag, the text
        // color flag and the text size.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SearchLayout);
        background = array.getBoolean(0, false);
        textColor = array.getBoolean(1, false);
        textSize = array.getDimension(2, 0);
        array.recycle();
        setOrientation(LinearLayout.VERTICAL);
    }

    public void removeView() {
        removeAllViews();
    }

    /**
     * 数据
     */
    public void setData(List<String> name) {
        // An empty list adds nothing. A non-empty one appends rows after any already present, so
        // call removeView first to rebuild.
        if (name.isEmpty()) return;
        // Each call starts a new row, even when the last existing row has room.
        LinearLayout mLinearLayout = getLinearLayout();
        for (int i = 0; i < name.size(); i++) {
            // Recomputed for every name as the width already used by chips in the current row.
            int measureWidth = 0;
            final String tempName = name.get(i);

            int childCount = mLinearLayout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                TextView mTextView = (TextView) mLinearLayout.getChildAt(j);
                LayoutParams layoutParams = (LayoutParams) mTextView.getLayoutParams();
                int leftMargin = layoutParams.leftMargin;
                int rightMargin = layoutParams.rightMargin;
                // Each chip already in the row is measured again and its margins are added, so
                // measureWidth includes margins.
                mTextView.measure(getMeasuredWidth(), getMeasuredHeight());
                measureWidth += mTextView.getMeasuredWidth() + leftMargin + rightMargin;
            }

            // A new chip for this name; tempName is captured so a tap reports this item's text.
            final TextView mTextView = getText();
            mTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemTitleClickListener == null) return;
                    onItemTitleClickListener.onItemTitle(tempName);
                }
            });
            mTextView.setText(tempName);
            mTextView.measure(getMeasuredWidth(), getMeasuredHeight());
            // Chip width including its 4dp left and right margins.
            int textMeasureWidth = mTextView.getMeasuredWidth() +
                    ((LayoutParams) mTextView.getLayoutParams()).leftMargin + ((LayoutParams) mTextView.getLayoutParams()).rightMargin;
            // Collapsed and already on the second row: this is the last visible row, so room for
            // the arrow must be kept.
            if (isHide && getChildCount() == 2) {
                final ImageView more = getMore(false);
                LayoutParams layoutParams = (LayoutParams) more.getLayoutParams();
                int leftMargin = layoutParams.leftMargin;
                int rightMargin = layoutParams.rightMargin;
                more.measure(getMeasuredWidth(), getMeasuredHeight());
                // The arrow's width uses its padding; its 8dp margins are added separately from
                // leftMargin and rightMargin in the checks below.
                int moreMeasureWidth = more.getMeasuredWidth() +
                        more.getPaddingLeft() + more.getPaddingRight();
                // When the chip fits and the first and current rows already hold size minus 1
                // chips, this is the final name. Nothing is hidden, so the chip is added without
                // an arrow.
                if (measureWidth + textMeasureWidth <= mParentWidth
                        && getChildAt(0) != null
                        && ((LinearLayout) getChildAt(0)).getChildCount() + mLinearLayout.getChildCount() == name.size() - 1) {
                    mLinearLayout.addView(mTextView);
                    return;
                }
                // When the chip plus arrow exceed the row, only the arrow is added and this chip
                // is dropped; when they exactly fill it, both are added. Either way the rest are
                // hidden.
                if (measureWidth + textMeasureWidth + moreMeasureWidth + leftMargin + rightMargin >= mParentWidth) {
                    if (measureWidth + textMeasureWidth + moreMeasureWidth + leftMargin + rightMargin > mParentWidth) {
                        more.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onMoreClickListener == null) return;
                                onMoreClickListener.onShowMore(isHide);
                            }
                        });
                        mLinearLayout.addView(more);
                    } else {
                        more.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onMoreClickListener == null) return;
                                onMoreClickListener.onShowMore(isHide);
                            }
                        });
                        mLinearLayout.addView(mTextView);
                        mLinearLayout.addView(more);
                    }
                    return;
                }
                // On the last item there is no next one to measure, so fall through to the final-row handling
                if (i + 1 <= name.size() - 1) {
                    String mName = name.get(i + 1);
                    TextView mNextTextView = getText();
                    mNextTextView.setText(mName);
                    mNextTextView.measure(getMeasuredWidth(), getMeasuredHeight());
                    int mNextTextMeasureWidth = mNextTextView.getMeasuredWidth() + ((LayoutParams) mNextTextView.getLayoutParams()).leftMargin + ((LayoutParams) mNextTextView.getLayoutParams()).rightMargin;
                    // The chip is added alone only if the next chip would also fit after it with
                    // the arrow. Example: width 1000, used 400, chip 200, arrow with margins 112,
                    // next chip 300: the total of 1012 exceeds 1000, so the arrow follows this
                    // chip and setData stops.
                    if (mParentWidth >= measureWidth + textMeasureWidth + moreMeasureWidth + leftMargin + rightMargin + mNextTextMeasureWidth) {
                        mLinearLayout.addView(mTextView);
                        continue;
                    } else {
                        more.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onMoreClickListener == null) return;
                                onMoreClickListener.onShowMore(isHide);
                            }
                        });
                        mLinearLayout.addView(mTextView);
                        mLinearLayout.addView(more);
                        return;
                    }
                }
            }
            // On the last name, a collapse arrow is added when three or more rows exist, or when
            // the chip no longer fits on the second row.
            if (i == name.size() - 1 && (getChildCount() >= 3 || (mParentWidth < measureWidth + textMeasureWidth && getChildCount() == 2))) {
                // true rotates the arrow by 180 degrees.
                final ImageView more = getMore(true);
                LayoutParams layoutParams = (LayoutParams) more.getLayoutParams();
                int leftMargin = layoutParams.leftMargin;
                int rightMargin = layoutParams.rightMargin;
                more.measure(getMeasuredWidth(), getMeasuredHeight());
                final int moreMeasureWidth = more.getMeasuredWidth() + more.getPaddingLeft() + more.getPaddingRight();
                more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMoreClickListener == null) return;
                        onMoreClickListener.onShowMore(isHide);
                    }
                });

                // Three placements: chip and arrow both in the current row; the chip here and the
                // arrow alone on a new row; or both on a new row when the chip itself does not
                // fit.
                if (mParentWidth >= measureWidth + textMeasureWidth + moreMeasureWidth + leftMargin + rightMargin) {
                    mLinearLayout.addView(mTextView);
                    mLinearLayout.addView(more);
                } else if (mParentWidth >= measureWidth + textMeasureWidth) {
                    mLinearLayout.addView(mTextView);
                    getLinearLayout().addView(more);
                } else {
                    LinearLayout mLastLinearLayout = getLinearLayout();
                    mLastLinearLayout.addView(mTextView);
                    mLastLinearLayout.addView(more);
                }
                return;
            } else {
                // Ordinary case: the chip joins the current row if it fits; otherwise it starts a
                // new row, which later names then fill.
                if (mParentWidth >= measureWidth + textMeasureWidth) {
                    mLinearLayout.addView(mTextView);
                } else {
                    mLinearLayout = getLinearLayout();
                    mLinearLayout.addView(mTextView);
                }
            }
        }
    }

    public LinearLayout getLinearLayout() {
        LinearLayout mLinearLayout = new LinearLayout(getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a full-width row as tall as its chips.
        mLinearLayout.setLayoutParams(new LayoutParams(-1, -2));
        addView(mLinearLayout);
        return mLinearLayout;
    }

    public TextView getText() {
        TextView mTextView = new TextView(getContext());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // At most 9 ems wide on one line; longer names are cut with an ellipsis at the end.
        mTextView.setMaxEms(9);
        mTextView.setLines(1);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setPadding(dip2px(12), dip2px(4), dip2px(12), dip2px(4));
        if (textColor) {
            mTextView.setTextColor(ContextCompat.getColor(getContext(), com.download.ytbgp.R.color.transparent_black_87));
        } else {
            mTextView.setTextColor(ContextCompat.getColor(getContext(), com.download.ytbgp.R.color.transparent_black_87));

        }
        if (background)
            mTextView.setBackgroundResource(com.download.ytbgp.R.drawable.bg_search_his);
        LayoutParams mLayoutParams = new LayoutParams(-2, -2);
        mLayoutParams.setMargins(dip2px(4), dip2px(4), dip2px(4), dip2px(4));
        mTextView.setLayoutParams(mLayoutParams);
        return mTextView;
    }

    public ImageView getMore(boolean click) {
        ImageView mImageView = new ImageView(getContext());
        mImageView.setImageResource(com.download.ytbgp.R.drawable.ic_icon_expand_more);
        if (click)
            mImageView.setRotation(180.0f);
        // A 32dp square arrow with 8dp margins on each side.
        LayoutParams mLayoutParams = new LayoutParams(DensityUtil.dip2px(getContext(), 32), DensityUtil.dip2px(getContext(), 32));
        mLayoutParams.setMargins(dip2px(8), dip2px(8), dip2px(8), dip2px(8));
        mImageView.setLayoutParams(mLayoutParams);
        return mImageView;
    }

    private OnItemTitleClickListener onItemTitleClickListener;

    public void setOnItemTitleClickListener(OnItemTitleClickListener onItemTitleClickListener) {
        this.onItemTitleClickListener = onItemTitleClickListener;
    }

    public interface OnItemTitleClickListener {
        void onItemTitle(String name);
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    public interface OnMoreClickListener {
        /**
         * Receives isHide as it is when the arrow is tapped.
         */
        void onShowMore(boolean isHide);
    }

    /**
     * Rounds to the nearest pixel. For example, 12dp at density 2.625 gives 31.5 + 0.5 = 32.0,
     * cast to 32.
     */
    public int dip2px(float dpValue) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
