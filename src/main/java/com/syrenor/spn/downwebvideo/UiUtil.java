/*
 * Two static lookups that read the screen's width and height in pixels from the display metrics of
 * the given context's resources; they keep no state.
 */
package com.syrenor.spn.downwebvideo;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen size in pixels. */
public class UiUtil {
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
