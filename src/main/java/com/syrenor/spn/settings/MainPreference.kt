/*
 * Wraps the app's default SharedPreferences in one singleton, where each stored setting is a
 * property whose getter reads a key with a fallback default and whose setter writes through
 * commitEditor. The object registers itself as a preference change listener when it is first used.
 * For a fixed set of keys, it then re-reads the new value and publishes a matching
 * SettingObservable event, so writes from anywhere reach observers. Two flags live only in memory.
 * The network type is cached on first read of curNetType, which also registers a connectivity
 * receiver; that receiver keeps the cache current, clears the mobile video permission when leaving
 * mobile data, and publishes NetworkChanged.
 */
package com.syrenor.spn.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.net.ConnectivityManager
import android.preference.PreferenceManager

import com.syrenor.base.util.NetUtil
import com.syrenor.spn.Global
import com.syrenor.spn.locationbar.SearchEngineManager
import com.common.unit.StorageUtils

import us.zaltemex.common.app.BaseApp

object MainPreference : OnSharedPreferenceChangeListener {

    /**
     * The three states are singletons, so the receiver's inequality check compares identities, and
     * a change such as Wifi to Mobile counts as a transition.
     */
    sealed class NetType {
        object None : NetType()
        object Mobile : NetType()
        object Wifi : NetType()
    }

    /**
     * The elvis fallback means callers always get a non-null string, even when a null was stored
     * under this key.
     */
    var lastClipboardText: String
        get() = pref.getString("last_clipboard_text", "") ?: ""
        set(value) {
            // apply updates the in-memory map at once, so a read right after this setter already
            // sees the new text even before it reaches disk.
            commitEditor(pref.edit().putString("last_clipboard_text", value))
        }

    var hasUnreadDownload: Boolean
        get() = pref.getBoolean("has_unread_download", false)
        set(value) {
            // Writing this key also makes onSharedPreferenceChanged post HasDownloadFinished.
            commitEditor(pref.edit().putBoolean("has_unread_download", value))
        }

    var hasShowVpnAnimation: Boolean
        get() = pref.getBoolean("has_show_vpn_anim", false)
        set(value) {
            commitEditor(pref.edit().putBoolean("has_show_vpn_anim", value))
        }

    var clearSourceFile: Boolean
        get() = pref.getBoolean("is_clear_source_file", false)
        set(value) {
            commitEditor(pref.edit().putBoolean("is_clear_source_file", value))
        }

    /**
     * On the JVM the property getter would also be named getHasUnreadSetting, so the JvmName below
     * renames it to avoid a signature clash with this function.
     */
    fun getHasUnreadSetting(): Boolean = hasUnreadSetting

    /**
     * There is no setter here; the value changes only when "has_unread_setting" is written by
     * other code, and the listener then posts SettingIconChange.
     */
    @get:JvmName("hasUnreadSettingValue")
    val hasUnreadSetting: Boolean get() = hasUnreadSettingProperty()

