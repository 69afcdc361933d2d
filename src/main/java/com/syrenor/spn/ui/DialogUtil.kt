/*
 * Builds and shows the app's small confirmation dialogs on the shared DialogUtil object, which
 * holds no state of its own. Each function either returns an unshown dialog for the caller to
 * display (geolocation prompt, VPN guide) or builds and shows one itself (download removal,
 * external app launch). Results leave through callbacks or direct actions rather than return
 * values: the geolocation callback, DownloadManager and a listener, startActivity, or the
 * video-play lambda. MainPreference is read and written so that checkbox choices and the
 * mobile-network video flag persist between calls.
 */
package com.syrenor.spn.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.ui.DownloadFileAdapter
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.vpn.VpnTaskActivity
import com.syrenor.base.permissions.PermissionsManager
import com.syrenor.base.permissions.PermissionsResultAction
import com.tx.webkit.GeolocationPermissions

import java.net.URISyntaxException

object DialogUtil {

    fun createGeolocationPermissionsDialog(context: Activity, origin: String, callback: GeolocationPermissions.Callback): CustomDialog {
        val uri = Uri.parse(origin)
        // strip the "http://" prefix for display
        val name = if ("http" == uri.scheme) {
            origin.substring(7)
        } else {
            origin
        }

        val customDialog = CustomDialog(context)
        customDialog.setTitle(context.resources.getString(R.string.geolocation_permissions_prompt_title))
        customDialog.addContentView(R.layout.custom_dialog_geolocation_promote)
        customDialog.setCustomMargin(0, DensityUtil.dip2px(context, 20f), 0, 0)
        (customDialog.findViewById(R.id.tip) as TextView).text = context.resources.getString(R.string.geolocation_permissions_prompt_message1, name)
        val checkBox = customDialog.findViewById(R.id.checkbox) as CheckBox
        // The checkbox starts checked, and its state at decision time is passed as the third
        // argument of every callback invocation below.
        checkBox.isChecked = true
        customDialog.findViewById<View>(R.id.remember_area).setOnClickListener { checkBox.isChecked = !checkBox.isChecked }
        customDialog.setPositiveButton(R.string.geolocation_permissions_prompt_allow) { dialog ->
            dialog.dismiss()
            // The dialog is dismissed first, and the callback waits for the runtime location
            // permission result: grant reports true, any denial reports false.
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(context, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                    object : PermissionsResultAction() {
                        override fun onGranted() {
                            callback.invoke(origin, true, checkBox.isChecked)
                        }

                        override fun onDenied(permission: String) {
                            callback.invoke(origin, false, checkBox.isChecked)
                        }
                    })
        }
        customDialog.setNegativeButton(R.string.geolocation_permissions_prompt_dont_allow) { dialog ->
            callback.invoke(origin, false, checkBox.isChecked)
            dialog.dismiss()
        }
        // Back counts as "don't allow" so the page still gets an answer; returning true consumes
        // the key so the dialog's default back handling doesn't also run.
        customDialog.setOnKeyListener { dialog, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                callback.invoke(origin, false, checkBox.isChecked)
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        return customDialog
    }

    fun createVpnGuideDialog(context: Activity): AlertDialog {
        val dialog: AlertDialog
        val builder = AlertDialog.Builder(context, R.style.dialog)
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_vpn_guide, null)
        builder.setView(layout)
        // The dialog is created before the listeners are attached so the close lambda can capture
        // it.
        dialog = builder.create()
        val close = layout.findViewById<View>(R.id.iv_close)
        // Null checks let the layout omit either view without a crash.
        if (close != null) {
            close.setOnClickListener { dialog.dismiss() }
        }
        val connect = layout.findViewById<View>(R.id.tv_connect)
        if (connect != null) {
            // Connect launches the VPN screen but leaves this dialog open; only the close view
            // dismisses it.
            connect.setOnClickListener { context.startActivity(Intent(context, VpnTaskActivity::class.java)) }
        }
        return dialog
    }

