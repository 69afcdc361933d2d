// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): constants and time helpers.
package com.google.android.exoplayer3;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A track to be selected by default. */
    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {
    }

    /** Microseconds to milliseconds, keeping TIME_UNSET. */
    public static long usToMs(long timeUs) {
        return (timeUs == TIME_UNSET || timeUs == Long.MIN_VALUE) ? timeUs : (timeUs / 1000);
    }
}
