/*
 * Collects the settings for one download through chained setters, each of which returns the same
 * instance, and carries them between Android components as a Parcelable. build() turns the
 * collected values into a new DownloadItemData, encoding the header map as JSON and converting a
 * colon-separated duration text into milliseconds. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order, because Parcel values are positional.
 * Properties with a private setter can be read from outside but are changed only through the
 * setters or the parcel.
 */
package com.syrenor.spn.download.ui

import android.os.Parcel
import android.os.Parcelable
import com.syrenor.dao.gen.DownloadItemData
import org.json.JSONObject

class DownloadParam() : Parcelable {

    var url: String = ""
        private set
    private var cover: String = ""
    var mimeType: String = ""
        private set
    /**
     * Has no setter, so only a parcel can change it from "Get"; build copies it to the item
     * unchanged.
     */
    private var method: String = "Get"
    private var postData: String = ""
    /**
     * -1 stands for an unknown size; build copies the size only when it is above 0.
     */
    var fileSize = -1L
        private set
    var fileName: String = ""
        private set
    var caller: String = "webpage"
        private set
    var parentFolder: String = ""
        private set
    /**
     * Keeps every value added under a name, in the order addHeader received them; build serialises
     * it as a JSON object of arrays.
     */
    private var headerMap: HashMap<String, MutableList<String>> = hashMapOf()
    private var m3u8HideFolder: String = ""
    private var codecs: String = ""
    var srcUrl: String = ""
        private set
    private var source: String = ""
    private var resolution: String = ""
    var userAgent: String = ""
        private set
    private var durationStr: String = ""
    /**
     * -1 means no numeric duration; only the parcel sets it, and a non-empty durationStr overrides
     * it in build.
     */
    private var durationValue: Long = -1L
    var contentDisposition: String = ""
        private set
    var referer: String = ""
        private set
    var cookieString: String = ""
        private set
    private var showConfirmDialog: Boolean = false
    private var m3u8: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string becomes empty,
     * and the booleans come back from ints 1 or 0.
     */
    constructor(parcel: Parcel) : this() {
        url = parcel.readString() ?: ""
        cover = parcel.readString() ?: ""
        mimeType = parcel.readString() ?: ""
        method = parcel.readString() ?: ""
        postData = parcel.readString() ?: ""
        fileSize = parcel.readLong()
        fileName = parcel.readString() ?: ""
        caller = parcel.readString() ?: ""
        parentFolder = parcel.readString() ?: ""
        userAgent = parcel.readString() ?: ""
        durationStr = parcel.readString() ?: ""
        durationValue = parcel.readLong()
        contentDisposition = parcel.readString() ?: ""
        referer = parcel.readString() ?: ""
        showConfirmDialog = parcel.readInt() == 1
        cookieString = parcel.readString() ?: ""
        m3u8 = parcel.readInt() == 1
        m3u8HideFolder = parcel.readString() ?: ""
        srcUrl = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        resolution = parcel.readString() ?: ""
    }

    /**
     * Appends rather than replaces: ("Accept","a") then ("Accept","b") stores ["a","b"], and the
     * same value added twice is kept twice.
     */
    fun addHeader(key: String, value: String): DownloadParam {
        var nodes = headerMap[key]
        if (nodes == null) {
            nodes = mutableListOf()
            headerMap[key] = nodes
        }
        nodes.add(value)
        return this
    }

    fun setCodecs(code: String): DownloadParam {
        codecs = code
        return this
    }

    fun setReferer(refer: String): DownloadParam {
        referer = refer
        return this
    }

    fun setFileSize(fileSize: Long): DownloadParam {
        this.fileSize = fileSize
        return this
    }

    fun setCaller(call: String): DownloadParam {
        caller = call
        return this
    }

    fun setShowConfirmDialog(showConfirmDialog: Boolean): DownloadParam {
        this.showConfirmDialog = showConfirmDialog
        return this
    }

    fun setM3u8(m3u8: Boolean): DownloadParam {
        this.m3u8 = m3u8
        return this
    }

    fun setHideFileFolder(string: String): DownloadParam {
        this.m3u8HideFolder = string
        return this
    }

    fun setParentFileFolder(dir: String): DownloadParam {
        this.parentFolder = dir
        return this
    }

    fun setSource(source: String): DownloadParam{
        this.source = source
        return this
    }

