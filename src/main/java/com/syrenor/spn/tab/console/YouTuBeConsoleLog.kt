/*
 * Intercepts page console messages that carry two app commands: a video download command and a
 * video share command. For a download, it reads a cached JSON list of stream entries from the
 * current web view and picks one MP4 entry through parseMp4VideoUrl. It then hands that entry to
 * download, which builds a DownloadParam for DownloadHelper. For a share, it builds a ShareConfig
 * and sends it either through WeChatShareHelper or a SharePop. Both paths log an event through
 * DottingUtil, using the current page host or a fixed label.
 */
package com.syrenor.spn.tab.console

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.PackageUtils
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.R
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.share.SharePop
import com.syrenor.spn.share.wechat.WeChatShareHelper
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.ToastUtil
import com.tx.webkit.MimeUtils
import com.tx.webkit.ValueCallback
import org.json.JSONArray

class YouTuBeConsoleLog(val tab: WebViewTab, val context: Context) :
    IConsoleLogInterceptor {
    override fun onConsoleMessage(level: Int, message: String?, lineNumber: Int, sourceId: String?): Boolean {
        // The download command is matched by prefix, so any text after the command name is
        // ignored. The method returns true as soon as the script is queued, and the list is parsed
        // later in the callback. When no entry qualifies, the callback shows a toast and logs a
        // downloadfalse event with the page host.
        if (message?.startsWith("\$app_cmd_web_video_download") == true) {
            // When curNodeWebView is null, nothing is evaluated and no toast appears, but the
            // command is still reported as handled.
            tab.curNodeWebView?.evaluateJavascript("window.__localVideosUrlCache__", object : ValueCallback<String>{
                override fun onReceiveValue(value: String?) {
                    val info = parseMp4VideoUrl(value)
                    if (info != null) {
                        download(info)
                    } else {
                        ToastUtil.show(context, "The current video does not support downloading")
                        val uri = Uri.parse(tab.curUrl)
                        DottingUtil.onEvent(context as Activity, "sdj_web_video", "click", "videoplayer", "downloadfalse", uri.host)
                    }
                }
            })
            return true
        }
        // Any exception while decoding the icon, building the config or sharing ends in return
        // false, as if the message were not a command.
        try {
            if (message?.startsWith("\$app_cmd_web_video_share_wx") == true) {
                val options = BitmapFactory.Options()
                // With inScaled off, the bitmap is decoded at the drawable's own pixel size
                // instead of being scaled to a density.
                options.inTargetDensity = 480
                options.inScaled = false
                val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_icon_youtube, options)
                val description = context.resources.getString(R.string.share_web_description)
                val info = ShareConfig.getBuilder(context)
                    .setTitle(tab.curTitle)
                    .setBitmap(bitmap)
                    .setDescription(description)
                    .setShareApp(false)
                    .setType(1005)
                    .setUrl(tab.curUrl)
                    .build()

                // When the package is installed, handlerData supplies a path that is stored both
                // on the config and in ShareConfig.deleteFilePath before sharing. Otherwise the
                // SharePop dialog is shown instead.
                if (PackageUtils.isPackageInstalled(context, "com.tencent.mm")) {
                    info.handlerData {
                        info.dataPath = it
                        ShareConfig.deleteFilePath = it
                        WeChatShareHelper.shareWXFriend(context, info)
                    }
                } else {
                    val dialog = SharePop(context, info)
                    dialog.show()
                }
                DottingUtil.onEvent(
                    context as Activity,
                    "sdj_web_video",
                    "click",
                    "videoplayer",
                    "share",
                    "youtube"
                )
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * One chosen stream: its URL, the numeric quality taken from its label, and the fixed MIME
     * type later used to pick the file extension.
     */
    private class Mp4Data(val url: String, val qualityLabel: Int, val mimeType: String)

    /**
     * Returns the highest-quality MP4 entry at or below 1080 that has both a url and an
     * audioQuality. It returns null for null input, unparsable JSON or no match. Example: 360p,
     * then 720p without audioQuality, then 480p, all MP4 with URLs, yields 480. The 720 entry is
     * passed over because result changes only when url and audio are both present.
     */
    private fun parseMp4VideoUrl(duplicateURLs: String?): Mp4Data? {
        duplicateURLs ?: return null
        val urls = try {
            JSONArray(duplicateURLs)
        } catch (ex: Throwable) {
            null
        }
        var result: Mp4Data? = null
        try {
            urls?.let { array ->
                val size = array.length()
                for (index in 0 until size) {
                    val item = array.getJSONObject(index)
                    val mimeType = item.optString("mimeType")
                    if (!mimeType.contains("video/mp4")) {
                        continue
                    }
                    val qualityLabelStr = item.optString("qualityLabel")
                    val qualityLabel = try {
                        // Only the letter p is stripped, so 720p gives 720, while 1080p60 becomes
                        // 108060 and is dropped by the cap below. Labels that still fail to parse
                        // become 0.
                        qualityLabelStr.replace("p", "").toInt()
                    } catch (ignore: Exception) {
                        0
                    }
                    if (qualityLabel > 1080) {
                        continue
                    }
                    // Strictly greater quality is required, so an entry with quality 0 is never
                    // chosen, and among equal labels the first qualifying entry stays.
                    if (qualityLabel <= (result?.qualityLabel ?: 0)) {
                        continue
                    }
                    val url = item.optString("url")
                    val audioQuality = item.optString("audioQuality")
                    val itag = item.optInt("itag")
                    if (url.isNotEmpty() && audioQuality.isNotEmpty()) {
                        result = Mp4Data(url, qualityLabel, "video/mp4")
                        // A qualifying entry with itag 22 ends the scan at once, even if a later
                        // entry has higher quality.
                        if (itag == 22) {
                            break
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
        }
        return result
    }

    /**
     * Builds a download request for the chosen stream with a confirm dialog, using the current tab
     * URL as both source and referer.
     */
    private fun download(data: Mp4Data) {
        // Falls back to mp4 when MimeUtils returns no extension for the type.
        var ext = MimeUtils.guessExtensionFromMimeType(data.mimeType)
        if (ext == null){
            ext = "mp4"
        }
        var fileName = CommonUtil.fileNameFilter(tab.curTitle)
        // The name comes from the filtered page title, then the filtered page URL, then
        // youtube_video.
        if (fileName.isNullOrEmpty()) {
            fileName = CommonUtil.fileNameFilter(tab.curUrl) ?: "youtube_video"
        }

        val request = DownloadParam()
            .setSrcUrl(tab.curUrl)
            .setUrl(data.url)
            .setMimeType(data.mimeType)
            .setFileName("$fileName.$ext")
            .setReferer(TabController.getCurTabUrl())
            .setShowConfirmDialog(true)
            .setCaller("webpage")
        // When the web view's context is an Activity, the download goes through the permission
        // check. Otherwise it starts directly.
        val activity = tab.curNodeWebView?.context as? Activity
        if (activity != null) {
            DownloadHelper.startDownloadCheckPermission(activity, request)
        }
        if (activity == null) {
            DownloadHelper.startDownload(request)
        }

        val uri = Uri.parse(tab.curUrl)
        DottingUtil.onEvent(context as Activity, "sdj_web_video", "click", "videoplayer", "download", uri.host)
    }

    companion object
}
