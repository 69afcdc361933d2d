// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): an HLS (.m3u8) stream.
package com.google.android.exoplayer3.source.hls;

import android.net.Uri;

import com.google.android.exoplayer3.source.UriMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;

public final class HlsMediaSource extends UriMediaSource {

    private HlsMediaSource(Uri uri) {
        super(uri);
    }

    /**
     * Ignores its data source factory and never fetches the playlist.
     */
    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri);
        }
    }
}
