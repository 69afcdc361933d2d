/*
 * Holds one download record: the request (url, header JSON, method, post body), byte counts and
 * progress, status, target folders, access bit flags, grouping fields and timestamps. The record
 * is persisted through a DAO session, and the cnDelete, cnUpdate and cnRefresh calls need
 * __setDaoSession to have run first, or they throw DaoException. buildTask turns the record into a
 * DownloadTask, picks its folder by isM3u8 and its priority from lastResumeTime, and writes the
 * new task id back into okTaskId. The status setter stamps lastResumeTime whenever the status id
 * changes, so status changes also change later task priority. Status, AccessFlag and AfterEffect
 * are nested sealed types that map stored numbers to objects.
 */
package com.syrenor.dao.gen

import android.text.TextUtils
import androidx.annotation.Keep
import com.syrenor.spn.download.Constants
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.syrenor.spn.settings.MainPreference
import com.sysatro.cndao.DaoException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ok.d.DownloadTask
import java.io.File
import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.SPUtil

@Keep
class DownloadItemData {
    companion object {
        const val SourceLocal = 1
        const val TABLE_VERSION = 11
    }

    /**
     * Both DAO references stay null until __setDaoSession binds them, and __throwIfDetached checks
     * only myDao.
     */
    private var daoSession: DownloadDaoSession? = null
    private var myDao: DownloadItemDataDao? = null

    var id: Long? = null
    var header: String? = null
    var method: String? = null
    var mimeType: String? = null
    var totalBytes = 0L
    var currentBytes = 0L

    /**
     * The setter compares ids, not objects, so replacing Running_Audio_Download with Process (both
     * 32) does not refresh lastResumeTime.
     */
    var status: Status = DownloadDataStatusConvert().convertToEntityProperty(1)
        set(value) {
            // A status change refreshes the resume time
            if (field.id != value.id) {
                lastResumeTime = System.currentTimeMillis()
            }
            field = value
        }

    var isChecked = false

    var title: String? = null
    var url: String? = null
    var cover: String? = null
    var postBody: String? = null
    var parentFolder: String? = null
    var audioPath: String? = null
    var md5: String? = null
    var lastmod: Long = 0
    var lastDownloadTime: Long = 0
    var startDownloadTime: Long = 0
    var lastResumeTime: Long = 0
    var addPlaylistTime: Long = 0
    var addPrivateTime: Long = 0
    var duration = 0
    var caller = "webpage"
    var supportReDownload = true // 是否可被重新下载
    var isM3u8 = false
    var isGroupTask = false
    var groupType = 0
    var groupStatus = 0
    var groupId: String? = null
    var m3u8Folder: String? = null

    var progress = 0
        set(value) {
            // Only an upper bound is applied: 1500 is stored as 1000, while -5 is kept as -5.
            field = Math.min(1000, value)
        }

    var videoCodec = ""
    var srcUrl = ""
    var srcId = ""
    var source = ""
    var resolution = ""
    /**
     * Treated as a bit field: 16 marks private and 8 marks playlist, read and changed by the
     * status methods below.
     */
    var accessFlag = AccessFlag.Default.id
    var sourceFlag = -1
    var okTaskId = 0
    var isHoriShow = false
    var afterEffects: AfterEffect = DownloadDataAfterEffectsConvert().convertToEntityProperty(0)
    var groupPosition = 0
    var childPosition = 0
    var videoGroupPosition = 0
    var videoChildPosition = 0

    /**
     * 下载速度使用
     */
    var speed = ""
    var hintCounter = 0
    var autoMerge = false

    constructor()
    constructor(id: Long?) {
        this.id = id
    }

