package com.sysatro.vinci

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.sysatro.box.Box
import com.sysatro.box.BitmapRequest
import com.sysatro.box.maker
import com.sysatro.busy.BusyTask
import com.sysatro.call.BitmapCall
import com.sysatro.call.FailedCall
import com.sysatro.call.mainThread
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.lifecycle.LifecycleRegistry
import java.io.File
import java.util.WeakHashMap

/**
 * Loads images into views through Box: from a url, a file, a maker function, or the result of a
 * chain. The view shows the pre drawable until the load ends, then the image (or the error
 * drawable); a view that was given another load since takes no late result.
 */
object Vinci {

    /** The key each view is bound to now. */
    private val bound = WeakHashMap<View, String?>()

    fun load(url: String?): BitmapVinci = BitmapVinci(url, null)

    fun <F : File?> load(file: F): BitmapVinci = BitmapVinci(file?.let { "file://" + it.absolutePath }, null)

    fun load(url: String, maker: (String) -> Bitmap?): BitmapVinci = BitmapVinci(url, maker)

    fun <T> load(key: String, chain: Chain<String, T>): ChainVinci<T> = ChainVinci(key, chain)

    private fun bind(view: View, key: String?) = synchronized(bound) { bound[view] = key }

    private fun isBound(view: View, key: String?) = synchronized(bound) { bound[view] == key }

    /** The life of the view's activity; a load is dropped once it is destroyed. */
    private fun lifecycleOf(view: View): Lifecycle =
        Lifecycle().with(view.context).also { if (it.activityHashCode != 0) LifecycleRegistry.register(it) }

    class BitmapVinci internal constructor(private val url: String?, private val maker: ((String) -> Bitmap?)?) :
        VinciRequest<BitmapVinci>(BusyTask.Builder()) {

        private var store = false
        private var finishCall: ((String?, Boolean, Bitmap?) -> Unit)? = null
        private var drawableDelegate: ((Bitmap) -> Drawable)? = null

        /** The image is kept in the disk cache. */
        fun store(): BitmapVinci = apply { store = true }

        fun finishCall(call: (String?, Boolean, Bitmap?) -> Unit): BitmapVinci = apply { finishCall = call }

        fun drawableDelegate(delegate: (Bitmap) -> Drawable): BitmapVinci = apply { drawableDelegate = delegate }

        fun into(view: ImageView?) {
            view ?: return
            val res = view.resources
            bind(view, url)
            view.setImageDrawable(getPreDrawable(res))
            if (url.isNullOrEmpty()) {
                finishCall?.invoke(url, false, null)
                return
            }
            val life = if (viewLifecycle) lifecycleOf(view) else null
            lifecycle = life
            val request = BitmapRequest.BitmapBuilder()
            if (maker != null) request.maker(url, maker) else request.url = url
            request.storeCache = store
            request.busyTask = BusyTask.Builder().lifecycle(life).build()
            request.successCall = mainThread(BitmapCall { result ->
                val bitmap = result.bitmap
                if (!isBound(view, url)) return@BitmapCall
                if (bitmap != null) {
                    view.setImageDrawable(drawableDelegate?.invoke(bitmap) ?: BitmapDrawable(res, bitmap))
                } else {
                    getErrDrawable(res)?.let { view.setImageDrawable(it) }
                }
                finishCall?.invoke(url, bitmap != null, bitmap)
            })
            request.failedCall = mainThread(FailedCall {
                if (!isBound(view, url)) return@FailedCall
                getErrDrawable(res)?.let { view.setImageDrawable(it) }
                finishCall?.invoke(url, false, null)
            })
            Box.loadBitmap(request)
        }
    }

    class ChainVinci<T> internal constructor(private val key: String, private val chain: Chain<String, T>) :
        VinciRequest<ChainVinci<T>>(BusyTask.Builder()) {

        private var previous: ((String, View) -> Unit)? = null
        private var success: ((T, View) -> Unit)? = null

        /** Called on into(), before the chain runs. */
        fun previous(call: (String, View) -> Unit): ChainVinci<T> = apply { previous = call }

        /** Called on the main thread with the chain's result. */
        fun success(call: (T, View) -> Unit): ChainVinci<T> = apply { success = call }

        fun into(view: View?) {
            view ?: return
            bind(view, key)
            previous?.invoke(key, view)
            val life = if (viewLifecycle) lifecycleOf(view) else null
            lifecycle = life
            chain.map { result ->
                if (isBound(view, key)) success?.invoke(result, view)
            }.onMain().apply { life?.let { onLifecycle(it) } }.param(key)
        }
    }
}
