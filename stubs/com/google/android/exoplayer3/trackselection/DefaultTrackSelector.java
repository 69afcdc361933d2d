// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): picks the tracks to play.
package com.google.android.exoplayer3.trackselection;

import android.content.Context;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
