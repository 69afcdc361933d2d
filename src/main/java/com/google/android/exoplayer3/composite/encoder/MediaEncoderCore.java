package com.google.android.exoplayer3.composite.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * The base of the audio and video encoders: a MediaCodec whose output goes to a shared muxer
 * track. prepareTrack adds the track once the codec reports its output format.
 */
public abstract class MediaEncoderCore {

    public interface MediaEncoderCoreCallback {
        /** The encoder's output format is known; ready when the muxer has started with it. */
        void onOutFormatChanged(MediaFormat format, boolean ready);
    }

    protected final AndroidMuxer mMuxer;
    protected final MediaEncoderCoreCallback mCallback;
    protected MediaCodec mEncoder;
    protected MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    protected int mTrackIndex = -1;
    protected volatile boolean mRecording;

    protected MediaEncoderCore(AndroidMuxer muxer, MediaEncoderCoreCallback callback) {
        mMuxer = muxer;
        mCallback = callback;
    }

    protected abstract boolean isSurfaceInput();

    protected abstract void notifyEncode();

    public abstract void drainEncoder(boolean endOfStream);

    public int getTrackIndex() {
        return mTrackIndex;
    }

    public boolean isMuxerStarted() {
        return mMuxer.isStarted();
    }

    /** Looks for the codec's output format and, the first time, adds this encoder's track. */
    public void prepareTrack() {
        if (mTrackIndex >= 0 || mEncoder == null) return;
        int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mEncoder.getOutputFormat();
            mTrackIndex = mMuxer.addTrack(format);
            if (mCallback != null) mCallback.onOutFormatChanged(format, mMuxer.isStarted());
        } else if (index >= 0) {
            mEncoder.releaseOutputBuffer(index, false);
        }
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException ignored) {
                // Already stopped.
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mTrackIndex >= 0) mMuxer.releaseTrack();
    }
}
