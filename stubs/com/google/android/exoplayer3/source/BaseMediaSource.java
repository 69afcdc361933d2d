// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the base of the media sources. The stand-in player reads no
// samples; a source tells it, window by window, whether the media can be opened and what its file says about
// duration and tracks.
package com.google.android.exoplayer3.source;

import android.content.Context;

import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.Format;

import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {

    /** How many windows (playlist items) this source has. */
    public int getWindowCount() {
        return 1;
    }

    /** Opens the window's media; throws when it can't be had (e.g. a local file that is gone). */
    public abstract void prepareWindow(Context context, int window) throws IOException;

    /** The window's duration in ms, C.TIME_UNSET when not known; valid after prepareWindow. */
    public long getWindowDurationMs(int window) {
        return C.TIME_UNSET;
    }

    public Format getWindowVideoFormat(int window) {
        return null;
    }

    public Format getWindowAudioFormat(int window) {
        return null;
    }

    /** Whether the window starts over by itself at its end. */
    public boolean isWindowLooping(int window) {
        return false;
    }
}
