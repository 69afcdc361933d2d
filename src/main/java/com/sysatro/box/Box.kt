/*
 * Box is a singleton that runs HTTP calls, local-resource reads and bitmap loads on top of OkHttp,
 * and schedules them as Busy tasks. doExecute registers a request in a SparseArray under its task
 * id, and a BoxRunnable later looks it up again to run doGet or doLoadBitmap. Those build an
 * OkHttp call, or a synthetic Response for file, content, assets and res URIs, turn the body into
 * a typed result and pass it to the request's success or failure callback. Every later stage reads
 * the registry again, so once cancelRequest removes an entry no callback fires for it. Bitmaps are
 * looked up in LocalCache memory, then disk, before the source is hit. The shared OkHttp cache is
 * wrapped so that requests carrying cacheL are stored under a tag key instead of their own URL.
 */
package com.sysatro.box

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.SparseArray

import com.sysatro.box.BoxRequest.ForceRule
import com.sysatro.box.BoxRequest.HttpMethod
import com.sysatro.box.BoxRequest.ResultFrom
import com.sysatro.box.BoxRequest.Scheme
import com.sysatro.busy.Busy
import com.sysatro.busy.BusyTask
import com.sysatro.call.BitmapCall
import com.sysatro.call.BitmapsCall
import com.sysatro.call.BytesCall
import com.sysatro.call.FailedCall
import com.sysatro.call.JsonCall
import com.sysatro.call.ResponseCall
import com.sysatro.call.ResultBase
import com.sysatro.call.StreamCall
import com.sysatro.call.StringCall
import com.sysatro.call.ZipBitmapsCall
import com.sysatro.chain.Chain

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.Util
import okhttp3.internal.cache.CacheRequest
import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.cache.DiskLruCache
import okhttp3.internal.cache.InternalCache
import okhttp3.internal.http.HttpDate
import okhttp3.internal.http.RealResponseBody

import okio.Okio

import org.json.JSONException
import org.json.JSONObject

object Box {

    /**
     * Starts as BoxConfig(null, true). init replaces it only while its defaultConfig flag is set,
     * so only the first init call takes effect.
     */
    private var config: BoxConfig = BoxConfig(null, true)

    /**
     * URLs with this prefix are never turned into OkHttp requests: buildRequest returns null for
     * them. createLocalUrl adds the prefix.
     */
    internal const val LOCAL_URL_PREFIX = "local_url://"

    var DEBUG: Boolean = false
        private set

    /**
     * Registry of live requests, keyed by task id and always accessed while holding the array's
     * own lock. Whether an id is still present is how doGet, doLoadBitmap and callCallback tell
     * that a request was canceled.
     */
    private val sAkRequestArray = SparseArray<BoxRequest>()

    private var sOkHttpClient: OkHttpClient? = null

    private var sInternalCache: InternalCache? = null

    private var sCookieJar: CookieCache? = null

    private var sLocalCache: LocalCache? = null

    /**
     * Screen size taken from display metrics in init. It is used as the bitmap bound when a
     * request asks for 0 width or height.
     */
    private var sImageDefaultMaxWidth: Int = 0
    private var sImageDefaultMaxHeight: Int = 0

    /**
     * The order of addInterceptor in getHttpClient decides the order these run in: progress, then
     * cache freshness, then tag cache. netInterceptor runs only on network traffic.
     */
    private val netInterceptor: Interceptor = NetInterceptor
    private val tagCacheInterceptor: Interceptor = TagCacheInterceptor
    private val cacheFreshInterceptor: Interceptor = CacheFreshInterceptor
    private val progressInterceptor: Interceptor = ProgressInterceptor

    /**
     * Lazily builds the shared client with double-checked locking: a lock-free fast path, then a
     * second null check under the class lock. The cache directory is cachePath plus netFolder from
     * whatever config exists at that moment, which is why init rebuilds the cache if the client
     * already exists.
     */
    internal fun getHttpClient(): OkHttpClient {
        if (sOkHttpClient != null) return sOkHttpClient!!

        val httpClient: OkHttpClient
        synchronized(Box::class.java) {
            sOkHttpClient = sOkHttpClient ?: OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(progressInterceptor)
                    .addInterceptor(cacheFreshInterceptor)
                    .addInterceptor(tagCacheInterceptor)
                    .addNetworkInterceptor(netInterceptor)
                    .cache(newProxyCache(File(config.cachePath + config.netFolder), config.netCacheSize))
                    .build()
            httpClient = sOkHttpClient!!
        }
        return httpClient
    }

