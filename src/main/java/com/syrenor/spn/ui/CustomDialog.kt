/*
 * Shows a dialog built from R.layout.custom_dialog, with a title, a content frame and up to three
 * text buttons, sized to the shorter screen side minus a density-scaled margin. All buttons start
 * hidden. Each setter overload sets a button's text, makes it visible and usually stores a
 * DialogInterface listener, which one shared click listener calls with the matching BUTTON_*
 * constant. A companion object shared by every instance remembers the last shown dialog and the
 * tags of dialogs opened through showOnce, and dismiss() frees a tag again. updateTheme reads
 * isShown when it runs, so its result depends on when it is called relative to the setters and
 * show().
 */
package com.syrenor.spn.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.syrenor.spn.R

open class CustomDialog : Dialog {
    private lateinit var mContext: Context
    /**
     * Stays -1 when the Context constructor is used, and init then applies R.style.dialog instead.
     */
    private var mTheme = -1
    private var mDensity = 0f
    /**
     * A dp amount subtracted from the dialog width. Only the Context constructor sets it (32), so
     * the Activity constructor gives a width equal to the shorter screen side.
     */
    private var mWindowShrinkWidth = 0
    private var mMsgContentHeight = 0
    /**
     * Stays empty unless showOnce set it, and dismiss only removes a non-empty tag from
     * mDialogTags.
     */
    private var mTag :String = ""
    /**
     * Read by mButtonOnClickListener when the matching button is tapped. Null means a tap does
     * nothing.
     */
    private var mNegativeButtonListener: DialogInterface.OnClickListener? = null
    private var mPositiveButtonListener: DialogInterface.OnClickListener? = null
    private var mNeutralButtonListener: DialogInterface.OnClickListener? = null
    /**
     * When true, a back press calls cancel() instead of Dialog's default handling.
     */
    private var mCancelDisableBackEnable = false
    private var isDimSetting = false
    //弹框对应的内容View
    private var mContentView : View ?= null
    /**
     * Shared by every CustomDialog in the process and not synchronized, so it assumes all calls
     * come from the main thread.
     */
    companion object {
        /**
         * Set by show() and cleared by dismiss() or by detaching this instance, so it points at
         * the most recently shown dialog.
         */
        private var mTopDialog : CustomDialog ? = null
        /**
         * Tags of dialogs currently open through showOnce. A tag stays here until that dialog's
         * dismiss() runs.
         */
        private val mDialogTags = HashSet<String>()
    }

    /**
     * Home releases dismiss the dialog and are still passed on to Dialog's own handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            dismiss()
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The theme goes both to Dialog and to init. mWindowShrinkWidth keeps 0 here, so no margin is
     * subtracted.
     */
    constructor(context: Activity, theme: Int) : super(context, theme) {
        mTheme = theme
        mContext = context
        init()
    }

    constructor(context: Context) : super(context) {
        mContext = context
        mWindowShrinkWidth = 32
        mMsgContentHeight = 130
        init()
    }

    /**
     * Must run from a constructor after mContext and the size fields are set, because it reads
     * them to size the root layout.
     */
    private fun init() {
        if (mTheme != -1) {
            context.setTheme(mTheme)
        } else {
            context.setTheme(R.style.dialog)
        }
        // Installs the fixed frame. Callers add their own views into its content FrameLayout
        // through addContentView.
        super.setContentView(R.layout.custom_dialog)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        var dm = DisplayMetrics()
        try {
            // Throws for a non-Activity context. The metrics then come from the context's
            // resources, and density falls back to 1.5 below if it is still zero.
            val wm = (mContext as Activity).windowManager
            wm.defaultDisplay.getMetrics(dm)
        } catch (e: Exception) {
            dm = mContext.resources.displayMetrics
        }

        // Uses the shorter side so the width fits in both orientations.
        val shorterWidth = Math.min(dm.widthPixels, dm.heightPixels)
        mDensity = dm.density
        if (mDensity == 0f) {
            mDensity = 1.5f
        }

        // Example: a 1080x1920 screen at density 3 with a shrink of 32 gives 1080 - 96 = 984 px.
        val shrinkWdith = shorterWidth - (mWindowShrinkWidth * mDensity).toInt()

        val rootView: LinearLayout = findViewById(R.id.custom_dialog_root)
        // Edits the layout's existing params in place, so the root view must already have params
        // from the inflated layout.
        val root_params = rootView.layoutParams
        root_params.width = shrinkWdith

        // Every button gets the shared listener and starts GONE. A setter makes it visible.
        var buttonView: View = findViewById(R.id.custom_dialog_btn_confirm)
        buttonView.setOnClickListener(mButtonOnClickListener)
        buttonView.visibility = View.GONE

        buttonView = findViewById(R.id.custom_dialog_btn_cancel)
        buttonView.setOnClickListener(mButtonOnClickListener)
        buttonView.visibility = View.GONE

        buttonView = findViewById(R.id.custom_dialog_btn_neutral)
        buttonView.setOnClickListener(mButtonOnClickListener)
        buttonView.visibility = View.GONE

        // A tap outside the dialog cancels it unless a caller changes this afterwards.
        setCanceledOnTouchOutside(true)
        updateTheme()
    }

