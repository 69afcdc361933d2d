// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the media at one URI (progressive, HLS or a single
// sample). A local file must exist; its duration and tracks are read from its metadata where the platform can.
package com.google.android.exoplayer3.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.Format;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class UriMediaSource extends BaseMediaSource {
    protected final Uri uri;
    private long durationMs = C.TIME_UNSET;
    private Format videoFormat;
    private Format audioFormat;

    protected UriMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void prepareWindow(Context context, int window) throws IOException {
        String scheme = uri.getScheme();
        boolean local = scheme == null || "file".equals(scheme);
        if (local && !new File(uri.getPath()).exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        // Other schemes, such as http or https, return here unchecked, so an unreachable remote
        // URI never fails at prepare and keeps an unknown duration and no formats, whereas
        // ExoPlayer reports such a load failure as a playback error.
        if (!local && !"content".equals(scheme)) return;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (local) retriever.setDataSource(uri.getPath());
            else retriever.setDataSource(context, uri);
            long duration = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (duration >= 0) durationMs = duration;
            int bitrate = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            int width = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width > 0 && height > 0) {
                int rotation = (int) Math.max(0, number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
                videoFormat = new Format(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE), 0, null,
                        bitrate, width, height, Format.NO_VALUE, rotation, Format.NO_VALUE, Format.NO_VALUE);
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                audioFormat = new Format(null, null, 0, null, bitrate, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                        0, Format.NO_VALUE, Format.NO_VALUE);
            }
        } catch (RuntimeException e) {
            // Media the platform can't read stays without duration or formats.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long number(String value) {
        if (value == null) return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public long getWindowDurationMs(int window) {
        return durationMs;
    }

    @Override
    public Format getWindowVideoFormat(int window) {
        return videoFormat;
    }

    @Override
    public Format getWindowAudioFormat(int window) {
        return audioFormat;
    }
}
