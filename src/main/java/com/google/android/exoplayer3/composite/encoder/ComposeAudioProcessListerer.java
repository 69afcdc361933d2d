/*
 * Hook receiving raw audio output buffers; its default ignores them and returns false.
 */
package com.google.android.exoplayer3.composite.encoder;

public interface ComposeAudioProcessListerer {

    default boolean onAudioOutputBuffer(byte[] outBuff, int offset, int size, long presentationTimeUs, int sampleRate, int channelCount, int encoding) {
        return false;
    }
}
