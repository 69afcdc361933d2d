/*
 * Shows a confirm-download popup. Its text is the given title, wrapped in the confirm message
 * unless reDownload is set. Construction inflates the view, sizes the window to full width in
 * portrait or 360 dp otherwise, and hides any ClickPopupMenu that is showing. Confirm dismisses
 * and then calls the listener from setConfirmBtn, while cancel and delete only dismiss. The
 * companion isShowing flag is shared by every instance and is cleared in dismiss.
 */
package com.syrenor.spn.download

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.ui.BaseVideoPopup
import com.syrenor.spn.ui.ClickPopupMenu

class DownloadPopupMenu(activity: Activity,
                        private val dialogtitle: String, private val reDownload: Boolean) : BaseVideoPopup(activity), View.OnClickListener {
    private var positiveListener: View.OnClickListener? = null
    private val mContext: Context = activity

    init {
        attachMenuView()

        val resources = activity.resources

        this.width = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            ViewGroup.LayoutParams.MATCH_PARENT
        else
            DensityUtil.dip2px(mContext, 360.0f)
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = false
        isTouchable = true
        isFocusable = true
        ClickPopupMenu.hideCurrentShowingDialog()
    }

    override fun dismiss() {
        isShowing = false
        super.dismiss()
    }

    private fun attachMenuView() {
        val view = View.inflate(mContext, R.layout.popup_menu_download, null)
        val button = view
                .findViewById<TextView>(R.id.download_menu_confirm_tv)
        view.findViewById<View>(R.id.download_menu_delete).setOnClickListener(this)
        view.findViewById<View>(R.id.download_menu_cancel).setOnClickListener(this)
        val tvDialogText = view
                .findViewById<TextView>(R.id.download_menu_name_tv)
        if (reDownload) {
            tvDialogText.text = dialogtitle
        } else {
            tvDialogText.text = mContext.getString(R.string.download_confirm_message, dialogtitle)
        }
        button.setOnClickListener(this)
        contentView = view
        // Color 0 gives a transparent background, so only the inflated layout is visible.
        setBackgroundDrawable(ColorDrawable(0))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.download_menu_confirm_tv -> {
                // The popup is dismissed before the listener runs, so the listener already sees
                // isShowing as false.
                dismiss()
                if (positiveListener != null) {
                    positiveListener!!.onClick(v)
                }
            }
            R.id.download_menu_cancel, R.id.download_menu_delete -> dismiss()
            else -> {
            }
        }
    }

    fun setConfirmBtn(listener: View.OnClickListener) {
        this.positiveListener = listener
    }

    companion object {
        var isShowing = false
    }
}
