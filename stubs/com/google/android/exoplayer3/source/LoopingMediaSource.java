// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a source that starts over at its end, endlessly.
package com.google.android.exoplayer3.source;

import android.content.Context;

import com.google.android.exoplayer3.Format;

import java.io.IOException;

/**
 * Uses only the child's window 0, where ExoPlayer's class loops through all of the child's
 * windows.
 */
public final class LoopingMediaSource extends BaseMediaSource {
    private final BaseMediaSource child;

    public LoopingMediaSource(MediaSource child) {
        this.child = (BaseMediaSource) child;
    }

    @Override
    public void prepareWindow(Context context, int window) throws IOException {
        child.prepareWindow(context, 0);
    }

    @Override
    public long getWindowDurationMs(int window) {
        return child.getWindowDurationMs(0);
    }

    @Override
    public Format getWindowVideoFormat(int window) {
        return child.getWindowVideoFormat(0);
    }

    @Override
    public Format getWindowAudioFormat(int window) {
        return child.getWindowAudioFormat(0);
    }

    @Override
    public boolean isWindowLooping(int window) {
        return true;
    }
}
