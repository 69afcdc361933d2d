// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): keeps a cache under a byte limit, dropping the least recently used files first.
package com.google.android.exoplayer3.upstream.cache;

import java.io.File;
import java.util.Arrays;

public final class LeastRecentlyUsedCacheEvictor {
    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** Deletes the oldest-used files of dir until it holds at most maxBytes. */
    void evict(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (total <= maxBytes) break;
            total -= f.length();
            f.delete();
        }
    }
}
