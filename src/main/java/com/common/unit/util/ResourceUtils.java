/*
 * Looks up a string resource by id through the context's resources.
 */
package com.common.unit.util;

import android.content.Context;

public class ResourceUtils {

    public static String readStrResToStr(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
