/*
 * Takes over downloads of Twitter videos that are not already plain mp4 paths and swaps in a
 * better mp4 link. checkIntercept first filters by host and path, then reads a page-side cache of
 * video variants through evaluateJavascript and returns true straight away. The download itself
 * starts later, inside the JavaScript callback. parseMp4VideoUrl picks the highest-bitrate mp4
 * from the variant group that contains the requested URL, and filterFileName turns that entry's
 * text into a file name.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.net.Uri

import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.Patterns
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import com.tx.webkit.ValueCallback

import java.util.regex.Pattern

import org.json.JSONObject

class TwitterVideoDownloadIntercept {

    companion object {

    }

    /**
     * A true result means the caller must not start its own download, since one will be launched
     * from the asynchronous callback.
     */
    fun checkIntercept(web: CustomWebView?, webUrl: String, downloadUrl: String, userAgent: String, contentDisposition: String, mimetype:String, contentLength: Long): Boolean {
        if (web == null) {
            return false
        }
        // The method exits only when neither host matches. For example, a page on
        // mobile.twitter.com whose download URL is on some other host still proceeds.
        if (!"mobile.twitter.com".equals(UrlUtils.getUrlHost(webUrl)) && !"video.twimg.com".equals(UrlUtils.getUrlHost(downloadUrl))) {
            return false
        }
        // A parse failure is ignored and the download is still intercepted. Only a path ending in
        // .mp4 returns false here.
        try {
            val uri = Uri.parse(downloadUrl)
            val path = uri.path
            if (path != null && path.endsWith(".mp4")) {
                // mp4 可以直接下载, 所以没有后续的处理
                return false
            }
        } catch (e: Exception) {
        }
        web.evaluateJavascript("window.__localVideosUrlCache__", object : ValueCallback<String?> {
            override fun onReceiveValue(t: String?) {
                val data = parseMp4VideoUrl(downloadUrl, t)
                // When no mp4 variant is found, the original URL is downloaded with an empty file
                // name.
                val url = data?.url ?: downloadUrl
                // The content disposition is blanked and the page URL doubles as source and
                // referer. The confirm dialog is always requested.
                val param = DownloadParam().setSrcUrl(webUrl).setUrl(url).setUserAgent(userAgent).setContentDisposition("")
                        .setMimeType(mimetype).setReferer(webUrl).setFileName(data?.fileName ?: "").setFileSize(contentLength).setShowConfirmDialog(true).setCaller("webpage")
                var context = web.context
                // An Activity context goes through the permission-checking start, and any other
                // context starts the download directly.
                if (context is Activity) {
                    DownloadHelper.startDownloadCheckPermission(context as Activity, param)
                } else {
                    DownloadHelper.startDownload(param)
                }
            }
        })
        return true
    }

    private class Mp4Data(val bitrate: Int, val url: String, val fileName: String)

    /**
     * 在页面缓存的视频列表中找到 downloadUrl 所在的那一组, 取其中码率最高的 mp4
     */
    private fun parseMp4VideoUrl(downloadUrl: String, json: String?): Mp4Data? {
        /**
         * The JSON is expected to be an object whose values are arrays of variants, each with url,
         * content_type, bitrate and full_text. The first group, in key iteration order, that
         * contains downloadUrl decides the result.
         */
        if (json == null) {
            return null
        }
        try {
            val jsonObject = JSONObject(json)
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val jsonArray = jsonObject.getJSONArray(iterator.next())
                var found = false
                for (i in 0 until jsonArray.length()) {
                    if (jsonArray.getJSONObject(i).optString("url") == downloadUrl) {
                        found = true
                        break
                    }
                }
                if (found) {
                    var videoInfo: Mp4Data? = null
                    for (i in 0 until jsonArray.length()) {
                        val videoObj = jsonArray.getJSONObject(i)
                        if ("video/mp4" == videoObj.optString("content_type")) {
                            val videoUrl = videoObj.optString("url")
                            val bitrate = videoObj.optInt("bitrate")
                            val fullText = videoObj.optString("full_text")
                            var fileName = filterFileName(fullText)
                            // The name is cut to 40 characters before .mp4 is appended, so it is
                            // at most 44 characters long.
                            if (fileName.length > 40) {
                                fileName = fileName.substring(0, 40)
                            }
                            // For example, variants at 832000 and 2176000 give the 2176000 one. A
                            // bitrate of 0 or a missing bitrate never wins, since 0 < 0 is false,
                            // so a group with no positive-bitrate mp4 yields null.
                            if ((videoInfo?.bitrate ?: 0) < bitrate) {
                                if (videoUrl.isNotEmpty()) {
                                    videoInfo = Mp4Data(bitrate, videoUrl, "${fileName}.mp4")
                                }
                            }
                        }
                    }
                    return videoInfo
                }
            }
        } catch (e: Throwable) {
        }
        /**
         * Also reached on malformed JSON, because every Throwable is caught above.
         */
        return null
    }

    /**
     *  去掉网址、HTML 实体和换行符, 得到可用的文件名
     *  @param str 文件字符串
     *  @return 返回处理之后的字符串
     * */
    private fun filterFileName(str: String):String{
        var fileName: String;
        var pattern:Pattern;
        //清除网址
        fileName = Patterns.WEB_URL.matcher(str).replaceAll("");
        //清除 HTML 实体
        pattern = Pattern.compile("&{1}(amp;|lt;|gt;|apos;|quot;|nbsp;|copy;|reg;|ensp;){1}");
        // Only the listed entities are removed, and no space is put in their place, so "a &amp; b"
        // becomes "a  b". URLs are stripped before this step.
        fileName = pattern.matcher(fileName).replaceAll("");

        //清除换行符
        return CommonUtil.fileNameFilter(fileName)
            .replace("\n", "");

    }

}
