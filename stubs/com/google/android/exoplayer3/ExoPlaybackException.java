// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a playback failure and where it came from.
package com.google.android.exoplayer3;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause, String message) {
        super(message, cause);
        this.type = type;
    }

    /** The media could not be read or loaded. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, cause.getMessage());
    }
}