    fun removeDownload(activity: Activity, mDownloadGroup: List<DownloadItemData>, listener: DownloadFileAdapter.DialogConfirmListener?) {
        val title = activity.getString(R.string.download_delete_all_task, mDownloadGroup.size)
        val dialog = CustomDialog(activity)
        dialog.setTitle(title)
        dialog.addContentView(R.layout.remove_download_layout)
        val mRemoveLayout = dialog.findViewById<LinearLayout>(R.id.remove_download_layout)
        val mClearSourceFileCheckBox = dialog.findViewById<CheckBox>(R.id.remove_download_checkbox)
        // The checkbox is seeded from the stored preference and written back on dismiss, so the
        // choice is remembered even when the user cancels.
        mClearSourceFileCheckBox.isChecked = MainPreference.clearSourceFile
        mRemoveLayout.setOnClickListener { mClearSourceFileCheckBox.isChecked = !mClearSourceFileCheckBox.isChecked }
        // The checkbox decides the second argument to removeTask and which toast is shown; the
        // listener runs after removal and before dismiss.
        dialog.setPositiveButton(R.string.confirm) { dialog ->
            if (mClearSourceFileCheckBox.isChecked) {
                DownloadManager.removeTask(mDownloadGroup, true)
                ToastUtil.show(activity, R.string.delete_qmefiles, false)
            } else {
                DownloadManager.removeTask(mDownloadGroup, false)
                ToastUtil.show(activity, R.string.delete_all_done, false)
            }
            listener?.onConfirm()
            dialog.dismiss()
        }
        dialog.setNegativeButton(R.string.cancel) { dialog -> dialog.dismiss() }
        dialog.setOnDismissListener {
            MainPreference.clearSourceFile = mClearSourceFileCheckBox.isChecked
        }
        dialog.showOnce("remove_download")
    }

    fun showOpenExternalProtocolAppDialog(context: Context, url: String) {
        // URLs with the "intent:" scheme are parsed as intent URIs, others as plain data URIs; a
        // malformed URL returns without showing anything.
        var intent = try {
            if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent.parseUri(url, 0)
            }
        } catch (e: URISyntaxException) {
            return
        }
        // Requiring BROWSABLE and clearing component and selector makes resolution go through
        // intent filters instead of a class or selector named inside the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        var name = ""
        if (info != null) {
            // A nonzero match names the single resolving app; zero falls back to a generic string,
            // and an unresolved intent leaves name empty in the message.
            name = if (info.match != 0) {
                context.packageManager.getApplicationLabel(info.activityInfo.applicationInfo).toString()
            } else {
                context.resources.getString(R.string.open_app_dialog_multisel)
            }
        }
        val message = String.format(context.resources.getString(R.string.open_app_dialog_info), name)
        var telno = ""
        // Any exception, including a null result failing the non-null String assignment, leaves
        // telno empty and leads to the open-app dialog.
        try {
            telno = PhoneNumberUtils.getNumberFromIntent(intent, context)
        } catch (ignore: Exception) {
        }

        if (telno.isNotEmpty()) {
            // Both dialogs are built on Global.topActivity rather than the passed context, while
            // launches still use context.startActivity with failures swallowed.
            val dialog = CommonDialogPopupMenu.Builder(Global.topActivity)
                    .setContentType(CommonDialogPopupMenu.ContentType.MESSAGE)
                    .setTitle(context.getString(R.string.dial_from_webpage_title))
                    .setMessge(telno)
                    .setOutSide(true)
                    .setPositiveBtn(context.getString(R.string.dial_from_webpage_btn), View.OnClickListener {
                        try {
                            context.startActivity(intent)
                        } catch (ignore: Exception) {
                        }
                    })
                    .create()
            dialog.show()
        } else {
            // Ticking the option only swaps the positive button label between OK and Open; the
            // positive listener ignores both its arguments and launches the intent either way.
            val optionInfo = CommonDialogPopupMenu.OptionInfo(context.getString(R.string.open_app_exit_no_mind), false, CommonDialogPopupMenu.OptionSelectChangedListener { menu, isChecked ->
                if (isChecked) {
                    menu.updatePositive(context.getString(R.string.ok), CommonDialogPopupMenu.PositiveType.UNDESIRED)
                } else {
                    menu.updatePositive(context.getString(R.string.open_app_dialog_button_open), CommonDialogPopupMenu.PositiveType.UNDESIRED)
                }
            })
            val dialog = CommonDialogPopupMenu.Builder(Global.topActivity)
                    .setContentType(CommonDialogPopupMenu.ContentType.MESSAGE_OPTION)
                    .setTitle(message)
                    .setOutSide(true)
                    .setMessageOption(optionInfo)
                    .setPositiveBtn(context.getString(R.string.open_app_dialog_button_open), CommonDialogPopupMenu.PositiveOptionListenr { _, _ ->
                        try {
                            context.startActivity(intent)
                        } catch (ignore: Exception) {
                        }
                    })
                    .create()
            dialog.show()
        }
    }

    fun checkVideoPlayDialog(context: Context, call: (Boolean) -> Unit) {
        // Both branches report true, so playback is never blocked here. The first play on a mobile
        // network flips the flag and shows a toast after the callback; later plays take the else
        // branch with no toast until the flag is reset elsewhere.
        if (!MainPreference.allowMobileNetVideoPlaying
                && MainPreference.curNetType == MainPreference.NetType.Mobile) {
            MainPreference.allowMobileNetVideoPlaying = true
            call.invoke(true)
            ToastUtil.show(context, R.string.video_play_dlg_wifi_disconnected)
        } else {
            call.invoke(true)
        }
    }
}
