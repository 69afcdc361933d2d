/*
 * Sets up the UI process at startup, then tracks activity lifecycle for the rest of the app. init
 * stores the Application in Global, returns early in other processes, configures the Box cache and
 * SdkManager, registers lifecycle callbacks, and moves the system WebView switch onto the logic
 * thread. The callbacks keep a weak reference to the last resumed activity, which
 * Global.getTopActivity reads. They also keep foreground counters and a map from each created
 * activity's hash code to the name of the activity before it.
 */
package com.syrenor.spn

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.SparseArray
import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.spn.autofill.AutofillManager
import com.syrenor.spn.download.DownloadManager
import com.sysatro.box.Box
import com.sysatro.box.BoxConfig
import com.tx.webkit.extension.SdkManager
import java.lang.ref.WeakReference

//启动核心程序流程
class MainApplication {

    val actCreateSrc = SparseArray<String>()

    private var onceAliveStartTime: Long = 0
    private var foregroundBrowserActivityCount = 0
    private var allForegroundActivityCount = 0
    private var topActivity: WeakReference<Activity>? = null

    fun getTopActivity() = topActivity

    fun init(application: Application) {
        // Assigned before the process checks, so Global.appContext is set in every process,
        // including those that return early.
        Global.appContext = application
        if (BrowserProcess.isQosProcess() || BrowserProcess.isFFmpegProcess() || BrowserProcess.isUnkownProcess()) {
            return
        }

        // Only the UI process continues past here, so all remaining setup happens in that process
        // alone.
        if (!BrowserProcess.isUiProcess()) {
            return
        }

        CommonUtil.pStamp("MainApplication onCreate start")
        Box.init(BoxConfig(application).apply {
            cachePath = application.cacheDir.absolutePath//缓存数据目录
            netFolder = "/netCache"//网络缓存目录
            imageFolder = "/imageCache"//图片缓存目录
        })

        SdkManager.setApplicationContext(application)
        SdkManager.setStateListener(MainApplicationInit2(application))
        SdkManager.setDelegate(MainApplicationInit3())
        initTopActivity(application)
        AutofillManager.init(application)
        DownloadManager.pauseAll()

        // Runs on the logic thread, and any exception from the switch is swallowed so startup
        // carries on.
        workOnLogic {
            try {
                SdkManager.useSystemWebView()
            } catch (e: Exception) {

            }
        }

        CommonUtil.pStamp("MainApplication onCreate end")
    }

    private fun initTopActivity(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(p0: Activity) {
            }

            override fun onActivityStarted(p0: Activity) {
                allForegroundActivityCount++
                if (onceAliveStartTime == 0.toLong()) {
                    onceAliveStartTime = System.currentTimeMillis()
                }
                foregroundBrowserActivityCount++
                Global.setBrowserForeground(true)
            }

            override fun onActivityDestroyed(p0: Activity) {
                InputMethodManagerUtil.fixInputMethodMemoryLeak(p0)
                // Clears the reference only when the destroyed activity is the current top one, so
                // a newer resumed activity is kept.
                if (topActivity?.get() == p0) {
                    topActivity = null
                }
                actCreateSrc.remove(p0.hashCode())
            }

            override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
            }

            // Both counts drop on every stop, and the foreground flag turns false once the browser
            // count reaches zero or below.
            override fun onActivityStopped(p0: Activity) {
                allForegroundActivityCount--
                foregroundBrowserActivityCount--
                if (foregroundBrowserActivityCount <= 0) {
                    Global.setBrowserForeground(false)
                }
            }

            override fun onActivityCreated(p0: Activity, p1: Bundle?) {
                // Created runs before the new activity resumes, so topActivity still points at the
                // previous one. For example, opening B from A stores A's name under B's hash code.
                val preActivity = topActivity?.get()
                if (preActivity != null) {
                    actCreateSrc.put(p0.hashCode(), preActivity::class.java.simpleName)//activity名
                }
            }

            override fun onActivityResumed(p0: Activity) {
                // Every resume replaces the reference. It is weak, so a finished activity can
                // still be garbage collected.
                topActivity = WeakReference<Activity>(p0)
            }
        })
    }
}
