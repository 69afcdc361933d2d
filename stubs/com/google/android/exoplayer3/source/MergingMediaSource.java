// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): sources played side by side as one window (video +
// audio + subtitles); it lasts as long as its longest part.
package com.google.android.exoplayer3.source;

import android.content.Context;

import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.Format;

import java.io.IOException;

/**
 * Reports the longest child's duration, where ExoPlayer's class takes the first source's timeline,
 * and skips ExoPlayer's IllegalMergeException check that the sources match.
 */
public final class MergingMediaSource extends BaseMediaSource {
    private final BaseMediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) {
        this.sources = new BaseMediaSource[sources.length];
        for (int i = 0; i < sources.length; i++) this.sources[i] = (BaseMediaSource) sources[i];
    }

    @Override
    public void prepareWindow(Context context, int window) throws IOException {
        for (BaseMediaSource source : sources) source.prepareWindow(context, 0);
    }

    @Override
    public long getWindowDurationMs(int window) {
        long duration = C.TIME_UNSET;
        for (BaseMediaSource source : sources) duration = Math.max(duration, source.getWindowDurationMs(0));
        return duration;
    }

    @Override
    public Format getWindowVideoFormat(int window) {
        for (BaseMediaSource source : sources) {
            if (source.getWindowVideoFormat(0) != null) return source.getWindowVideoFormat(0);
        }
        return null;
    }

    @Override
    public Format getWindowAudioFormat(int window) {
        for (BaseMediaSource source : sources) {
            if (source.getWindowAudioFormat(0) != null) return source.getWindowAudioFormat(0);
        }
        return null;
    }
}
