/*
 * Hosts the browser's home UI and its tab-switcher overlay, and ties the VPN connection to the
 * activity's lifecycle. onCreate first runs interruptStartup, which may finish this instance and
 * re-send its intent. Otherwise it tears down any older instance held in Global, builds HomeRoot
 * and registers ConnectListener and the time listener. After 500 ms it requests VPN server info
 * and remaining time. Launch and new intents go through performExtras to TabController. onStop
 * disconnects the VPN and records in isConnect whether it was connected, and onResume reconnects
 * if so, while ConnectListener forwards VPN events to VpnManager and reports failed attempts.
 */
package com.syrenor.spn

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import co.allconnected.lib.strongswan.VpnAgent
import co.allconnected.lib.strongswan.VpnListener
import co.allconnected.lib.strongswan.VpnServer

import com.syrenor.base.network.NetworkManager
import com.syrenor.base.permissions.PermissionsManager
import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.StatusBarUtil
import com.syrenor.spn.download.DownloadNotificationManager
import com.syrenor.spn.home.BottomBarManager
import com.syrenor.spn.home.HomeRoot
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.NativeNode
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabSwitcherRoot
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.BasePopupMenu
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.vpn.ITimeListener
import com.syrenor.spn.vpn.VpnManager
import com.syrenor.spn.vpn.VpnNoTimeDialog
import com.syrenor.spn.vpn.VpnTimeManager
import com.common.unit.ALog
import com.common.unit.FlurryUtil
import com.common.unit.thread.LibTaskController
import com.common.unit.util.ResourceUtils
import com.tx.webkit.extension.SdkManager
import com.tx.webkit.extension.WebviewResultHandler

import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.MMKVUtils

/**
 * Implements ITimeListener so VpnTimeManager can push remaining-time changes into onTimeChange; it
 * is registered in onCreate and removed in onDestroyImpl.
 */