    /**
     * Every value goes through its property setter, so progress is clamped here. The status setter
     * stamps lastResumeTime first, and the later lastResumeTime assignment then overwrites that
     * stamp with the stored value, so that order must stay.
     */
    constructor(
        id: Long?, header: String?, method: String?, mimeType: String?,
        totalBytes: Long, currentBytes: Long, status: Status,
        title: String?, url: String?, postBody: String?, parentFolder: String?, lastmod: Long,
        duration: Int, caller: String, supportReDownload: Boolean,
        isM3u8: Boolean, m3u8Folder: String?,
        progress: Int, videoCodec: String, srcUrl: String,
        srcId: String, afterEffects: AfterEffect, accessFlag: Long, cover: String?,
        addPlaylistTime: Long, addPrivateTime: Long, sourceFlag: Int,
        lastResumeTime: Long, lastDownloadTime: Long, md5: String?,
        source: String, resolution: String, startDownloadTime: Long,
        isGroupTask: Boolean, groupType: Int, groupId: String?, groupStatus: Int,
        audioPath: String?, okTaskId: Int
    ) {
        this.id = id
        this.header = header
        this.method = method
        this.mimeType = mimeType
        this.totalBytes = totalBytes
        this.currentBytes = currentBytes
        this.status = status
        this.title = title
        this.url = url
        this.postBody = postBody
        this.parentFolder = parentFolder
        this.lastmod = lastmod
        this.duration = duration
        this.caller = caller
        this.supportReDownload = supportReDownload
        this.isM3u8 = isM3u8
        this.m3u8Folder = m3u8Folder
        this.progress = progress
        this.videoCodec = videoCodec
        this.srcUrl = srcUrl
        this.srcId = srcId
        this.afterEffects = afterEffects
        this.accessFlag = accessFlag
        this.cover = cover
        this.addPlaylistTime = addPlaylistTime
        this.addPrivateTime = addPrivateTime
        this.sourceFlag = sourceFlag
        this.lastResumeTime = lastResumeTime
        this.lastDownloadTime = lastDownloadTime
        this.md5 = md5
        this.source = source
        this.resolution = resolution
        this.startDownloadTime = startDownloadTime
        this.isGroupTask = isGroupTask
        this.groupId = groupId
        this.groupType = groupType
        this.groupStatus = groupStatus
        this.audioPath = audioPath
        this.okTaskId = okTaskId
    }

    /**
     * Copies only the fields the full constructor takes. isChecked, speed, hintCounter, autoMerge,
     * isHoriShow, the four position fields and the DAO binding start at their defaults in the
     * copy.
     */
    fun clone_2(): DownloadItemData {
        return DownloadItemData(
            id, header, method, mimeType, totalBytes, currentBytes, status, title, url,
            postBody, parentFolder, lastmod, duration, caller, supportReDownload, isM3u8, m3u8Folder, progress,
            videoCodec, srcUrl, srcId, afterEffects, accessFlag, cover, addPlaylistTime, addPrivateTime, sourceFlag,
            lastResumeTime, lastDownloadTime, md5, source, resolution, startDownloadTime, isGroupTask, groupType,
            groupId, groupStatus, audioPath, okTaskId
        )
    }

    /**
     * Must run before any cn* call, because those calls go through myDao.
     */
    fun __setDaoSession(daoSession: DownloadDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.downloadItemDataDao
    }

    fun cnDelete() {
        __throwIfDetached()
        myDao!!.cnDelete().param(this)
    }

    fun cnUpdate() {
        __throwIfDetached()
        myDao!!.cnUpdate().param(this)
    }

    fun cnRefresh() {
        __throwIfDetached()
        myDao!!.cnRefresh().param(this)
    }

    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

    /**
     * A nonzero progress is shown as is. Otherwise the value is computed with Long division, so
     * 512 of 2048 bytes gives "25%". A totalBytes of 0 throws ArithmeticException, which is
     * caught, and the result is an empty string.
     */
    val downloadPercent: String
        get() {
            if (progress != 0) {
                return "$progress%"
            }
            var s = ""
            try {
                s = "${100 * currentBytes / totalBytes}%"
            } catch (e: Exception) {
            }
            return s
        }

    /**
     * Follows the same rule as downloadPercent but returns a number. 300 of 1200 bytes gives 25,
     * and a zero totalBytes is caught and gives 0.
     */
    val downloadProgress: Int
        get() {
            if (progress != 0) {
                return progress
            }
            var i = 0
            try {
                i = (100L * currentBytes / totalBytes).toInt()
            } catch (e: Exception) {
            }
            return i
        }

