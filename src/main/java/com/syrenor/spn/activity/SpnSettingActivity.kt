/*
 * Builds the app's settings screen. onCreate loads the layout, sets each toggle row from the
 * stored value in MainPreference and registers this activity as the click listener for the rows.
 * onClick picks a branch by view id. Toggle rows flip their own state and write the new value back
 * to MainPreference. Forward rows open another activity, and most branches send an event through
 * DottingUtil. The download-folder row is the only one started for a result: SpnPathSelectActivity
 * returns under DOWNLOAD_PATH, and onActivityResult writes the returned folder name into the tip
 * text.
 */
package com.syrenor.spn.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syrenor.base.util.StringUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.CommonForwardItemView
import com.syrenor.spn.ui.CommonToggleItemView
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastUtil

class SpnSettingActivity : TxActivity(), View.OnClickListener {
    /**
     * Holds the MainPreference object. onClick reads and writes through it, so it must be assigned
     * in onCreate before any click can arrive.
     */
    private lateinit var mSettings: MainPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before the toggle rows below read their starting values from it.
        mSettings = MainPreference
        setContentView(R.layout.activity_setting_common)
        findViewById<TitleLayout>(R.id.title_bar).setTitle(resources.getString(R.string.setting))
        findViewById<TitleLayout>(R.id.title_bar).setBackClickListener { finish() }

        findViewById<CommonForwardItemView>(R.id.setting_font_view).setForwardVisibility(View.GONE)
        findViewById<CommonForwardItemView>(R.id.setting_font_view).hideDivider()
        findViewById<CommonForwardItemView>(R.id.setting_font_view).setOnClickListener(this)
        findViewById<View>(R.id.setting_download_view).setOnClickListener(this)

        // Each toggle starts from its stored preference, so the screen shows what was saved last
        // time.
        findViewById<CommonToggleItemView>(R.id.setting_restore_page_view).toggleState =
            mSettings.restoreLastUnclosedTabs
        findViewById<CommonToggleItemView>(R.id.setting_restore_page_view).setOnClickListener(this)
        // The row still gets its state and listener, but while it is GONE the user cannot tap it.
        findViewById<CommonToggleItemView>(R.id.setting_restore_page_view).visibility = View.GONE

        findViewById<CommonToggleItemView>(R.id.setting_gesture_switch_view).toggleState =
            mSettings.isGestureSwitchOn
        findViewById<CommonToggleItemView>(R.id.setting_gesture_switch_view).setOnClickListener(this)
        findViewById<CommonToggleItemView>(R.id.setting_gesture_switch_view).hideDivider()
        findViewById<CommonToggleItemView>(R.id.setting_bottom_discolor_follow_webpage).toggleState =
            mSettings.autoDiscolorFollowWebpage
        findViewById<CommonToggleItemView>(R.id.setting_bottom_discolor_follow_webpage).setOnClickListener(
            this
        )
        findViewById<CommonToggleItemView>(R.id.setting_bottom_discolor_follow_webpage).hideDivider()
        findViewById<CommonToggleItemView>(R.id.setting_bottom_collapse_switch_view).toggleState =
            mSettings.autoCollapseBottomBar
        findViewById<CommonToggleItemView>(R.id.setting_bottom_collapse_switch_view).setOnClickListener(
            this
        )
        findViewById<CommonToggleItemView>(R.id.setting_bottom_collapse_switch_view).hideDivider()
        findViewById<CommonForwardItemView>(R.id.setting_clear_trace_view).setForwardVisibility(View.GONE)
        findViewById<CommonForwardItemView>(R.id.setting_clear_trace_view).hideDivider()
        findViewById<CommonForwardItemView>(R.id.setting_clear_trace_view).setOnClickListener(this)
        findViewById<View>(R.id.setting_search_engine_view).setOnClickListener(this)
        findViewById<CommonToggleItemView>(R.id.setting_ad_filter_view).toggleState =
            mSettings.isUserAdBlockCloudSettingOpen
        findViewById<CommonToggleItemView>(R.id.setting_ad_filter_view).setOnClickListener(this)
        findViewById<CommonToggleItemView>(R.id.setting_ad_filter_view).hideDivider()
        findViewById<CommonToggleItemView>(R.id.setting_search_history_view).toggleState =
            mSettings.searchHistory
        findViewById<CommonToggleItemView>(R.id.setting_search_history_view).setOnClickListener(this)
        findViewById<CommonToggleItemView>(R.id.setting_search_history_view).hideDivider()
        findViewById<RelativeLayout>(R.id.setting_user_login_view).setOnClickListener(this)
        findViewById<TextView>(R.id.setting_about).setOnClickListener(this)
        findViewById<CommonToggleItemView>(R.id.setting_set_default_browser).setOnClickListener(this)
        findViewById<TextView>(R.id.setting_use_help).setOnClickListener(this)
        val downloadDirTipView = findViewById<TextView>(R.id.setting_download_tips_tv)
        // Posting defers the update until the view's queued work runs on the UI thread after
        // onCreate returns. The text comes from the stored default download directory.
        downloadDirTipView.post {
            StringUtil.updateTextValue(
                findViewById<TextView>(R.id.setting_download_tips_tv),
                MainPreference.defaultDownloadDir
            )
        }