class MainActivity : TxActivity(),
    ITimeListener {

    internal var homeRoot: HomeRoot? = null
    /**
     * Created on first need by initTabSwitchWrapper and reused afterwards; it counts as showing
     * only while attached to a parent.
     */
    private var tabSwitcherWrapper: TabSwitcherRoot? = null
    /**
     * Set by the enter and exit animation listeners; while true, both showTabSwitcherView and
     * hideTabSwitcherView return without acting, so a second tap cannot start an overlapping
     * transition.
     */
    private var isSwitcherAnimRunning = false
    /**
     * Backs the overridden isDestroyed(); set when interruptStartup finishes early and by
     * onDestroyImpl, which uses it to run its teardown at most once.
     */
    private var isDestroyed = false

    val bottomBarManager: BottomBarManager?
        get() = homeRoot?.getBottomBarManager()

    /**
     * addCoverView attaches the switcher and removeCoverView detaches it at the end of the exit
     * path, so attachment stands for visibility.
     */
    val isTabSwitcherShowing: Boolean
        get() = tabSwitcherWrapper?.parent != null

    //是否连接了vpn
    private var isConnect: Boolean = false
    /**
     * Built once on first need in onTimeChange and reused for every later time-out.
     */
    private var dialogtime: VpnNoTimeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the startup check, so getMainActivity_init reports true even when this
        // instance finishes itself at once.
        MainActivity_init = true
        // A true result means finish has already been called, so none of the UI or VPN setup below
        // runs for this instance.
        if (interruptStartup()) {
            return
        }

        // Only one browser activity is kept in Global: an older live instance runs its full
        // teardown, including VPN disconnect and listener removal, before this one registers
        // itself.
        val existingActivity = Global.getBrowserActivity()
        if (existingActivity != null && existingActivity !== this && !existingActivity.isDestroyed()) {
            existingActivity.onDestroyImpl()
        }
        CommonUtil.pStamp("MainActivity onCreate start")
        Global.setBrowserActivity(this)

        TabController.bindActivity(this)
        SdkManager.setLoadPolicy(1)
        CommonUtil.pStamp("MainActivity onCreate 1")
        //设置沉浸状态栏
        setImmerseStatusBar(true)
        // Empties the static list of showing menus so entries left by an earlier instance are not
        // carried into this one.
        BasePopupMenu.sShowingMenus.clear()
        initHomeRoot()


        // Kept in a field so onDestroyImpl removes the same listener instance from VpnAgent.
        connectListener = ConnectListener()
        val vpnAgent = VpnAgent.getInstance(this)
        vpnAgent.addVpnListener(connectListener)
        VpnTimeManager.getInstance().addTimeMonitorListener(this, "")

        LibTaskController.postDelayed({
            getVpnHost()
            VpnTimeManager.getInstance().requestVpnRemaindInfo(
                null, this@MainActivity,
                MainActivity::class.java
            )
        }, 500)
    }

    /**
     * HomeRoot must exist before setContentView, and handleIntentData runs last so a launch
     * intent's action is applied once the home view is in place.
     */
    private fun initHomeRoot() {
        homeRoot = HomeRoot(this)
        setContentView(homeRoot!!.getRootView())
        NetworkManager.getInstance().init(applicationContext)
        handleIntentData(intent)
    }

    private fun handleIntentData(intent: Intent?) {
        performExtras(intent)
    }

    /**
     * 中断启动任务，直接退出
     */
    private fun interruptStartup(): Boolean {
        val intent: Intent? = intent
        if (intent != null) {
            val topActivity: MainActivity? = Global.getBrowserActivity()
            // Counts as a repeat launch when a browser activity is registered, neither finishing
            // nor destroyed, and this instance is not the task root.
            val isActicityCreated = (topActivity != null && !topActivity.isFinishing
                    && Global.getBrowserActivity() != null && !Global.getBrowserActivity()!!
                .isDestroyed && !isTaskRoot
                    ) //this.isTaskRoot() 判断当前 Activity。这里相当于是说不是首次从 launcher 进入程序
            val newintent: Intent? = if (isActicityCreated) intent else null
            // The repeat instance finishes itself; non-launcher intents are re-sent with
            // CLEAR_TOP, while a launcher-category intent is simply dropped.
            if (newintent != null) {
                finish()
                isDestroyed = true
                val categories = newintent!!.categories
                if (categories == null || !categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(newintent)
                }
                return true
            }
            // A registered browser activity that is not finishing lets startup continue.
            if (Global.getBrowserActivity() != null && !(Global.getBrowserActivity() != null && Global.getBrowserActivity()!!.isFinishing)) {
                return false
            }
            // If this instance is not the task root and lacks NEW_TASK, it relaunches itself with
            // NEW_TASK and CLEAR_TOP and no transition animation, then reports the startup as
            // interrupted.
            if (!isTaskRoot && intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK == 0) {
                finish()
                isDestroyed = true
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return true
            }
        }
        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentData(intent)
    }

    /**
     * Turns true as soon as early finish or onDestroyImpl sets the flag, rather than following the
     * platform's destroyed state.
     */
    override fun isDestroyed(): Boolean {
        return isDestroyed
    }

    override fun applyContentBackground(contentView: View) {
        contentView.setBackgroundColor(Color.TRANSPARENT)
        StatusBarUtil.setStatusBarDarkMode(this, true)
    }

    override fun onDestroyImpl() {
        // A second call, such as from a newer instance's onCreate after this one already tore
        // down, returns at once.
        if (isDestroyed) return
        Global.setFirstStartMainActivity(false)
        // 清除所有下载通知
        DownloadNotificationManager.getInstance().cancelAll(this)
        isDestroyed = true
        Global.setBrowserActivity(null)
        VpnTimeManager.getInstance().destroy()
        VpnManager.getInstance().clearVpnLists()
        VpnManager.getInstance().disconnect(this)
        VpnAgent.getInstance(this).removeVpnListener(connectListener)
        VpnTimeManager.getInstance().removeTimeMonitorListener(this)
        super.onDestroyImpl()
    }

    /**
     * Returns false and changes nothing unless the switcher is attached and idle. It first settles
     * the tab: closeAll closes every tab, newTab creates a native tab at index, and otherwise it
     * switches to the tab at index or falls back to getCurrentTab(true) when none exists there.
     * With animator false the listener's start and end run directly, so both paths show the home
     * view, resume the current tab, clear the running flag and detach the switcher.
     */
    fun hideTabSwitcherView(
        index: Int, newTab: Boolean, closeAll: Boolean,
        animator: Boolean
    ): Boolean {
        // Captured locally so removeCoverView in the end callback detaches the same view that was
        // shown.
        val wrapper = tabSwitcherWrapper
        if (isTabSwitcherShowing && !isSwitcherAnimRunning && wrapper != null) {
            if (closeAll) {
                TabController.closeAllTab(needNew = false, removeOrder = false)
            } else if (newTab) {
                TabController.createNewTab(position = index, isNative = true, isSwitch = true)
            } else {
                val selected = TabController.getTabByIndex(index)
                if (selected == null) {
                    TabController.getCurrentTab(true)
                } else {
                    TabController.switchToTab(selected)
                }
            }
            tabSwitcherWrapper?.bringToFront()

            val listener: TabSwitcherRoot.TabAnimListener = object : TabSwitcherRoot.TabAnimListener() {
                override fun onAnimationStart() {
                    isSwitcherAnimRunning = true
                    homeRoot?.getRootView()?.setVisibility(View.VISIBLE)
                }

                override fun onAnimationUpdate(progress: Float) {}
                override fun onAnimationEnd() {
                    val tab: WebViewTab? = TabController.getCurrentTab(true)
                    tab?.callOnResume()
                    isSwitcherAnimRunning = false
                    removeCoverView(wrapper)
                    tabSwitcherWrapper?.removeAnimListener(this)
                }
            }
            if (animator) {
                tabSwitcherWrapper?.addAnimListener(listener)
                // The first argument is true when the tab set changed, because all tabs were
                // closed or a new one was opened.
                tabSwitcherWrapper?.startExitAnim(
                    closeAll || newTab,
                    homeRoot?.getRootView()
                )
            } else {
                listener.onAnimationStart()
                listener.onAnimationEnd()
            }
            return true
        }
        return false
    }

    /**
     * Does nothing while the switcher is showing or animating. It pauses the current tab and
     * attaches the switcher on top. When the enter animation ends it sets the home view to
     * INVISIBLE, which keeps its layout, and hideTabSwitcherView makes it visible again.
     */
    fun showTabSwitcherView() {
        if (!isTabSwitcherShowing && !isSwitcherAnimRunning) {
            initTabSwitchWrapper()
            tabSwitcherWrapper?.let {
                var tab: WebViewTab? = TabController.getCurrentTab(true)
                tab?.callOnPause()
                addCoverView(it)
                tabSwitcherWrapper?.bringToFront()
                tabSwitcherWrapper?.addAnimListener(object : TabSwitcherRoot.TabAnimListener() {
                    override fun onAnimationStart() {
                        isSwitcherAnimRunning = true
                    }

                    override fun onAnimationUpdate(progress: Float) {}
                    override fun onAnimationEnd() {
                        isSwitcherAnimRunning = false
                        tabSwitcherWrapper?.removeAnimListener(this)
                        homeRoot?.getRootView()?.setVisibility(View.INVISIBLE)
                    }
                })

                // A missing home root view throws here instead of starting an animation without a
                // target.
                tabSwitcherWrapper?.startEnterAnim(
                    homeRoot?.getRootView()
                        ?: throw NullPointerException()
                )
            }
        }
    }


    /**
     * The rect is in home root view coordinates: its top sits below the status bar, it spans the
     * full width, and the bottom bar is subtracted on the default home page. For example, a
     * 1080×2340 view with a 63 px status bar and a 150 px bar gives (0, 63, 1080, 2190) on home
     * and (0, 63, 1080, 2340) elsewhere. Without a home root the rect stays empty.
     */
    fun getTabViewport(tab: WebViewTab): Rect {
        val rect: Rect = Rect()
        homeRoot?.let {
            var view: View? = homeRoot?.getRootView()
            view?.let {
                rect.set(
                    0, StatusBarUtil.getStatusBarHeight(Global.getAppContext()), view!!.getWidth(),
                    view!!.getHeight() - getTabMarginBottom(tab)
                )
            }
        }
        return rect
    }

    /**
     * Only the default home URL reserves the bottom menu bar's height; any other URL, or a missing
     * bar, gives 0.
     */
    private fun getTabMarginBottom(tab: WebViewTab): Int {
        var bottom = 0
        if (BrowserUtil.isDefaultHomeUrl(tab.curUrl)) {
            if (bottomBarManager != null && bottomBarManager!!.bottomMenuBar != null) {
                bottom = bottomBarManager!!.bottomMenuBar!!.getHeight()
            }
        }
        return bottom
    }


    private fun initTabSwitchWrapper() {
        if (tabSwitcherWrapper == null) {
            tabSwitcherWrapper = TabSwitcherRoot(
                this@MainActivity
            )
        }
    }

    /**
     * Back first closes the switcher onto the current tab, then lets HomeRoot consume it when
     * goBack returns true, and only then falls back to the default handling.
     */
    override fun onBackPressed() {
        if (isTabSwitcherShowing) {
            hideTabSwitcherView(TabController.getCurrentIndex(), false, false, true)
        } else if (homeRoot != null && homeRoot!!.goBack()) {
        } else {
            super.onBackPressed()
        }
    }

    private var connectListener: ConnectListener? = null
    override fun onResume() {
        super.onResume()
        ALog.d("vpn", "VpnManager.onResume")
        // Clears the stop flag that onTimeChange, onAuth and the failure reporting check.
        isOnStop = false
        VpnManager.getInstance().isOnResumeMain = true
        mIsResumed = true
        // isConnect holds what the last onStop saw before it disconnected, so a VPN that was up is
        // started again on return.
        if (isConnect) {
            VpnManager.getInstance().startVpn(this, MainActivity::class.java, false)
        }
        homeRoot?.resumeErrorReload()
    }

    /**
     * Only the "key_action" values "open_url" and "search" are acted on; a missing extra or any
     * other value is ignored.
     */
    private fun performExtras(intent: Intent?) {
        val action = intent?.getStringExtra("key_action")
        if (action != null) {
            when (action) {
                "open_url" -> {
                    // With one tab, the URL reuses it only when it shows the native Home view.
                    // With more tabs, a new tab opens while fewer than 12 exist: 3 tabs opens a
                    // new tab, while 12 loads in the current one.
                    val newTab: Boolean = if (TabController.tabCount == 1) {
                        val node = TabController.currentTab?.curNode as? NativeNode
                        (node?.viewType ?: null) != NativeNode.ViewType.Home
                    } else {
                        TabController.tabCount < 12
                    }
                    val uri = intent!!.data
                    if (uri != null) {
                        val url: String? = uri.toString()
                        if (url != null) {
                            TabController.loadUrl(url, newTab)
                        }
                    }
                }

                "search" -> {
                    // Posted on the home view with a 200 ms delay, then opens the search pager
                    // with an empty query in Home mode.
                    homeRoot?.getRootView()?.postDelayed(Runnable {
                        homeRoot?.showSearchPager(
                            "",
                            UrlBarLayout.Type.Home
                        )
                    }, 200)
                }

                else -> {}
            }
        }
    }

    private var mIsResumed: Boolean = false

    override fun onPause() {
        super.onPause()
        mIsResumed = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes every result on to PermissionsManager so its listeners learn the outcome.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
    }

    /**
     * Stored by checkOverlayPermission when the user is sent to the overlay settings screen with
     * request code 103.
     */
    private var pendingOverlayHandler: WebviewResultHandler? = null

    /**
     * On Android M and later without overlay permission, it shows a toast, keeps the handler,
     * opens the system overlay screen for this package and returns false without confirming. Below
     * M, or once permission is granted, it confirms at once and returns true.
     */
    fun checkOverlayPermission(handler: WebviewResultHandler): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // 没有权限，去申请权限
                Toast.makeText(this, "No permission, please authorize", Toast.LENGTH_SHORT)
                    .show()
                pendingOverlayHandler = handler
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())
                    ), 103
                )
                return false
            }
        }
        handler.confirm()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the VPN consent screen started by ConnectListener.onAuth: approval
        // connects through VpnAgent and refusal disconnects, while other codes, 103 included, go
        // to the base class.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                VpnAgent.getInstance(this).connect(false)
            } else {
                VpnManager.getInstance().disconnect(this)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    protected fun isOnStop(): Boolean {
        return isOnStop
    }

    private var isOnStop = false

    /**
     * Unless VpnManager.isOnCreatTask is set, it records whether the VPN is connected into
     * isConnect and disconnects, so onResume can reconnect. Both flags are reset afterwards either
     * way, so isOnCreatTask exempts only a single stop.
     */
    override fun onStop() {
        super.onStop()
        isOnStop = true
        ALog.d("vpn", "VpnManager.onStop" + VpnManager.getInstance().isOnCreatTask)
        if (!VpnManager.getInstance().isOnCreatTask) {
            val vpnAgent = VpnAgent.getInstance(this)
            isConnect = vpnAgent.isConnected()
            //断开vpn
            VpnManager.getInstance().disconnect(this)
        }
        VpnManager.getInstance().isOnCreatTask = false
        VpnManager.getInstance().isOnResumeMain = false
        homeRoot?.hideAnimation()
    }

    private fun getVpnHost() {
        VpnManager.getInstance().requestVpnInfo()
    }


    /**
     * Ignored while stopped. Remaining time of 0 or less with timeStatus 1 disconnects the VPN and
     * shows the no-time dialog, which is built with empty texts and no click listener and is not
     * shown again while already visible.
     */
    override fun onTimeChange(time: Int, timeStatus: Int) {
        if (!isOnStop) {
            if (time <= 0 && timeStatus == 1) {
                VpnManager.getInstance().disconnect(this)
                if (dialogtime == null) {
                    dialogtime = VpnNoTimeDialog(this, "", "", null)
                }
                if (dialogtime == null || !dialogtime!!.isShowing) {
                    dialogtime?.show()
                }
            }
        }
    }

    /**
     * Only the numeric callback reacts; the string form is ignored.
     */
    override fun onTimeChangeStr(time: String?) {
    }

    /**
     * Saves to MMKV whether the VPN is connected at the moment of finishing, overwriting the
     * previous value every time.
     */
    override fun finish() {
        super.finish()
        if (VpnAgent.getInstance(this).isConnected) {
            MMKVUtils.putBoolean("mmkv_key_need_connect_vpn", true);
        } else {
            MMKVUtils.putBoolean("mmkv_key_need_connect_vpn", false);
        }
    }

    override fun getCustomStatusBarBg(): Boolean {
        return false
    }

    /**
     * Forwards each VpnAgent callback to VpnManager, then adds UI. isConnecting is set by
     * onConnecting and cleared by the first onDisconnected or onError, so only an attempt that was
     * in progress is reported. A non-retry server, while the activity runs and
     * VpnManager.isDisconnect is false, gets the shared error dialog whose button restarts the VPN
     * and logs an event. A retry server gets a toast instead.
     */
    inner class ConnectListener : VpnListener {
        private var isConnecting = false
        var dialog: VpnNoTimeDialog? = null
            private set

        private fun setStatus(msg: String) {
            ALog.d("vpn", "VPN Demo" + msg)
        }

        override fun onPrepared() {
            VpnManager.getInstance().onPrepared()
        }

        /**
         * The consent intent is launched with request code 1 only while the activity is not
         * stopped, but VpnManager is told either way.
         */
        override fun onAuth(intent: Intent) {
            setStatus("VPN onAuth")
            if (!isOnStop()) {
                startActivityForResult(intent, 1)
            }
            VpnManager.getInstance().onAuth(intent)
        }

        override fun onConnecting(currentNode: VpnServer) {
            setStatus("VPN onConnecting to $currentNode")
            isConnecting = true
            VpnManager.getInstance().onConnecting(currentNode)
        }

        /**
         * Always returns 0 after forwarding the server.
         */
        override fun onPreConnected(currentServer: VpnServer): Long {
            VpnManager.getInstance().onPreConnected(currentServer)
            return 0
        }

        override fun onConnected(currentNode: VpnServer) {
            setStatus("VPN onConnected")
            VpnManager.getInstance().onConnected(currentNode)
        }

        override fun onDisconnected(currentNode: VpnServer) {
            setStatus("VPN onDisconnected isConnecting" + isConnecting)
            VpnManager.getInstance().onDisconnected(currentNode)
            if (isConnecting) {
                isConnecting = false
                if (!currentNode.retry && !isOnStop() && !VpnManager.getInstance().isDisconnect) {
                    if (dialog == null) {
                        dialog = VpnNoTimeDialog(
                            this@MainActivity,
                            ResourceUtils.readStrResToStr(
                                this@MainActivity,
                                R.string.vpn_error_tip
                            ),
                            ResourceUtils.readStrResToStr(
                                this@MainActivity,
                                R.string.permission_need_dialog_pos
                            ),
                            View.OnClickListener {
                                VpnManager.getInstance().startVpn(this@MainActivity, MainActivity::class.java, true)
                                FlurryUtil.logEvent("vpn_reconnect_ok_btn_click", HashMap())
                                dialog?.dismiss()
                            })
                    }
                    // The single dialog field is shared with onError, so either path reuses one
                    // dialog, and it is not shown while visible or once finishing.
                    if (!isFinishing && !dialog!!.isShowing) {
                        dialog?.show()
                    }
                }
                if (currentNode.retry && !isOnStop() && !VpnManager.getInstance().isDisconnect) {
                    ToastUtil.show(BaseApp.getContext(), R.string.vpn_disconnect_tx_tip)
                }
            }
        }

        override fun onError(errorType: Int, message: String, currentNode: VpnServer) {
            setStatus("VPN onError $errorType:$message" + "isConnecting" + isConnecting)
            VpnManager.getInstance().onError(errorType, message, currentNode)
            if (isConnecting) {
                isConnecting = false
                if (!currentNode.retry && !isOnStop() && !VpnManager.getInstance().isDisconnect) {
                    if (dialog == null) {
                        dialog = VpnNoTimeDialog(
                            this@MainActivity,
                            ResourceUtils.readStrResToStr(
                                this@MainActivity,
                                R.string.vpn_error_tip
                            ),
                            ResourceUtils.readStrResToStr(
                                this@MainActivity,
                                R.string.permission_need_dialog_pos
                            ),
                            View.OnClickListener {
                                VpnManager.getInstance().startVpn(this@MainActivity, MainActivity::class.java, true)
                                FlurryUtil.logEvent("vpn_reconnect_ok_btn_click", HashMap())
                                dialog?.dismiss()
                            })
                    }
                    if (!isFinishing && !dialog!!.isShowing) {
                        dialog?.show()
                    }
                }
                if (currentNode.retry && !isOnStop() && !VpnManager.getInstance().isDisconnect) {
                    ToastUtil.show(BaseApp.getContext(), R.string.vpn_disconnect_tx_tip)
                }
            }
        }

        override fun onReconnect() {
            VpnManager.getInstance().onReconnect()
        }

        /**
         * Both retry hooks always return true after forwarding to VpnManager.
         */
        override fun tryNextPort(nextPort: Int, proto: String): Boolean {
            setStatus("Reconnecting to $proto:$nextPort")
            VpnManager.getInstance().tryNextPort(nextPort, proto)
            return true
        }

        override fun tryNextServer(nextNode: VpnServer): Boolean {
            setStatus("Reconnecting to $nextNode")
            VpnManager.getInstance().tryNextServer(nextNode)
            return true
        }
    }

    companion object {
        /**
         * A process-wide flag that is only ever set to true, in onCreate, so it stays true after
         * the first creation.
         */
        private var MainActivity_init = false
        fun getMainActivity_init(): Boolean {
            return MainActivity_init
        }
    }

    fun getHomeRoot(): HomeRoot? {
        return homeRoot
    }
}
