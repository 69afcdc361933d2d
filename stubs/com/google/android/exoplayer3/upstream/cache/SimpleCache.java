// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): a media cache in one folder, kept in bounds by its evictor.
package com.google.android.exoplayer3.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {
    private final File cacheDir;

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
        evictor.evict(cacheDir);
    }
}
