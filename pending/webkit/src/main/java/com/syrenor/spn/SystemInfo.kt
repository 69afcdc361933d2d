package com.syrenor.spn

/**
 * Facts about the installed app.
 */
object SystemInfo {
    fun getVersionName(): String {
        val context = Global.getAppContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