    /**
     * A null folder or title is written into the path as the text "null".
     */
    val fileAbsName: String
        get() = "$parentFolder${File.separator}$title"

    val m3u8HideFile: String
        get() = "$m3u8Folder${File.separator}$title"

    fun privateStatus(): Boolean {
        // True when bit 16 is set, whatever the other bits hold.
        return (accessFlag and AccessFlag.PrivateYes.id) > 0L
    }

    fun playListStatus(): Boolean {
        return (accessFlag and AccessFlag.PlaylistYes.id) > 0L
    }

    fun setPlayListStatus(z: Boolean) {
        if (z) {
            accessFlag = accessFlag or AccessFlag.PlaylistYes.id
        } else {
            // Clears only bit 8 by ANDing with its complement, so 24 becomes 16.
            accessFlag = accessFlag and AccessFlag.PlaylistYes.id.inv()
        }
    }

    fun setPrivateStatus(z: Boolean) {
        if (z) {
            accessFlag = accessFlag or AccessFlag.PrivateYes.id
        } else {
            // Clearing ANDs with 15, which keeps only bits 0 to 3. For example, 24 becomes 8, so
            // the playlist bit survives but any bit at 32 or above is dropped too.
            accessFlag = accessFlag and AccessFlag.PrivateTest.id
        }
    }

