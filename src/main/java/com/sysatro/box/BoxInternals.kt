package com.sysatro.box

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sysatro.chain.Flow
import okhttp3.CacheControl
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.cache.CacheRequest
import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.cache.DiskLruCache
import okhttp3.internal.cache.InternalCache
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Sink
import okio.Source
import okio.Timeout
import java.io.IOException

/**
 * A body that writes what is read from it into the image cache [editor]; the entry is committed
 * when the body is read to its end and dropped when reading fails.
 */
internal class BitmapResponseBody(private val body: ResponseBody, private val editor: DiskLruCache.Editor?) : ResponseBody() {

    var options: BitmapFactory.Options? = null
    var exifInfo: ExifInfo? = null

    private val source: BufferedSource by lazy {
        val sink: BufferedSink? = editor?.let { Okio.buffer(it.newSink(0)) }
        Okio.buffer(object : ForwardingSource(body.source()) {
            private var done = false

            override fun read(buffer: Buffer, byteCount: Long): Long {
                val read = try {
                    super.read(buffer, byteCount)
                } catch (e: IOException) {
                    finish(false)
                    throw e
                }
                if (read == -1L) {
                    finish(true)
                } else {
                    sink?.let { buffer.copyTo(it.buffer(), buffer.size() - read, read); it.emitCompleteSegments() }
                }
                return read
            }

            override fun close() {
                // A decoder may stop before the end; the rest is read so the entry is complete.
                if (sink != null && !done) {
                    try {
                        val rest = Buffer()
                        while (!done && read(rest, 8192) != -1L) rest.clear()
                    } catch (e: IOException) {
                    }
                }
                finish(false)
                super.close()
            }

            private fun finish(complete: Boolean) {
                if (done) return
                done = true
                try {
                    sink?.close()
                    if (complete) editor?.commit() else editor?.abort()
                } catch (e: Exception) {
                }
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}

/** Cookies kept in memory, by host. */
internal class CookieCache : CookieJar {
    private val cookies = HashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
        val kept = cookies.getOrPut(url.host()) { mutableListOf() }
        list.forEach { c -> kept.removeAll { it.name() == c.name() }; kept.add(c) }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookies[url.host()]?.filter { it.expiresAt() > now && it.matches(url) } ?: emptyList()
    }
}

/** The internal cache used while OkHttp's own could not be reached: it keeps nothing. */
internal class InternalCacheInit : InternalCache {
    override fun get(request: Request): Response? = null
    override fun put(response: Response): CacheRequest? = null
    override fun remove(request: Request) {}
    override fun update(cached: Response, network: Response) {}
    override fun trackConditionalCacheHit() {}
    override fun trackResponse(cacheStrategy: CacheStrategy) {}
}

/** A sink that drops what it is given. */
internal class EmptySink : Sink {
    override fun write(source: Buffer, byteCount: Long) = source.skip(byteCount)
    override fun flush() {}
    override fun timeout(): Timeout = Timeout.NONE
    override fun close() {}
}

private val Request.boxRequest: BoxRequest?
    get() = tag() as? BoxRequest

/** Logs the calls that reach the network when Box.DEBUG is set. */
internal object NetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (Box.DEBUG) android.util.Log.d("Box", "net ${chain.request().url()} -> ${response.code()}")
        return response
    }
}

/** Requests with a cacheL share one cache entry; their url in the response is the caller's. */
internal object TagCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        return if (request.boxRequest?.cacheL.isNullOrEmpty()) response else response.newBuilder().request(request).build()
    }
}

/**
 * The priority rules: CachePriority goes to the network when the cache has nothing;
 * SourcePriority answers from the cache when the network fails.
 */
internal object CacheFreshInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return when (request.boxRequest?.forceRule) {
            BoxRequest.ForceRule.CachePriority -> {
                val cached = chain.proceed(request)
                if (cached.code() != 504) cached else {
                    cached.close()
                    chain.proceed(request.newBuilder().cacheControl(CacheControl.Builder().build()).build())
                }
            }
            BoxRequest.ForceRule.SourcePriority -> try {
                chain.proceed(request)
            } catch (e: IOException) {
                chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
            }
            else -> chain.proceed(request)
        }
    }
}

/** Passes calls on; the place where transfer progress would be watched. */
internal object ProgressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

internal class GetRunnable : Box.BoxRunnable() {
    override fun run() {
        Box.doGet(requestId)
        Box.removeAkRequest(requestId)
    }
}

internal class LoadBitmapRunnable(private val params: Box.BitmapRequestParams) : Box.BoxRunnable() {
    override fun run() {
        Box.doLoadBitmap(requestId, params)
        Box.removeAkRequest(requestId)
    }
}

/** Saves a bitmap with its tag bytes in the image cache under url, and in memory. */
internal class StoreBitmapToCacheRunnable(
    private val url: String,
    private val bitmap: Bitmap?,
    private val format: Bitmap.CompressFormat?,
    private val tag: ByteArray?,
    private val quality: Int
) : Runnable {
    override fun run() {
        bitmap ?: return
        val cache = Box.getLocalCache()
        cache.saveLocal(url, bitmap, format ?: Bitmap.CompressFormat.PNG, if (quality in 0..100) quality else 90, tag)
        cache.putCacheCell(url, 0, CacheCell.createCell(bitmap, tag))
    }
}

/** The chain step of Box.cnGet: runs the GET on the current thread and yields its result. */
internal object CnGet : (Flow<*>, GetRequest) -> Nothing? {
    override fun invoke(flow: Flow<*>, request: GetRequest): Nothing? {
        request.taskId = request.busyTask.taskId
        Box.putBoxRequest(request)
        val result = Box.doGet(request.taskId)
        Box.removeAkRequest(request.taskId)
        flow.put(result)
        return null
    }
}
