/*
 * Inserts "(num)" before a file name's last extension to make a numbered variant.
 */
package com.syrenor.spn.download

import android.text.TextUtils

object Helpers {

    fun getFullFileName(fileName: String, num: Int): String {
        if (TextUtils.isEmpty(fileName)) return "default"

        val pointPos = fileName.lastIndexOf('.')
        var end = ""
        var start = fileName
        if (pointPos >= 0) {
            end = fileName.substring(pointPos)
            start = fileName.substring(0, pointPos)
        }
        // For example, "a.mp4" with 2 gives "a(2).mp4", and "a" gives "a(2)".
        return "$start($num)$end"
    }
}
