package com.syrenor.spn.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.syrenor.spn.BrowserUtil
import java.io.File

/** Uris for app files handed to other apps (the camera writes its picture to one). */
class FileProviderUriHelper private constructor(private val context: Context) {

    /** A uri for the file at [path]; [intent] is granted read access, and write access unless [readOnly]. */
    fun getUriForFileWithIntent(path: String, intent: Intent, readOnly: Boolean): Uri {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (!readOnly) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // From Android 7 a file uri handed to another app is refused, and grants apply only to
        // content uris: the file goes out through the browser's FileProvider. A path it can't
        // serve gives null there and throws here, so the caller offers no camera.
        return BrowserUtil.getUriForFile(File(path))!!
    }

    companion object {
        @Volatile
        private var instance: FileProviderUriHelper? = null

        @JvmStatic
        fun getInstance(context: Context): FileProviderUriHelper =
            instance ?: synchronized(this) {
                instance ?: FileProviderUriHelper(context.applicationContext ?: context).also { instance = it }
            }
    }
}
