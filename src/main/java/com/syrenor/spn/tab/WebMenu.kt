/*
 * Builds the long-press popup for links in a WebViewTab and carries out the chosen action. Most
 * actions take two steps: the select listener calls setMessage, which asks the WebView for the
 * focused node's href through mUiHandler as message 102 with the action code in arg1, and
 * handleMessage then opens, copies or select-copies the returned URL. Some branches act directly:
 * jumping to video detail, saving the page, or downloading an image. For images, downloadImage
 * asks the WebView extension for the bytes and registers ImageDownloadListener with a shared
 * file-name holder, and saveImageData writes bytes to disk and then updates the media store on the
 * main thread.
 */
package com.syrenor.spn.tab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.Global
import com.syrenor.spn.JumpVideoDetailAcitity
import com.syrenor.spn.R
import com.syrenor.spn.SystemUtils
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.download.ui.utils.SaveWebPageUtil
import com.syrenor.spn.share.MediaStoreHandler
import com.syrenor.spn.ui.CustomPopupDialog
import com.syrenor.spn.ui.OnPopItemSelectListener
import com.syrenor.spn.ui.ToastUtil
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebViewExtension

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.BufferedSink
import okio.Okio

import java.io.File

import org.schabi.newpipe.manager.UrlParseUtil
import org.schabi.newpipe.manager.YtbPageUrlUtil

object WebMenu : Handler.Callback {
    /**
     * Handler(Callback) binds to the Looper of the thread that first initializes WebMenu, so that
     * thread needs a Looper; replies to setMessage run handleMessage there.
     */
    private val mUiHandler = Handler(this)

    fun showMenu(context: Context, tab: WebViewTab, x: Int, y: Int, resultExt: WebViewExtension.HitTestResultExt) {
        val i = resultExt.type
        val extra = resultExt.extra
        // The popup is 200dp wide, converted to pixels for the current screen density.
        val dialog = CustomPopupDialog(context, DensityUtil.dip2px(context, 200f))
        // Hit types 7 and 8: link and image link
        if (i == 7 || i == 8) {
            // The second argument is the index handed back to onPopItemSelected, so it must match
            // a branch in createSelectListener; choosing copy link delivers 4, which becomes
            // setMessage(view, 4) and then SystemUtils.copy.
            dialog.addPopItem(R.string.contextmenu_openlink_newwindow, 1)
            dialog.addPopItem(R.string.contextmenu_select_dot, 3)
            dialog.addPopItem(R.string.contextmenu_copylink, 4)
        }
        dialog.setOnItemSelectListener(createSelectListener(resultExt, tab))
        dialog.showPopupWindow(x, y)
    }

