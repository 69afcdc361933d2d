/*
 * Draws a circular progress indicator as up to three arcs on one oval: a full grey base ring when
 * the view has no background, a translucent secondary sweep, and the main sweep on top. The XML
 * constructor reads max, fill, paint width, colour and inner interval into a CircleAttribute,
 * which owns the paints and the oval. onSizeChanged has it rebuild the oval from the final size,
 * and onDraw turns each progress value into a sweep angle. setMainProgress clamps its value and
 * triggers a redraw.
 */
package com.syrenor.spn.download.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.base.BLog;
import com.syrenor.spn.R;

public class CircleProgress extends View {
    // attribute define.
    private CircleAttribute mCircleAttribute;

    private Drawable mBackgroundPicture;
    // progress info.
    private int mMainCurProgress;
    private int mSubCurProgress;
    private int mMaxProgress;

    public CircleProgress(Context context) {
        super(context);

        defaultParam();
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultParam();

        TypedArray config = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        // Defaults match defaultParam: a max of 100, filled wedges and a stroke width of 10 px.
        mMaxProgress = config.getInteger(R.styleable.CircleProgressBar_max, 100);
        final boolean b_paper_fill = config.getBoolean(R.styleable.CircleProgressBar_fill, true);
        final int paintWidth = config.getDimensionPixelSize(R.styleable.CircleProgressBar_Paint_Width, 10);
        mCircleAttribute.setFill(b_paper_fill);
        // The width only matters for stroked arcs, so in fill mode the paints keep width 0 and
        // autoFix insets the oval by nothing.
        if(!b_paper_fill)
            mCircleAttribute.setPaintWidth(paintWidth);

        final int paintColor = config.getColor(R.styleable.CircleProgressBar_Paint_Color, 0XFF05B031);

        BLog.i("", "paintColor = " + Integer.toHexString(paintColor));
        // The sub colour keeps the main RGB and replaces alpha with 0x66, so the default
        // 0xFF05B031 gives 0x6605B031 for the secondary arc.
        mCircleAttribute.setPaintColor(
                paintColor, 0X66000000 | (0XFFFFFF & paintColor));
        // A non-zero interval makes autoFix inset the oval by this amount instead of by the view
        // padding.
        mCircleAttribute.mSidePaintInterval = config.getInt(R.styleable.CircleProgressBar_Inside_Interval, 0);
        config.recycle();
    }

    private void defaultParam(){
        mCircleAttribute = new CircleAttribute();;
        mMaxProgress = 100;
        mMainCurProgress = 0;
        mSubCurProgress = 0;
    }

    /**
     * 测量view大小.
     * */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is kept square: height follows the width spec, or both follow the background
        // drawable's minimum width when one is set, and resolveSize then fits each to its spec.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = widthSize;
        // Caching the background here also decides in onDraw whether the grey base ring is drawn.
        mBackgroundPicture = getBackground();
        if(null != mBackgroundPicture) {
            widthSize = mBackgroundPicture.getMinimumWidth();
            heightSize = widthSize;
        }
        int new_widthMeasureSpec = resolveSize(widthSize, widthMeasureSpec);
        int new_heightMeasureSpec = resolveSize(heightSize, heightMeasureSpec);
        setMeasuredDimension(new_widthMeasureSpec, new_heightMeasureSpec);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oval depends on the final size, so it is rebuilt on every size change rather than
        // once at construction.
        mCircleAttribute.autoFix(w, h);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 圆环底部背景
        if(null == mBackgroundPicture) {
            canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                    mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
        }

