// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): hears about the video's size and frames.
package com.google.android.exoplayer3.video;

public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onRenderedFirstFrame() {
    }
}
