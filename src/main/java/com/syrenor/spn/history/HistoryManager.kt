/*
 * Records browser visits in the history table and reads stored site icons back. A visit passes the
 * public updateVisitedHistory filters and becomes a HistoryModel. It is then handed to a
 * background Busy task, which attaches either compressed PNG icon bytes or a derived favicon
 * address. The task merges the model into rows for the same page found by getVisitedLike, or
 * inserts it after truncateHistory trims old rows. getHistoryBitmap looks up rows by host and
 * decodes the first usable stored icon.
 */
package com.syrenor.spn.history

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.syrenor.base.BLog
import com.syrenor.base.util.BitmapUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.HistoryModel
import com.syrenor.dao.gen.HistoryModelDao
import com.syrenor.spn.BrowserUtil
import com.sysatro.busy.Busy
import com.sysatro.busy.BusyTask
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 浏览器历史记录的管理器
 */
object HistoryManager {
    /**
     * 更新网站icon的任务ID
     */
    private val TAG_HISTORY_UPDATE = BusyTask.produceMsgCode()

    /**
     * 保存本次浏览的数据
     * @param url 网址
     * @param title 网站标题
     */
    fun updateVisitedHistory(
        url: String?,
        title: String?,
        icon: Bitmap?
    ) {
        // Skips empty urls, local file pages and the default home page; the private overload
        // repeats the same check before scheduling any work.
        if (url != null && !TextUtils.isEmpty(url)
            && !url.contains("file:///") && !BrowserUtil.isDefaultHomeUrl(url)
        ) {
            val historyJava = HistoryModel().apply {
                // A title identical to the url is stored as empty, and a null title becomes empty
                // too, so the url is not shown twice.
                this.title = if (TextUtils.equals(url, title)) "" else title ?: ""
                this.url = url
            }
            updateVisitedHistory(historyJava, icon)
        }
    }

