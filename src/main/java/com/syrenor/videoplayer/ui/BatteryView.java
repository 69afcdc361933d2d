/*
 * Draws a horizontal battery icon: an outlined body, a small filled cap on the left, and a fill
 * bar whose width follows mPower as a percentage. The bar is anchored at the body's right inner
 * edge, so it grows leftward toward the cap. initView fixes all geometry from dp sizes. setPower
 * stores a new level and triggers a redraw.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.videoplayer.utils.ViewUtils;

public class BatteryView extends View {

    private Paint mBatteryPait,mPowerPaint;
    private RectF mBatteryRectF,mPowerRectF,mCapRectF;
    private float mBatteryHeight,mBatteryWidth,mCapHeight,mCapWidth,mBatteryStroke,mPowerWidth,mPowerPadding;
    private int measureHeight,measureWidth;
    private float mPower;

    public BatteryView(Context context) {
        super(context);
        initView();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Raw pixels, unlike the dp-converted sizes below.
        mPowerPadding = 5;
        mPower = 0;
        mBatteryHeight = ViewUtils.dip2px(getContext(),11);
        mBatteryWidth = ViewUtils.dip2px(getContext(),24);
        mCapHeight = ViewUtils.dip2px(getContext(),3);
        mCapWidth = ViewUtils.dip2px(getContext(),1);
        mBatteryStroke = ViewUtils.dip2px(getContext(),1);
        // Example: at a density of 2, the width is 48 px, giving a full bar of 48 - 10 = 38 px.
        mPowerWidth = mBatteryWidth-mPowerPadding*2;

        mBatteryPait = new Paint();
        mBatteryPait.setColor(Color.WHITE);
        mBatteryPait.setStrokeWidth(mBatteryStroke);
        mBatteryPait.setStyle(Paint.Style.STROKE);
        mBatteryPait.setAntiAlias(true);

        mPowerPaint = new Paint();
        mPowerPaint.setColor(Color.WHITE);
        mPowerPaint.setStyle(Paint.Style.FILL);
        mPowerPaint.setStrokeWidth(mBatteryStroke);
        mPowerPaint.setAntiAlias(true);

        // The body starts after the cap and is inset by the stroke width at top and bottom, so the
        // stroke stays inside the view.
        mBatteryRectF = new RectF(mCapWidth,mBatteryStroke,mCapWidth+mBatteryWidth,mBatteryHeight-mBatteryStroke);
        // The cap is centered vertically between x 0 and the cap width.
        mCapRectF = new RectF(0,(mBatteryHeight/2f)-(mCapHeight/2f),mCapWidth,(mBatteryHeight/2f)+(mCapHeight/2f));

        mPowerRectF = new RectF(mBatteryWidth+mCapWidth-mPowerPadding-mPowerWidth,mPowerPadding+mBatteryStroke,
                mBatteryWidth+mCapWidth-mPowerPadding,mBatteryHeight-mPowerPadding-mBatteryStroke);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.drawRoundRect(mBatteryRectF,mBatteryStroke,mBatteryStroke,mBatteryPait);
        canvas.drawRoundRect(mCapRectF,2,2,mPowerPaint);
        // The left edge moves right as power drops. Example: power 50 with a 38 px bar gives a 19
        // px fill ending 5 px inside the right edge.
        mPowerRectF = new RectF(mBatteryWidth+mCapWidth-mPowerPadding-mPowerWidth*mPower/100,mPowerPadding+mBatteryStroke,
                mBatteryWidth+mCapWidth-mPowerPadding,mBatteryHeight-mPowerPadding-mBatteryStroke);
        canvas.drawRect(mPowerRectF,mPowerPaint);
        canvas.restore();
    }

    /**
     * Negative values show a full battery. Example: setPower(-1) draws the 100 percent bar. Values
     * above 100 are not clamped.
     */
    public void setPower(int power){
        mPower = power;
        if(mPower<0){
            mPower=100;
        }
        invalidate();
    }
}
