// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a playlist of sources, one after another, each its own window.
package com.google.android.exoplayer3.source;

import android.content.Context;

import com.google.android.exoplayer3.Format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Flattens the children's windows, in the order added, into one index range and forwards each call
 * to the child that holds the window. Each source is cast to BaseMediaSource, so any other
 * MediaSource throws ClassCastException, which ExoPlayer's class accepts.
 */
public final class ConcatenatingMediaSource extends BaseMediaSource {
    private final List<BaseMediaSource> sources = new ArrayList<>();

    public ConcatenatingMediaSource(MediaSource... sources) {
        for (MediaSource source : sources) addMediaSource(source);
    }

    public synchronized void addMediaSource(MediaSource source) {
        sources.add((BaseMediaSource) source);
    }

    public synchronized void clear() {
        sources.clear();
    }

    @Override
    public synchronized int getWindowCount() {
        int count = 0;
        for (BaseMediaSource source : sources) count += source.getWindowCount();
        return count;
    }

    /** The child holding the window, with the window's index inside it. */
    private synchronized Object[] locate(int window) {
        for (BaseMediaSource source : sources) {
            int n = source.getWindowCount();
            if (window < n) return new Object[]{source, window};
            window -= n;
        }
        throw new IndexOutOfBoundsException("window " + window);
    }

    @Override
    public void prepareWindow(Context context, int window) throws IOException {
        Object[] at = locate(window);
        ((BaseMediaSource) at[0]).prepareWindow(context, (Integer) at[1]);
    }

    @Override
    public long getWindowDurationMs(int window) {
        Object[] at = locate(window);
        return ((BaseMediaSource) at[0]).getWindowDurationMs((Integer) at[1]);
    }

    @Override
    public Format getWindowVideoFormat(int window) {
        Object[] at = locate(window);
        return ((BaseMediaSource) at[0]).getWindowVideoFormat((Integer) at[1]);
    }

    @Override
    public Format getWindowAudioFormat(int window) {
        Object[] at = locate(window);
        return ((BaseMediaSource) at[0]).getWindowAudioFormat((Integer) at[1]);
    }

    @Override
    public boolean isWindowLooping(int window) {
        Object[] at = locate(window);
        return ((BaseMediaSource) at[0]).isWindowLooping((Integer) at[1]);
    }
}
