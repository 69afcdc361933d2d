// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): media a player can be prepared with.
package com.google.android.exoplayer3.source;

public interface MediaSource {
}
