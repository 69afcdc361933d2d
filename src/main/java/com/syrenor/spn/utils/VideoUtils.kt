/*
 * Probes a local media file through the platform metadata APIs for a MIME-style format string and
 * for its displayed width and height. getMediaFormat asks MediaMetadataRetriever first and falls
 * back to MediaExtractor; isVideoFormat and isHorizontalVideo build on these two probes. Each
 * probe releases its native object in a finally block and swallows errors, which surface as an
 * empty string or null.
 */
package com.syrenor.spn.utils

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever

object VideoUtils {
    fun getMediaFormat(filePath: String): String {
        var format = ""
        val metadataRetriever = MediaMetadataRetriever()
        try {
            metadataRetriever.setDataSource(filePath)
            // A null or empty MIME type, or an exception here, falls through to the MediaExtractor
            // probe below.
            format = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                ?: ""
            if (format.isNotEmpty()) {
                return format
            }
        } catch (e: Exception) {
        } finally {
            try {
                metadataRetriever.release()
            } catch (e: Exception) {
            }
        }
        val mediaExtractor = MediaExtractor()
        try {
            mediaExtractor.setDataSource(filePath)
            val trackCount: Int = mediaExtractor.trackCount
            for (i in 0 until trackCount) {
                val mediaFormat: MediaFormat = mediaExtractor.getTrackFormat(i)
                // The first track with a non-empty file-format wins; if no track has one, the
                // result is empty.
                format = mediaFormat.getString("file-format") ?: ""
                if (format.isNotEmpty()) {
                    break
                }
            }
        } catch (e: Exception) {
            return ""
        } finally {
            try {
                mediaExtractor.release()
            } catch (e: Exception) {
            }
        }
        return format
    }

    fun isVideoFormat(filePath: String): Boolean {
        val mediaFormat = getMediaFormat(filePath)
        // An empty format counts as not video, so video/mp4 passes while audio/mpeg and "" do not.
        return mediaFormat.startsWith("video/")
    }

    /**
     * 获取视频文件基本信息 宽度高度
     *
     * @param videoPath 视频路径
     */
    fun getVideoWidthHeight(videoPath: String): Array<Int>? {
        var videoInfo: Array<Int>? = null
        var videoWidth: String?
        var videoHeight: String?
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoPath)
            videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            var rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // Dimensions are reported as displayed, so a 1920x1080 stream tagged with rotation 90
            // comes back as [1080, 1920].
            if ("90" == rotation || "270" == rotation) {
                val temp: String? = videoWidth
                videoWidth = videoHeight
                videoHeight = temp
            }
            // A missing dimension gives null, and a non-numeric one makes toInt throw, which is
            // caught and also gives null.
            if (videoWidth != null && videoHeight != null) {
                videoInfo = arrayOf(videoWidth.toInt(), videoHeight.toInt())
            }
        } catch (e: Exception) {
        } finally {
            try {
                mmr.release()
            } catch (e: Exception) {
            }
        }
        return videoInfo
    }

    fun isHorizontalVideo(videoPath: String):Boolean{
        val arr = getVideoWidthHeight(videoPath)
        // An unreadable file counts as horizontal, while a square 1080x1080 video does not because
        // width must strictly exceed height.
        return arr==null || arr[0] > arr[1]
    }
}
