// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the set of container readers for progressive media.
package com.google.android.exoplayer3.extractor;

public final class DefaultExtractorsFactory {
    private boolean constantBitrateSeekingEnabled;

    /** Lets streams without a seek table be sought by assuming a constant bitrate. */
    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        this.constantBitrateSeekingEnabled = enabled;
        return this;
    }
}
