package com.syrenor.spn.download

import java.io.File

/**
 * Deletes the given files and folders (m3u8 segment folders with everything in them).
 */
open class DeleteFilesTask(private val paths: List<String>) : Runnable {
    override fun run() {
        for (path in paths) {
            File(path).deleteRecursively()
        }
    }
}
