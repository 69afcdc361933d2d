/*
 * Text view that paints its background drawable itself, beneath the text, as a band 16dp tall that
 * is centred vertically and spans the full width. init moves the XML background into bgDrawable
 * and clears the real background so the platform does not also paint it at full size.
 * setSelfBackground swaps the drawable used for the band.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class AlphaTouchBgTextView extends AlphaTouchTextView {
    int dp_16;
    Drawable bgDrawable;

    public AlphaTouchBgTextView(Context context) {
        super(context);
        init();
    }

    public AlphaTouchBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dp_16 = Tools.dip2px(getContext(), 16f);
        bgDrawable = getBackground();
        setBackground(null);
    }


    public void setSelfBackground(Drawable background) {
        this.bgDrawable = background;
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bgDrawable != null) {
            int w = getWidth();
            int h = getHeight();
            if (w > 0 && h > 0) {
                // Example: a height of 48px with dp_16 = 32px gives d = 8, so the band runs from y
                // 8 to 40. A view shorter than 16dp gives a negative d, and the bounds then extend
                // past the view edges.
                int d = (h - dp_16) / 2;
                bgDrawable.setBounds(0, d, w, h - d);
                bgDrawable.draw(canvas);
            }
        }
        // The band is drawn first so the text paints over it.
        super.onDraw(canvas);
    }
}
