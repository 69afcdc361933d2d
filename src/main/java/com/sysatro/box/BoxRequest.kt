package com.sysatro.box

import android.net.Uri
import com.sysatro.busy.BusyTask
import com.sysatro.call.FailedCall
import com.sysatro.call.SuccessCall
import okhttp3.Call
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.RequestBody
import java.io.File
import java.net.Proxy
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/** A request to Box: what to load, how, how to cache it and whom to call back. */
open class BoxRequest {

    enum class Scheme(private val prefix: String) {
        HTTP("http://"), HTTPS("https://"), FILE("file://"), CONTENT("content://"),
        ASSETS("assets://"), RES("res://"), MAKE("make://"), UNKNOWN("");

        /**
         * Puts [path] under this scheme. A url of another scheme is carried in the path of a
         * local http(s) url, since OkHttp takes only those.
         */
        fun wrap(path: String): String = when {
            this == UNKNOWN || belongsTo(path) -> path
            (this == HTTP || this == HTTPS) && ofUri(path) != UNKNOWN -> prefix + "box.local/" + Uri.encode(path)
            else -> prefix + path
        }

        fun crop(url: String): String = if (belongsTo(url)) url.substring(prefix.length) else url

        fun belongsTo(url: String?): Boolean = url != null && this != UNKNOWN && url.startsWith(prefix, true)

        companion object {
            fun ofUri(url: String?): Scheme = values().firstOrNull { it.belongsTo(url) } ?: UNKNOWN
        }
    }

    enum class ForceRule { Source, SourcePriority, Cache, CachePriority }

    enum class HttpMethod { GET, POST, PUT, DELETE, PATCH, HEAD }

    enum class ResultFrom { Source, Disk, Memory }

    var url: String = ""
    var method: HttpMethod = HttpMethod.GET
    var headerParams: Headers = Headers.of()
    var postContentData: MutableList<RequestBody> = mutableListOf()
    var postFileList: List<File>? = null
    var postFormData: Map<String, String>? = null
    var postMultipartData: Map<String, Any>? = null
    var readTimeout: Int = 0
    var writeTimeout: Int = 0
    var connectTimeout: Int = 0
    var proxy: Proxy? = null
    var sslSocketFactory: SSLSocketFactory? = null
    var trustManager: X509TrustManager? = null
    var hostnameVerifier: HostnameVerifier? = null
    var cookieCache: Boolean = false
    var dns: Dns? = null
    var call: Call? = null
    val childRequest: MutableList<BoxRequest> = mutableListOf()
    var taskId: Int = 0
    var busyTask: BusyTask = BusyTask.Builder().build()
    var successCall: SuccessCall<*>? = null
    var failedCall: FailedCall? = null
    var resultInfo: ((String, ResultFrom, Headers?) -> Unit)? = null
    var preRequest: ((BoxRequest) -> BoxRequest?)? = null
    var storeCache: Boolean = true
    var memCache: Boolean = true
    var forceRule: ForceRule? = null
    var maxAgeSeconds: Int = -1
    var maxStaleSeconds: Int = -1
    var cacheL: String? = null
    var maker: ((String) -> Any?)? = null
    var makerParam: String? = null
    var maxWidth: Int = 0
    var maxHeight: Int = 0
    var acceptSequence: Boolean = false
    var autoRotate: Boolean = true
    var imageCacheFreshSeconds: Long = -1

    companion object {
        const val CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts/contacts"
    }
}

/** A GET (or other method) whose body goes to its success call. */
open class GetRequest : BoxRequest() {
    class GetBuilder {
        private val request = GetRequest()

        fun setUrl(url: String) = apply { request.url = url }
        fun setSuccessCall(call: SuccessCall<*>?) = apply { request.successCall = call }
        fun setFailedCall(call: FailedCall?) = apply { request.failedCall = call }
        fun build(): GetRequest = request
    }
}

/** A bitmap load; the builder is the request itself. */
open class BitmapRequest : BoxRequest() {
    init {
        storeCache = false
    }

    class BitmapBuilder : BitmapRequest()
}

/** Several bitmaps at once. */
open class BitmapsRequest : BoxRequest() {
    var urls: List<String>? = null
}

/** The bitmap is made by [maker] from [url] instead of being loaded. */
fun BitmapRequest.BitmapBuilder.maker(url: String, maker: (String) -> android.graphics.Bitmap?) {
    this.url = BoxRequest.Scheme.MAKE.wrap(url)
    this.maker = maker
    this.makerParam = url
}
