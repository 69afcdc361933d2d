/*
 * Turns a DownloadItemData into a map of string parameters and sends it as an analytics event
 * through FlurryUtil, with one event each for download start, success and failure. All three share
 * the source, an optional website and a type of photo, music or video. Success adds media details
 * and elapsed time, and failure adds the error cause.
 */
package com.syrenor.spn.download

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.common.unit.FlurryUtil

class DownloadReport {

    companion object {
        fun downloadStart(item: DownloadItemData) {
            val map = HashMap<String, String>().apply {
                put("source", item.source)
                // website is left out, rather than set to an empty value, when url is null.
                item.url?.let { put("website", it) }

                when {
                    // The first matching check wins; if none matches, type carries the url text,
                    // which reads "null" for a null url.
                    DownloadUtil.isImage(item.fileAbsName) -> put("type", "photo")
                    DownloadUtil.isMusic(item.fileAbsName) -> put("type", "music")
                    DownloadUtil.isVideo(item.fileAbsName) ||DownloadUtil.isM3U8(item.fileAbsName)-> put("type", "video")
                    else -> put("type", item.url.toString())
                }
            }

            FlurryUtil.logEvent("dl_download_start", map)
        }

        fun downloadOk(item: DownloadItemData) {
            val map = HashMap<String, String>().apply {
                put("source", item.source)
                item.url?.let { put("website", it) }

                when {
                    DownloadUtil.isImage(item.fileAbsName) -> put("type", "photo")
                    DownloadUtil.isMusic(item.fileAbsName) -> put("type", "music")
                    DownloadUtil.isVideo(item.fileAbsName)||DownloadUtil.isM3U8(item.fileAbsName) -> put("type", "video")
                    else -> put("type", item.url.toString())
                }
                put("duration,", item.duration.toString())
                put("video_size,", item.totalBytes.toString())
                put("resolution,", item.resolution)
                // This is the number of milliseconds since startDownloadTime; for example, a start
                // of 1000 read at 6500 gives "5500".
                put("download_duration,", (System.currentTimeMillis() - item.startDownloadTime).toString())
            }

            FlurryUtil.logEvent("dl_download_success", map)
        }

        fun downloadFailed(item: DownloadItemData,cause:String) {
            val map = HashMap<String, String>().apply {
                put("error", cause)
                put("source", item.source)
                item.url?.let { put("website", it) }

                when {
                    // Unlike the other two events, the type here is judged from url rather than
                    // fileAbsName.
                    DownloadUtil.isImage(item.url) -> put("type", "photo")
                    DownloadUtil.isMusic(item.url) -> put("type", "music")
                    DownloadUtil.isVideo(item.url)||DownloadUtil.isM3U8(item.url) -> put("type", "video")
                    else -> put("type", item.url.toString())
                }
            }

            FlurryUtil.logEvent("dl_download_fail", map)
        }
    }
}
