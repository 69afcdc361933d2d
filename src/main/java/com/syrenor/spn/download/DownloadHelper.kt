/*
 * Turns a DownloadParam into a started download. startDownloadCheckPermission asks for
 * external-storage permission when it is missing, then calls startDownload. startDownload settles
 * a file name and MIME type and passes the param to downloadNoConfirm, which queues the work,
 * shows a popup and logs an event. The sync entry points send each param through
 * prequestDownloadsSync, which checks storage and space, rewrites the URL, adds cookie, User-Agent
 * and Referer headers, marks M3U8 items and calls its callback once for each item that passes. All
 * per-download state lives in the DownloadParam objects, which these methods change in place.
 */
package com.syrenor.spn.download

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.view.View

import androidx.core.content.ContextCompat

import com.syrenor.base.BLog
import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.CompatibilityUtil
import com.syrenor.base.util.StringEncodeUtils
import com.syrenor.base.util.StringUtil
import com.syrenor.base.util.UrlUtils
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.share.MediaStoreHandler
import com.syrenor.spn.ui.ClickPopupMenu
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.utils.file.FileManager
import com.sysatro.busy.Busy
import com.tx.webkit.CookieManager
import com.tx.webkit.CookieSyncManager
import us.zaltemex.common.app.BaseApp

import java.io.File
import java.net.URLDecoder
import java.util.UUID

object DownloadHelper {

    /**
     * Returns null for null or empty input, and also when decoding throws, because the exception
     * is only printed. A name detected as UTF-8 is just URL-decoded. Any other name is re-encoded
     * to UTF-8, URL-decoded, then converted back with encodeToRightType for the detected encoding.
     */
    private fun decodeFileName(originName: String?): String? {
        var fileName: String? = null
        if (originName == null || originName.length == 0) {
            return fileName
        }

        try {
            val encoding = StringEncodeUtils.getEncoding(originName)
            if ("UTF-8".equals(encoding ?: "", ignoreCase = true)) {
                fileName = URLDecoder.decode(originName, "UTF-8")
            } else {
                fileName = URLDecoder.decode(StringEncodeUtils.encodeToUTF8(originName, "UTF-8"), "UTF-8")

                fileName = StringEncodeUtils.encodeToRightType(fileName, encoding)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return fileName
    }

    fun startDownloadCheckPermission(activity: Activity, request: DownloadParam) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            MediaStoreHandler.requestExternalStorage(activity) { granted: Boolean ->
                if (granted) {
                    startDownload(request)
                }
            }
        } else {
            startDownload(request)
        }
    }

    /*
    无确认开始下载任务
     */
    fun startDownload(request: DownloadParam) {
        // Each candidate is cut to its last path segment, so "a/b\\c.pdf" becomes "c.pdf", while
        // "." or ".." become empty and fall through to the next guess.
        var fileName: String = lastPathSegment(decodeFileName(request.fileName) ?: "")
        if (TextUtils.isEmpty(fileName)) {
            fileName = lastPathSegment(guessFileName(request.url, request.contentDisposition, request.mimeType))
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = lastPathSegment(UrlUtils.guessFileName(request.url, null, request.mimeType))
        }
        // keep the tail so the extension survives
        if (fileName.length > 128) {
            // Example: a 200-character name keeps characters 72 to 199.
            fileName = fileName.substring(fileName.length - 128)
        }

        request.setFileName(fileName)
        val extensionName = FileManager.getExtensionName(fileName)

        val mimeType = request.mimeType
        // The adjusted type is null when the request had none, and the empty string is stored
        // then.
        request.setMimeType(adjustMimeTypeByExtName(mimeType, extensionName) ?: "")

        downloadNoConfirm(request)
    }

    private fun lastPathSegment(name: String): String {
        // Takes the text after the later of the last '/' or '\\'. When neither occurs, lastIndexOf
        // gives -1 and the whole name is kept.
        val base = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        return if (base == "." || base == "..") "" else base
    }

