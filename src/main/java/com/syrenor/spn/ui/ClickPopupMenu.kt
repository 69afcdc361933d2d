/*
 * Shows a bottom popup with an icon or animation, a description, an action text and a close
 * button, and keeps at most one such popup tracked as current in a companion field. show replaces
 * any current popup and places the new one at the bottom of the main activity's decor view, either
 * over or above the bottom bar. It also schedules an automatic close, and dismiss clears the
 * tracked popup. The update methods fill or restyle the views. The listener set through
 * setClickableListener receives clicks on either action text, after the popup has closed.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.Global
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.download.DownloadPopupMenu
import com.syrenor.spn.home.HomeRoot
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.workOnUi

class ClickPopupMenu(private val mContext: Context) : BaseVideoPopup(mContext),
    View.OnClickListener {
    private val TAG = "ClickPopupMenu"

    /**
     * Stays null until setClickableListener is called, so action clicks before that only close the
     * popup.
     */
    private var clickListener: View.OnClickListener? = null

    private val mIconIV: LottieAnimationView

    private val mDescTV: TextView

    private val mExitIv: ImageView

    private val mClickTv: TextView

    private val mRightClickTv: TextView
    private val content: View


    init {
        val view: View =
            (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.click_popup_menu,
                null
            )
        contentView = view
        setBackgroundDrawable(ColorDrawable(mContext.resources.getColor(R.color.transparent)))
        // Portrait uses the full width, and landscape uses a fixed 360 dp.
        width =
            if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                DensityUtil.dip2px(mContext, 360f)
            }

        height = ViewGroup.LayoutParams.WRAP_CONTENT

        mIconIV = view.findViewById(R.id.progress_icon_iv)
        mDescTV = view.findViewById(R.id.progress_desc_tv)

        mExitIv = view.findViewById(R.id.progress_icon_exit)
        mExitIv.setOnClickListener(this)
        mClickTv = view.findViewById(R.id.progress_clickable)
        mClickTv.setOnClickListener { v ->
            dismiss()
            clickListener?.onClick(v)
        }

        mRightClickTv = view.findViewById(R.id.right_clickable)
        mRightClickTv.setOnClickListener { v ->
            dismiss()
            clickListener?.onClick(v)
        }

        content = view.findViewById(R.id.click_content)

        isOutsideTouchable = false
        isTouchable = true
        isFocusable = true
    }

    /**
     * Does nothing while a DownloadPopupMenu is showing, when the top activity is not
     * MainActivity, or when mContext is not a MainActivity.
     */
    fun show(duration: Long = 6000) {
        if (DownloadPopupMenu.isShowing) {
            return
        }
        if (Global.getTopActivity() !is MainActivity) {
            return
        }
        val activity = mContext as? MainActivity ?: return
        hideCurrentShowingDialog()
        val hr = activity.getHomeRoot()
        // Full mode covers three cases: the Native view type, a bottom bar moved down
        // (translationY above 0), or the video full-screen preference. In full mode the popup sits
        // at the very bottom; otherwise it is lifted by bottom_menu_bar_height pixels.
        val isFull = if (hr?.mainViewType == HomeRoot.MainViewType.Native) {
            true
        } else {
            val upOnMax = activity.bottomBarManager?.view?.translationY ?: 0f
            val isFullScreen = upOnMax > 0 || MainPreference.isVideoFullScreen()
            isFullScreen
        }
        showAtLocation(
            activity.window?.decorView,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            if (isFull) {
                0
            } else {
                (mContext as MainActivity).resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
            }
        )
        // The popup is tracked only after it is shown, so the timer check below can tell whether a
        // newer popup has replaced this one.
        sCurrentShowDialog = this

        // After duration ms (6000 by default), this closes this popup if it is still tracked as
        // current at that moment.
        workOnUi(duration) {
            if (sCurrentShowDialog === this@ClickPopupMenu) {
                hideCurrentShowingDialog()
            }
        }

    }

    companion object {
        private var sCurrentShowDialog: ClickPopupMenu? = null

        /**
         * Dismisses the tracked popup only if it is still showing. A tracked popup that is already
         * hidden stays in the field.
         */
        fun hideCurrentShowingDialog() {
            sCurrentShowDialog?.let { dialog ->
                if (dialog.isShowing) {
                    dialog
                } else {
                    null
                }
            }?.dismiss()
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.progress_icon_exit -> dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // The field is cleared after super.dismiss, which also runs the immersive restore in
        // BaseVideoPopup.
        sCurrentShowDialog = null
    }

    /**
     * An iconRes of 0 hides the icon, while a non-zero value sets the image but does not make a
     * hidden icon visible again. clickText is a string resource id.
     */
    fun updateUI(iconRes: Int, description: String, clickText: Int) {
        if (iconRes == 0) {
            mIconIV.visibility = View.GONE
        } else {
            mIconIV.setImageResource(iconRes)
        }
        mDescTV.text = description
        mClickTv.setText(clickText)

    }

    /**
     * animateRes is passed to the Lottie view as an animation resource, and the icon's visibility
     * is left unchanged.
     */
    fun updateAnimateUI(animateRes: Int, description: String, clickText: Int) {
        mIconIV.setAnimation(animateRes)
        mDescTV.text = description
        mClickTv.setText(clickText)
    }

    /**
     * Switches to the compact style: a 48 dp minimum height, 14 dp description text, and only the
     * right action text shown. The icon, left action text and close button are hidden.
     */
    fun updateRightStyleUI(descRes: Int, rightTextRes: Int) {
        content.minimumHeight = DensityUtil.dip2px(mContext, 48f)
        mIconIV.visibility = View.GONE
        mClickTv.visibility = View.GONE
        mDescTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        mDescTV.setText(descRes)

        mRightClickTv.visibility = View.VISIBLE
        mExitIv.visibility = View.GONE
        mRightClickTv.setText(rightTextRes)
    }

    fun setClickableListener(listener: View.OnClickListener) {
        clickListener = listener
    }
}
