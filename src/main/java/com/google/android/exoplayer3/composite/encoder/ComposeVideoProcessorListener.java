package com.google.android.exoplayer3.composite.encoder;

import android.opengl.EGLContext;

/** Told of each frame the video processor renders while composing, and of its GL context. */
public interface ComposeVideoProcessorListener {
    void onProcessRenderFrame(long timestampUs);

    void onContextChanged(EGLContext context);
}
