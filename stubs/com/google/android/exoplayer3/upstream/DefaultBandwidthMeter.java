// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): estimates the network bandwidth for track selection.
package com.google.android.exoplayer3.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {

    private DefaultBandwidthMeter() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
