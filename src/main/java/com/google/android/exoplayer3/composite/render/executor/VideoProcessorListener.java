package com.google.android.exoplayer3.composite.render.executor;

/** Told when the processor starts drawing frames for a compose. */
public interface VideoProcessorListener {
    void onComposeStart();
}
