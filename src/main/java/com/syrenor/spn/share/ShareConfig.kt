/*
 * Collects share parameters through a fluent Builder, copies them into a ShareInfo on build, and
 * doShare shows a SharePop for that info. A non-null bitmap sets dataType to 1003; otherwise
 * dataType stays 0. The companion holds a process-wide path to a file that can be deleted later,
 * and a fixed list of package names.
 */
package com.syrenor.spn.share

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import java.io.File

class ShareConfig {
    /**
     * Each setter changes this builder and returns it, so calls chain. The Context is used only to
     * construct SharePop in doShare.
     */
    class Builder(private val context: Context) {
        private var title: String? = null
        private var url: String? = null
        private var type: Int = 0
        private var description: String? = null
        private var dataUrl: String? = null
        private var dataType: Int = 0
        private var shareBitmap: Bitmap? = null
        private var shareApp: Boolean = false

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setType(type: Int): Builder {
            this.type = type
            return this
        }

        fun setDescription(description: String): Builder {
            this.description = description
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Passing null clears the bitmap but does not reset dataType, so an earlier non-null
         * bitmap leaves 1003 in place.
         */
        fun setBitmap(shareBitmap: Bitmap?): Builder {
            if (shareBitmap != null) {
                dataType = 1003
            }
            this.shareBitmap = shareBitmap
            return this
        }

        fun setShareApp(shareApp: Boolean): Builder {
            this.shareApp = shareApp;
            return this;
        }

        /**
         * Each call creates a fresh ShareInfo from the current values, so one builder can build
         * several.
         */
        fun build(): ShareInfo {
            val shareInfo: ShareInfo = ShareInfo()
            shareInfo.title = title
            shareInfo.url = url
            shareInfo.description = description
            shareInfo.isShareApp = shareApp
            shareInfo.dataUrl = dataUrl
            shareInfo.type = type
            shareInfo.dataType = dataType
            shareInfo.setBitmap(shareBitmap)
            return shareInfo
        }

        /**
         * Builds and shows in one step; a builder with no setters called still shows, with a null
         * title, url and description.
         */
        fun doShare() {
            val shareInfo: ShareInfo = build()
            val sharePop: SharePop = SharePop(context, shareInfo)
            sharePop.show()
        }
    }

    companion object {
        @JvmField
        var deleteFilePath: String = ""

        fun getBuilder(context: Context): Builder {
            return Builder(context)
        }

        @JvmStatic
        fun deleteFile() {
            // An empty path is skipped. The path is not cleared afterwards, and both the result of
            // delete and any exception are ignored.
            if (!TextUtils.isEmpty(deleteFilePath)) {
                try {
                    val file = File(deleteFilePath)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * A fixed array of package names; nothing in this file reads it.
         */
        val mfilter = arrayOf(
                "com.tencent.pengyouquan",
                "com.tencent.mm",
                "com.qzone",
                "com.tencent.mobileqq",
                "com.sina.weibo")
    }
}
