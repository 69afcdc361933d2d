// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the playback speed.
package com.google.android.exoplayer3;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
