/*
 * Holds the fields of one share request and turns its image data into a file path that it hands to
 * a callback. fromIntent fills the text fields from intent extras. handlerData then picks a route
 * by dataType: a remote URL is downloaded with a GET request into a temp file, a held bitmap is
 * compressed into a JPEG temp file, and other cases report an empty path or nothing. When a
 * download fails, the bundled share icon is decoded into the bitmap field and the bitmap route
 * runs instead, so both routes share that field. After each bitmap save, releaseData recycles the
 * bitmap.
 */
package com.syrenor.spn.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syrenor.base.BLog
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.settings.MainPreference
import com.sysatro.box.Box
import com.sysatro.box.GetRequest
import com.sysatro.busy.Busy
import com.sysatro.call.FailedCall
import com.sysatro.call.StreamCall
import okio.BufferedSink
import okio.Okio
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareInfo {

    // 分享类型
    var type: Int = 0
    // 数据类型
    var dataType: Int = 0
    // 简单消息描述
    var description: String? = null
    // 要分享的url地址
    var url: String? = null
    // 标题
    var title: String? = null
    // 本地数据
    var dataPath: String? = null
    // 远程数据
    var dataUrl: String? = null

    var isShareApp: Boolean = false// 是否是分享app

    /**
     * Read by saveImage and releaseData, and overwritten with the decoded share icon by the
     * download fallbacks.
     */
    private var bitmap: Bitmap? = null
    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    /**
     * Recycles the bitmap but leaves the field set; saveImage calls this in its finally block, so
     * the bitmap is recycled after every save attempt, whether or not the write worked.
     */
    internal fun releaseData() {
        if (bitmap != null) {
            bitmap!!.recycle()
        }
    }

    /**
     * Returns at once, without calling onSaved, when no bitmap is set. Otherwise the work runs
     * through Busy.execute, and onSaved gets its result through Busy.postUi: the file's absolute
     * path, or an empty string if any step threw.
     */
    internal fun saveImage(onSaved: (path: String) -> Unit) {
        val bitmap = this.bitmap ?: return
        Busy.execute(Runnable {
            var outputStream: FileOutputStream? = null
            var path: String? = null
            try {
                val parentDir = MainPreference.getDefaultDownloadDir()

                // createTempFile puts a generated part between "Share" and ".jpg" in the default
                // download directory; deleteOnExit marks the file for removal when the JVM exits.
                val file = File.createTempFile("Share", ".jpg", File(parentDir!!))
                file.deleteOnExit()
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Compresses at JPEG quality 0, the lowest setting, into memory first, then writes
                // the bytes to the file in one call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOutputStream)
                val buf = byteArrayOutputStream.toByteArray()

                outputStream = FileOutputStream(file)
                outputStream.write(buf)
                outputStream.flush()
                path = file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (null != outputStream) {
                    try {
                        outputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                // path is set only after the write and flush have finished, so a failure at any
                // earlier step gives onSaved an empty string.
                val finalPath = path
                Busy.postUi { onSaved(finalPath ?: "") }

                releaseData()
            }
        })
    }

    /**
     * Streams the response body into a temp file and reports its path. If writing throws, or the
     * request fails, it decodes the bundled share icon at target density 480 without scaling into
     * bitmap and runs saveImage, so onSaved still gets a path.
     */
    private fun downloadImage(url: String, onSaved: (path: String) -> Unit) {
        val builder = GetRequest.GetBuilder()
        builder.setUrl(url)
        builder.setSuccessCall(StreamCall { response ->
            var bufferedSink: BufferedSink? = null
            try {
                val parentDir = MainPreference.getDefaultDownloadDir()

                val file = File.createTempFile("Share", ".jpg", File(parentDir!!))
                bufferedSink = Okio.buffer(Okio.sink(file))
                bufferedSink.writeAll(Okio.source(response.stream))
                bufferedSink.flush()
                Busy.postUi { onSaved(file.absolutePath) }
            } catch (e: Exception) {
                // 下载失败时使用默认分享图标
                Busy.postUi {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 480
                    options.inScaled = false
                    bitmap = BitmapFactory.decodeResource(Global.getAppContext().resources, R.drawable.share_icon_v2mate, options)
                    saveImage(onSaved)
                }

                BLog.e("share_download_image", "Exception::$e")
            } finally {
                // Runs on success and on failure, so the file sink is closed whenever it was
                // opened.
                if (bufferedSink != null) {
                    bufferedSink!!.close()
                }
            }
        })
        builder.setFailedCall(FailedCall {
            Busy.postUi {
                val options = BitmapFactory.Options()
                options.inTargetDensity = 480
                options.inScaled = false
                bitmap = BitmapFactory.decodeResource(Global.getAppContext().resources, R.drawable.share_icon_v2mate, options)
                saveImage(onSaved)
            }
        })
        Box.get(builder.build())
    }

    /**
     * dataType 1002 downloads dataUrl, or reports "" when dataUrl is null; 1003 saves the current
     * bitmap; 1004 reports "" at once; any other value never calls onSaved.
     */
    fun handlerData(onSaved: (path: String) -> Unit) {
        when (dataType) {
            1002 // 远程数据
            -> if (dataUrl != null) {
                downloadImage(dataUrl!!, onSaved)
            } else {
                onSaved("")
            }
            1003 // bitmap直接生成路径
            -> saveImage(onSaved)
            1004 // 本地数据
            -> {
                onSaved("")
            }
            else -> {
            }
        }
    }

    /**
     * A null intent leaves every field unchanged. dataType and dataUrl are not read from extras,
     * so they must be set directly before handlerData.
     */
    fun fromIntent(intent: Intent?) {
        if (intent != null) {
            type = intent.getIntExtra("type", 0)
            description = intent.getStringExtra("description")
            url = intent.getStringExtra("url")
            title = intent.getStringExtra("title")
            dataPath = intent.getStringExtra("dataPath")
            isShareApp = intent.getBooleanExtra("is_share_app", false)
        }
    }
}
