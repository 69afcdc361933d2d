/*
 * Implements a search screen as a vertical view: a URL bar sits above a content frame, and the
 * frame holds either a history panel or a suggestion panel, chosen by whether the trimmed input is
 * empty. Each text change goes to onTextChanged, which updates the clear icon, calls
 * updateContentUi to swap panels, and requests suggestions while the suggestion panel is attached.
 * Both panels are created lazily and kept in nullable fields, and a panel counts as showing
 * exactly when its rootRv has a parent. Search or enter passes the raw text to
 * TabController.goSearch, and detaching from the window removes both panels from the frame.
 */
package com.syrenor.spn.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.base.util.StatusBarUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.NodeViewDelegate
import com.syrenor.spn.tab.TabController

class SearchPager : LinearLayout, TextWatcher, TextView.OnEditorActionListener, NodeViewDelegate {
    val urlBarLayout: UrlBarLayout
    val contentLayout: FrameLayout
    val statusBarView: View

    fun setHomeRoot(value: HomeRoot?) {
        homeRoot = value
    }

    /**
     * Kotlin would generate setHomeRoot(HomeRoot?) for this property, which would clash with the
     * explicit function above, so the generated setter gets a different JVM name.
     */
    @set:JvmName("setHomeRootValue")
    var homeRoot: HomeRoot? = null
    private var mSearchPagerHistory: SearchPagerHistory? = null
    private var mSearchPagerSuggest: SearchPagerSuggest? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * There is no primary constructor, so this block runs inside each secondary constructor right
     * after its super call.
     */
    init {
        orientation = VERTICAL
        isClickable = true

        LayoutInflater.from(context).inflate(R.layout.search_pager_layout, this, true)

        urlBarLayout = findViewById<View>(R.id.url_bar_layout) as UrlBarLayout
        contentLayout = findViewById<View>(R.id.search_pager_content) as FrameLayout
        urlBarLayout.setCurShowType(UrlBarLayout.Type.Search)
        statusBarView = findViewById<View>(R.id.status_bar_space)
        statusBarView.visibility = GONE
        statusBarView.setBackgroundResource(R.color.g6_d)

        urlBarLayout.inUrlEt.addTextChangedListener(this)
        urlBarLayout.inUrlEt.setOnEditorActionListener(this)
        // Clears the search text when the clear icon is active
        urlBarLayout.inRightIcon.setOnClickListener(View.OnClickListener { view ->
            if (view.isSelected) {
                setSearchText("")
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The cast requires the view to be built with an Activity context, and any other context
        // throws ClassCastException here.
        StatusBarUtil.setStatusBarDarkMode(context as Activity, true)
        urlBarLayout.inUrlEt.requestFocus()
        urlBarLayout.inUrlEt.requestFocusFromTouch()

        DottingUtil.onEvent(Global.getTopActivity(), "sdj_searchpage", "show", "searchpage")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        InputMethodManagerUtil.hideKeyboard(urlBarLayout.inUrlEt)
        // Panels are detached but kept, so the same instances are re-added by updateContentUi
        // after a later text change.
        if (mSearchPagerSuggest != null && mSearchPagerSuggest!!.rootRv.parent != null) {
            contentLayout.removeView(mSearchPagerSuggest!!.rootRv)
        }
        if (mSearchPagerHistory != null && mSearchPagerHistory!!.rootRv.parent != null) {
            contentLayout.removeView(mSearchPagerHistory!!.rootRv)
        }
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        var consume = false
        // Any key release counts, not only back. An attached but empty history panel closes the
        // whole pager.
        if (event != null && event.action == KeyEvent.ACTION_UP) {
            if (isHistoryShowing && getSearchPagerHistory().isEmptyData) {
                homeRoot?.hideSearchPager()
                consume = true
            }
        }
        // The non-short-circuit or always runs super, and the event is reported as handled if
        // either side handled it.
        return super.dispatchKeyEventPreIme(event) or consume
    }

    fun setSearchText(url: String, javascriptRead: Boolean = false) {
        var urlStr = url
        // setText fires onTextChanged, so the panel swap and any suggestion request happen before
        // the selection below is set.
        urlStr = urlStr.trim()
        urlBarLayout.inUrlEt.setText(urlStr)
        urlBarLayout.inUrlEt.selectionEnd
        // A network URL not coming from a suggestion gets fully selected, so typing replaces it.
        // Otherwise the caret goes to the end, so "abc" gets the caret at 3.
        if (UrlUtils.isNetUrl(urlStr) && !javascriptRead) {
            urlBarLayout.inUrlEt.selectAll()
        } else {
            urlBarLayout.inUrlEt.setSelection(if (urlBarLayout.inUrlEt.text == null) 0 else urlBarLayout.inUrlEt.text.length)
        }
        urlBarLayout.inRightIcon.isSelected = urlStr.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * updateContentUi runs first so the suggestion panel is already attached when isSuggestShowing
     * is checked. Typing "a" into an empty field swaps history for suggestions and then calls
     * requestSug("a", true).
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        urlBarLayout.inRightIcon.isSelected = urlBarLayout.inUrlEt.text?.toString()?.isNotEmpty() == true
        updateContentUi()

        if (isSuggestShowing) {
            getSearchPagerSuggest().requestSug(urlBarLayout.inUrlEt.text?.toString()?.trim() ?: "", true)
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Action id 0 arrives with a key event for enter, and releases are swallowed so one key
        // press starts only one search.
        if (actionId == 0 && event != null && event.action != KeyEvent.ACTION_DOWN) {
            return true
        }
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == 0) {
            // The text is passed untrimmed, unlike the text used for suggestions.
            TabController.goSearch(urlBarLayout.inUrlEt.text?.toString() ?: "")
            return true
        }
        return false
    }

    private fun updateContentUi() {
        val curUrl = urlBarLayout.inUrlEt.text?.toString()?.trim()
        if (curUrl == null || curUrl.isEmpty()) {
            var showHistory = true
            // Clearing the text while suggestions show detaches them and drops their callback, and
            // history is then added with setBgColor(false) instead of true.
            if (mSearchPagerSuggest != null && mSearchPagerSuggest!!.rootRv.parent != null) {
                //沒有內容
                contentLayout.removeView(mSearchPagerSuggest!!.rootRv)
                mSearchPagerSuggest!!.setArriveCall(null)
                showHistory = false
            }

            val searchPagerHistory = getSearchPagerHistory()
            // The parent checks prevent adding a view that already has a parent, which addView
            // rejects with IllegalStateException.
            if (searchPagerHistory.rootRv.parent == null) {
                searchPagerHistory.setBgColor(showHistory)
                contentLayout.addView(searchPagerHistory.rootRv)
            }
        } else {
            if (mSearchPagerHistory != null && mSearchPagerHistory!!.rootRv.parent != null) {
                //有內容
                contentLayout.removeView(mSearchPagerHistory!!.rootRv)
            }
            val searchPagerSuggest = getSearchPagerSuggest()
            if (searchPagerSuggest.rootRv.parent == null) {
                contentLayout.addView(searchPagerSuggest.rootRv)
                // The callback is installed on each attach, and its true flag makes setSearchText
                // put the caret at the end instead of selecting all.
                searchPagerSuggest.setArriveCall { url -> setSearchText(url, true) }
            }
        }
    }

    /**
     * Being attached to any parent is the only test of whether a panel is showing.
     */
    private val isHistoryShowing: Boolean
        get() = mSearchPagerHistory?.rootRv?.parent != null

    private val isSuggestShowing: Boolean
        get() = mSearchPagerSuggest?.rootRv?.parent != null

    @SuppressLint("ClickableViewAccessibility")
    private fun getSearchPagerHistory(): SearchPagerHistory {
        if (mSearchPagerHistory == null) {
            mSearchPagerHistory = SearchPagerHistory(context)

            // Returning false lets the list handle the touch too. A release on an empty, attached
            // history closes the pager.
            mSearchPagerHistory!!.rootRv.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.actionMasked == MotionEvent.ACTION_UP && isHistoryShowing) {
                        if (getSearchPagerHistory().isEmptyData) {
                            homeRoot?.hideSearchPager()
                        }
                    }
                    return false
                }
            })
        }
        return mSearchPagerHistory!!
    }

    /**
     * The panel is created once per pager and reused across every swap.
     */
    private fun getSearchPagerSuggest(): SearchPagerSuggest {
        if (mSearchPagerSuggest == null) {
            mSearchPagerSuggest = SearchPagerSuggest(context)
        }
        return mSearchPagerSuggest!!
    }
}
