/*
 * Thin wrappers over android.util.Log at debug and error level.
 */
package com.common.unit.util;

import android.util.Log;

public class MLogUtil {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
