package com.common.unit.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class ShapeDrawableUtil {

    /**
     * A filled rectangle in the colour "#rrggbb" or "#aarrggbb" with corners of radius dp.
     */
    public static GradientDrawable getShapeDrawable(Context context, float radius, String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(ScreenUtils.dipConvertPx(context, radius));
        return drawable;
    }
}