    //根据文件扩展名修正mimeType
    private fun adjustMimeTypeByExtName(mimeType: String?, fileExt: String?): String? {
        // Only a generic octet-stream type is replaced, and only for pdf and doc extensions,
        // compared ignoring case. Every other type passes through unchanged.
        var mimeType = mimeType
        if ("application/octet-stream" == mimeType) {
            if ("pdf".equals(fileExt!!, ignoreCase = true)) {
                mimeType = "application/pdf"
            } else if ("doc".equals(fileExt, ignoreCase = true)) {
                mimeType = "application/msword"
            }
        }
        return mimeType
    }

    /**
     * Tries sources in order: a MIME encoded-word header, the filename= value of
     * Content-Disposition after charset fixing and URL-decoding, the URL's filename query
     * parameter, and finally UrlUtils.guessFileName.
     */
    private fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        var contentDisposition = contentDisposition
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition!!.contains("?UTF-8?B?")) {
            // Splitting "=?UTF-8?B?<payload>?=" on '?' leaves the payload second to last. The
            // decoded text is returned as the name without further checks.
            val split = contentDisposition.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val results = Base64.decode(split[split.size - 2], Base64.DEFAULT)
            contentDisposition = String(results, Charsets.UTF_8)
            return contentDisposition
        }

        val encoding = StringEncodeUtils.getEncoding(contentDisposition)
        if (encoding != null) {
            // Which charset conversion is applied depends on CompatibilityUtil.isMeizu and then on
            // the SDK level. When isMeizu is true, a value unchanged by re-encoding to UTF-8 is
            // kept as it is.
            if (CompatibilityUtil.isMeizu) {
                val utf8 = StringEncodeUtils.encodeToUTF8(contentDisposition, encoding)
                contentDisposition = if (contentDisposition == utf8)
                    utf8
                else
                    StringEncodeUtils.encodeToRightType(contentDisposition, encoding)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentDisposition = StringEncodeUtils.encodeToUTF8(contentDisposition, encoding)
            } else {
                contentDisposition = StringEncodeUtils.encodeToRightType(contentDisposition, encoding)
            }
        }

        try {
            if (!TextUtils.isEmpty(contentDisposition)) {
                val results = URLDecoder.decode(contentDisposition, "UTF-8")
                var start = results.indexOf("filename=")
                var end: Int
                if (start != -1 && start + 9 < results.length) {
                    // Adding 9 skips "filename=", and one more skips an opening quote. A quote
                    // ending the whole header is dropped. Example: for attachment;
                    // filename="a.pdf", start lands on 'a', end stops before the last quote, and
                    // name is "a.pdf".
                    start = if (results[start + 9] == '"') start + 10 else start + 9// filename=
                    end = if (results[results.length - 1] == '"') results.length - 1 else results.length
                    val name = results.substring(start, end)
                    val arrays = name.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A semicolon left in the name means more parameters follow filename=, so the
                    // whole decoded header goes to UrlUtils instead.
                    if (arrays.size > 1) {
                        return UrlUtils.guessFileName(url, results, mimeType)
                    } else {
                        // A name with an extension wins. A name without one is kept only when the
                        // URL-derived name is non-empty and also lacks an extension; otherwise the
                        // URL-derived name is used. When both fail, control falls through to the
                        // query parameter.
                        var fileName = CommonUtil.guessFileName(url)
                        if (!TextUtils.isEmpty(name)) {
                            if (name.lastIndexOf('.') >= 0) {
                                return name
                            } else {
                                if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf('.') < 0) {
                                    return name
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(fileName)) {
                            return fileName
                        }
                    }
                }
            }

            // Reached when the header gave no name. Example: ?filename=dir%2Fx.zip yields "x.zip".
            // A value ending in '/' is skipped.
            var results = Uri.parse(url).getQueryParameter("filename")
            if (!TextUtils.isEmpty(results)) {
                results = URLDecoder.decode(results, "UTF-8")
                if (!results.endsWith("/")) {
                    val start = results.lastIndexOf('/') + 1
                    if (start >= 0) {
                        return results.substring(start)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return UrlUtils.guessFileName(url, contentDisposition, mimeType)
    }

    /**
     * The name is sanitized and the async request queued, then the popup and event follow at once,
     * without waiting for the checks in prequestDownloadsSync. The event category depends on
     * caller.
     */
    private fun downloadNoConfirm(param: DownloadParam) {
        if (StringUtil.isInvalidFileName(param.fileName)) {
            param.setFileName(StringUtil.replaceInvalidFolderName(param.fileName))
        }
        DownloadHelper.requestDownload(Global.appContext, param)

        playDownloadAnim(param)
        if ("newsVideo" == param.caller) {
            DottingUtil.onEvent(Global.getTopActivity(), "sdj_newsdetail", "click", "videodetail", "", "confirm")
        } else if ("playVideo" == param.caller) {
            DottingUtil.onEvent(Global.getTopActivity(), "sdj_newsdetail_player", "click", "videoplayer", "", "confirm")
        } else {
            DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "start", "", FileManager.getExtensionName(param.fileName), param.url)
        }
    }

    private fun showErrorToast(messageResId: Int, dotPostfix: String?) {
        ToastUtil.show(Global.appContext, messageResId)
        DottingUtil.onEvent("sdj_download", "fail", dotPostfix, null)
    }

    /**
     * Returns at once. The checks and the start run on Busy's executor, where dp is changed in
     * place.
     */
    fun requestDownload(context: Context, dp: DownloadParam) {
        Busy.execute(Runnable { requestDownloadSync(context, dp) })
    }

    /**
     * 开始一个同步下载任务,对于繁忙的操作,要异步使用[.requestDownload]
     */
    fun requestDownloadSync(context: Context, dp: DownloadParam) {
        // The callback runs only if the single item passes every check. A failed check returns
        // without starting anything.
        prequestDownloadsSync(context, listOf(dp)) {
            DownloadManager.createAndStartDownloads(listOf(dp))
        }
    }

    fun requestDownloadsSync(context: Context, dps: List<DownloadParam>) {
        // The list is one group, so it starts only when every item passed the checks. Items are
        // checked in order and a failed check stops the loop.
        var passed = 0
        prequestDownloadsSync(context, dps) { passed++ }
        if (passed == dps.size) DownloadManager.createAndStartDownloads(dps)
    }

    /**
     * Items are checked in order. The first failure shows a toast or logs and then returns, so
     * later items are neither prepared nor passed to doneTask.
     */
    fun prequestDownloadsSync(context: Context, dps: List<DownloadParam>,
                              doneTask: () -> Unit) {
        for (dp in dps) {
            // This fails only when no MIME type is known and external storage is not mounted. The
            // MIME type is also sent as the event postfix.
            if (TextUtils.isEmpty(dp.mimeType) && Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                showErrorToast(R.string.download_no_sdcard1, dp.mimeType)
                return
            }
            // If they didn't specify a file folder, use the default download folder
            if (TextUtils.isEmpty(dp.parentFolder)) {
                dp.setParentFileFolder(MainPreference.defaultDownloadDir)
            }
            // checking the available of space
            var length = dp.fileSize
            // Unknown or small sizes are checked as 5 MB. Example: a fileSize of 0 or 800 KB asks
            // for 5,242,880 bytes, while 2 MB asks for 2 MB.
            if (length <= 1024 * 1024) {//=<1M
                length = 5 * 1024 * 1024.toLong()
            }
            val storageManager = StorageManager.getInstance(context)
            if (!storageManager.findSpace(File(dp.parentFolder), length, 4)) {
                showErrorToast(R.string.download_check_space_toast, dp.mimeType)
                BLog.e("DownloadHelper", " download no enough space.")
                return
            }
            val w: WebAddress
            try {
                w = WebAddress(dp.url)
                // The path is partly encoded and the rebuilt URL replaces dp.url, so the cookie
                // lookup below uses the same string.
                w.path = encodePath(w.path)
            } catch (e: Exception) {
                BLog.e("DownloadHelper", "Exception trying to parse url:" + dp.url)
                return
            }
            dp.setUrl(Uri.parse(w.toString()).toString())
            var cookies: String = ""
            try {
                // Cookies stored on the param take priority over the web cookie store. Any
                // exception leaves cookies empty, and the download then goes ahead without a
                // cookie header.
                if (dp.cookieString.isEmpty()) {
                    CookieSyncManager.createInstance(context)
                    cookies = CookieManager.getInstance().getCookie(dp.url)
                } else {
                    cookies = dp.cookieString
                }
            } catch (ignored: Exception) {
            }

            if (!TextUtils.isEmpty(cookies)) {
                dp.addHeader("cookie", cookies)
            }
            if (!TextUtils.isEmpty(dp.userAgent)) {
                dp.addHeader("User-Agent", dp.userAgent)
            }
            if (!TextUtils.isEmpty(dp.referer)) {
                dp.addHeader("Referer", dp.referer)
            }
            if (DownloadUtil.isM3U8(dp.fileName)) {
                dp.setM3u8(true)
                // M3U8 items get a hidden folder inside the parent, named as a dot followed by a
                // 32-character UUID with its dashes removed.
                dp.setHideFileFolder("" + dp.parentFolder + File.separator + "." + UUID.randomUUID().toString().replace("-", ""))
            }
            doneTask()
        }
    }

    /**
     * Does nothing when there is no top activity. When the running count already reaches
     * MAX_DOWNLOAD_TASK_COUNT, the popup shows the fault icon and the unfinished text instead of
     * the animation. A tap logs an event and opens the file screen.
     */
    fun playDownloadAnim(dp: DownloadParam) {
        val activity = Global.getTopActivity()
        if (activity != null) {
            val menu = ClickPopupMenu(activity)
            if (DownloadManager.curRunningCount() >= DownloadManager.MAX_DOWNLOAD_TASK_COUNT) {
                menu.updateUI(R.drawable.abc_download_fault, Global.appContext.getString(R.string.unfinished_running), R.string.credit_click_to_get_more)
            } else {
                menu.updateAnimateUI(R.raw.download, Global.appContext.getString(R.string.downloading_text), R.string.credit_click_to_get_more)
            }
            menu.setClickableListener(View.OnClickListener {
                DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "check_detail", "", "", dp.url)
                val context = BaseApp.getContext()
                BrowserUtil.openMyFileActivity(context)
            })
            menu.show()
        }
    }


    private var Pattern = "^htt(?:p|ps)://(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)/youku/.*"

    /**
     * Performs a minimal encoding on a url path. We need to be able to handle
     * special characters in urls (particularly '[' and ']') but we still need
     * to guarantee we can parse the url. To that end, we treat the path as
     * fully-encoded, meaning we only encode characters not allowed in a path.
     *
     * @param path The unencoded path
     * @return The encoded path
     */
    fun encodePath(path: String): String {
        // Returns the same string when none of '[', ']' or '|' occurs.
        if (path.toCharArray().none { it == '[' || it == ']' || it == '|' }) {
            return path
        }

        val buf = StringBuilder("")
        val chars = path.toCharArray()

        for (c in chars) {
            if (c == '[' || c == ']' || c == '|') {
                buf.append('%')
                // Uses the lowercase hex of the char code, so '[' becomes %5b, ']' becomes %5d and
                // '|' becomes %7c.
                buf.append(Integer.toHexString(c.code))
            } else {
                buf.append(c)
            }
        }

        return buf.toString()
    }

}
