/*
 * Adjusts an activity window's status bar and navigation bar: translucency, icon style, hiding and
 * showing, and their pixel heights read from platform dimension resources. setStatusBarDarkMode is
 * the only public method that branches by vendor. It uses a reflective extra-flag path when
 * CompatibilityUtil.isMIUI holds and a reflective private layout field when isMeizu holds;
 * otherwise it uses the platform light-status-bar visibility flag on API 23 and up. The status bar
 * height is cached in one shared field after the first successful lookup, while the navigation bar
 * height is looked up on every call. Show and hide methods add and clear opposite window flags or
 * decor visibility bits, so each pair undoes the other.
 */
package com.syrenor.base.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

object StatusBarUtil {
    /**
     * Cached status bar height in pixels; -1 means not yet resolved, and it stays -1 if the lookup
     * fails, so later calls try again.
     */
    private var sStatusBarHeight: Int = -1
    fun supportStatusBarTranslucent(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
    /**
     * A null activity or window does nothing; only FLAG_TRANSLUCENT_STATUS changes, and colors and
     * visibility bits are left alone.
     */
    fun setStatusBarTranslucent(activity: Activity?, translucent: Boolean) {
        if (activity == null) {
            return
        }

        val window = activity.window
        if (null != window) {
            if (translucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }
    /**
     * Looks up the platform dimension once and keeps it; a null context before the first lookup
     * returns -1, while a cached value is returned whatever the context. Example: a 24dp resource
     * at density 3 stores 72 on the first call, and later calls return 72.
     */
    fun getStatusBarHeight(context: Context?): Int {
        if (sStatusBarHeight < 0 && null != context) {
            val resIDStatusBarHeight = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the resource is absent, which leaves the cache at -1.
            if (resIDStatusBarHeight > 0) {
                sStatusBarHeight = context.resources.getDimensionPixelSize(resIDStatusBarHeight)
            }
        }
        return sStatusBarHeight
    }
    /**
     * Returns what the chosen path reports, and false for a null activity or window.
     */
    fun setStatusBarDarkMode(activity: Activity?, dark: Boolean): Boolean {
        if (null != activity && null != activity.window) {
            return setStatusBarDarkMode(activity.window, dark)
        }
        return false
    }

    /**
     * Vendor checks take precedence over the API level: the isMIUI branch runs even on API 23 and
     * up, and the isMeizu branch skips the platform flags entirely. ret stays true for both vendor
     * branches and becomes false only in the fallback below API 23.
     */
    private fun setStatusBarDarkMode(window: Window?, dark: Boolean): Boolean {
        if (null == window) {
            return false
        }
        var ret = true
        if (CompatibilityUtil.isMIUI) {
            MIUISetStatusBarLightMode(window, dark)
        } else {
            //window控制状态栏字体颜色6.0以上才支持
            if (CompatibilityUtil.isMeizu) {
                setStatusBarDarkIconForMeizu(window, dark)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = window.decorView
                var systemUiVisibility = decorView.systemUiVisibility
                window.addFlags(-0x80000000)

                // dark means dark icons on a light bar: translucency is cleared so the white
                // statusBarColor is drawn, and LIGHT_STATUS_BAR plus the two LAYOUT flags are
                // OR-ed into the existing bits, so other visibility flags survive.
                if (dark) {
                    //去掉半透明教程
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.statusBarColor = Color.parseColor("#ffffff")
                    systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    // Clears only the light-status-bar bit; the layout flags and the white color
                    // set by an earlier dark call stay in place.
                    systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }

                // Edits to the local Int take effect only when they are written back here.
                decorView.systemUiVisibility = systemUiVisibility
            } else {
                // Below API 23 the dark argument plays no part: the visibility bits are replaced
                // rather than merged, the bar is painted #A3A3A3, and the method reports false.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(-0x80000000)
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.statusBarColor = Color.parseColor("#A3A3A3")
                ret = false
            }
        }
        return ret
    }

    /**
     * Reads a dark-mode bit from a vendor class by reflection, then calls the window's
     * setExtraFlags(value, mask). Passing the bit as both arguments sets it; passing 0 with the
     * bit as the mask clears it. Any reflection failure, such as the class not existing, returns
     * false before the platform flags are touched. On success, API 23 and up also applies the
     * platform light-status-bar logic with a transparent bar color, and failures there are
     * swallowed without changing the true result.
     */
    private fun MIUISetStatusBarLightMode(window: Window?, darkmode: Boolean): Boolean {
        val result: Boolean
        if (null != window) {
            val clazz = window.javaClass
            try {
                var darkModeFlag = 0
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                if (darkmode) {
                    //状态栏透明且黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag)
                }
                result = true
            } catch (e: Exception) {
                return false
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val decorView = window.decorView
                    var systemUiVisibility = decorView.systemUiVisibility
                    if (darkmode) {
                        //去掉半透明教程 Android4.4版本以上版本设置
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                        window.addFlags(-0x80000000)
                        window.statusBarColor = Color.TRANSPARENT

                        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    } else {
                        systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }

                    decorView.systemUiVisibility = systemUiVisibility
                }
            } catch (e: Exception) {
            }

        } else {
            result = false
        }

        return result
    }

    /**
     * Reads a static bit constant and an int field of the platform LayoutParams by reflection,
     * sets or clears that bit in the window attributes' field, then reassigns window.attributes.
     * Example: with bit 0x4 and a current value of 0x1, dark stores 0x5 and light stores 0x1. Any
     * failure, such as the fields not existing, is printed and otherwise ignored.
     */
    private fun setStatusBarDarkIconForMeizu(window: Window?, dark: Boolean) {
        if (null != window) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Reassigning runs the window's attribute-change handling; editing the field alone
                // does not notify the window.
                window.attributes = lp
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    fun hideStatusBar(activity: Activity) {
        hideStatusBar(activity.window)
    }
    /**
     * Adds FULLSCREEN and clears FORCE_NOT_FULLSCREEN, because that flag would otherwise keep the
     * bar shown; any throwable is swallowed, so the call never fails.
     */
    fun hideStatusBar(window: Window?) {
        if (null == window) {
            return
        }

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } catch (t: Throwable) {
        }

    }
    fun showStatusBar(activity: Activity) {
        showStatusBar(activity.window)
    }
    /**
     * Inverse of hideStatusBar: forces not-fullscreen and clears FULLSCREEN, with errors
     * swallowed.
     */
    fun showStatusBar(window: Window?) {
        if (null == window) {
            return
        }

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (throwable: Throwable) {
        }

    }
    /**
     * Unlike getStatusBarHeight, this is not cached, and it returns 0 when the platform dimension
     * does not exist. The size says nothing about whether the bar is shown; isNavBarVisible checks
     * that.
     */
    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
    // 隐藏虚拟按键
    fun hideNavigationBar(activity: Activity?) {
        // Below API 19 the visibility bits are overwritten. From API 19 up, HIDE_NAVIGATION and
        // IMMERSIVE_STICKY are OR-ed into the existing bits, so a swipe shows the bar only for a
        // moment.
        if (null == activity || null == activity.window) {
            return
        }

        val decorView = activity.window.decorView
        if (null == decorView) {
            return
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) { // lower api
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = flags or uiOptions
        }
    }

    fun showNavigationBar(activity: Activity?) {
        // Reverses hideNavigationBar: below API 19 every visibility bit is reset to 0, which is
        // View.VISIBLE; from API 19 up only the two bits that hideNavigationBar adds are cleared.
        if (null == activity || null == activity.window) {
            return
        }

        val decorView = activity.window.decorView
        if (null == decorView) {
            return
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) { // lower api
            decorView.systemUiVisibility = View.VISIBLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val newUiOptions : Int = decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv() and
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv()
            decorView.systemUiVisibility = newUiOptions

        }

    }

     /**
      * Reports visible only if a direct child of the decor view has the resource entry name
      * navigationBarBackground and is VISIBLE, and the decor's HIDE_NAVIGATION bit is clear.
      * Example: the background child is VISIBLE but hideNavigationBar has set HIDE_NAVIGATION, so
      * the result is false. The cast throws ClassCastException if the decor view is not a
      * ViewGroup.
      */
     fun isNavBarVisible(window: Window,context: Context): Boolean {
        var result = false
        val  decor = window.decorView as ViewGroup
        for (i in 0..decor.childCount-1) {
            val child = decor.getChildAt(i)
            val id = child.id
            // Children without an id have no resource name to look up, so they are skipped.
            if (id != View.NO_ID) {
                if ("navigationBarBackground" == context.resources.getResourceEntryName(id)) {
                    if (child.visibility == View.VISIBLE) {
                        result = true
                        break
                    }
                }
            }
        }

        if(result){
            result = (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        }
        return result
    }

}
