/*
 * Holds process-wide state: the Application and MainApplication instances, the current browser
 * activity, foreground flags, and lookups into the activity tracking kept by MainApplication. The
 * lateinit properties throw if they are read before being assigned; appContext is assigned in
 * MainApplication.init.
 */
package com.syrenor.spn

import android.app.Activity
import android.app.Application

object Global {
    lateinit var internalContext: MainApplication
    /**
     * The JvmName keeps the generated Java getter from clashing with the explicit getAppContext
     * method.
     */
    @get:JvmName("appContextValue")
    lateinit var appContext: Application
    val POSITION_INTERVAL = 10

    private var browserActivity: MainActivity? = null

    @JvmStatic
    fun getAppContext(): Application = appContext

    fun getBrowserActivity(): MainActivity? = browserActivity

    fun setBrowserActivity(activity: MainActivity?) {
        browserActivity = activity
    }

    /**
     * Renamed for the same reason, to avoid clashing with getTopActivity.
     */
    @get:JvmName("topActivityValue")
    val topActivity: Activity?
        get() = getTopActivity()

    private var isBrowserForeground = false
    private var isFirstStartMainActivity = true

    fun getTopActivity(): Activity? {
        return internalContext.getTopActivity()?.get()
    }

    fun setFirstStartMainActivity(isFirstStartMainActivity: Boolean) {
        this.isFirstStartMainActivity = isFirstStartMainActivity
    }

    fun setBrowserForeground(isForeground: Boolean) {
        this.isBrowserForeground = isForeground
    }

    /**
     * Returns the simple class name of the activity that was on top when the activity with this
     * hash code was created, or null if none was recorded.
     */
    fun preActivityName(hashCode: Int): String? {
        return internalContext.actCreateSrc[hashCode]
    }
}
