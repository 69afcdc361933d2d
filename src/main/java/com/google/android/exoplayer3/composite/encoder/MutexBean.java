package com.google.android.exoplayer3.composite.encoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** One encoded sample waiting for the muxer: its bytes and buffer info (copied). */
public class MutexBean {
    private final ByteBuffer byteBuffer;
    private final MediaCodec.BufferInfo bufferInfo;
    private final boolean video;

    public MutexBean(byte[] data, MediaCodec.BufferInfo info, boolean video) {
        this.byteBuffer = ByteBuffer.wrap(data);
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.bufferInfo.set(0, data.length, info.presentationTimeUs, info.flags);
        this.video = video;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public boolean isVideo() {
        return video;
    }
}
