package com.common.unit.util;

import android.app.Activity;

public class MaterialBaseHelper {

    /**
     * True while the activity is neither finishing nor destroyed.
     */
    public static boolean checkLife(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
