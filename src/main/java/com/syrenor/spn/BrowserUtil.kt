/*
 * Browser helpers: the home URL and checks against it, intents that open activities, finding an
 * Activity behind wrapped contexts, date text, file-to-Uri conversion, leaving the app, and a
 * brightness test for colors.
 */
package com.syrenor.spn

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.syrenor.spn.tab.TabController

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object BrowserUtil {
    val NATIVE_PAGE_SCHEME = "chrome-native"
    val DEFAULT_HOME_URL = "$NATIVE_PAGE_SCHEME://newtab/"
    fun getDefaultHomeUrl(): String = defaultHomeUrl

    @get:JvmName("defaultHomeUrlValue")
    val defaultHomeUrl: String
        get() = DEFAULT_HOME_URL

    /**
     * Needs an exact match, while isNativeUrl accepts any URL with this prefix.
     */
    fun isDefaultHomeUrl(url: String?): Boolean {
        return defaultHomeUrl == url
    }

    fun openPageInBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setComponent(ComponentName(context, MainActivity::class.java))
        intent.putExtra("key_action", "open_url")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        var options: Bundle? = null
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and only in
        // that case is the custom animation passed.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.activity_open_enter,
                R.anim.activity_open_exit
            ).toBundle()
        }
        context.startActivity(intent, options)
    }

    fun openMyFileActivity(context: Context) {
        val intent = Intent()
        // The target is named by a string, so the class is resolved only when the intent is
        // started.
        intent.setClassName(context, "com.download.ytb.myfile.MyFileActivity")
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openMainActivity(context: Context, action: String) {
        val intent = Intent(action)
        intent.setClassName(context, "com.download.ytb.start.MainActivity")
        context.startActivity(intent)
    }



    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity; a null context or a
     * chain without one gives null.
     */
    fun findActivity(context: Context?): Activity? {
        if (context is Activity) {
            return context
        } else if (context is ContextWrapper) {
            return findActivity(context.baseContext)
        }
        return null
    }

    fun getDownloadStampDescription(timestamp: Long): String {
        // Built on each call with the default locale and time zone, giving year/month/day
        // separated by slashes.
        val formatterDownloadeTime =
            SimpleDateFormat("yyyy/MM/dd")
        return formatterDownloadeTime.format(Date(timestamp))
    }

    fun isNativeUrl(url: String?): Boolean {
        return url != null && url.startsWith(defaultHomeUrl)
    }

    fun getUriForFile(file: File): Uri? {
        try {
            // On API 24 and up the file becomes a content Uri through the FileProvider authority;
            // below that it is a file Uri. Any exception from either gives null.
            if (Build.VERSION.SDK_INT >= 24) {
                return FileProvider.getUriForFile(
                    Global.getAppContext(),
                    "com.syrenor.spn.fileprovider",
                    file
                )
            } else {
                return Uri.fromFile(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getUriForFilePath(filePath: String?): Uri? {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                val uri = Uri.parse(filePath)
                val path = if (TextUtils.equals("file", uri.scheme)) {
                    uri.path
                } else filePath
                return getUriForFile(File(path))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun exitAPP() {
        TabController.closeAllTab(false, true)
        // All tabs are closed first, and the browser activity finishes only when it is the top
        // activity.
        if (Global.getTopActivity() == Global.getBrowserActivity()) {
            val activity: Activity? = Global.getBrowserActivity()
            activity?.finish()
        }

    }

    /**
     * 判断当前颜色与黑色的颜色差距，用户状态栏，工具栏文本颜色
     */
    fun isDarkColor(color: Int): Boolean {
        // Weighted brightness compared with 192: white gives 255, so it is not dark, while pure
        // red gives about 76 and grey (180,180,180) gives 180, so both count as dark.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 192
    }
}
