package com.google.android.exoplayer3.composite.encoder;

/** Progress and outcome of composing a clip. */
public interface ComposeCallback {
    void onComposeProgress(int progress);

    void onComposeCompleted(String outputFile);

    void onComposeError(ComposeException e);

    void onCancelCompleted();
}
