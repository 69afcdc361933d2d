/*
 * Callbacks for Box requests. Each success callback wraps a lambda for one result type, all
 * results extend ResultBase, and FailedCall carries the error and message. BaseCall.deliver picks
 * the thread: inline, or posted to the main thread when mainThread set onMain and the caller is
 * elsewhere. Some bitmap callbacks add asyncProcess hooks, and JsonCall keeps the model type for
 * parsing.
 */
package com.sysatro.call

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sysatro.box.BoxRequest.ResultFrom
import com.sysatro.busy.Busy
import okhttp3.Headers
import okhttp3.Response
import java.io.InputStream
import java.lang.reflect.Type

/** A callback of a Box request; after mainThread(call) it runs on the main thread. */
abstract class BaseCall {
    /**
     * Volatile, so a value set on one thread is seen by the thread that later delivers.
     */
    @Volatile
    internal var onMain = false

    internal fun deliver(block: () -> Unit) {
        if (onMain && !Busy.isMainThread) Busy.postUi(Runnable { block() }) else block()
    }
}

/** The callback of a successful request, taking results of type R. */
abstract class SuccessCall<R : ResultBase>(private val block: (R) -> Unit) : BaseCall() {
    fun call(result: ResultBase) {
        // The cast is unchecked because R is erased. A result of the wrong type fails only when
        // block runs, on the delivery thread.
        @Suppress("UNCHECKED_CAST")
        deliver { block(result as R) }
    }
}

class BitmapCall(block: (Result) -> Unit) : SuccessCall<BitmapCall.Result>(block) {
    /** Runs on the worker thread before the callback and may replace the bitmap. */
    var asyncProcess: ((String, Bitmap) -> Bitmap?)? = null

    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int,
                 val bitmap: Bitmap?, val bytes: ByteArray?, val tags: Any?) : ResultBase(url, headers, from, code)
}

/**
 * Takes one BitmapCall.Result per image, reusing that result type.
 */
class BitmapsCall(block: (BitmapCall.Result) -> Unit) : SuccessCall<BitmapCall.Result>(block) {
    var asyncProcess: ((String, Bitmap) -> Bitmap?)? = null
}

/**
 * asyncProcess receives the whole url-to-bitmap map at once, while the callback gets only a
 * ResultBase.
 */
class ZipBitmapsCall(block: (ResultBase) -> Unit) : SuccessCall<ResultBase>(block) {
    var asyncProcess: ((String, HashMap<String, Bitmap>) -> HashMap<String, Bitmap>?)? = null
}

class StringCall(block: (Result) -> Unit) : SuccessCall<StringCall.Result>(block) {
    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int, val content: String) :
        ResultBase(url, headers, from, code)
}

class StreamCall(block: (Result) -> Unit) : SuccessCall<StreamCall.Result>(block) {
    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int, val stream: InputStream) :
        ResultBase(url, headers, from, code)
}

class BytesCall(block: (Result) -> Unit) : SuccessCall<BytesCall.Result>(block) {
    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int, val bytes: ByteArray) :
        ResultBase(url, headers, from, code)
}

class ResponseCall(block: (Result) -> Unit) : SuccessCall<ResponseCall.Result>(block) {
    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int, val response: Response) :
        ResultBase(url, headers, from, code)
}

/** Parses the body as JSON into the model type (a JSONObject, or with Gson). */
class JsonCall(private val modelType: Type, block: (Result<Any?>) -> Unit) : SuccessCall<JsonCall.Result<Any?>>(block) {

    /**
     * Each JsonCall creates its own Gson.
     */
    val gson = Gson()

    fun getModelType(): Type = modelType

    class Result<T>(url: String, headers: Headers?, from: ResultFrom, code: Int, val json: T) :
        ResultBase(url, headers, from, code)

    companion object {
        /**
         * The reified invoke captures the full generic type through an anonymous TypeToken, so
         * JsonCall<List<Item>> { } keeps List<Item> for parsing. The block is cast, unchecked, to
         * the Any? form.
         */
        @Suppress("UNCHECKED_CAST")
        inline operator fun <reified T> invoke(noinline block: (Result<T>) -> Unit): JsonCall =
            JsonCall(object : TypeToken<T>() {}.type, block as (Result<Any?>) -> Unit)
    }
}

class FailedCall(private val block: (Result) -> Unit) : BaseCall() {
    /**
     * Uses the same thread rule as the success callbacks.
     */
    fun callResult(result: Result) {
        deliver { block(result) }
    }

    class Result(url: String, headers: Headers?, from: ResultFrom, code: Int, val e: Throwable?, val msg: String) :
        ResultBase(url, headers, from, code)
}
