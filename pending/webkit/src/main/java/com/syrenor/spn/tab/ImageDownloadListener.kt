package com.syrenor.spn.tab

import android.graphics.BitmapFactory
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.workAsync
import com.tx.webkit.WebView
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Receives the bytes of the image that "save image" asked for (WebMenu.downloadImage) and saves
 * them as fileName in the download folder (WebMenu.saveImageData). Bytes that are no image are
 * not saved.
 */
class ImageDownloadListener(
    private val tab: WebViewTab,
    private val fileName: Ref.ObjectRef<String>
) : TabWebViewExtensionClient.AsyncQueryImagesListener {

    override fun onAsyncGetImageDataForUrl(view: WebView?, url: String?, data: ByteArray?) {
        (tab.curNode as? WebNode)?.webViewExtensionClient?.setAsyncQueryImagesListener(null)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
        }
        if (data == null || options.outWidth <= 0) {
            ToastUtil.show(Global.getAppContext(), R.string.contextmenu_save_image_failed)
            return
        }
        val dir = File(MainPreference.defaultDownloadDir)
        dir.mkdirs()
        val filePath = Ref.ObjectRef<String>()
        filePath.element = File(dir, fileName.element).absolutePath
        workAsync {
            WebMenu.saveImageData(filePath, data, options, fileName)
        }
    }

    override fun onAsyncQueryImages(view: WebView?, urls: Array<String?>?) {
    }
}