    private fun createSelectListener(resultExt: WebViewExtension.HitTestResultExt, tab: WebViewTab): OnPopItemSelectListener {
        return object : OnPopItemSelectListener {
            override fun onPopItemSelected(index: Int, item: Any?) {
                when (index) {
                    1 -> {
                        val activity = Global.getTopActivity()
                        if (activity != null) {
                            // When a top activity exists and isYoutuCanDownUrl gives a non-empty
                            // result for the anchor, the "v" parameter is passed to the detail
                            // screen and the early return skips opening a new window.
                            if (resultExt != null && !TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(resultExt.focusAnchorUrl))) {
                                JumpVideoDetailAcitity.jump(UrlParseUtil.urlSplit(resultExt.focusAnchorUrl, "v"), "browser", Global.getTopActivity())
                                return
                            }
                        }
                        setMessage(tab.curNodeWebView, 1)
                    }

                    2 -> {
                        run {
                            // URLs accepted by isYoutuCanDownUrl show a toast here instead of
                            // being loaded.
                            if (resultExt != null && !TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(resultExt.getFocusAnchorUrl()))) {
                                ToastUtil.show(Global.getAppContext(), R.string.not_creat)
                            } else {
                                setMessage(tab.curNodeWebView, 2)
                            }
                        }
                    }

                    3 -> {
                        run { setMessage(tab.curNodeWebView, 3) }
                    }

                    4 -> {
                        run { setMessage(tab.curNodeWebView, 4) }
                    }

                    5 -> {
                        run {
                            SaveWebPageUtil.onSavePage(Global.getAppContext(), tab)
                        }
                    }

                    0 -> {
                        run {
                            val activity = Global.getTopActivity()
                            // The permission request runs only when a top activity exists; with no
                            // activity the download starts straight away.
                            if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                MediaStoreHandler.requestExternalStorage(activity) { granted ->
                                    run {
                                        downloadImage(resultExt.getExtra(), tab)
                                    }
                                }
                            } else {
                                downloadImage(resultExt.getExtra(), tab)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 发送focus message, 回调获取url
     */
    internal fun setMessage(view: WebView?, arg: Int) {
        if (view != null) {
            // The map travels as the message obj; handleMessage reads url, title and src from the
            // reply's data bundle and the action code from arg1.
            val map = HashMap<String, Any>()
            map["webview"] = view
            view.requestFocusNodeHref(mUiHandler.obtainMessage(102, arg, 0, map as Map<*, *>))
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            102 -> {
                var url = msg.data.get("url") as? String
                val title = msg.data.get("title") as? String
                val src = msg.data.get("src") as? String
                // A missing or void link falls back to src, so an image link with an empty href
                // still yields its image URL.
                if (url.isNullOrEmpty() || UrlUtils.isVoidLink(url)) {
                    url = src
                }
                // With neither url nor src the message is consumed and no action runs.
                if (url.isNullOrEmpty()) return true
                when (msg.arg1) {
                    1 -> // open in new window
                        TabController.loadUrl(url, true)

                    2 -> TabController.loadUrl(url, true, true)

                    3 -> // select and copy
                        TabController.getCurNodeWebView()?.getWebViewExtension()?.selectCopy()
                    4 -> // copy
                        SystemUtils.copy(Global.getAppContext(), url)
                }
            }

            else -> throw RuntimeException("Should not post any other messages to this handler ")
        }
        return true
    }

    /**
     * 保存图片
     */
    internal fun downloadImage(url: String, tab: WebViewTab) {
        // A Ref holder lets ImageDownloadListener share the file name with later code.
        val file_name = Ref.ObjectRef<String>()
        var name = CommonUtil.guessFileName(url)
        // Keeps the last 30 characters so the extension survives; a 45-character name keeps
        // characters 15 to 44.
        if (name.length > 30) name = name.substring(name.length - 30, name.length)
        file_name.element = name
        val sdStatus = Environment.getExternalStorageState()
        // 检测sd是否可用
        if (sdStatus != Environment.MEDIA_MOUNTED) {
            ToastUtil.show(Global.getAppContext(), R.string.contextmenu_check_sd_card)
            return
        }
        val webView = tab.curNodeWebView
        val webViewExtension = webView?.webViewExtension
        // With no web view or extension, no request is made and no message is shown; a curNode
        // that isn't a WebNode gets no listener.
        if (webViewExtension != null) {
            webViewExtension.asyncGetImageDataForUrl(url)
            (tab.curNode as? WebNode)?.webViewExtensionClient?.setAsyncQueryImagesListener(ImageDownloadListener(tab, file_name))
        }
    }

    /**
     * The bytes are written on the caller's dispatcher; only the media-store update and toast move
     * to Main.
     */
    internal suspend fun saveImageData(filepath: Ref.ObjectRef<String>, data: ByteArray, options: BitmapFactory.Options, filename: Ref.ObjectRef<String>) {
        val file = File(filepath.element as String)
        var source: BufferedSink? = null
        try {
            source = Okio.buffer(Okio.sink(file))
            source.write(data)
            source.flush()
        } catch (e: Exception) {
            // a failed write is not registered in the media store
            return
        } finally {
            // The sink is closed on both paths, including the early return after a failed write.
            source?.close()
        }
        // 更新相册
        withContext(Dispatchers.Main) {
            if (ContextCompat.checkSelfPermission(Global.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                MediaStoreHandler.getImageToMediaStoreUri(Global.getAppContext(), filepath.element, filename.element, options.outMimeType ?: "image/*", options.outWidth, options.outHeight)
                ToastUtil.show(Global.getAppContext(), R.string.contextmenu_save_image_success)
            }
        }
    }
}
