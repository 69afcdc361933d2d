/*
 * Paints a bitmap through a BitmapShader onto a rounded rectangle the size of the bounds,
 * stretching it to fill them. The intrinsic size is the bitmap scaled to the display density.
 * Alpha and color filter go on the shared Paint, and each setter invalidates so the next draw uses
 * it.
 */
package com.syrenor.spn.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn into the drawable's bounds with rounded corners (radius cornerRadius in pixels).
 */
public class RoundedBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    private final int mWidth;
    private final int mHeight;
    private float mCornerRadius;

    public RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        mBitmap = bitmap;
        int density = res.getDisplayMetrics().densityDpi;
        // -1 is the Drawable convention for no intrinsic size, used when there is no bitmap.
        mWidth = bitmap == null ? -1 : bitmap.getScaledWidth(density);
        mHeight = bitmap == null ? -1 : bitmap.getScaledHeight(density);
        if (bitmap != null) {
            // The shader is made once; draw only changes its local matrix.
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Without a bitmap no shader was set, so nothing is drawn.
        if (mBitmap == null) return;
        mRect.set(getBounds());
        // Scales the bitmap's pixel size to the bounds, then moves it to their corner: a 100x50
        // bitmap in bounds (10,10,210,110) is scaled by 2 on both axes and shifted by 10,10.
        mMatrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
        mMatrix.postTranslate(mRect.left, mRect.top);
        mPaint.getShader().setLocalMatrix(mMatrix);
        // The same radius is used for both axes; 0 gives square corners.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