    fun setUrl(url: String): DownloadParam {
        this.url = url
        return this
    }

    fun setCover(cover: String): DownloadParam {
        this.cover = cover
        return this
    }

    fun setSrcUrl(srcUrl: String): DownloadParam {
        this.srcUrl = srcUrl
        return this
    }

    fun setMimeType(type: String): DownloadParam {
        this.mimeType = type
        return this
    }

    fun setFileName(filename: String): DownloadParam {
        this.fileName = filename
        return this
    }

    fun setUserAgent(agent: String): DownloadParam {
        this.userAgent = agent
        return this
    }

    fun setResolution(resolution: String): DownloadParam {
        this.resolution = resolution
        return this
    }

    fun setDurationStr(ds: String): DownloadParam {
        this.durationStr = ds
        return this
    }

    fun setContentDisposition(disposition: String): DownloadParam {
        this.contentDisposition = disposition
        return this
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added, removed or moved here must change the same way in the Parcel constructor,
     * or every later read is shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(cover)
        parcel.writeString(mimeType)
        parcel.writeString(method)
        parcel.writeString(postData)
        parcel.writeLong(fileSize)
        parcel.writeString(fileName)
        parcel.writeString(caller)
        parcel.writeString(parentFolder)
        parcel.writeString(userAgent)
        parcel.writeString(durationStr)
        parcel.writeLong(durationValue)
        parcel.writeString(contentDisposition)
        parcel.writeString(referer)
        parcel.writeInt(if (showConfirmDialog) 1 else 0)
        parcel.writeString(cookieString)
        parcel.writeInt(if (m3u8) 1 else 0)
        parcel.writeString(m3u8HideFolder)
        parcel.writeString(srcUrl)
        parcel.writeString(source)
        parcel.writeString(resolution)
    }

    /**
     * Builds a fresh DownloadItemData on each call; fileName becomes the item's title.
     */
    fun build(): DownloadItemData {
        val data = DownloadItemData()
        data.url = url
        data.cover = cover
        data.srcUrl = srcUrl
        // Headers added as ("Accept","a") and ("Accept","b") become {"Accept":["a","b"]}.
        data.header = JSONObject(headerMap).toString()
        data.title = fileName
        data.parentFolder = parentFolder
        data.method = method
        data.mimeType = mimeType
        // A size of -1 or 0 leaves the item's own default in place.
        if (fileSize > 0) data.totalBytes = fileSize
        data.isM3u8 = m3u8
        data.m3u8Folder = m3u8HideFolder
        data.postBody = postData
        data.caller = caller
        data.videoCodec = codecs
        data.source = source
        data.resolution = resolution
        if (durationValue > 0) data.duration = durationValue.toInt()
        // The text may be H:M:S, M:S or plain seconds; the result is in milliseconds and replaces
        // any duration taken from durationValue.
        if (durationStr.isNotEmpty()) {
            val times = durationStr.split(":".toRegex())
            var durationSecond = 0
            try {
                when (times.size) {
                    // "1:02:03" gives 3600 + 120 + 3 = 3723 seconds, so 3723000 ms; "02:03" gives
                    // 123000 ms.
                    3 -> {
                        val hour = times[0].toInt()
                        val minute = times[1].toInt()
                        val second = times[2].toInt()
                        durationSecond = 3600 * hour + 60 * minute + second
                    }
                    2 -> {
                        val minute = times[0].toInt()
                        val second = times[1].toInt()
                        durationSecond = 60 * minute + second
                    }
                    1 -> {
                        val second = times[0].toInt()
                        durationSecond = second
                    }
                }
            } catch (e: Exception) {

            }
            data.duration = durationSecond * 1000
        }

        return data
    }

    override fun toString(): String {
        // Shows only some fields; headers, size, mime type and duration are left out.
        return "DownloadParam(url='$url', cover='$cover', fileName='$fileName', caller='$caller', srcUrl='$srcUrl', referer='$referer')"
    }

    /**
     * The companion is named CREATOR so Android's Parcelable lookup finds it as the class's static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<DownloadParam> {
        override fun createFromParcel(parcel: Parcel): DownloadParam {
            return DownloadParam(parcel)
        }

        override fun newArray(size: Int): Array<DownloadParam?> {
            return arrayOfNulls(size)
        }
    }
}
