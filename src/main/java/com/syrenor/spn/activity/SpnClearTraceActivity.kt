/*
 * Lets the user choose which kinds of browsing traces to erase, then erases them after a
 * confirmation. The choice is kept as a bit mask in mItems, which is loaded from MainPreference
 * when the screen opens and saved back on every toggle, while the checkboxes show that same mask.
 * The clear button checks that at least one box is ticked and opens a CustomDialog. Its positive
 * button runs startClear, which reads the checkboxes and calls the matching BrowserCleanHelper or
 * DAO deletion. onStop dismisses any open dialog.
 */
package com.syrenor.spn.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.spn.BrowserCleanHelper
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastUtil
import com.sysatro.busy.Busy

class SpnClearTraceActivity : TxActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_trace)
        // Both init and initCheckBoxStatus look up views, so they must run after setContentView.
        init()
        initCheckBoxStatus()
    }

    /**
     * Bit mask of the selected clear items, built from the flag values below; 0 means nothing is
     * selected.
     */
    private var mItems = 0

    @SuppressLint("CutPasteId")
    fun init() {
        findViewById<TitleLayout>(R.id.title_bar).setTitle(resources.getString(R.string.setting_clear_trace))
        findViewById<TitleLayout>(R.id.title_bar).setBackClickListener {
            finish()
        }
        findViewById<TextView>(R.id.clear_trace_tv).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_trace_history).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_trace_cache).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_trace_password).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_trace_cookies).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_trace_input).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.clear_open_external).setOnClickListener(this)
    }

    companion object {
        /**
         * Each flag is a different power of two, so any mix fits in one Int and each bit can be
         * tested or flipped on its own; for example, history plus cookies is 1 or 8 = 9.
         */
        private var HISTORY_FLAG = 1
        private var CACHE_FLAG = 2
        private var PASSWORD_FLAG = 4
        private var COOKIE_FLAG = 8
        private var INPUT_FLAG = 16
        private var OPEN_EXTERANL_FLAG = 32
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clear_trace_history -> {
                // xor flips only this item's bit: with mItems = 5 (history and password), tapping
                // history gives 4 and tapping again gives 5. The mask is saved at once and the
                // checkbox is flipped alongside it, so the two stay matched as long as they
                // matched when the screen loaded.
                mItems = mItems xor HISTORY_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_trace_history_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_trace_history_cb).isChecked
            }
            R.id.clear_trace_cache -> {
                mItems = mItems xor CACHE_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_trace_cache_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_trace_cache_cb).isChecked
            }
            R.id.clear_trace_password -> {
                mItems = mItems xor PASSWORD_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_trace_password_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_trace_password_cb).isChecked
            }
            R.id.clear_trace_cookies -> {
                mItems = mItems xor COOKIE_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_trace_cookies_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_trace_cookies_cb).isChecked
            }
            R.id.clear_trace_input -> {
                mItems = mItems xor INPUT_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_trace_input_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_trace_input_cb).isChecked
            }
            R.id.clear_open_external -> {
                mItems = mItems xor OPEN_EXTERANL_FLAG
                MainPreference.setTraceClearDefaultItem(mItems)
                findViewById<CheckBox>(R.id.clear_open_external_cb).isChecked =
                    !findViewById<CheckBox>(R.id.clear_open_external_cb).isChecked
            }
            R.id.clear_trace_tv -> {
                // This test reads the checkboxes, not mItems; if none is ticked, a toast is shown
                // and no dialog opens.
                if (!(findViewById<CheckBox>(R.id.clear_trace_cookies_cb).isChecked
                            || findViewById<CheckBox>(R.id.clear_trace_history_cb).isChecked
                            || findViewById<CheckBox>(R.id.clear_trace_cache_cb).isChecked
                            || findViewById<CheckBox>(R.id.clear_trace_password_cb).isChecked
                            || findViewById<CheckBox>(R.id.clear_trace_input_cb).isChecked
                            || findViewById<CheckBox>(R.id.clear_open_external_cb).isChecked)
                    ) {
                    ToastUtil.show(this, R.string.clear_data_no_item_selected)
                    return
                }
                createDialog()
            }
        }
    }

    fun initCheckBoxStatus() {
        // Only ticks the boxes whose bits are set in the stored mask; boxes with a clear bit keep
        // whatever state the layout gives them. With a stored value of 18, cache (2) and input
        // (16) are ticked.
        mItems = MainPreference.getTraceClearDefaultItem()
        if ((mItems and HISTORY_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_trace_history_cb).isChecked = true
        }
        if ((mItems and CACHE_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_trace_cache_cb).isChecked = true
        }
        if ((mItems and PASSWORD_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_trace_password_cb).isChecked = true
        }
        if ((mItems and COOKIE_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_trace_cookies_cb).isChecked = true
        }
        if ((mItems and INPUT_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_trace_input_cb).isChecked = true
        }
        if ((mItems and OPEN_EXTERANL_FLAG) != 0) {
            findViewById<CheckBox>(R.id.clear_open_external_cb).isChecked = true
        }
    }

    private fun startClear() {
        // The whole clear sequence goes to Busy.execute as one block, and the checkbox states are
        // read at the time the block runs.
        Busy.execute {
            // One try wraps every step, so an exception in one step skips all the steps after it,
            // and the exception is only printed.
            try {
                if (findViewById<CheckBox>(R.id.clear_trace_history_cb).isChecked) {
                    BrowserCleanHelper.clearHistoryRecord(this)
                }
                if (findViewById<CheckBox>(R.id.clear_trace_cache_cb).isChecked) {
                    BrowserCleanHelper.clearCacheFile()
                }
                if (findViewById<CheckBox>(R.id.clear_trace_password_cb).isChecked) {
                    BrowserCleanHelper.clearAccountPwd(this)
                }
                if (findViewById<CheckBox>(R.id.clear_trace_cookies_cb).isChecked) {
                    BrowserCleanHelper.clearCookies()
                }
                if (findViewById<CheckBox>(R.id.clear_trace_input_cb).isChecked) {
                    BrowserCleanHelper.clearInputRecord()
                }
                if (findViewById<CheckBox>(R.id.clear_open_external_cb).isChecked) {
                    // Deletes all rows of openAppHostDao through the session from
                    // DaoUtils.getSpnSession.
                    DaoUtils.getSpnSession().openAppHostDao.deleteAll()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the last dialog created so that onStop can dismiss it; each createDialog call replaces
     * this reference.
     */
    private var mClearAlterDialog: CustomDialog? = null

    fun createDialog() {
        mClearAlterDialog = CustomDialog(this).apply {
            setCustomMargin(top = DensityUtil.dip2px(this@SpnClearTraceActivity, 20F))
            setTitle(R.string.clean_dialog_title)
            setNegativeButton(R.string.dialog_cancel) {
                it.dismiss()
            }
            setPositiveButton(R.string.dialog_clean) {
                // The success toast follows as soon as startClear returns and does not depend on
                // the clear steps, because their exceptions are caught inside that block.
                startClear()
                ToastUtil.show(this@SpnClearTraceActivity, R.string.clear_data_clear_up)
                it.dismiss()
            }
        }
        mClearAlterDialog?.showOnce("path_select_alert")
    }

    override fun onStop() {
        super.onStop()
        // Closes the dialog when the activity stops so it is not left open over a stopped screen;
        // the null check covers the case where no dialog was ever created.
        mClearAlterDialog?.dismiss()
    }
}
