/*
 * Holds a shared log tag string and a minimum interval constant.
 */
package com.syrenor.spn.download

object Constants {
    val TAG = "DownloadManager"

    val mininterval = 1000
}
