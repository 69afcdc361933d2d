// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a track selection that adapts to the bandwidth.
package com.google.android.exoplayer3.trackselection;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory() {
        }
    }
}
