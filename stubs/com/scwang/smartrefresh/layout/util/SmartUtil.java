// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh): unit helpers.
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;

public class SmartUtil {

    /** Density-independent pixels to pixels on this screen. */
    public static int dp2px(float dpValue) {
        return (int) (0.5f + dpValue * Resources.getSystem().getDisplayMetrics().density);
    }
}
