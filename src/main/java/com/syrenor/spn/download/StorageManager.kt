package com.syrenor.spn.download

import android.content.Context
import java.io.File

/**
 * Answers whether a download folder has room for a file of the given size.
 */
class StorageManager private constructor(private val context: Context) {

    /**
     * True when the volume holding [dir] has at least [targetBytes] free. The folder is created
     * when missing; [destination] names the kind of storage and does not change the check.
     */
    fun findSpace(dir: File, targetBytes: Long, destination: Int): Boolean {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        var root: File? = dir
        while (root != null && !root.exists()) {
            root = root.parentFile
        }
        return root != null && root.usableSpace >= targetBytes
    }

    companion object {
        @Volatile
        private var instance: StorageManager? = null

        @JvmStatic
        fun getInstance(context: Context): StorageManager {
            return instance ?: synchronized(this) {
                instance ?: StorageManager(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
