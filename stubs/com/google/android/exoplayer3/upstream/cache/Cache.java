// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a cache of media data.
package com.google.android.exoplayer3.upstream.cache;

public interface Cache {
}
