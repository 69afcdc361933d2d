/*
 * A load-more footer for SmartRefreshLayout built on InternalClassics. The constructor inflates
 * circle_footer, binds the arrow, progress and title views into the inherited fields, and applies
 * ClassicsFooter styled attributes for sizes, drawables, colors, finish duration, spinner style
 * and texts. After that the refresh layout drives it through onStateChanged, which rotates or
 * hides the arrow, and through onFinish, whose return value is the hold time after loading ends.
 * setNoMoreData flips mNoMoreData, which hides the arrow, turns onStateChanged into a no-op and
 * makes onFinish return 0.
 */
package com.download.ytb.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.internal.ArrowDrawable;
import com.scwang.smartrefresh.layout.internal.InternalClassics;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;
import com.scwang.smartrefresh.layout.util.SmartUtil;

/**
 * 经典刷新尾巴
 */

public class CircleFooter extends InternalClassics<CircleFooter> implements RefreshFooter {

    /**
     * Process-wide text overrides. The constructor reads them only when the matching XML attribute
     * is absent, and only once per construction, so setting them later does not change footers
     * that already exist.
     */
    public static String REFRESH_FOOTER_PULLING = null;
    public static String REFRESH_FOOTER_RELEASE = null;
    public static String REFRESH_FOOTER_LOADING = null;
    public static String REFRESH_FOOTER_REFRESHING = null;
    public static String REFRESH_FOOTER_FINISH = null;
    public static String REFRESH_FOOTER_FAILED = null;
    public static String REFRESH_FOOTER_NOTHING = null;

    /**
     * Resolved texts, filled in the constructor in this order of precedence: the XML attribute,
     * then the matching static override, then the string resource.
     */
    protected String mTextPulling;
    protected String mTextRelease;
    protected String mTextLoading;
    protected String mTextRefreshing;
    protected String mTextFinish;
    protected String mTextFailed;
    protected String mTextNothing;

    /**
     * Set only through setNoMoreData; while it is true, onStateChanged does nothing and onFinish
     * returns 0.
     */
    protected boolean mNoMoreData = false;

    public CircleFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        View.inflate(context, R.layout.circle_footer, this);
        final ImageView arrowView = mArrowView = findViewById(R.id.srl_classics_arrow);
        final ImageView progressView = mProgressView = findViewById(R.id.srl_classics_progress);
        final TextView titleText = mTitleText = findViewById(R.id.srl_classics_title);
        // Has to be recycled once every attribute is read, which happens after the text block.
        TypedArray ta = context.obtainStyledAttributes(attrs, com.download.ytb.start.R.styleable.ClassicsFooter);

