package com.google.android.exoplayer3.composite.render.executor;

/** Draws each decoded video frame (an external texture with its transform) through the effects. */
public interface VideoProcessor {
    void setSurfaceSize(int width, int height);

    void draw(int surfaceTextureId, long timestamp, float[] texMatrix);

    void release();

    void addListener(VideoProcessorListener listener);

    /** A frame arrived before the processor could draw it. */
    void dealUnReadyFrame(long frameTime);
}
