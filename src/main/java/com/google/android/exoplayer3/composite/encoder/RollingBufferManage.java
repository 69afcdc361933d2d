package com.google.android.exoplayer3.composite.encoder;

import java.nio.ByteBuffer;

/**
 * The decoded audio (PCM) on its way from the player to the audio encoder: a growing ring buffer
 * the player appends to and the encoder reads whole input buffers from.
 */
public class RollingBufferManage {
    private static final RollingBufferManage INSTANCE = new RollingBufferManage();

    private byte[] buffer = new byte[64 * 1024];
    private int readPos;
    private int size;

    public static RollingBufferManage getInstance() {
        return INSTANCE;
    }

    public synchronized void appendData2(byte[] data, int offset, int length) {
        if (size + length > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, size + length)];
            for (int i = 0; i < size; i++) bigger[i] = buffer[(readPos + i) % buffer.length];
            buffer = bigger;
            readPos = 0;
        }
        int writePos = (readPos + size) % buffer.length;
        for (int i = 0; i < length; i++) buffer[(writePos + i) % buffer.length] = data[offset + i];
        size += length;
    }

    /**
     * Fills target with up to length bytes (as much as there is); -1 when nothing is buffered. The
     * target's limit is set to what was written.
     */
    public synchronized int readBuffer(ByteBuffer target, int length) {
        if (size == 0) return -1;
        int n = Math.min(length, size);
        for (int i = 0; i < n; i++) target.put(buffer[(readPos + i) % buffer.length]);
        readPos = (readPos + n) % buffer.length;
        size -= n;
        target.flip();
        return n;
    }

    public synchronized int getRollingBuffSize() {
        return size;
    }

    public synchronized void resetRollingBuffer() {
        readPos = 0;
        size = 0;
    }
}
