// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a single progressive file (mp4, m4a, mp3, ...).
package com.google.android.exoplayer3.source;

import android.net.Uri;

import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;

public final class ProgressiveMediaSource extends UriMediaSource {

    private ProgressiveMediaSource(Uri uri) {
        super(uri);
    }

    /**
     * Both constructors ignore their factories, while ExoPlayer's Factory reads the media through
     * them.
     */
    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public Factory(DefaultDataSourceFactory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