        //<-- left arrow and progress
        RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        RelativeLayout.LayoutParams lpProgress = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        // The progress right margin defaults to 20dp and the arrow copies it, so both icons sit
        // the same distance from the title.
        lpProgress.rightMargin = ta.getDimensionPixelSize(4, SmartUtil.dp2px(20));
        lpArrow.rightMargin = lpProgress.rightMargin;
        // Attribute 3 sizes only the arrow and 6 only the progress view; 7 is read afterwards,
        // sizes both, and wins when it is set alongside either of them.
        lpArrow.width = ta.getLayoutDimension(3, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(3, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(6, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(6, lpProgress.height);
        lpArrow.width = ta.getLayoutDimension(7, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(7, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(7, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(7, lpProgress.height);

        //<-- finish duration
        mFinishDuration = ta.getInt(8, mFinishDuration);
        // The stored int is used directly as an index into SpinnerStyle.values, so it has to be a
        // valid ordinal; when the attribute is absent the inherited style stays.
        mSpinnerStyle = SpinnerStyle.values[ta.getInt(1, mSpinnerStyle.ordinal)];
        //</-- end

        if (ta.hasValue(2)) {
            arrowView.setImageDrawable(ta.getDrawable(2));
        } else if (arrowView.getDrawable() == null) {
            mArrowDrawable = new ArrowDrawable();
            mArrowDrawable.setColor(0xff666666);
            arrowView.setImageDrawable(mArrowDrawable);
        }
        // The progress icon uses the same precedence and falls back to a grey ProgressDrawable.
        if (ta.hasValue(5)) {
            progressView.setImageDrawable(ta.getDrawable(5));
        } else if (progressView.getDrawable() == null) {
            mProgressDrawable = new ProgressDrawable();
            mProgressDrawable.setColor(0xff666666);
            progressView.setImageDrawable(mProgressDrawable);
        }
        //</-- left arrow and progress

        //<-- right title
        if (ta.hasValue(17)) {
            // The size is applied in pixels because getDimensionPixelSize has already converted
            // it; the 16dp default is never used, since hasValue guarantees a value.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(17, SmartUtil.dp2px(16)));
        }
        if (ta.hasValue(9)) {
            super.setPrimaryColor(ta.getColor(9, 0));
        }
        if (ta.hasValue(0)) {
            super.setAccentColor(ta.getColor(0, 0));
        }
        //</-- end

        if (ta.hasValue(14)) { mTextPulling = ta.getString(14); }
		else if (REFRESH_FOOTER_PULLING!=null) { mTextPulling = REFRESH_FOOTER_PULLING; }
        else { mTextPulling = ResourceUtils.readStrResToStr(R.string.srl_footer_pulling); }

        if (ta.hasValue(16)) { mTextRelease = ta.getString(16); }
        else if (REFRESH_FOOTER_RELEASE!=null) { mTextRelease = REFRESH_FOOTER_RELEASE; }
        else { mTextRelease = ResourceUtils.readStrResToStr(R.string.srl_footer_release); }

        if (ta.hasValue(12)) { mTextLoading = ta.getString(12); }
        else if (REFRESH_FOOTER_LOADING!=null) { mTextLoading = REFRESH_FOOTER_LOADING; }
        else { mTextLoading = ResourceUtils.readStrResToStr(R.string.srl_footer_loading); }

        if (ta.hasValue(15)) { mTextRefreshing = ta.getString(15); }
        else if (REFRESH_FOOTER_REFRESHING!=null) { mTextRefreshing = REFRESH_FOOTER_REFRESHING; }
        else { mTextRefreshing = ResourceUtils.readStrResToStr(R.string.srl_footer_refreshing); }

        if (ta.hasValue(11)) { mTextFinish = ta.getString(11); }
        else if (REFRESH_FOOTER_FINISH!=null) { mTextFinish = REFRESH_FOOTER_FINISH; }
        else { mTextFinish = ResourceUtils.readStrResToStr(R.string.srl_footer_finish); }

        if (ta.hasValue(10)) { mTextFailed = ta.getString(10); }
        else if (REFRESH_FOOTER_FAILED!=null) { mTextFailed = REFRESH_FOOTER_FAILED; }
        else { mTextFailed = ResourceUtils.readStrResToStr(R.string.srl_footer_failed); }

        if (ta.hasValue(13)) { mTextNothing = ta.getString(13); }
        else if (REFRESH_FOOTER_NOTHING!=null) { mTextNothing = REFRESH_FOOTER_NOTHING; }
        else { mTextNothing = ResourceUtils.readStrResToStr(R.string.srl_footer_nothing); }

        ta.recycle();
        //</-- end

        progressView.animate().setInterpolator(null);
        // In the layout editor the arrow is hidden. At runtime the progress view starts hidden and
        // the arrow shows, which matches the None state.
        if (this.isInEditMode()) {
            arrowView.setVisibility(GONE);
        } else {
            progressView.setVisibility(GONE);
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        super.onFinish(layout, success);
        // The returned value is the delay the refresh layout waits before closing the footer; with
        // no more data the footer closes at once.
        return !mNoMoreData ? mFinishDuration : 0;
    }

    @Override
    @Deprecated
    public void setPrimaryColors(@ColorInt int... colors) {
        // Colors pushed by the refresh layout take effect only in the FixedBehind style; any other
        // style keeps its own colors.
        if (mSpinnerStyle == SpinnerStyle.FixedBehind) {
            super.setPrimaryColors(colors);
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // The arrow changes only on a real change of the flag, so repeated calls with the same
        // value leave the views alone.
        if (mNoMoreData != noMoreData) {
            mNoMoreData = noMoreData;
            if (noMoreData) {
                mArrowView.setVisibility(GONE);
            } else {
                mArrowView.setVisibility(VISIBLE);
            }
        }
        return true;
    }


    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        final View arrowView = mArrowView;
        if (!mNoMoreData) {
            // Example: pulling up goes from None to PullUpToLoad, with the arrow turned to 180.
            // Passing the threshold gives ReleaseToLoad and turns it back to 0. Once Loading
            // starts, the arrow hides until None shows it again. States not listed leave the arrow
            // untouched.
            switch (newState) {
                case None:
                    arrowView.setVisibility(VISIBLE);
                    // falls through to point the arrow up
				case PullUpToLoad:
					arrowView.animate().rotation(180);
					break;
				case Loading:
				case LoadReleased:
				case Refreshing:
					arrowView.setVisibility(GONE);
					break;
				case ReleaseToLoad:
					arrowView.animate().rotation(0);
					break;
            }
        }
    }

}