    /**
     * 更新访问历史记录
     */
    private fun updateVisitedHistory(history: HistoryModel, icon: Bitmap?) {
        if (!TextUtils.isEmpty(history.url)
            && !history.url.contains("file:///")
            && !BrowserUtil.isDefaultHomeUrl(history.url)
        ) {
            // The database and bitmap work runs as a Busy task rather than on the caller's thread;
            // every such task carries the same message code and ALONE_EXECUTE type.
            Busy.execute(BusyTask.Builder()
                    .runnable {
                        // 更新Icon数据或者获取Icon地址
                        if (icon != null) {
                            var bos: ByteArrayOutputStream? = null
                            try {
                                BLog.d("icon", "receiver icon")
                                // Icons whose pixel memory exceeds 409600 bytes are scaled so the
                                // longer side becomes 320 pixels, keeping the aspect ratio with
                                // integer division: a 640x1280 icon becomes 160x320, and a
                                // 1280x640 icon becomes 320x160.
                                val mBitmap = if (icon.byteCount > 1024 * 400) {//图片大小如果大于400K，便进行压缩
                                    if (icon.width <= icon.height) {
                                        val width = icon.width * 320 / icon.height
                                        BitmapUtil.scaleBitmap(icon, width, 320)
                                    } else {
                                        val height = icon.height * 320 / icon.width
                                        BitmapUtil.scaleBitmap(icon, 320, height)
                                    }
                                } else {
                                    icon
                                }
                                bos = ByteArrayOutputStream()
                                // PNG is lossless, so the quality value of 100 has no effect on
                                // the output.
                                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                            } catch (t: Exception) {
                                t.printStackTrace()
                            } finally {
                                try {
                                    bos?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }

                            // If scaling threw before the stream was created, bos is still null
                            // and logoByte keeps its earlier value. Closing a
                            // ByteArrayOutputStream does not clear its buffer, so toByteArray
                            // still returns the written bytes.
                            if (bos != null) {
                                val iconArray = bos.toByteArray()
                                // 更新Icon数据
                                history.logoByte = iconArray
                            }
                        } else {
                            // 根据网址的host部分拼接favicon地址
                            val url = Uri.parse(history.url)
                            val host = url.host
                            if (!TextUtils.isEmpty(host)) {
                                val charSequence: CharSequence = history.url
                                val index = charSequence.indexOf(host)
                                val position = index + host.length
                                if (position >= 0 && position <= history.url.length) {
                                    val realUrl = history.url.substring(0, position)
                                    val realIconUrl = if (realUrl.startsWith("http")) {
                                        "$realUrl/favicon.ico"
                                    } else {
                                        "http://$realUrl/favicon.ico"
                                    }
                                    history.logoUrl = realIconUrl
                                }
                            }
                        }
                        // Repeats the title rule for models that reach this path with a title
                        // equal to their url.
                        if (TextUtils.equals(history.url, history.title)) {
                            history.title = ""
                        }
                        // Rows whose url equals the same scheme-less, www-less string, with or
                        // without http(s):// and www., are treated as the same page.
                        val list = getVisitedLike(history.url)
                        // updateDate is refreshed on every visit, and truncateHistory uses it to
                        // remove the least recently visited rows first.
                        history.updateDate = System.currentTimeMillis()
                        // When the page already has rows, the first match lends its id,
                        // createdDate and, if no new icon was produced, its stored icon bytes. The
                        // remaining matches are deleted, leaving one row per page.
                        if (list != null && list.size > 0) {
                            history.id = list[0].id
                            history.createdDate = list[0].createdDate
                            if (history.logoByte == null) {
                                history.logoByte = list[0].logoByte
                            }
                            DaoUtils.spnSession.historyModelDao.update(history)
                            list.removeAt(0)
                            if (list.size > 0) {
                                DaoUtils.spnSession.historyModelDao.deleteInTx(list)
                            }
                        } else {
                            // 先把历史记录中超出部分清理掉
                            truncateHistory()
                            history.createdDate = System.currentTimeMillis()
                            DaoUtils.spnSession.historyModelDao.insert(history)
                        }
                    }
                    .msgCode(TAG_HISTORY_UPDATE)
                    .msgType(BusyTask.MsgType.ALONE_EXECUTE)
                    .build())
        }
    }

    /** The rows of the same page with or without its scheme and "www.". */
    private fun sameUrl(matchStr: String) = DaoUtils.spnSession.historyModelDao.queryBuilder().whereOr(
        HistoryModelDao.Properties.url.eq(matchStr),
        HistoryModelDao.Properties.url.eq("http://$matchStr"),
        HistoryModelDao.Properties.url.eq("https://$matchStr"),
        HistoryModelDao.Properties.url.eq("http://www.$matchStr"),
        HistoryModelDao.Properties.url.eq("https://www.$matchStr"),
        HistoryModelDao.Properties.url.eq("www.$matchStr")
    )

    /**
     * 通过网址匹配客户端历史访问列表中相似的
     * @param url 网址
     * @return 匹配List
     */
    internal fun getVisitedLike(url: String): MutableList<HistoryModel>? {
        var matchStr = url
        if (matchStr.startsWith("http://")) {
            matchStr = matchStr.substring(7)
        } else if (matchStr.startsWith("https://")) {
            matchStr = matchStr.substring(8)
        }
        if (matchStr.startsWith("www.")) {
            matchStr = matchStr.substring(4)
        }

        try {
            val list = sameUrl(matchStr).build().forCurrentThread().list()
            // A result that is not a MutableList is reported as null, which the caller treats the
            // same as no match.
            return if (list is MutableList<HistoryModel>) list else null
        } catch (e: RuntimeException) {
            // If the query throws a RuntimeException, every row matching the page is deleted and
            // null is returned, so the caller inserts a fresh row.
            sameUrl(matchStr).buildDelete().executeDeleteWithoutDetachingEntities()
            return null
        }

    }

    /**
     * 截断历史记录，保存历史记录长度
     */
    internal fun truncateHistory() {
        // 先把历史记录中超出部分清理掉
        val count =
            DaoUtils.spnSession.historyModelDao.queryBuilder().buildCount().forCurrentThread().count()
        // At 250 rows or more, the five rows with the oldest updateDate are removed. Each call
        // removes only five, so one insert never cuts the table down by more than that.
        if (count >= 250) {
            val list =
                DaoUtils.spnSession.historyModelDao.queryBuilder().orderAsc(HistoryModelDao.Properties.updateDate).limit(
                    5
                ).build().forCurrentThread().list()
            if (list != null && list.size > 0) {
                DaoUtils.spnSession.historyModelDao.deleteInTx(list)
            }
        }
    }

    fun getHistoryBitmap(queryUrl: String, isFuzzyQuery: Boolean): Bitmap? {
        val uri = Uri.parse(queryUrl)
        val bulder = DaoUtils.spnSession.historyModelDao.queryBuilder()
        // 模糊查询或者精准查询
        val list = bulder.where(
            HistoryModelDao.Properties.url.like(if (isFuzzyQuery && uri.host != null && uri.host.startsWith("www.")) "%" + uri.host.substring(4) + "%" else "%://" + uri.host + "%"),
            HistoryModelDao.Properties.logoByte.isNotNull()
        ).limit(if (isFuzzyQuery) 1 else 3).build().forCurrentThread().list()
        val length = list.size
        // Returns the first row whose bytes decode to a bitmap; empty or undecodable icons are
        // skipped, and null means none decoded.
        for (index in 0 until length) {
            var logoByte = list.get(index).logoByte
            if (logoByte != null && logoByte.isNotEmpty()) {
                val logoBitmap = BitmapUtil.decodeByteArray(logoByte, 0, logoByte.size)
                if (logoBitmap != null) {
                    return logoBitmap
                }
            }
        }
        return null
    }
}