    /**
     * Writes into the layout's own header view. If the header is still empty when show() runs, it
     * is hidden.
     */
    override fun setTitle(id: Int) {
        val titleTextView: TextView = findViewById(R.id.custom_header_title)
        titleTextView.setText(id)
    }

    override fun setTitle(title: CharSequence?) {
        val titleTextView: TextView = findViewById(R.id.custom_header_title)
        titleTextView.text = title
    }

    /**
     * Replaces the content frame's params with new LinearLayout params (full width, wrap height),
     * so this only takes effect if the frame's parent is a LinearLayout.
     */
    fun setCustomMargin(
            leftMargin: Int = 0, top: Int = 0,
            rightMargin: Int = 0, bottomMargin: Int = 0
    ) {
        val llParam: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.topMargin = top
        llParam.bottomMargin = bottomMargin
        llParam.leftMargin = leftMargin
        llParam.rightMargin = rightMargin
        findViewById<FrameLayout>(R.id.custom_dialog_content_layout).layoutParams = llParam
    }
    //Cancel button, left position
    fun setNegativeButton(buttonTextId: Int, listener: DialogInterface.OnClickListener) {
        // Color.WHITE equals -1 as an Int, so this default skips setTextColor and leaves the
        // layout's color.
        setNegativeButton(buttonTextId,Color.WHITE,listener)
    }

    /**
     * textColorId is a color value, not a resource id. Passing -1 keeps the current color.
     */
    fun setNegativeButton(buttonTextId: Int,textColorId:Int,listener: DialogInterface.OnClickListener) {
        val buttonView: TextView = findViewById(R.id.custom_dialog_btn_cancel)
        buttonView.text = mContext.resources.getString(buttonTextId)
        buttonView.visibility = View.VISIBLE
        if (textColorId != -1) buttonView.setTextColor(textColorId)
        mNegativeButtonListener = listener
    }

    fun setNegativeButton(buttonTextId: Int, onClick: (CustomDialog)->Unit) {
        setNegativeButton(buttonTextId,Color.WHITE,onClick)
    }
    fun setNegativeButton(buttonTextId: Int, textColorId:Int,onClick: (CustomDialog)->Unit) {
        // Wraps the lambda so the shared click listener can call it like any other DialogInterface
        // listener.
        val listener = DialogInterface.OnClickListener { _, _ -> onClick(this@CustomDialog)  }
        setNegativeButton(buttonTextId, textColorId, listener)
    }

    //Sure button, right position
    fun setPositiveButton(buttonTextId: Int, listener: DialogInterface.OnClickListener) {
        setPositiveButton(buttonTextId,Color.WHITE,listener)
    }

    fun setPositiveButton(buttonTextId: Int, textColorId: Int, listener: DialogInterface.OnClickListener) {
        val buttonView: TextView = findViewById(R.id.custom_dialog_btn_confirm)
        buttonView.text = mContext.resources.getString(buttonTextId)
        buttonView.visibility = View.VISIBLE
        mPositiveButtonListener = listener
        if (textColorId != -1) buttonView.setTextColor(textColorId)
    }

    fun setPositiveButton(buttonTextId: Int, onClick: (CustomDialog)->Unit) {
        setPositiveButton(buttonTextId,Color.WHITE,onClick)
    }

    /**
     * Unlike the other positive overloads, this sets the button's own click listener, which
     * replaces mButtonOnClickListener for it. mPositiveButtonListener is left unchanged.
     */
    fun setPositiveButton(buttonTextId: Int, textColorId: Int, onClick: (CustomDialog)->Unit) {
        val buttonView: TextView = findViewById(R.id.custom_dialog_btn_confirm)
        buttonView.text = mContext.resources.getString(buttonTextId)
        buttonView.visibility = View.VISIBLE
        if (textColorId != -1) buttonView.setTextColor(textColorId)
        buttonView.setOnClickListener { onClick(this@CustomDialog) }
    }

    fun setNeutralButton(buttonTextId: Int, textColorId:Int, listener: DialogInterface.OnClickListener) {
        val buttonView: TextView = findViewById(R.id.custom_dialog_btn_neutral)
        buttonView.text = mContext.resources.getString(buttonTextId)
        buttonView.visibility = View.VISIBLE
        if (textColorId != -1) buttonView.setTextColor(textColorId)
        mNeutralButtonListener = listener
    }
    fun setNeutralButton(buttonTextId: Int,click :(CustomDialog)->Unit) {
        val listener = DialogInterface.OnClickListener { _, _ -> click(this@CustomDialog) }
        setNeutralButton(buttonTextId,Color.WHITE,listener)
    }

    /**
     * A disabled button ignores taps and is drawn in the 30% tips color. Enabling it restores the
     * full tips color.
     */
    fun setPositiveButtonEnable(enable: Boolean) {
        val buttonView: TextView = findViewById(R.id.custom_dialog_btn_confirm)
        buttonView.isEnabled = enable
        val color = if (enable) mContext.resources.getColor(R.color.tips_text_color)
        else mContext.resources.getColor(R.color.tips_text_color_30)
        buttonView.setTextColor(color)
    }

