package com.google.android.exoplayer3.composite.render.executor;

/** Takes each rendered frame (its texture and timestamp), e.g. to encode it. */
public interface VideoRenderExecutor {
    void frameAvailable(int textureId, long timestamp);
}