    /**
     * Wraps OkHttp's Cache by using reflection to replace its private internalCache field with a
     * ProxyInternalCache, and records the proxy in sInternalCache. If the field cannot be found or
     * set, the stack trace is printed and the plain Cache is returned, so tag-keyed caching does
     * not apply.
     */
    private fun newProxyCache(cacheDirectory: File, maxSize: Long): Cache {
        val cache = Cache(cacheDirectory, maxSize)
        try {
            val internalCacheField = Cache::class.java.getDeclaredField("internalCache")
            internalCacheField.isAccessible = true
            // The safe cast gives null for an unexpected field type, which leaves the cache
            // unwrapped.
            val internalCache = internalCacheField.get(cache) as? InternalCache

            if (internalCache != null) {
                sInternalCache = ProxyInternalCache(internalCache)
                internalCacheField.set(cache, sInternalCache)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cache
    }

    /**
     * Builds a per-request client from the shared one's builder, which keeps its dispatcher, pool,
     * cache and interceptors. isSet records whether anything was overridden; if nothing was, the
     * shared client itself is returned and no new client is built. A timeout of 0 or less keeps
     * the shared defaults of 10s connect, 10s read and 30s write.
     */
    private fun getHttpClient(request: BoxRequest): OkHttpClient {
        val builder = getHttpClient().newBuilder()
        var isSet = false

        if (request.readTimeout > 0) {
            builder.readTimeout(request.readTimeout.toLong(), TimeUnit.MILLISECONDS)
            isSet = true
        }
        if (request.writeTimeout > 0) {
            builder.writeTimeout(request.writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            isSet = true
        }
        if (request.connectTimeout > 0) {
            builder.connectTimeout(request.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            isSet = true
        }
        if (request.proxy != null) {
            builder.proxy(request.proxy)
            isSet = true
        }

        // A custom socket factory is paired with the request's trust manager when one is given;
        // with no trust manager, the single-argument overload is used.
        val factory = request.sslSocketFactory
        if (factory != null) {
            val trustManager = request.trustManager
            if (trustManager == null || builder.sslSocketFactory(factory, trustManager) == null) {
                builder.sslSocketFactory(factory)
            }
            isSet = true
        }

        val verifier = request.hostnameVerifier
        if (verifier != null) {
            builder.hostnameVerifier(verifier)
            isSet = true
        }

        // Requests that ask for cookieCache get the lazily created shared CookieCache as their
        // cookie jar. All others keep the shared client's jar.
        if (request.cookieCache) {
            builder.cookieJar(cookieJar)
            isSet = true
        }

        val dns = request.dns
        if (dns != null) {
            builder.dns(dns)
            isSet = true
        }

        return if (isSet) {
            builder.build()
        } else {
            getHttpClient()
        }
    }

    /**
     * Returns the proxy recorded by newProxyCache if there is one; otherwise it takes
     * InternalCacheInit() under the class lock.
     */
    internal fun getInternalCache(): InternalCache {
        if (sInternalCache != null) return sInternalCache!!

        val internalCache: InternalCache
        synchronized(Box::class.java) {
            internalCache = sInternalCache ?: InternalCacheInit()
        }
        return internalCache
    }

    /**
     * Lazily creates the shared cookie jar with the same double-checked locking as the client.
     */
    private val cookieJar: CookieCache
        get() {
            if (sCookieJar == null) {
                synchronized(Box::class.java) { if (sCookieJar == null) sCookieJar = CookieCache() }
            }
            return sCookieJar!!
        }

    /**
     * Only applies while the current config is still the default one; later calls return at once.
     * copy() stores a shallow copy, so reassigning the caller's fields afterwards does not affect
     * Box.
     */
    fun init(config: BoxConfig) {
        if (Box.config.defaultConfig) {
            Box.config = config.copy()
        } else {
            return
        }
        DEBUG = Box.config.debug

        // When there is a context, the screen size becomes the default bitmap bound. If the
        // context is an Application, Busy is initialised and destroyed activities release their
        // memory-cache entries.
        Box.config.sContext?.let {
            val displayMetrics = it.resources.displayMetrics
            setImageDefaultMaxSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
            val app = it as? Application
            app?.let {
                Busy.init(app)
                app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
            }
        }
        // A client created before init used the placeholder config's cache directory. It is
        // rebuilt here with the configured directory and size, and its other settings are kept.
        sOkHttpClient?.let {
            val dir = File(Box.config.cachePath + Box.config.netFolder)
            sOkHttpClient = getHttpClient().newBuilder()
                    .cache(newProxyCache(dir, Box.config.netCacheSize))
                    .build()
        }
    }

    /**
     * Only onActivityDestroyed does anything. It releases cache cells by the activity's hashCode,
     * which is the same key doLoadBitmap stores with each cell through the busy task's lifecycle.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            Box.recycle(activity.hashCode())
        }
    }

    /**
     * Lazily creates the bitmap LocalCache under cachePath plus imageFolder, with imageCacheSize
     * as its limit, using double-checked locking.
     */
    internal fun getLocalCache(): LocalCache {
        if (sLocalCache == null) {
            synchronized(Box::class.java) {
                if (sLocalCache == null) {
                    sLocalCache = LocalCache(
                            File("${config.cachePath}${config.imageFolder}"),
                            config.imageCacheSize
                    )
                }
            }

        }
        return sLocalCache!!
    }

    private fun setImageDefaultMaxSize(maxWidth: Int, maxHeight: Int) {
        sImageDefaultMaxWidth = maxWidth
        sImageDefaultMaxHeight = maxHeight
    }

    /**
     * Returns null for local_url URLs and for URLs that OkHttp cannot parse; runCatching absorbs
     * the exception from url(). doRequest turns that null into IOException("params error"). The
     * BoxRequest is attached as the tag, and ProxyInternalCache reads it back from there.
     */
    private fun buildRequest(boxRequest: BoxRequest, cacheControl: CacheControl?): Request? {
        if (boxRequest.url.startsWith(LOCAL_URL_PREFIX)) return null
        val builder = runCatching {
            Request.Builder()
                    .url(boxRequest.url)
        }.getOrNull() ?: return null
        builder.headers(boxRequest.headerParams)
        cacheControl?.let { builder.cacheControl(it) }
        // buildRequestBody always returns a body for POST, PUT, DELETE and PATCH, so the non-null
        // assertions below hold. Methods not listed in the when keep the builder's default GET.
        val requestBody = buildRequestBody(boxRequest)
        when {
            boxRequest.method == HttpMethod.POST -> builder.post(requestBody!!)
            boxRequest.method == HttpMethod.PUT -> builder.put(requestBody!!)
            boxRequest.method == HttpMethod.DELETE -> builder.delete(requestBody)
            boxRequest.method == HttpMethod.PATCH -> builder.patch(requestBody!!)
            boxRequest.method == HttpMethod.GET -> builder.get()
            boxRequest.method == HttpMethod.HEAD -> builder.head()
        }

        return builder.tag(boxRequest).build()
    }

    /**
     * Collects bodies in a fixed order: raw postContentData, then each existing file in
     * postFileList, then one FormBody from postFormData. Non-empty postMultipartData forces a
     * multipart form with those named parts first. Otherwise, more than one body becomes a
     * multipart form, one body is sent as is, and none gives an empty body. Example: one form map
     * and one existing file make two bodies, so the result is a two-part multipart form.
     */
    private fun buildRequestBody(boxRequest: BoxRequest): RequestBody? {
        if (boxRequest.method == HttpMethod.POST
                || boxRequest.method == HttpMethod.PUT
                || boxRequest.method == HttpMethod.DELETE
                || boxRequest.method == HttpMethod.PATCH) {
            val requestBodyList = mutableListOf<RequestBody>()
            (boxRequest.postContentData).let { requestBodyList.addAll(it) }

            // An empty list is mapped to null so that the rest of the chain is skipped. Files that
            // do not exist are dropped without an error.
            boxRequest.postFileList?.let {
                if (it.isEmpty()) null else it
            }?.filter { it.exists() }?.forEach {
                requestBodyList.add(buildFileData(it))
            }

            boxRequest.postFormData?.let {
                if (it.isEmpty()) null else it
            }?.let {
                requestBodyList.add(buildFormData(it))
            }

            return if (!boxRequest.postMultipartData.isNullOrEmpty()) {
                buildMultipartData(boxRequest.postMultipartData, requestBodyList)
            } else if (requestBodyList.size > 1) {
                buildMultipartData(null, requestBodyList)
            } else {
                if (requestBodyList.size == 1) requestBodyList[0] else Util.EMPTY_REQUEST
            }

        }

        return null
    }

    /**
     * Fields are added in the map's iteration order.
     */
    private fun buildFormData(multiForm: Map<String, String>): RequestBody {
        val builder = FormBody.Builder()
        multiForm.forEach { entry ->
            builder.add(entry.key, entry.value)
        }
        return builder.build()
    }

    /**
     * The content type comes from BoxUtils.getMimeType. If MediaType.parse cannot parse it, the
     * body has no content type.
     */
    private fun buildFileData(file: File): RequestBody = RequestBody.create(MediaType.parse(BoxUtils.getMimeType(file)), file)

    /**
     * String values become plain form fields and File values become file parts named after the
     * file. Other value types are ignored, and so are files that do not exist. The raw bodies are
     * then appended as parts without part headers.
     */
    private fun buildMultipartData(multiPart: Map<String, Any>?, requestBodyList: List<RequestBody>?): RequestBody {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        multiPart?.forEach { entry ->
            val key = entry.key
            val any = entry.value
            if (any is String) {
                builder.addFormDataPart(key, any)
            } else if (any is File) {
                // return@forEach skips only this entry, not the rest of the map.
                if (!any.exists()) return@forEach
                builder.addFormDataPart(key, any.name, RequestBody.create(MediaType.parse(BoxUtils.getMimeType(any)), any))
            }
        }
        requestBodyList?.forEach {
            builder.addPart(it)
        }

        return builder.build()
    }

    /**
     * Native schemes skip OkHttp completely, so cache control and interceptors do not apply to
     * them. For network requests the Call is stored on the request before the blocking execute, so
     * cancelRequest on another thread can abort it.
     */
    @Throws(IOException::class)
    private fun doRequest(request: BoxRequest, cacheControl: CacheControl?): Response {
        if (request.isNativeRequest) {
            return doNativeRequest(request)
        }

        val okRequest = buildRequest(request, cacheControl)
                ?: throw IOException("params error")
        val call = getHttpClient(request).newCall(okRequest)
        request.call = call
        return call.execute()

    }

    /**
     * True for file, content, assets and res URLs. Other schemes, such as MAKE, are neither native
     * nor network requests.
     */
    private val BoxRequest.isNativeRequest: Boolean
        get() {
            val scheme = Scheme.ofUri(url)
            return scheme == Scheme.FILE || scheme == Scheme.CONTENT || scheme == Scheme.ASSETS || scheme == Scheme.RES
        }

    private val BoxRequest.isNetRequest: Boolean
        get() {
            val scheme = Scheme.ofUri(url)
            return scheme == Scheme.HTTP || scheme == Scheme.HTTPS
        }

    /**
     * Builds a Response by hand for a local URL. Failures are never thrown: they are reported as
     * code 504 with a message, so callers only need to check isSuccessful. A non-null request
     * body, which any POST, PUT, DELETE or PATCH produces, means the body is written to the
     * target; GET and HEAD read from it.
     */
    private fun doNativeRequest(request: BoxRequest): Response {
        val requestBody = buildRequestBody(request)
        // The URL is wrapped into an http form only so that OkHttp's Request builder accepts it;
        // it is never sent.
        val method = Request.Builder()
                .url(Scheme.HTTP.wrap(request.url))
                .method(request.method.name, requestBody)
                .build()
        val rawBuilder = Response.Builder()
                .request(method)
                .protocol(Protocol.HTTP_1_1)
                .header("Date", HttpDate.format(Date()))
                .sentRequestAtMillis(System.currentTimeMillis())
                .receivedResponseAtMillis(System.currentTimeMillis())

        when {
            Scheme.ofUri(request.url) == Scheme.FILE -> {
                // The file path is the URL with the file scheme cropped off.
                val filePath = Scheme.FILE.crop(request.url)
                val file = File(filePath)

                try {
                    if (requestBody != null) {
                        val sink = Okio.buffer(Okio.sink(file))
                        sink.use { requestBody.writeTo(it) }

                        rawBuilder.body(ResponseBody.create(MediaType.parse(BoxUtils.getMimeType(file)), "success"))
                                .code(200).message("success")
                    } else {
                        // A missing file is reported as 504 "file not exist!" rather than as an
                        // exception.
                        if (!file.exists()) {
                            rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("file not exist!")
                        } else {
                            // The exact file length is passed as the content length.
                            rawBuilder.body(ResponseBody.create(
                                    MediaType.parse(BoxUtils.getMimeType(file)),
                                    file.length(),
                                    Okio.buffer(Okio.source(file))))
                                    .code(200).message("success")
                        }
                    }
                } catch (e: Exception) {
                    rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!${e.message}")
                }

            }
            Scheme.ofUri(request.url) == Scheme.CONTENT -> {
                val ctx = config.sContext
                if (ctx != null) {
                    try {
                        val uri = Uri.parse(request.url)

                        if (requestBody != null) {
                            val stream = ctx.contentResolver.openOutputStream(uri)!!
                            val sink = Okio.buffer(Okio.sink(stream))
                            sink.use { requestBody.writeTo(it) }

                            rawBuilder.body(ResponseBody.create(null, "success"))
                                    .code(200).message("success")
                        } else {
                            // URLs under the contacts prefix are read with
                            // openContactPhotoInputStream; other content URIs go through
                            // openInputStream. A null stream throws, and the catch turns that into
                            // a 504.
                            val inputStream = if (request.url.startsWith(BoxRequest.CONTENT_CONTACTS_URI_PREFIX)) {
                                ContactsContract.Contacts.openContactPhotoInputStream(ctx.contentResolver, uri)
                            } else {
                                ctx.contentResolver.openInputStream(uri)
                            } ?: throw NullPointerException("content inputStream is null")
                            rawBuilder.body(RealResponseBody(
                                    null,
                                    inputStream.available().toLong(),
                                    Okio.buffer(Okio.source(inputStream))))
                                    .code(200).message("success")
                        }

                    } catch (e: Exception) {
                        rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("load content error!${e.message}")
                    }
                }
                // Without a context no content can be resolved, so a 504 is returned.
                if (ctx == null) rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
            Scheme.ofUri(request.url) == Scheme.ASSETS -> {
                val ctx = config.sContext
                if (ctx != null) {
                    try {
                        // The asset key is the URL without its scheme, and the MIME type is
                        // guessed from that key.
                        val assetsKey = Scheme.ASSETS.crop(request.url)
                        val inputStream = ctx.assets.open(assetsKey)
                        rawBuilder.body(RealResponseBody(BoxUtils.getMimeType(assetsKey), inputStream.available().toLong(), Okio.buffer(Okio.source(inputStream))))
                                .code(200).message("success")
                    } catch (e: Exception) {
                        rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!${e.message}")
                    }
                }
                if (ctx == null) rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
            Scheme.ofUri(request.url) == Scheme.RES -> {
                val ctx = config.sContext
                if (ctx != null) {
                    try {
                        // The res key must parse as an integer resource id. A
                        // NumberFormatException or a missing resource is caught and becomes a 504.
                        val resKey = Scheme.RES.crop(request.url)
                        val inputStream = ctx.resources.openRawResource(resKey.toInt())
                        rawBuilder.body(RealResponseBody(null, inputStream.available().toLong(), Okio.buffer(Okio.source(inputStream))))
                                .code(200).message("success")
                    } catch (e: Exception) {
                        rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!${e.message}")
                    }
                }
                if (ctx == null) rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
            else -> rawBuilder.body(Util.EMPTY_RESPONSE).code(504).message("Nonsupport Scheme!")
        }
        return rawBuilder.build()
    }

    internal fun removeAkRequest(requestId: Int) {
        synchronized(sAkRequestArray) {
            sAkRequestArray.remove(requestId)
        }
    }

    fun cancelRequest(request: BoxRequest) {
        cancelRequest(request.taskId)
    }

    /**
     * Cancels the Busy task first. If the request is still registered, it then removes the entry,
     * so running stages find it gone and skip callbacks, aborts the OkHttp call, and cancels child
     * requests recursively. An id that is not registered only gets the Busy cancel.
     */
    fun cancelRequest(taskId: Int) {
        Busy.cancelTask(taskId)

        getBoxRequest(taskId)?.also { akRequest ->
            removeAkRequest(taskId)
            // cancel okHttp request
            akRequest.call?.cancel()
            // cancel childRequest
            akRequest.childRequest.forEach { childRequest -> cancelRequest(childRequest) }
        }
    }

    /**
     * The key is the request's taskId, so putting a request with an id already in use replaces the
     * earlier entry; callAsyncPreRequest depends on this.
     */
    internal fun putBoxRequest(akRequest: BoxRequest): Int {
        return putBoxRequest(akRequest, akRequest.taskId)
    }

    private fun putBoxRequest(akRequest: BoxRequest, requestId: Int): Int {
        synchronized(sAkRequestArray) {
            sAkRequestArray.put(requestId, akRequest)
        }
        return requestId
    }

    private fun getBoxRequest(requestId: Int): BoxRequest? {
        synchronized(sAkRequestArray) {
            return sAkRequestArray.get(requestId)
        }
    }

    /**
     * Schedules a GetRunnable through doExecute and returns Busy.execute's value for the task.
     */
    fun get(boxRequest: GetRequest): Int {
        return doExecute(boxRequest, GetRunnable(), "get")
    }

    fun <T : ResultBase> cnGet(): Chain<GetRequest, T> {
        return Chain(CnGet::invoke)
    }

    /**
     * Runs on the Busy task. It looks up the registered request, lets preRequest swap it, executes
     * it and then builds and delivers a typed result. Any failure, including cancellation, ends in
     * the catch with a null result passed to callCallback. Returns null when the id is not
     * registered.
     */
    internal fun doGet(requestId: Int): ResultBase? {
        getBoxRequest(requestId)?.let { preRequest ->
            val akRequest = callAsyncPreRequest(preRequest)
            var call: Response? = null
            val callExecutor = ResultHolder(requestId = requestId)
            try {
                call = doRequest(akRequest, getCacheControl(akRequest))
                // If the request was canceled while the call was blocking, this throws.
                // callCallback then finds no registered request, so nothing is delivered.
                val curRequest = getBoxRequest(requestId)
                        ?: throw IOException("Canceled")
                // get the resultInfo
                callExecutor.from = if (call.networkResponse() == null) ResultFrom.Disk else ResultFrom.Source
                callExecutor.headers = call.headers()
                callExecutor.code = call.code()
                callExecutor.msg = call.toString()

                var result: ResultBase? = null
                if (call.isSuccessful) {
                    result = processResult(
                            curRequest,
                            call,
                            curRequest.storeCache && call.networkResponse() != null,
                            callExecutor
                    )
                } else {
                    BoxUtils.closeSafety(call)
                }

                if (result != null) {
                    // callProcessCallback changes only Bitmap or HashMap inputs for the bitmap
                    // call types; any other input is returned unchanged.
                    result = callProcessCallback(curRequest, curRequest.url, result)
                }

                callExecutor.result = result
                callCallback(callExecutor)
                return result
            } catch (e: Throwable) {
                // The response may be null if doRequest itself threw; closeSafety is given it
                // either way.
                BoxUtils.closeSafety(call)

                callExecutor.msg = call?.toString() ?: ""
                callExecutor.e = e
                callExecutor.result = null
                callCallback(callExecutor)
            }
        }
        return null
    }

    /**
     * A bitmap already in memory under curCacheUrl is delivered synchronously on the calling
     * thread, marked as Memory, with 0 returned. In that case no task is scheduled and nothing is
     * registered.
     */
    fun loadBitmap(boxRequest: BitmapRequest): Int {
        val bitmapRequestParams = getBitmapRequestParams(boxRequest)

        loadBitmapFromMemCache(boxRequest, bitmapRequestParams)?.let {
            // hit in the memory cache, call back at once
            callCallback(boxRequest, ResultHolder().apply {
                from = ResultFrom.Memory
                result = it
            })
            return 0
        }

        return doExecute(boxRequest, LoadBitmapRunnable(bitmapRequestParams), "loadBitmap")
    }

    /**
     * Looks for a bitmap in memory (default key, then original-size key), then on disk under
     * defaultCacheUrl, then from the maker or the source. The cache lookups are skipped when
     * forceRule is Source or SourcePriority. Whatever is found is cached, optionally reduced to
     * its first frame, post-processed and delivered.
     */
    internal fun doLoadBitmap(requestId: Int, bitmapRequestParams: BitmapRequestParams): BitmapCall.Result? {
        val boxRequest = getBoxRequest(requestId) ?: return null
        val akRequest = callAsyncPreRequest(boxRequest)
        var cacheCell: CacheCell? = null
        val callExecutor = ResultHolder(requestId = requestId)

        callExecutor.msg = "error!"
        var localUrl: String? = null
        var isMemCache = false
        // force with source?
        if (akRequest.forceRule != ForceRule.Source
                && akRequest.forceRule != ForceRule.SourcePriority) {
            // memory cache is enabled
            if (akRequest.memCache) {
                // only the first cell found for the default or the original size is used
                for (key in arrayOf(bitmapRequestParams.defaultCacheUrl, bitmapRequestParams.originalCacheUrl)) {
                    val memCell = getLocalCache().getCacheCell(key) ?: continue
                    val memBitmap = memCell.bitmap
                    val memBytes = memCell.bytes
                    if (memBitmap != null) {
                        val parseScaleBitmap = BoxUtils.parseScaleBitmap(memBitmap,
                                bitmapRequestParams.maxWidth, bitmapRequestParams.maxHeight, akRequest)
                        cacheCell = CacheCell.createCell(parseScaleBitmap, memCell.tag)
                        if (memBitmap == parseScaleBitmap) {
                            // not scaled, so the cached entry can be shared
                            localUrl = key
                            isMemCache = true
                        }
                    } else if (memBytes != null) {
                        cacheCell = CacheCell.createCell(memBytes, memCell.tag)
                        isMemCache = key == bitmapRequestParams.defaultCacheUrl
                    }
                    break
                }
            }

            // Disk lookups always use defaultCacheUrl, with the requested bound applied while
            // decoding.
            if (cacheCell == null) {
                // then the disk cache
                cacheCell = getBitmapCellFromDiskCache(
                        bitmapRequestParams.defaultCacheUrl,
                        bitmapRequestParams.maxWidth,
                        bitmapRequestParams.maxHeight,
                        akRequest
                )

                if (cacheCell != null) {
                    callExecutor.from = ResultFrom.Disk
                }
            } else {
                callExecutor.from = ResultFrom.Memory
            }
        }

        var response: Response? = null
        try {
            // predictResult is null !
            if (cacheCell == null) {
                // For MAKE URLs the bitmap comes from maker(makerParam). Only a Bitmap result is
                // used: it is scaled and, when storeCache is set, saved as PNG under
                // defaultCacheUrl. Any other result leaves the cell null, which leads to the
                // failure callback.
                if (Scheme.MAKE.belongsTo(akRequest.url)) {
                    val maker = akRequest.maker
                    val makerParam = akRequest.makerParam
                    if (maker == null || makerParam == null) {
                        throw IOException("maker or makerParam can not be null")
                    }
                    val obj = maker(makerParam)
                    if (obj is Bitmap) {
                        val parseBitmap = BoxUtils.parseScaleBitmap(obj, bitmapRequestParams.maxWidth
                                , bitmapRequestParams.maxHeight, akRequest)
                        cacheCell = CacheCell.createCell(parseBitmap)
                        if (cacheCell != null && akRequest.storeCache) {
                            getLocalCache().saveLocalPng(bitmapRequestParams.defaultCacheUrl, parseBitmap)
                        }
                    }
                } else {
                    // default from netCache
                    response = doBitmapResponse(bitmapRequestParams.defaultCacheUrl, requestId)

                    // The response is fetched with defaultCacheUrl as the LocalCache key, and
                    // handleBitmapResponse decodes its body into a cell.
                    cacheCell = handleBitmapResponse(requestId, bitmapRequestParams, response, callExecutor)
                }
            }
            // fillPredictResult
            if (cacheCell != null) {
                val curRequest = getBoxRequest(requestId)
                if (curRequest != null) {
                    val cell: CacheCell = cacheCell
                    val bytes = cell.bytes
                    var tempPredictResult = if (bytes != null) {
                        if (!isMemCache && curRequest.memCache) {
                            getLocalCache()
                                    .putCacheCell(
                                            bitmapRequestParams.defaultCacheUrl,
                                            curRequest.busyTask.lifecycle?.activityHashCode
                                                    ?: 0,
                                            cell
                                    )
                            // isMemCache becomes true only when curCacheUrl equals
                            // defaultCacheUrl, because only then is the entry just stored the one
                            // the next put would write. This prevents a duplicate put.
                            isMemCache = bitmapRequestParams.curCacheUrl == bitmapRequestParams.defaultCacheUrl
                        }
                        // frame predictResult
                        if (!akRequest.acceptSequence) {
                            val parseBitmap = BoxUtils.createFirstFrameBitmapFromBytes(bytes,
                                    curRequest.maxWidth, curRequest.maxHeight, akRequest)
                            CacheCell.createCell(parseBitmap, cell.tag)
                        } else {
                            cell
                        }
                    } else {
                        cell
                    }

                    val bitmap = tempPredictResult.bitmap
                    if (bitmap != null) {
                        // AsyncProcess
                        val retBitmap = callProcessCallback(curRequest, curRequest.url, bitmap)
                        if (bitmap != retBitmap) {
                            tempPredictResult = CacheCell.createCell(retBitmap, cell.tag)
                        }
                    }
                    cacheCell = tempPredictResult
                }
            }

            // Bitmaps not taken from memory are stored under curCacheUrl. If the memory step found
            // an unscaled bitmap, mapToExistedId points curCacheUrl at that key instead.
            if (cacheCell != null) {
                val curRequest = getBoxRequest(requestId)
                if (curRequest != null) {
                    val tempPredictResult: CacheCell = cacheCell
                    if (tempPredictResult.bitmap != null && !isMemCache && curRequest.memCache) {
                        getLocalCache()
                                .putCacheCell(
                                        bitmapRequestParams.curCacheUrl,
                                        curRequest.busyTask.lifecycle?.activityHashCode
                                                ?: 0,
                                        tempPredictResult
                                )
                    }

                    localUrl?.also {
                        getLocalCache().mapToExistedId(bitmapRequestParams.curCacheUrl, it)
                    }

                    // With no bitmap and acceptSequence off there is nothing to deliver, so the
                    // result is null and the failure callback runs. Headers are only present when
                    // a response was fetched.
                    val result = if (tempPredictResult.bitmap == null && !curRequest.acceptSequence) {
                        null
                    } else {
                        BitmapCall.Result(curRequest.url,
                                response?.headers(),
                                callExecutor.from,
                                callExecutor.code,
                                tempPredictResult.bitmap, tempPredictResult.bytes, tempPredictResult.tag)
                    }
                    callExecutor.result = result
                    callCallback(curRequest, callExecutor)
                    return result
                }
                // the request has been canceled
                return null
            }

            // No cell could be produced from any source, so the failure callback gets msg "error!"
            // or the response text set by handleBitmapResponse.
            callCallback(callExecutor)
            return null
        } catch (error: Throwable) {
            BoxUtils.closeSafety(response)
            callExecutor.msg = response?.toString() ?: ""
            callExecutor.e = error
            callExecutor.result = null
            callCallback(callExecutor)
        }
        return null
    }

    /**
     * The body must be the BitmapResponseBody made by doBitmapResponse; otherwise an IOException
     * is thrown. When options were parsed in advance, which doBitmapResponse does only for native
     * requests, GIF and WebP give full bytes or a first frame, and other types are decoded to a
     * size derived from the options and EXIF. Without options, the stream is decoded as is and
     * then scaled. An unsuccessful response is closed and gives null.
     */
    @Throws(IOException::class)
    private fun handleBitmapResponse(requestId: Int,
                                     bitmapRequestParams: BitmapRequestParams,
                                     response: Response, callExecutor: ResultHolder): CacheCell? {
        val realResponseBody: BitmapResponseBody?

        val akRequest = getBoxRequest(requestId) ?: throw IOException("Canceled")
        var predictResult: CacheCell? = null
        callExecutor.code = response.code()
        callExecutor.msg = response.toString()
        if (response.isSuccessful) {
            realResponseBody = response.body() as? BitmapResponseBody ?: throw IOException("response body is null!")

            // decode bitmap
            realResponseBody.options?.also { options ->
                if (BoxUtils.isGif(options.outMimeType) || BoxUtils.isWebp(options.outMimeType)) {
                    predictResult = if (akRequest.acceptSequence) {
                        val gifBuffer = realResponseBody.bytes()
                        Util.closeQuietly(realResponseBody)

                        CacheCell.createCell(gifBuffer)
                    } else {
                        val firstFrameBitmap = BoxUtils.createFirstFrameBitmapFromStream(
                                realResponseBody.byteStream(),
                                bitmapRequestParams.maxWidth,
                                bitmapRequestParams.maxHeight,
                                akRequest
                        )
                        Util.closeQuietly(realResponseBody)

                        CacheCell.createCell(firstFrameBitmap)
                    }
                    // return@also leaves only this lambda. also still yields the non-null options,
                    // so the fallback run block below does not execute.
                    return@also
                }

                val desiredSize = BoxUtils.parseBitmapDesiredSize(options, realResponseBody.exifInfo,
                        bitmapRequestParams.maxWidth, bitmapRequestParams.maxHeight,
                        akRequest)
                val bitmap = BoxUtils.parseScaleAndRotateBitmap(realResponseBody.byteStream(), null, desiredSize, akRequest, options, realResponseBody.contentType()?.toString(), realResponseBody.exifInfo)
                Util.closeQuietly(realResponseBody)

                if (bitmap != null) {
                    predictResult = CacheCell.createCell(bitmap)
                }
            } ?: run {
                // no options parsed beforehand, decode the stream as it is
                val bitmap = BitmapFactory.decodeStream(realResponseBody.byteStream())
                Util.closeQuietly(realResponseBody)
                if (bitmap != null) {
                    predictResult = CacheCell.createCell(BoxUtils.parseScaleBitmap(bitmap,
                            bitmapRequestParams.maxWidth, bitmapRequestParams.maxHeight, akRequest))
                }
            }
        } else {
            BoxUtils.closeSafety(response)
        }
        return predictResult
    }

    /**
     * defaultCacheUrl is the URL, or a tag URL built from cacheL when cacheL is set. Example: URL
     * "u", maxWidth 200 and maxHeight 100 give a bound of 200x100 and curCacheUrl "u_200*100". If
     * either size is 0 (neither negative), the screen size becomes the bound and curCacheUrl is
     * "u". If either is negative, the bound is 0x0 and curCacheUrl is "u_originalSize".
     */
    private fun getBitmapRequestParams(request: BitmapRequest): BitmapRequestParams {
        val defaultCacheUrl = (if (TextUtils.isEmpty(request.cacheL))
            request.url else {
            "http://tag.cache.url/tag?tag_cache=${request.cacheL}"
        })

        val originalCacheUrl = "${defaultCacheUrl}_originalSize"
        var curCacheUrl = originalCacheUrl

        var maxWidth = 0
        var maxHeight = 0

        if (request.maxWidth >= 0 && request.maxHeight >= 0) {
            if (request.maxWidth != 0 && request.maxHeight != 0) {
                maxWidth = request.maxWidth
                maxHeight = request.maxHeight
                curCacheUrl = "${defaultCacheUrl}_${maxWidth}*$maxHeight"
            } else {
                // try default max size
                maxWidth = sImageDefaultMaxWidth
                maxHeight = sImageDefaultMaxHeight
                curCacheUrl = defaultCacheUrl
            }
        }

        return BitmapRequestParams(maxWidth, maxHeight, defaultCacheUrl, originalCacheUrl, curCacheUrl)
    }

    /**
     * Returns null when the source is forced, when memCache is off, or when LocalCache has not
     * been created yet, so this call on the caller's thread never creates it. Only bitmap cells
     * count as a hit; byte cells are handled by the task.
     */
    private fun loadBitmapFromMemCache(request: BitmapRequest, params: BitmapRequestParams): BitmapCall.Result? {
        if (request.forceRule == ForceRule.Source || request.forceRule == ForceRule.SourcePriority) {
            return null
        }

        if (!request.memCache) {
            return null
        }

        if (sLocalCache == null) {
            return null
        }

        getLocalCache().getCacheCell(params.curCacheUrl)
                ?.also { cell ->
                    cell.bitmap?.let { bitmap ->
                        return BitmapCall.Result(request.url,
                                null,
                                ResultFrom.Memory,
                                200,
                                bitmap, null, cell.tag)
                    }
                }

        return null
    }

    /**
     * The request is registered under its task id and the runnable is given that id before
     * Busy.execute, so the runnable can find the request as soon as it starts.
     */
    private fun doExecute(request: BoxRequest, runnable: BoxRunnable, tag: String, canRetry: Boolean = true): Int {
        val newBuilder = request.doBusyBuilder(canRetry)
        newBuilder.runnable(runnable)
        runnable.requestId = putBoxRequest(request)
        return Busy.execute((newBuilder.build()))
    }

    /**
     * Copies the request's busy task with its taskId fixed. For http and https requests that may
     * be retried and have no valid msgCode yet, it adds a per-host concurrency limit. The stage
     * listener is captured first and then re-installed as a lambda that forwards to it.
     */
    private fun BoxRequest.doBusyBuilder(canRetry: Boolean = true): BusyTask.Builder {
        val requestId = busyTask.taskId
        val stageListener = busyTask.stageListener

        taskId = requestId
        val newBuilder = busyTask.newBuilder()
                .taskId(requestId)

        if (canRetry && isNetRequest && !busyTask.msgCodeValid()) {
            limitRunningPerHost(url, newBuilder)
        }

        newBuilder.stageListener { stage ->
            stageListener?.invoke(stage)
        }

        return newBuilder
    }

    /**
     * storeCache false adds no-store, a Source rule adds no-cache, and a maxAgeSeconds of 0 or
     * more adds max-age. A Cache rule adds only-if-cached with an unlimited max-stale. An explicit
     * maxStaleSeconds of 0 or more is applied afterwards and replaces that max-stale. Example:
     * forceRule Cache with maxStaleSeconds 60 gives only-if-cached with max-stale 60. If no
     * directive was set, the rendered header is empty and null is returned.
     */
    private fun getCacheControl(request: BoxRequest): CacheControl? {
        val requestControl = CacheControl.Builder()
        if (request.storeCache == false) {
            requestControl.noStore()
        }
        if (request.forceRule == ForceRule.Source || request.forceRule == ForceRule.SourcePriority) {
            requestControl.noCache()
        }
        if (request.maxAgeSeconds >= 0) {
            requestControl.maxAge(request.maxAgeSeconds, TimeUnit.SECONDS)
        }
        if (request.forceRule == ForceRule.Cache || request.forceRule == ForceRule.CachePriority) {
            // only the cache, however stale
            requestControl.onlyIfCached().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS)
        }
        if (request.maxStaleSeconds >= 0) {
            requestControl.maxStale(request.maxStaleSeconds, TimeUnit.SECONDS)
        }

        val control = requestControl.build()
        return if (control.toString().isNotEmpty()) {
            control
        } else {
            null
        }
    }

    /**
     * Each parse consumes the cached stream, so it is reopened from LocalCache before each later
     * step: once after the bounds pass, again after MIME sniffing, and again after the EXIF read.
     * Every open passes imageCacheFreshSeconds. Returns null on a miss, when decoding gives no
     * bitmap, or on any throwable; the finally block closes whichever stream is still open.
     */
    internal fun getBitmapCellFromDiskCache(cacheKey: String, maxWidth: Int, maxHeight: Int, akRequest: BoxRequest): CacheCell? {
        var bufferInStream: InputStream? = null
        return try {
            bufferInStream = getLocalCache().getLocalCache(cacheKey, akRequest.imageCacheFreshSeconds)
            if (bufferInStream == null) return null
            // inJustDecodeBounds
            val options = BitmapFactory.Options()

            BoxUtils.parseBitmapOptions(bufferInStream, null, options)
            Util.closeQuietly(bufferInStream)
            // set cacheTag after we read the stream
            val cacheTag = getLocalCache().getLocalCacheTag(cacheKey, akRequest.imageCacheFreshSeconds)

            // recreate the inStream
            bufferInStream = getLocalCache().getLocalCache(cacheKey, akRequest.imageCacheFreshSeconds)
            // we need mime to check if it is a gif or webp
            if (options.outMimeType.isNullOrEmpty()) {
                // parse mime from stream
                val mime = BoxUtils.getMimeTypeFromStream(bufferInStream)
                if (mime != null) {
                    options.outMimeType = mime
                }
                Util.closeQuietly(bufferInStream)
                bufferInStream = getLocalCache().getLocalCache(cacheKey, akRequest.imageCacheFreshSeconds)
            }
            if (BoxUtils.isGif(options.outMimeType) || BoxUtils.isWebp(options.outMimeType)) {
                if (akRequest.acceptSequence) {
                    val source = Okio.buffer(Okio.source(bufferInStream!!))
                    val gifBuffer = source.readByteArray()
                    Util.closeQuietly(source)
                    CacheCell.createCell(gifBuffer, cacheTag)
                } else {
                    val firstFrameBitmap = BoxUtils.createFirstFrameBitmapFromStream(
                            bufferInStream!!, maxWidth, maxHeight, akRequest)
                    Util.closeQuietly(bufferInStream)
                    CacheCell.createCell(firstFrameBitmap, cacheTag)
                }
            } else {
                // EXIF is tried from the stream first and then from the cache file path. The
                // rotation found is passed both to the size calculation and to the decode.
                val info = if (akRequest.autoRotate && bufferInStream != null) {
                    val exif = BoxUtils.tryToGetExif(bufferInStream)
                            ?: getLocalCache().getLocalCachePath(cacheKey)?.let { BoxUtils.tryToGetExif(it) }

                    Util.closeQuietly(bufferInStream)
                    // recreate new buffer
                    bufferInStream = getLocalCache().getLocalCache(cacheKey, akRequest.imageCacheFreshSeconds)
                    exif?.let { BoxUtils.findRotateInfo(it) }
                } else {
                    null
                }
                val desiredSize = BoxUtils.parseBitmapDesiredSize(options, info, maxWidth, maxHeight, akRequest)

                val bitmap = BoxUtils.parseScaleAndRotateBitmap(
                        bufferInStream,
                        null,
                        desiredSize,
                        akRequest,
                        options,
                        null,
                        info
                )
                Util.closeQuietly(bufferInStream)
                if (bitmap == null) return null
                CacheCell.createCell(bitmap, cacheTag)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } finally {
            BoxUtils.closeSafety(bufferInStream)
        }
    }

    /**
     * Fetches with no-cache and no-store, so OkHttp's HTTP cache is bypassed for images; disk
     * caching goes through the LocalCache editor instead. For native requests, options, MIME type
     * and EXIF are parsed in advance, re-running doNativeRequest whenever a read consumes the
     * stream. File URLs read EXIF from the path. A request canceled after the fetch throws a
     * NullPointerException, which doLoadBitmap's catch reports.
     */
    @Throws(IOException::class)
    private fun doBitmapResponse(cacheKey: String, requestId: Int): Response {
        var imageCall = doRequest(getBoxRequest(requestId) ?: throw IOException("Canceled"),
                CacheControl.Builder().noCache().noStore().build())

        val bitmapCallExecutor = getBoxRequest(requestId) ?: kotlin.run {
            BoxUtils.closeSafety(imageCall)
            throw NullPointerException()
        }
        var exifInfo: ExifInfo? = null
        var options: BitmapFactory.Options? = null
        var body: ResponseBody
        var editor: DiskLruCache.Editor? = null

        if (imageCall.isSuccessful) {
            body = imageCall.body() ?: throw IOException("response body is null!")
            // parse options
            if (bitmapCallExecutor.isNativeRequest) {
                options = BitmapFactory.Options()
                BoxUtils.parseBitmapOptions(body.byteStream(), null, options)
                BoxUtils.closeSafety(imageCall)
                // do again
                imageCall = doNativeRequest(bitmapCallExecutor)
                body = imageCall.body() ?: throw IOException("response body is null!")
                // parse mime from stream
                if (options.outMimeType.isNullOrEmpty()) {
                    val mime = BoxUtils.getMimeTypeFromStream(body.byteStream())
                    if (mime != null) {
                        options.outMimeType = mime
                    }

                    BoxUtils.closeSafety(imageCall)
                    // do again
                    imageCall = doNativeRequest(bitmapCallExecutor)
                    body = imageCall.body() ?: throw IOException("response body is null!")
                }

                // If neither bounds parsing nor sniffing found a MIME type, the native response's
                // content type is used when it has one.
                if (options.outMimeType.isNullOrEmpty() && body.contentType() != null) {
                    options.outMimeType = body.contentType().toString()
                }

                val exif = if (Scheme.FILE.belongsTo(bitmapCallExecutor.url)) {
                    BoxUtils.tryToGetExif(Scheme.FILE.crop(bitmapCallExecutor.url))
                } else {
                    // reading the exif consumes the stream, so request again
                    val streamExif = BoxUtils.tryToGetExif(body.byteStream())
                    BoxUtils.closeSafety(imageCall)
                    // do again
                    imageCall = doNativeRequest(bitmapCallExecutor)
                    body = imageCall.body() ?: throw IOException("response body is null!")
                    streamExif
                }
                exifInfo = exif?.let { BoxUtils.findRotateInfo(it) }
            }
        }

        if (imageCall.isSuccessful) {
            body = imageCall.body() ?: throw IOException("response body is null!")

            // A LocalCache editor is only opened when the request stores to cache.
            // BitmapResponseBody gets it along with the parsed options and EXIF.
            if (bitmapCallExecutor.storeCache) {
                editor = getLocalCache().getEditor(cacheKey, bitmapCallExecutor.imageCacheFreshSeconds)
            }
            val realResponseBody = BitmapResponseBody(body, editor).also {
                it.options = options
                it.exifInfo = exifInfo
            }

            imageCall = imageCall.newBuilder().body(realResponseBody).build()

        }

        return imageCall
    }

    /**
     * Delivers only if the request is still registered, which is how canceled requests are kept
     * silent.
     */
    private fun callCallback(executor: ResultHolder) {
        getBoxRequest(executor.requestId)?.let { akRequest -> callCallback(akRequest, executor) }
    }

    /**
     * A null result goes to failedCall. For a BitmapsRequest the reported URL is its urls list as
     * a string, and nothing is delivered if that list is null or empty. A success first calls
     * resultInfo for requests that are not BitmapsRequest, then successCall.
     */
    private fun callCallback(akRequest: BoxRequest, executor: ResultHolder) {
        val result = executor.result
        if (result == null) {
            val failedCall = akRequest.failedCall
            if (failedCall != null) {
                val url = if (akRequest is BitmapsRequest) {
                    (akRequest.urls?.let {
                        if (it.isEmpty()) return
                        it.toString()
                    } ?: return)
                } else {
                    akRequest.url
                }
                failedCall.callResult(FailedCall.Result(url, executor.headers, executor.from, executor.code, executor.e, executor.msg))
            }
        } else {
            if (akRequest is BitmapsRequest) {
                if (akRequest.urls.isNullOrEmpty()) return
            } else {
                akRequest.resultInfo?.invoke(akRequest.url, result.from, result.headers)
            }

            akRequest.successCall?.call(result)
        }
    }

    /**
     * On the main thread, input is returned unchanged. Otherwise BitmapCall and BitmapsCall get
     * Bitmap inputs, and ZipBitmapsCall gets a map of bitmaps, through their asyncProcess. A null
     * from asyncProcess, or no asyncProcess, keeps the input.
     */
    private fun <T> callProcessCallback(akRequest: BoxRequest, url: String, input: T): T {
        if (Busy.isMainThread) {
            return input
        }

        akRequest.successCall?.let {
            if (it is BitmapCall) {
                if (input is Bitmap) {
                    return it.asyncProcess?.invoke(url, input) as T? ?: input
                }
            } else if (it is BitmapsCall) {
                if (input is Bitmap) {
                    return it.asyncProcess?.invoke(url, input) as T? ?: input
                }
            } else if (it is ZipBitmapsCall) {
                if (input is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val map = input as HashMap<String, Bitmap>
                    return it.asyncProcess?.invoke(url, map) as T? ?: input
                }
            }
        }
        return input
    }

    /**
     * preRequest may return a replacement request. The replacement takes the original taskId and
     * overwrites the registry entry, so later lookups and cancelRequest use it. A null result, or
     * the same request, keeps the original.
     */
    private fun callAsyncPreRequest(request: BoxRequest): BoxRequest {
        var finalRequest = request

        request.preRequest?.let { preFun ->
            preFun(request)?.let {
                if (it != request) {
                    // the new request keeps the original taskId
                    it.taskId = request.taskId
                    putBoxRequest(it)
                    finalRequest = it
                }
            } ?: return@let
        }

        return finalRequest
    }

    /**
     * Picks the result type from the successCall type. JsonCall gives a JSONObject, or a gson
     * model of getModelType; a null model sets msg and returns null, which leads to the failure
     * callback. StreamCall gets the open byte stream and ResponseCall the whole Response, so
     * neither body is closed here. An unknown call type drains or closes the body and gets a
     * placeholder StringCall result. A missing body gives null.
     */
    @Throws(IOException::class, JSONException::class)
    private fun processResult(akRequest: BoxRequest, call: Response, consumeStream: Boolean, callBack: ResultHolder): ResultBase? {
        val responseBody = call.body()

        return responseBody?.let { body ->
            val successCall = akRequest.successCall
            if (successCall is JsonCall) {
                val json = body.string()
                val modelType = successCall.getModelType()
                val model = if (modelType == JSONObject::class.java) {
                    JsonCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, JSONObject(json))
                } else {
                    val `object` = successCall.gson.fromJson<Any>(json, modelType)
                    `object`?.let {
                        JsonCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, `object`)
                    }
                            ?: let {
                                callBack.msg = "To json Error!content=$json"
                                return null
                            }
                }

                model
            } else if (successCall is StreamCall) {
                body.byteStream()?.let {
                    StreamCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, it)
                }
            } else if (successCall is StringCall) {
                body.string()?.let {
                    StringCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, it)
                }
            } else if (successCall is BytesCall) {
                body.bytes()?.let {
                    BytesCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, it)
                }
            } else if (successCall is ResponseCall) {
                ResponseCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, call)
            } else {
                // Draining to EmptySink reads the body to its end, which lets OkHttp finish
                // writing its cache entry. Otherwise the body is simply closed.
                if (consumeStream) {
                    body.source().readAll(EmptySink())
                } else {
                    body.close()
                }
                StringCall.Result(akRequest.url, callBack.headers, callBack.from, callBack.code, "SuccessCall can not found!")
            }
        }
    }

    /**
     * An unparsable URL or one without a host leaves the builder unchanged. Otherwise every task
     * for the same host shares msgCode host.hashCode(), and its concurrency is limited to the
     * dispatcher's maxRequestsPerHost, which is 5 by OkHttp's default.
     */
    private fun limitRunningPerHost(url: String, builder: BusyTask.Builder): BusyTask.Builder {
        try {
            HttpUrl.parse(url)
        } catch (e: Exception) {
            null
        }?.let {
            val host = it.host() ?: return builder
            builder.msgCode(host.hashCode())
                    .msgConcurrent(getHttpClient().dispatcher().maxRequestsPerHost)
        }
        return builder
    }

    fun storeJpegToCache(url: String, bitmap: Bitmap, maps: ByteArray?) {
        storeBitmapToCache(url, bitmap, Bitmap.CompressFormat.JPEG, maps, null)
    }

    /**
     * An empty URL throws at once on the calling thread. The write itself runs as a Busy task,
     * either a copy of the given task or a new HEAVY one.
     */
    fun storeBitmapToCache(url: String, bitmap: Bitmap?, formatType: Bitmap.CompressFormat?, map: ByteArray?,
                           task: BusyTask? = null, defaultQuality: Int = -1) {
        if (TextUtils.isEmpty(url)) {
            throw NullPointerException("url is empty.")
        }
        val builder = task?.newBuilder() ?: BusyTask.Builder().taskType(BusyTask.TaskType.HEAVY)
        Busy.execute(builder.runnable(StoreBitmapToCacheRunnable(url, bitmap, formatType, map, defaultQuality)).build())
    }

    fun isLocalBitmapExist(url: String): Boolean {
        return getLocalCache().isLocalExist(url)
    }

    /**
     * Does nothing if LocalCache was never created, so destroying an activity never creates it.
     */
    fun recycle(activityHashCode: Int) {
        if (sLocalCache != null) {
            getLocalCache().releaseCache(activityHashCode)
        }
    }

    /**
     * Adds the local_url prefix only once: "a" gets the prefix, while an already prefixed id is
     * returned as it is.
     */
    fun createLocalUrl(saveId: String): String {
        return if (saveId.startsWith(LOCAL_URL_PREFIX)) {
            saveId
        } else {
            LOCAL_URL_PREFIX + saveId
        }
    }

    /**
     * Redirects cache lookups, stores and removals for requests whose BoxRequest tag has a
     * non-empty cacheL to a tag URL built from that value. Requests with different URLs but the
     * same cacheL therefore share one entry. Requests without such a tag pass straight through,
     * and the statistics calls are forwarded unchanged.
     */
    private class ProxyInternalCache(private val original: InternalCache) : InternalCache {
        override fun get(request: Request): Response? {
            val tagRequest = (request.tag() as? BoxRequest)?.takeIf {
                !it.cacheL.isNullOrEmpty()
            }
            if (tagRequest != null) {
                // The cached response is rebuilt with the caller's own request, so it carries the
                // real URL and not the tag URL.
                return original.get(request.newBuilder().url("http://tag.cache.url/tag?tag_cache=${tagRequest.cacheL}").build())
                        ?.newBuilder()
                        ?.request(request)
                        ?.build()
            }
            return original.get(request)
        }

        override fun put(response: Response): CacheRequest? {
            val tagRequest = (response.request()?.tag() as? BoxRequest)?.takeIf {
                !it.cacheL.isNullOrEmpty()
            }
            if (tagRequest != null) {
                return original.put(response.newBuilder()
                        .request(response.request().newBuilder().url("http://tag.cache.url/tag?tag_cache=${tagRequest.cacheL}").build())
                        .build())
            }
            return original.put(response)
        }

        override fun remove(request: Request) {
            val tagRequest = (request.tag() as? BoxRequest)?.takeIf {
                !it.cacheL.isNullOrEmpty()
            }
            if (tagRequest != null) {
                original.remove(request.newBuilder().url("http://tag.cache.url/tag?tag_cache=${tagRequest.cacheL}").build())
                return
            }
            original.remove(request)
        }

        override fun update(cached: Response, network: Response) {
            val tagRequest = (cached.request()?.tag() as? BoxRequest)?.takeIf {
                // Both responses are rewritten only when the network response has a request;
                // otherwise the original keys are used.
                network.request() != null && !it.cacheL.isNullOrEmpty()
            }
            if (tagRequest != null) {
                val newUrl = "http://tag.cache.url/tag?tag_cache=${tagRequest.cacheL}"
                original.update(cached.newBuilder().request(cached.request()!!.newBuilder().url(newUrl).build()).build(),
                        network.newBuilder().request(network.request()!!.newBuilder().url(newUrl).build()).build())
                return
            }

            original.update(cached, network)

        }

        override fun trackConditionalCacheHit() {
            original.trackConditionalCacheHit()
        }

        override fun trackResponse(cacheStrategy: CacheStrategy) {
            original.trackResponse(cacheStrategy)
        }
    }

    /**
     * maxWidth and maxHeight are the decode bound, where 0x0 means no bound. defaultCacheUrl is
     * the base key, originalCacheUrl the unscaled key, and curCacheUrl the key for this bound. All
     * are built by getBitmapRequestParams.
     */
    internal data class BitmapRequestParams(
            val maxWidth: Int,
            val maxHeight: Int,
            val defaultCacheUrl: String,
            val originalCacheUrl: String,
            val curCacheUrl: String
    )

    /**
     * Mutable record of one attempt, filled in step by step and read by callCallback. code stays
     * -1 until a response arrives, and from stays Source unless a cache layer answers.
     */
    internal data class ResultHolder(
            val requestId: Int = 0,
            var from: ResultFrom = ResultFrom.Source,
            var headers: Headers? = null,
            var result: ResultBase? = null,
            var code: Int = -1,
            var e: Throwable? = null,
            var msg: String = ""
    )

    /**
     * requestId uses a notNull delegate, so reading it before doExecute assigns it throws
     * IllegalStateException.
     */
    internal abstract class BoxRunnable : Runnable {
        internal var requestId by Delegates.notNull<Int>()
    }
}
