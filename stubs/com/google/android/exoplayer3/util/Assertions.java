// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): argument checks.
package com.google.android.exoplayer3.util;

public final class Assertions {

    private Assertions() {
    }

    /** Returns the reference, throwing NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }
}
