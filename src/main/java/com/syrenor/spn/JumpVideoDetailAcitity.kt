package com.syrenor.spn

import android.app.Activity
import android.content.Context

/**
 * Opens the video details screen of the download app for a YouTube video id, the way its search
 * screen does: VideoDetailsActiv.startMe(activity, null, id, "", "", from). The screen is looked
 * up by name, so the browser builds without it; while it is not there, nothing opens.
 */
object JumpVideoDetailAcitity {
    private const val DETAILS_ACTIVITY = "com.download.ytb.details.VideoDetailsActiv"

    @JvmStatic
    fun jump(videoId: String?, from: String, activity: Activity?): Boolean {
        if (videoId.isNullOrEmpty() || activity == null) return false
        return try {
            val startMe = Class.forName(DETAILS_ACTIVITY).methods.firstOrNull {
                it.name == "startMe" && it.parameterTypes.size == 6 &&
                        Context::class.java.isAssignableFrom(it.parameterTypes[0])
            } ?: return false
            startMe.invoke(null, activity, null, videoId, "", "", from)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
