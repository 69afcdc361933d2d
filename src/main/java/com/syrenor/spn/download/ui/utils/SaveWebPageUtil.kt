/*
 * Saves the page shown in a WebViewTab as an .mht web archive in a SavedPage folder under the
 * default download directory, and records it as a finished download. onSavePage checks free space,
 * builds a unique file name from the cleaned tab title and starts saveWebArchive.
 * SaveWebPageCallback then gets the result, fills the DownloadItemData that onSavePage prepared,
 * inserts it and broadcasts a download-completed intent.
 */
package com.syrenor.spn.download.ui.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.syrenor.base.BLog
import com.syrenor.base.util.CommonUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.ToastUtil
import com.tx.webkit.ValueCallback

import java.io.File

object SaveWebPageUtil {

    private val SAVE_DIRS = "SavedPage"
    private val TAG = "SaveWebPageUtil"

    private fun isStorageEnough(): Boolean {
        // Needs more than 8 * 1024 * 1024 = 8,388,608 bytes of free external space.
        return CommonUtil.getExternalAvailableSpaceInBytes() > 8 * 1024 * 1024
    }

    fun onSavePage(context: Context, tab: WebViewTab) {
        if (!isStorageEnough()) {
            ToastUtil.show(context, "内置存储空间不足")
            return
        }
        val dir = MainPreference.defaultDownloadDir + "/" + SAVE_DIRS
        val dirFile = File(dir)
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        // Removes ASCII and full-width punctuation from the title so it can be used as a file
        // name; a title made only of such characters leaves just the .mht extension.
        val title = tab.getCurTitle().replace(Regex("[`~!@#\$^&*()=|{}':;',\\\\[\\\\].<>/?~！@#￥……&*（）——|{}【】‘；：”“'。，、？]"), "")
        var fileName = "$dir/$title.mht"
        var file = File(fileName)
        var i = 0
        // Adds a counter until the name is free: if News.mht and News-1.mht both exist, the page
        // is saved as News-2.mht.
        while (file.exists()) {
            i++
            fileName = "$dir/$title-$i.mht"
            file = File(fileName)
        }
        val info = DownloadItemData()
        info.title = file.name
        info.parentFolder = dirFile.absolutePath
        info.url = tab.getCurUrl()
        try {
            tab.saveWebArchive(fileName, SaveWebPageCallback(context, info))
        } catch (e: Exception) {
            BLog.e(TAG, "Save page failed by exception : " + e.message)
        }
    }

    class SaveWebPageCallback(private val mContext: Context, private val mInfo: DownloadItemData) : ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            try {
                // A null or empty value from saveWebArchive counts as failure, and nothing is
                // stored.
                if (TextUtils.isEmpty(value)) {
                    ToastUtil.show(mContext, "保存网页失败")
                    return
                }
                val file = File(mInfo.fileAbsName)
                if (file.exists()) {
                    mInfo.totalBytes = file.length()
                }
                mInfo.lastmod = System.currentTimeMillis()
                mInfo.mimeType = WEBPAGE_MIME_TYPE
                mInfo.status = DownloadItemData.Status.Succeeded
                mInfo.supportReDownload = false
                // The item is given to the insert as its parameter; the lambda passed to map sends
                // the completion broadcast with the title, the path and a multipart/related mime
                // type.
                DaoUtils.getDownloadSession().downloadItemDataDao.cnInsert().map({
                    val intent = Intent("com.syrenor.spn.DOWNLOAD_COMPLETED");
                    intent.putExtra("title", mInfo.title)
                    intent.putExtra("filepath", mInfo.fileAbsName)
                    intent.putExtra("mimetype", "multipart/related")
                    mContext.sendBroadcast(intent)
                }).onMain().param(mInfo)
            } catch (e: Exception) {
                ToastUtil.show(mContext, "保存网页失败")
                BLog.e(TAG, "Save page failed by exception : " + e.message)
            }
        }
    }

    val WEBPAGE_MIME_TYPE = "text/mhtml"

}
