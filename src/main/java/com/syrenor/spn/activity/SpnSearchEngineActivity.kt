/*
 * Shows nine search engine rows as check items and keeps the row for the selected engine type
 * checked. The selection lives in mCurrentType, which onResume reloads from
 * SearchEngineManager.curType and renders. onClick sets it from the tapped row, redraws the check
 * marks through updateUIBySearchEngine and saves it to MainPreference.searchEngineType.
 * updateUIBySearchEngine clears the rows through resetCheckState before checking the matching one.
 * initTheme runs once from onCreate to apply each row's theme and the page background.
 */
package com.syrenor.spn.activity

import android.os.Bundle
import android.view.View
import com.syrenor.base.util.ColorUtil
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.locationbar.SearchEngineManager
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.CommonCheckItemView
import com.syrenor.spn.ui.TitleLayout

/**
 * Row clicks are handled by this activity itself, through the View.OnClickListener it implements.
 */
class SpnSearchEngineActivity : TxActivity(), View.OnClickListener {

    /**
     * This starts as the manager's current type when the activity is constructed, and onResume
     * replaces it with whatever curType holds at that point.
     */
    private var mCurrentType: SearchEngineManager.Type = SearchEngineManager.curType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_search_engine)

        findViewById<TitleLayout>(R.id.title_bar).setTitle(resources.getString(R.string.url_select_engine))
        /**
         * set back
         */
        findViewById<TitleLayout>(R.id.title_bar).setBackClickListener { finish() }

        //set search engine select listener
        findViewById<CommonCheckItemView>(R.id.search_engine_qihoo_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_baidu_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_google_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_yahoo_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_wiki_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_bing_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_shenma_view).setOnClickListener(this)
        findViewById<CommonCheckItemView>(R.id.search_engine_twitter_view).setOnClickListener(this)
        // No check mark is set here; onResume, which Android calls after onCreate, draws the first
        // one.
        initTheme()
    }

    /**
     * Tapping a row that is already checked returns before anything is redrawn or saved, so
     * picking the current engine again does nothing. For any other row, the branch only records
     * the new type, and the shared tail after the when does the redraw and the save.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_engine_bing_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_bing_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.Bing
            }
            R.id.search_engine_google_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_google_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.Google
            }
            R.id.search_engine_qihoo_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_qihoo_view).getCheckState()) {
                    return
                }
                // The qihoo row maps to Type.So, the one row whose id does not carry the type's
                // name.
                mCurrentType = SearchEngineManager.Type.So
            }
            R.id.search_engine_yahoo_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_yahoo_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.Yahoo
            }
            // This branch finishes the activity but does not return, so the redraw and save below
            // still run with the unchanged mCurrentType.
            R.id.title_layout_back_bg -> {
                finish()
            }
            R.id.search_engine_wiki_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_wiki_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.Wiki
            }
            R.id.search_engine_baidu_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_baidu_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.BaiDu
            }
            R.id.search_engine_shenma_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_shenma_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.ShenMa
            }
            R.id.search_engine_twitter_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_twitter_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.Twitter
            }
            R.id.search_engine_youtube_view -> {
                if (findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view).getCheckState()) {
                    return
                }
                mCurrentType = SearchEngineManager.Type.YouTube
            }
        }
        // The redraw happens before the save, and an id that matches no branch reaches here and
        // saves the current value again.
        updateUIBySearchEngine(mCurrentType)
        //save search engine
        MainPreference.searchEngineType = mCurrentType
    }

    /**
     * check search engine
     */
    private fun updateUIBySearchEngine(type: SearchEngineManager.Type) {
        // Each branch clears every row and then makes the matching row's check mark visible and
        // checked. A type that matches none of the nine branches leaves the rows as they were,
        // because the reset sits inside the branches.
        if (type == SearchEngineManager.Type.So) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_qihoo_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_qihoo_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.BaiDu) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_baidu_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_baidu_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.Google) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_google_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_google_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.Yahoo) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_yahoo_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_yahoo_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.Wiki) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_wiki_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_wiki_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.Bing) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_bing_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_bing_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.ShenMa) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_shenma_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_shenma_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.Twitter) {
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_twitter_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_twitter_view).setCheckState(true)
        } else if (type == SearchEngineManager.Type.YouTube){
            resetCheckState()
            findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view).setCheckVisibility(View.VISIBLE)
            findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view).setCheckState(true)
        }
    }

    /**
     * reset check state
     */
    private fun resetCheckState() {
        // Only the checked state is cleared here; any check visibility set in
        // updateUIBySearchEngine is left as it is.
        findViewById<CommonCheckItemView>(R.id.search_engine_qihoo_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_baidu_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_google_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_yahoo_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_wiki_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_bing_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_shenma_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_twitter_view).setCheckState(false)
        findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view).setCheckState(false)
    }

    /**
     * update common check theme
     */
    private fun initTheme() {
        updateCheckItemsTheme(
            findViewById<CommonCheckItemView>(R.id.search_engine_youtube_view),
            findViewById(R.id.search_engine_qihoo_view),
            findViewById(R.id.search_engine_baidu_view),
            findViewById(R.id.search_engine_google_view),
            findViewById(R.id.search_engine_bing_view),
            findViewById(R.id.search_engine_shenma_view),
            findViewById(R.id.search_engine_yahoo_view),
            findViewById(R.id.search_engine_twitter_view),
            findViewById(R.id.search_engine_wiki_view),
        )

        findViewById<View>(R.id.content).setBackgroundColor(ColorUtil.G6[0])
    }

    /**
     * update items theme
     * @param items CommonCheckItemView[]
     */
    private fun updateCheckItemsTheme(vararg items: CommonCheckItemView) {
        // The try wraps the whole loop, so if one item's onThemeChanged throws, the items after it
        // in argument order keep their old theme and the error is only printed.
        try {
            for (item in items) {
                item.onThemeChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume and overrides whatever onClick last stored in mCurrentType
        // with the manager's value.
        mCurrentType = SearchEngineManager.curType
        updateUIBySearchEngine(mCurrentType)
    }

    companion object {
        private const val REQUEST_CODE_EDIT = 0x3D
    }
}
