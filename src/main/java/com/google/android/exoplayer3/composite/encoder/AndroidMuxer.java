package com.google.android.exoplayer3.composite.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 MediaMuxer shared by the audio and video encoders: it starts once the expected number
 * of tracks has been added, writes samples only while started, and is stopped (if started) and
 * released when every added track has been released.
 */
public class AndroidMuxer {
    private final MediaMuxer muxer;
    private int expectedNumTracks = 1;
    private int numTracks;
    private int releasedTracks;
    private boolean started;

    public AndroidMuxer(String outputFile) {
        try {
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setExpectedNumTracks(int expectedNumTracks) {
        this.expectedNumTracks = expectedNumTracks;
    }

    /** Adds a track; the muxer starts with the last expected one. */
    public synchronized int addTrack(MediaFormat format) {
        int index = muxer.addTrack(format);
        numTracks++;
        if (numTracks == expectedNumTracks) {
            muxer.start();
            started = true;
        }
        return index;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) muxer.writeSampleData(trackIndex, data, info);
    }

    /** A track is done; the file is finished when all of them are. */
    public synchronized void releaseTrack() {
        releasedTracks++;
        if (releasedTracks >= numTracks) {
            boolean wasStarted = started;
            started = false;
            try {
                if (wasStarted) muxer.stop();
            } finally {
                muxer.release();
            }
        }
    }
}
