// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): one sample of a known format (a subtitle file).
package com.google.android.exoplayer3.source;

import android.net.Uri;

import com.google.android.exoplayer3.Format;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;

public final class SingleSampleMediaSource extends UriMediaSource {
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, Format format, long durationUs) {
        super(uri);
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public void prepareWindow(android.content.Context context, int window) {
        // A subtitle is opened when it is shown; a missing one leaves the video playing.
    }

    @Override
    public long getWindowDurationMs(int window) {
        return com.google.android.exoplayer3.C.usToMs(durationUs);
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format, durationUs);
        }
    }
}