    fun addContentView(resid: Int) {
        // Inflating with a null parent drops the root's XML layout params. The next overload then
        // applies full width and wrap height.
        val contentView = layoutInflater.inflate(resid, null)
        addContentView(contentView)
    }

    fun addContentView(view: View) {
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Each call adds another child to the frame. mContentView keeps only the last one added.
     */
    fun addContentView(view: View, lp: FrameLayout.LayoutParams) {
        val frameLayout: FrameLayout = findViewById(R.id.custom_dialog_content_layout)
        frameLayout.visibility = View.VISIBLE
        mContentView = view
        frameLayout.addView(view, lp)
    }

    fun updateTheme() {
        // Dim behind the topmost dialog only when dim setting is on
        mTopDialog?.takeIf { isDimSetting }?.window?.setDimAmount(0.5f)
        // Net result of the checks below: with both cancel and confirm shown, cancel gets the left
        // bar and confirm the right bar. With only one shown, the later block wins, so that button
        // ends with the left bar. With neither shown, backgrounds are untouched.
        val left = R.drawable.dialog_common_bar_left
        val middle = R.drawable.dialog_common_bar
        val right = R.drawable.dialog_common_bar_right
        if (findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && !findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_cancel).setBackgroundResource(middle)
        }
        if (!findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_confirm).setBackgroundResource(middle)
        }
        if (findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_cancel).setBackgroundResource(left)
            findViewById<TextView>(R.id.custom_dialog_btn_confirm).setBackgroundResource(right)
        }
        if (findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_cancel).setBackgroundResource(left)
            findViewById<TextView>(R.id.custom_dialog_btn_confirm).setBackgroundResource(right)
        }
        if (!findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_confirm).setBackgroundResource(left)
        }
        if (findViewById<TextView>(R.id.custom_dialog_btn_cancel).isShown
            && !findViewById<TextView>(R.id.custom_dialog_btn_confirm).isShown
        ) {

            findViewById<TextView>(R.id.custom_dialog_btn_cancel).setBackgroundResource(left)
        }
        // Resets all three button colors to the tips color, overriding any color passed to a
        // setter before this call.
        findViewById<TextView>(R.id.custom_dialog_btn_confirm).setTextColor(context.resources.getColor(R.color.tips_text_color))
        findViewById<TextView>(R.id.custom_dialog_btn_cancel).setTextColor(context.resources.getColor(R.color.tips_text_color))
        findViewById<TextView>(R.id.custom_dialog_btn_neutral).setTextColor(context.resources.getColor(R.color.tips_text_color))
    }

    /**
     * Only calls the stored listener. The dialog stays open unless that listener dismisses it.
     */
    private val mButtonOnClickListener: View.OnClickListener = View.OnClickListener { view: View ->
        if (view.id == R.id.custom_dialog_btn_confirm && mPositiveButtonListener != null) {
            mPositiveButtonListener?.onClick(this@CustomDialog, DialogInterface.BUTTON_POSITIVE)
        }
        if (view.id == R.id.custom_dialog_btn_cancel && mNegativeButtonListener != null) {
            mNegativeButtonListener?.onClick(this@CustomDialog, DialogInterface.BUTTON_NEGATIVE)
        }
        if (view.id == R.id.custom_dialog_btn_neutral && mNeutralButtonListener != null) {
            mNeutralButtonListener?.onClick(this@CustomDialog, DialogInterface.BUTTON_NEUTRAL)
        }
    }

    fun showOnce(tag: String) {
        // A tag already present means a dialog with it is open, so this call does nothing.
        if (mDialogTags.contains(tag))
            return
        mTag = tag
        try {
            // The tag is added before show() so the set is already up to date while showing. It is
            // removed again if show() throws, so a later call can retry.
            mDialogTags.add(mTag)
            show()
        } catch (e: Exception) {
            mDialogTags.remove(tag)
            e.printStackTrace()
        }
    }

    override fun show() {
        mTopDialog = this
        // An empty title hides the header. A later setTitle does not make it visible again.
        if (android.text.TextUtils.isEmpty(findViewById<TextView>(R.id.custom_header_title).text)) {
            findViewById<TextView>(R.id.custom_header_title).visibility = View.GONE
        }
        super.show()

    }

    override fun dismiss() {
        // Frees the tag so showOnce can open a dialog with it again.
        if (!mTag.isEmpty() && mDialogTags.contains(mTag))
            mDialogTags.remove(mTag)
        try {
            // Any exception from Dialog.dismiss is swallowed, so the tag and mTopDialog are still
            // cleared.
            super.dismiss()
        } catch (e : Exception) {

        }
        // Cleared whichever instance it currently points to.
        mTopDialog = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the reference only if it still points at this dialog, so another dialog shown
        // later keeps its entry.
        if (mTopDialog === this) mTopDialog = null
    }

    override fun onBackPressed() {
        if (mCancelDisableBackEnable) {
            cancel()
        } else {
            super.onBackPressed()
        }
    }

}
