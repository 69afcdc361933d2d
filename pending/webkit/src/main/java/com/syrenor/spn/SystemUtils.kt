package com.syrenor.spn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Assets and clipboard.
 */
object SystemUtils {

    /** The whole asset as UTF-8 text, or null when it can't be read. */
    fun getStringFromAssets(name: String): String? {
        return try {
            Global.getAppContext().assets.open(name).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        }
    }

    fun copy(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /** The first clipboard item as text, or null when the clipboard is empty. */
    fun getClipboardString(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }
}