        // Sends the show event for this screen. It is sent once per onCreate, not on each resume.
        DottingUtil.onEvent(this, "sdj_settings", "show", "settings")
    }

    /**
     * Runs every time the screen comes back to the front, including after SpnSearchEngineActivity
     * closes.
     */
    override fun onResume() {
        super.onResume()
        // Sets the text from the string resource id of the current search engine type, so a change
        // made in the search engine screen shows up here on return.
        findViewById<TextView>(R.id.setting_search_engine_tips)
            .setText(MainPreference.searchEngineType.nameResId)
    }

    /**
     * A single listener serves all rows, so the branch is chosen by comparing v.id with each row's
     * id. An id that matches no branch falls through and nothing happens.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.setting_font_view) {
            DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "fontsettings")
            val mIntent = Intent(this, SpnFontSizeActivity::class.java)
            startActivity(mIntent)
        } else if (v.id == R.id.setting_download_view) {
            DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "downloadfiles")
            // Only the exact MEDIA_MOUNTED state counts as ready; any other state, such as a
            // read-only mount, takes the toast branch.
            val isSdcardReady = (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())

            // Check sdcard;
            if (!isSdcardReady) {
                ToastUtil.show(this, R.string.download_no_sdcard)
            } else {
                val mIntent = Intent(this, SpnPathSelectActivity::class.java)
                // These two boolean extras are read by SpnPathSelectActivity.
                mIntent.putExtra("changeDir", true)
                mIntent.putExtra("defaultDirSetting", true)
                // The request code ties the result to the DOWNLOAD_PATH check in onActivityResult.
                startActivityForResult(mIntent, DOWNLOAD_PATH)
            }
        } else if (v.id == R.id.setting_restore_page_view) {
            // Every toggle branch follows the same pattern: read the view's current state, negate
            // it, write it back to the view, then store it. For example, if the row shows on, the
            // new status is false, restoreLastUnclosedTabs becomes false and the launchrecover_off
            // event is sent.
            val restorePageBtnStatus =
                !findViewById<CommonToggleItemView>(R.id.setting_restore_page_view).toggleState

            findViewById<CommonToggleItemView>(R.id.setting_restore_page_view).toggleState =
                restorePageBtnStatus
            mSettings.restoreLastUnclosedTabs = restorePageBtnStatus
            if (restorePageBtnStatus) {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "launchrecover_on")
            } else {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "launchrecover_off")
            }
        } else if (v.id == R.id.setting_clear_trace_view) {
            DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "cleandata")
            val mIntent = Intent(this, SpnClearTraceActivity::class.java)
            startActivity(mIntent)
        } else if (v.id == R.id.setting_search_engine_view) {
            DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "searchlist")
            val mIntent = Intent(this, SpnSearchEngineActivity::class.java)
            startActivity(mIntent)
        } else if (v.id == R.id.setting_ad_filter_view) {
            // Same flip-and-store pattern as the other toggles, but no event is sent for this
            // switch.
            val adFilterBtnStatus = !findViewById<CommonToggleItemView>(R.id.setting_ad_filter_view).toggleState
            findViewById<CommonToggleItemView>(R.id.setting_ad_filter_view).toggleState = adFilterBtnStatus
            mSettings.isUserAdBlockCloudSettingOpen = adFilterBtnStatus
        } else if (v.id == R.id.setting_gesture_switch_view) {
            // No event is sent for this switch either. The stored value changes on every tap.
            val gestureSwitchStatus =
                !findViewById<CommonToggleItemView>(R.id.setting_gesture_switch_view).toggleState
            findViewById<CommonToggleItemView>(R.id.setting_gesture_switch_view).toggleState =
                gestureSwitchStatus
            mSettings.isGestureSwitchOn = gestureSwitchStatus
        } else if (v.id == R.id.setting_bottom_discolor_follow_webpage) {
            val discolorStatus =
                !findViewById<CommonToggleItemView>(R.id.setting_bottom_discolor_follow_webpage).toggleState

            findViewById<CommonToggleItemView>(R.id.setting_bottom_discolor_follow_webpage).toggleState =
                discolorStatus
            mSettings.autoDiscolorFollowWebpage = discolorStatus
            // The event name depends on the new state, not the old one, so turning the switch on
            // sends set_toolbar_chameleon_on.
            if (discolorStatus) {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "set_toolbar_chameleon_on")
            } else {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "set_toolbar_chameleon_off")
            }
        } else if (v.id == R.id.setting_bottom_collapse_switch_view) {
            val collapseSwitchStatus =
                !findViewById<CommonToggleItemView>(R.id.setting_bottom_collapse_switch_view).toggleState

            findViewById<CommonToggleItemView>(R.id.setting_bottom_collapse_switch_view).toggleState =
                collapseSwitchStatus
            mSettings.autoCollapseBottomBar = collapseSwitchStatus
            // As above, the event is chosen from the value just stored.
            if (collapseSwitchStatus) {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "set_auto_close_toolbar_on")
            } else {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "set_auto_close_toolbar_off")
            }
        } else if (v.id == R.id.setting_search_history_view) {
            val toggleBtnStatus =
                !findViewById<CommonToggleItemView>(R.id.setting_search_history_view).toggleState
            findViewById<CommonToggleItemView>(R.id.setting_search_history_view).toggleState = toggleBtnStatus
            // The stored flag is written before the event is sent, so the preference holds the new
            // value even if the event call throws.
            mSettings.searchHistory = toggleBtnStatus
            if (toggleBtnStatus) {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "history_on")
            } else {
                DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "history_off")
            }
        } else if (v.id == R.id.setting_about) {
            DottingUtil.onEvent(this, "sdj_settings", "click", "settings", "about")
            val mIntent = Intent(this, SpnAboutActivity::class.java)
            startActivity(mIntent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The tip changes only when both the request code and RESULT_OK match. A cancelled picker
        // leaves the previous text in place.
        if (requestCode == DOWNLOAD_PATH && resultCode == RESULT_OK) {
            // If no data Intent came back, or the extra is absent, folderName is null, and that
            // null is passed on as is.
            val folderName = data?.getStringExtra("key_download_folder_parent_name")
            StringUtil.updateTextValue(
                findViewById<TextView>(R.id.setting_download_tips_tv),
                folderName
            )
        }
    }

    companion object {
        /**
         * Request code for the download-folder picker. It must differ from any other request code
         * this activity uses so that onActivityResult can tell the results apart.
         */
        const val DOWNLOAD_PATH = 4
    }
}
