package com.syrenor.spn.download.ui.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.R
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.utils.file.FileManager
import java.io.File
import java.util.Locale

/**
 * File-type checks by extension (of a name, path or URL), row icons and status text, and the
 * open / pause / resume actions of the download list rows.
 */
object DownloadUtil {
    private val VIDEO = setOf("mp4", "flv", "rmvb", "rmb", "avi", "3gp", "mkv", "wmv", "mov", "webm", "ts", "m4v", "mpg", "mpeg")
    private val MUSIC = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "wma", "amr", "opus")
    private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    private val WEB = setOf("mht", "mhtml", "htm", "html")

    /** The lower-case extension of a name, path or URL (query and fragment ignored), or the whole text when it has no dot. */
    private fun ext(name: String?): String {
        if (name == null) return ""
        val clean = name.substringBefore('#').substringBefore('?').substringAfterLast('/')
        return clean.substringAfterLast('.').lowercase(Locale.ROOT)
    }

    fun isImage(name: String?): Boolean = ext(name) in IMAGE

    fun isMusic(name: String?): Boolean = ext(name) in MUSIC

    fun isVideo(name: String?): Boolean = ext(name) in VIDEO

    fun isM3U8(name: String?): Boolean = ext(name) == "m3u8"

    fun isWebPage(path: String?): Boolean = ext(path) in WEB

    /** Icon for a file name or a bare extension. */
    fun getFileIcon(nameOrExtension: String?): Int {
        val e = ext(nameOrExtension)
        return when {
            e in VIDEO || e == "m3u8" -> R.drawable.downloads_icon_video
            e in MUSIC -> R.drawable.downloads_icon_music
            e in IMAGE -> R.drawable.downloads_icon_image
            e in WEB -> R.drawable.downloads_icon_web
            e == "apk" -> R.drawable.downloads_icon_apk
            else -> R.drawable.downloads_icon_file
        }
    }

    fun getBitmap(context: Context, resId: Int): Bitmap? = BitmapFactory.decodeResource(context.resources, resId)

    /** Shows the row's state; the short form (video rows) leaves out the speed. */
    fun getStatusString(textView: TextView, item: DownloadItemData, short: Boolean) {
        val context = textView.context
        textView.text = when (item.status) {
            DownloadItemData.Status.Running ->
                if (short || item.speed.isEmpty()) "${item.downloadProgress / 10}%"
                else "${item.downloadProgress / 10}%  ${item.speed}"
            DownloadItemData.Status.Pending -> context.getString(R.string.downloads_status_waiting)
            DownloadItemData.Status.Paused -> context.getString(R.string.downloads_status_paused)
            DownloadItemData.Status.Failed -> context.getString(R.string.downloads_status_failed)
            DownloadItemData.Status.Succeeded -> context.getString(R.string.downloads_status_done)
            else -> ""
        }
    }

    /** Loads a frame of a finished video into the view and fills in a missing duration (ms). */
    fun getVideoDuration(imageView: ImageView, item: DownloadItemData) {
        val path = item.fileAbsName
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                if (item.duration <= 0) {
                    item.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
                }
                val frame = retriever.frameAtTime
                if (frame != null) {
                    imageView.post {
                        if (imageView.tag == null || imageView.tag === item) imageView.setImageBitmap(frame)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }.start()
    }

    /** Videos and m3u8 play in VideoPlayerActivity, saved pages open in the browser, the rest in another app. */
    fun openDownloadItem(activity: Activity, path: String, portrait: Boolean, title: String?) {
        if (isVideo(path) || isM3U8(path)) {
            val intent = Intent()
            intent.setClassName(activity, "com.syrenor.spn.video.VideoPlayerActivity")
            intent.data = Uri.fromFile(File(path))
            intent.putExtra("is_portrait_orientation", portrait)
            intent.putExtra("video_title", title ?: File(path).name)
            activity.startActivity(intent)
        } else if (isWebPage(path)) {
            BrowserUtil.openPageInBrowser(activity, Uri.fromFile(File(path)).toString())
        } else {
            FileManager.doOpenFile(activity, path)
        }
    }

    /** A tap on an unfinished row: a running or waiting download pauses, a paused or failed one resumes. */
    fun handleUnfinishedClickState(item: DownloadItemData) {
        when (item.status) {
            DownloadItemData.Status.Running, DownloadItemData.Status.Pending -> DownloadManager.pause(item)
            DownloadItemData.Status.Paused, DownloadItemData.Status.Failed -> DownloadManager.restartDownload(item)
            else -> {}
        }
    }

    fun dottingSuccess(item: DownloadItemData) {
        DottingUtil.onEvent("sdj_download", "success", FileManager.getExtensionName(item.title), item.url)
    }

    fun dottingFailed(item: DownloadItemData) {
        DottingUtil.onEvent("sdj_download", "fail", FileManager.getExtensionName(item.title), item.url)
    }
}
