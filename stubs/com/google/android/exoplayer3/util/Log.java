// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): logging through android.util.Log.
package com.google.android.exoplayer3.util;

/**
 * Always forwards, without the log level filtering that ExoPlayer's Log.setLogLevel gives.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
