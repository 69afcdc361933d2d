/*
 * Static helpers that delete or move a file by absolute path; each returns whether the file system
 * call succeeded.
 */
package com.syrenor.spn.download.utils

import java.io.File

public class FileUtils {
    companion object {
        fun deleteFile(absPath: String, rename: Boolean): Boolean {
            val file = File(absPath)
            // With rename set, the file is only renamed to DEL_ plus its name in the same folder;
            // if the file is missing, renameTo returns false.
            if (rename) {
                val fileName = file.name
                val parent = file.parent
                return file.renameTo(File(parent, "DEL_$fileName"))
            } else {
                return if (file.exists()) {
                    file.delete()
                } else {
                    false
                }
            }
        }

        fun renameFile(absPath: String, toPath: String): Boolean {
            val file = File(absPath)
            val newFile = File(toPath)
            var parentPath = newFile.parent
            val parentFile = File(parentPath);
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            return file.renameTo(newFile)
        }
    }
}
