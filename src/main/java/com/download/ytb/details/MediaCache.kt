/*
 * Creates one SimpleCache on first call, in a media_exo folder under the app's files directory,
 * and returns that same instance on every later call.
 */
package com.download.ytb.details

import android.content.Context
import com.common.unit.ALog
import com.google.android.exoplayer3.upstream.cache.Cache
import com.google.android.exoplayer3.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer3.upstream.cache.SimpleCache
import java.io.File

object MediaCache {
    private var simpleCache: SimpleCache? = null

    fun getCache(context: Context): Cache? {
        if (simpleCache == null) {
            ALog.i("MediaCache-context.cacheDir->${context.cacheDir}");
            ALog.i("MediaCache-context.getFilesDir()->${context.filesDir}");
            val cacheDir = File(context.filesDir, "media_exo")
            // 200 * 1024 * 1024 = 209,715,200 bytes; past that size the least recently used cached
            // data is evicted.
            simpleCache = SimpleCache(cacheDir, LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024));
        }
        return simpleCache
    }
}