    fun isVideoType(): Boolean {
        // The MIME type is checked first. The title-based check decides only when the MIME type is
        // empty or does not start with "video".
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType?.startsWith("video") == true) {
                return true
            }
        }
        if (DownloadUtil.isVideo(title)) {
            return true
        }
        return false
    }

    fun isMpeg(): Boolean {
        if (videoCodec.isEmpty()) {
            return false
        }
        // A substring match, so any codec text that contains "mp4v" counts.
        return videoCodec.contains("mp4v")
    }

    fun buildTask(): DownloadTask {
        // Gson returns null for a null header, and the task is then built without header fields.
        // The caller tag is added only when the parsed map can be cast to MutableMap.
        val headers: Map<String, List<String>>? =
            Gson().fromJson(header, object : TypeToken<Map<String, List<String>>>() {}.type)
        (headers as? MutableMap<String, List<String>>)?.put("spn_caller", arrayListOf(caller))
        // A null url falls back to a fixed address so that the builder always gets a URL.
        val taskUrl = url ?: "https://m.baidu.com"
        // m3u8 items download into m3u8Folder and other items into parentFolder. Both fall back to
        // the preference directory when null.
        val folder = if (isM3u8) {
            m3u8Folder ?: MainPreference.defaultDownloadDir
        } else {
            parentFolder ?: MainPreference.defaultDownloadDir
        }
        // Priority is lastResumeTime in whole seconds, truncated to Int (5,999 ms gives 5), so a
        // more recently resumed item gets a higher priority.
        val builder = DownloadTask.Builder(taskUrl, folder, title).setHeaderMapFields(headers)
            .setConnectionCount(1).setPassIfAlreadyCompleted(false)
            .setMinIntervalMillisCallbackProcess(Constants.mininterval)
            .setSyncBufferIntervalMillis(250).setAutoCallbackToUIThread(false)
            .setPriority((lastResumeTime / 1000).toInt())
        // Reads the Wi-Fi-only setting, which defaults to false when it was never stored.
        val wifiOnly = SPUtil.get(BaseApp.getContext(), "KEY_SETTING_ONLY_WIFI", false) as Boolean
        val task = builder.setWifiRequired(wifiOnly).build()
        // Attach this item to the task so callbacks can find it
        task.addTag(251168624, this)
        // The id is known only after build(). It is set here in memory and is stored only if the
        // caller later persists the item.
        okTaskId = task.id
        return task
    }

    override fun toString(): String {
        // accessFlag is printed as at least five binary digits, so 24 appears as "11000".
        return "di($id grp=$isGroupTask gt=$groupType gs =$groupStatus '$speed', per=$progress ,$status, $title,  f=${
            toBinary(accessFlag, 5)
        } -md5=$md5 -hash=${hashCode()} s=$sourceFlag)"
    }

    /**
     * Only id, mimeType, currentBytes, status, progress, srcId, speed and title are compared. Two
     * items that differ only in url or totalBytes are equal, while a change in speed text makes
     * them unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (javaClass != other?.javaClass) {
            return false
        }
        other as DownloadItemData
        if (id != other.id) {
            return false
        }
        if (mimeType != other.mimeType) {
            return false
        }
        if (currentBytes != other.currentBytes) {
            return false
        }
        if (status != other.status) {
            return false
        }
        if (progress != other.progress) {
            return false
        }
        if (srcId != other.srcId) {
            return false
        }
        if (speed != other.speed) {
            return false
        }
        return title == other.title
    }

    /**
     * Binary form of [l], left-padded with zeros to [i] digits.
     */
    fun toBinary(l: Long, i: Int): String {
        // Spaces from the width padding become zeros, so (8, 5) gives "01000". Values longer than
        // i digits are not cut, and a negative value keeps its "-" sign inside the padded text.
        return String.format("%" + i + "s", l.toString(2)).replace(" ".toRegex(), "0")
    }

    fun beforeBindValues() {}

    /**
     * The ids are mostly single bits. tag is only used to build toString.
     */
    sealed class Status(val id: Int, private var tag: String?) {
        override fun toString(): String {
            return tag.toString()
        }

        object Pending : Status(1, "Pending")
        object Running : Status(2, "Running")
        object Running_Audio_Download : Status(32, "Running_Audio_Download")
        object Running_Audio_Download_RUNNING : Status(128, "Running_Audio_Download_RUNNING")
        object Running_Audio_Download_DONE : Status(256, "Running_Audio_Download_DONE")
        object Running_Merge : Status(512, "Running_Merge")
        object Running_Merge_DONE : Status(1024, "Running_Merge_DONE")
        object Running_Merge_FAILED : Status(2048, "Running_Merge_FAILED")
        object Paused : Status(4, "Paused")
        object Succeeded : Status(8, "Succeeded")
        object Failed : Status(16, "Failed")
        object Process : Status(32, "Process")

        companion object {
            /**
             * Branches are tried in order and the first match wins. Because Process and
             * Running_Audio_Download share id 32, create(32) returns Process. Any id not listed
             * here becomes Failed.
             */
            fun create(i: Int): Status {
                return when (i) {
                    Pending.id -> Pending
                    Running.id -> Running
                    Paused.id -> Paused
                    Succeeded.id -> Succeeded
                    Failed.id -> Failed
                    Process.id -> Process
                    Running_Audio_Download.id -> Running_Audio_Download
                    Running_Audio_Download_RUNNING.id -> Running_Audio_Download_RUNNING
                    Running_Audio_Download_DONE.id -> Running_Audio_Download_DONE
                    Running_Merge.id -> Running_Merge
                    Running_Merge_DONE.id -> Running_Merge_DONE
                    Running_Merge_FAILED.id -> Running_Merge_FAILED
                    else -> Failed
                }
            }
        }
    }

    /**
     * The Yes values are single bits (16, 8). The Test values are masks of the bits below them (15
     * covers bits 0 to 3, 7 covers bits 0 to 2), and setPrivateStatus uses 15 to clear the private
     * bit.
     */
    sealed class AccessFlag(val id: Long) {
        override fun toString(): String {
            return id.toString()
        }

        object PrivateYes : AccessFlag(16L)
        object PrivateTest : AccessFlag(15L)
        object PlaylistYes : AccessFlag(8L)
        object PlaylistTest : AccessFlag(7L)
        object Default : AccessFlag(0L)
    }

    sealed class AfterEffect(val id: Int) {
        object Null : AfterEffect(0)
        object WaterAndTrailer : AfterEffect(1)

        companion object {
            /**
             * Only id 1 maps to WaterAndTrailer, and every other number, including unknown ones,
             * gives Null.
             */
            fun create(i: Int): AfterEffect {
                return if (i == WaterAndTrailer.id) WaterAndTrailer else Null
            }
        }
    }
}