    var restoreLastUnclosedTabs: Boolean
        get() = pref.getBoolean("pref_restore_last_unclosed_tab", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("pref_restore_last_unclosed_tab", value))
        }

    /**
     * Defaults to true when the key was never written; changes to "enable_tracing" post
     * TraceModeChanged.
     */
    fun getTracing(): Boolean = tracing

    @get:JvmName("tracingValue")
    val tracing: Boolean get() = tracingProperty()

    var searchHistory: Boolean
        get() = pref.getBoolean("pref_search_history_toggle", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("pref_search_history_toggle", value))
        }

    var autoDiscolorFollowWebpage: Boolean
        get() = pref.getBoolean("pref_auto_bottom_bar_discolor_follow_webpage", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("pref_auto_bottom_bar_discolor_follow_webpage", value))
        }

    fun getAutoCollapseBottomBar(): Boolean = autoCollapseBottomBar

    /**
     * Renamed for the same reason as hasUnreadSetting, because getAutoCollapseBottomBar is
     * declared just above.
     */
    @get:JvmName("autoCollapseBottomBarValue")
    var autoCollapseBottomBar: Boolean
        get() = pref.getBoolean("pref_auto_bottom_bar_collapse_toggle", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("pref_auto_bottom_bar_collapse_toggle", value))
        }

    fun getDefaultDownloadDir(): String = defaultDownloadDir

    /**
     * Both accessors below are renamed so these explicit Java-style functions keep the plain names
     * without clashing.
     */
    fun setDefaultDownloadDir(value: String) {
        defaultDownloadDir = value
    }

    @get:JvmName("defaultDownloadDirValue")
    @set:JvmName("setDefaultDownloadDirValue")
    var defaultDownloadDir: String
        get() {
            // The fallback is computed on every read and is never stored, so until a value is set,
            // the result follows whatever StorageUtils reports at that moment.
            val defaultDownloadDir = StorageUtils.getDownloadFolder(BaseApp.getContext())
            return pref.getString("default_download_dir", defaultDownloadDir) ?: ""
        }
        set(value) {
            commitEditor(pref.edit().putString("default_download_dir", value))
        }

    fun getWebFontSize(): Int = webFontSize

    @get:JvmName("webFontSizeValue")
    var webFontSize: Int
        get() = pref.getInt("text_size_float", 100)
        set(value) {
            commitEditor(pref.edit().putInt("text_size_float", value))
        }

    // Kept in memory only, reset whenever the network leaves mobile data
    var allowMobileNetVideoPlaying: Boolean = false

    // Kept in memory only
    fun isVideoFullScreen(): Boolean = isVideoFullScreen

    @get:JvmName("isVideoFullScreenValue")
    var isVideoFullScreen: Boolean = false

    fun getTraceClearDefaultItem(): Int = traceClearDefaultItem

    fun setTraceClearDefaultItem(value: Int) {
        traceClearDefaultItem = value
    }

    @get:JvmName("traceClearDefaultItemValue")
    @set:JvmName("setTraceClearDefaultItemValue")
    var traceClearDefaultItem: Int
        get() = pref.getInt("trace_clear_default_items", 7)
        set(value) {
            commitEditor(pref.edit().putInt("trace_clear_default_items", value))
        }

    fun getSearchEngineType(): SearchEngineManager.Type = searchEngineType

    @get:JvmName("searchEngineTypeValue")
    var searchEngineType: SearchEngineManager.Type
        get() = SearchEngineManager.Type.toType(pref.getInt("search_engine_type", 3))
        set(value) {
            commitEditor(pref.edit().putInt("search_engine_type", value.id))
        }

    /**
     * Only a writer exists here; the stored "share_click_time" is never read back in this object.
     */
    fun setShareClickTime(time: Long) {
        setShareClickTimeProperty(time)
    }

    var gridSiteDefaultLoaded: Boolean
        get() = pref.getBoolean("grid_site_default_loaded", false)
        set(value) {
            commitEditor(pref.edit().putBoolean("grid_site_default_loaded", value))
        }

    /**
     * Stays null until curNetType is first read; after that only the connectivity receiver changes
     * it.
     */
    private var mCurNetType: NetType? = null

    // Resolved lazily; the first read starts listening for connectivity changes
    fun getCurNetType(): NetType = curNetType

    @get:JvmName("curNetTypeValue")
    val curNetType: NetType
        get() {
            // The first read both caches the type and starts the receiver, so there are no network
            // change events before anything asks for the type.
            if (mCurNetType == null) {
                mCurNetType = NetUtil.getSimpleNetType(Global.getAppContext())
                registerConnectivityReceiver()
            }
            return mCurNetType!!
        }

    fun isGestureSwitchOn(): Boolean = isGestureSwitchOn

    @get:JvmName("isGestureSwitchOnValue")
    var isGestureSwitchOn: Boolean
        get() = pref.getBoolean("gesture_swipe_switch", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("gesture_swipe_switch", value))
        }

    var isUserAdBlockCloudSettingOpen: Boolean
        get() = pref.getBoolean("pre_user_ad_block", true)
        set(value) {
            commitEditor(pref.edit().putBoolean("pre_user_ad_block", value))
        }

    /**
     * Must be declared before the init block, because Kotlin runs object initializers in textual
     * order and the registration below uses it.
     */
    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(Global.getAppContext())

    init {
        pref.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Each branch re-reads the value through its property rather than from sharedPreferences. A
     * null key, or a key not listed, matches no branch and is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "search_engine_type" -> {
                SettingObservable.notifyObservers(SettingObservable.SearchEngineType(searchEngineType))
            }
            "text_size_float" -> {
                SettingObservable.notifyObservers(SettingObservable.WebFontSizeChanged(webFontSize))
            }
            "has_unread_download" -> {
                SettingObservable.notifyObservers(SettingObservable.HasDownloadFinished())
            }
            "has_unread_setting" -> {
                SettingObservable.notifyObservers(SettingObservable.SettingIconChange(hasUnreadSetting))
            }
            "pref_auto_bottom_bar_collapse_toggle" -> {
                SettingObservable.notifyObservers(SettingObservable.AutoCollapseBottomBar(autoCollapseBottomBar))
            }
            "enable_tracing" -> {
                SettingObservable.notifyObservers(SettingObservable.TraceModeChanged(tracing))
            }
        }
    }

    private fun hasUnreadSettingProperty(): Boolean {
        return pref.getBoolean("has_unread_setting", false)
    }

    private fun tracingProperty(): Boolean {
        return pref.getBoolean("enable_tracing", true)
    }

    private fun setShareClickTimeProperty(time: Long) {
        commitEditor(pref.edit().putLong("share_click_time", time))
    }

    /**
     * apply queues the disk write and returns at once, so the true result does not confirm
     * persistence; callers here ignore it anyway.
     */
    private fun commitEditor(editor: SharedPreferences.Editor): Boolean {
        editor.apply()
        return true
    }

    private fun registerConnectivityReceiver() {
        // The null check makes repeated calls register at most one receiver.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                        val simpleNetType = NetUtil.getSimpleNetType(Global.getAppContext())
                        // Broadcasts that report the same type as the cache are dropped, so
                        // observers see only real transitions.
                        if (mCurNetType != simpleNetType) {
                            val oldType = mCurNetType
                            mCurNetType = simpleNetType
                            // For example, going from Mobile to Wifi clears the permission, while
                            // going from Wifi to Mobile leaves it as it was.
                            if (mCurNetType != NetType.Mobile) {
                                allowMobileNetVideoPlaying = false
                            }
                            // oldType holds the value cached by curNetType before registration or
                            // by an earlier broadcast.
                            SettingObservable.notifyObservers(SettingObservable.NetworkChanged(oldType!!, mCurNetType!!))
                        }
                    }
                }
            }
            val intentFilter =  IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // Registered on the application context rather than a UI context.
            Global.getAppContext().registerReceiver(mBroadcastReceiver, intentFilter)
        }
    }

    /**
     * Declared after init, but its null initializer runs before any curNetType read can reach
     * registerConnectivityReceiver.
     */
    private var mBroadcastReceiver: BroadcastReceiver? = null

}