        // 副进度
        float mTopAngle = (float)mSubCurProgress / mMaxProgress * 360;
        // Sweep is progress / max * 360 degrees from mDrawPos, so 25 of 100 sweeps 90 degrees
        // clockwise from the top; the float cast keeps the fraction from truncating to 0.
        canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, mTopAngle,
                mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
        // 主进度
        float mBottomAngle = (float)mMainCurProgress / mMaxProgress * 360;
        // Main progress is drawn last so it covers the secondary arc where they overlap; with fill
        // on, useCenter makes each arc a pie wedge instead of a stroked segment.
        canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, mBottomAngle,
                mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);
    }

    /**
     * Clamps to the range 0 to mMaxProgress, so -5 becomes 0 and 150 with a max of 100 becomes
     * 100, then schedules a redraw.
     */
    public synchronized void setMainProgress(int value){
        mMainCurProgress = value;
        if(mMainCurProgress < 0 ) mMainCurProgress = 0;
        if(mMainCurProgress > mMaxProgress ) mMainCurProgress = mMaxProgress;
        invalidate();
    }

    class CircleAttribute {
        public RectF mRoundOval;
        public boolean mBRoundPaintsFill;
        public int mSidePaintInterval;
        // 画笔宽度。 在空心模式下使用。
        public int mPaintWidth;
        public int mPaintColor;
        public int mDrawPos;

        public Paint mMainPaints;
        public Paint mSubPaint;
        public Paint mBottomPaint;

        public CircleAttribute() {
            mRoundOval = new RectF();
            mBRoundPaintsFill = true;
            mSidePaintInterval = 0;
            mPaintWidth = 0;
            mPaintColor = 0XFF05B031;
            // -90 degrees is twelve o'clock in Canvas angles, so every arc starts at the top.
            mDrawPos = -90;

            // init painter.
            mMainPaints = new Paint();
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Paint.Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.FILL);
            mBottomPaint.setStrokeWidth(mPaintWidth);

            mMainPaints.setColor(mPaintColor);
            mSubPaint.setColor(mPaintColor);
            mBottomPaint.setColor(0XFFE2E2F0);
        }

        public void setPaintWidth(int width) {
            mPaintWidth = width;
            mMainPaints.setStrokeWidth(mPaintWidth);
            mSubPaint.setStrokeWidth(mPaintWidth);
            mBottomPaint.setStrokeWidth(mPaintWidth);
        }

        public void setPaintColor(int main, int sub) {
            mMainPaints.setColor(main);
            mSubPaint.setColor(sub);
        }

        /**
         * Switches all three paints together so the base ring and both arcs share one style; the
         * flag is also passed to drawArc as useCenter.
         */
        public void setFill(boolean fill) {
            mBRoundPaintsFill = fill;
            if(fill) {
                mMainPaints.setStyle(Paint.Style.FILL);
                mSubPaint.setStyle(Paint.Style.FILL);
                mBottomPaint.setStyle(Paint.Style.FILL);
            }else{
                mMainPaints.setStyle(Paint.Style.STROKE);
                mSubPaint.setStyle(Paint.Style.STROKE);
                mBottomPaint.setStyle(Paint.Style.STROKE);
            }
        }

        /**
         * Insets the oval by half the stroke width so a stroke centred on the oval edge stays
         * inside the view. For a 100x100 view with width 10, no interval and no padding, the oval
         * is (5, 5, 95, 95); with an interval of 4 it is (9, 9, 91, 91) and padding is ignored.
         */
        public void autoFix(int w, int h) {
            final int interval = mSidePaintInterval ;
            if(interval != 0) {
                mRoundOval.set(
                        mPaintWidth/2 + interval, mPaintWidth/2+ interval,
                        w- mPaintWidth/2 - interval, h - mPaintWidth/2 - interval);
            }else{
                // 自动设置缩放大小.
                int pLeft = getPaddingLeft();
                int pRight = getPaddingRight();
                int pTop = getPaddingTop();
                int pBottom = getPaddingBottom();
                mRoundOval.set(
                        pLeft + mPaintWidth/2, pTop + mPaintWidth/2,
                        w- pRight - mPaintWidth/2, h - pBottom - mPaintWidth/2
                );
            }
        }
    }
}
