package com.sysatro.box

import android.content.Context

/**
 * Where and how large Box keeps its caches. The net cache lives in cachePath + netFolder, the
 * image cache in cachePath + imageFolder.
 */
class BoxConfig(val sContext: Context?, val defaultConfig: Boolean = false) {

    var cachePath: String = sContext?.cacheDir?.absolutePath ?: System.getProperty("java.io.tmpdir") ?: "."
    var netFolder: String = "/boxNet"
    var imageFolder: String = "/boxImage"
    var netCacheSize: Long = 50L * 1024 * 1024
    var imageCacheSize: Long = 100L * 1024 * 1024
    var debug: Boolean = false

    fun copy(): BoxConfig = BoxConfig(sContext, defaultConfig).also {
        it.cachePath = cachePath
        it.netFolder = netFolder
        it.imageFolder = imageFolder
        it.netCacheSize = netCacheSize
        it.imageCacheSize = imageCacheSize
        it.debug = debug
    }
}
