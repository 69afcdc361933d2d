/*
 * Runs a two-page download screen. A pager holds a file list at index 0 and a video list at index
 * 1, and a tab indicator mirrors it. The title area switches between three bars: the normal title,
 * the search bar and the multi-select bar. Both adapters' observables push integers into
 * enterEditMode, and a positive value shows the select bar with that count. Back presses leave
 * select mode first, then search mode, and only then close the screen. Search text goes out
 * through keyObservable on every edit, and storage totals are loaded asynchronously and filled in
 * once they arrive.
 */
package com.syrenor.spn.download

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.FormatUtils
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.activity.SpnPathSelectActivity
import com.syrenor.spn.download.ui.DownloadFileAdapter
import com.syrenor.spn.download.ui.DownloadPageIndicator
import com.syrenor.spn.download.ui.DownloadVideoAdapter
import com.syrenor.spn.locationbar.customedittext.CustomEditText
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.share.MediaStoreHandler
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.utils.file.FileManager
import com.sysatro.busy.Busy
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.CacheData
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer

class DownloadActivity : TxActivity(), View.OnClickListener {

    /**
     * The order of this list sets the page indices: 0 is the file fragment and 1 is the video
     * fragment, matching the order of the CONTENT titles.
     */
    private lateinit var mFragments: MutableList<Fragment>
    lateinit var downloadVideoFragment: DownloadVideoFragment
    lateinit var downloadFileFragment: DownloadFileFragment
    private var mViewPager: DownloadViewPager? = null
    /**
     * Picks whose checkedItemList the share, delete and back actions use: 0 for files, otherwise
     * videos. It is written only in onTabSelected.
     */
    private var mCurrentItem = 0
    /**
     * Set by the search button and cleared by back. When enterEditMode gets a value of zero or
     * less, this flag decides whether the search bar or the normal title bar comes back.
     */
    private var isSearchMode = false

    /**
     * Each change to search_text notifies observers with the whole current query, not only the
     * changed characters.
     */
    val keyObservable = object : Observable<String>() {
        override fun initData(): CacheData<String> {
            return CacheData<String>("")
        }
    }

    companion object {
        private val CONTENT = arrayOf("我的文件", "下载的视频")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_new_list)
        initComponent()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume, so the unread flag drops whenever this screen becomes visible
        // again.
        MainPreference.hasUnreadDownload = false


    }

    private fun initComponent() {
        mViewPager = findViewById<DownloadViewPager>(R.id.view_pager_download)

        mFragments = ArrayList()
        downloadFileFragment = DownloadFileFragment()
        downloadVideoFragment = DownloadVideoFragment()
        // The fragments must exist before enterEditMode runs, because its positive branch reads
        // their checked lists. With 0 it only resets the bars, and because isSearchMode is still
        // false it shows the normal title.
        enterEditMode(0)
        mFragments.add(downloadFileFragment)
        mFragments.add(downloadVideoFragment)
        mViewPager?.apply {
            adapter = DownloadPagerAdapter(supportFragmentManager, mFragments)
        }
        mViewPager?.apply {
            setOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                // Leaving a page takes the other page out of edit mode, and the shadow is
                // recomputed from the newly shown list. For example, swiping to position 1 clears
                // the file selection and bases the shadow on the video list.
                override fun onPageSelected(position: Int) {
                    this@DownloadActivity.findViewById<DownloadPageIndicator>(R.id.download_indicator)
                            .setCurrentItem(position)
                    if(position == 1){
                        downloadFileFragment.quiteEditMode()
                        showOrHideShadow(downloadVideoFragment.recyclerView)
                    }else{
                        downloadVideoFragment.quiteEditMode()
                        showOrHideShadow(downloadFileFragment.recyclerView)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

            })
        }
        findViewById<DownloadPageIndicator>(R.id.download_indicator).setTitle(CONTENT)
        findViewById<DownloadPageIndicator>(R.id.download_indicator).setCurrentItem(0)
        findViewById<DownloadPageIndicator>(R.id.download_indicator).setOnTabSelectedListener(object : DownloadPageIndicator.OnTabSelectedListener{
            // When the tab changes the page, ViewPager also fires onPageSelected, so the quit and
            // shadow calls below run a second time.
            override fun onTabSelected(i: Int) {
                mCurrentItem = i
                if(i == 1){
                    mViewPager?.currentItem = 1
                    downloadFileFragment.quiteEditMode()
                    showOrHideShadow(downloadVideoFragment.recyclerView)
                }else{
                    mViewPager?.currentItem = 0
                    downloadVideoFragment.quiteEditMode()
                    showOrHideShadow(downloadFileFragment.recyclerView)
                }
            }

        })

        SdCardStatManager.getInstance().asynGetSDdCardStat(object : SdCardStatManager.SdCardStatListener {
            override fun onSuccess(sdCardStats: ArrayList<SDCardUtils.SDCardStat?>?) {
                // Null entries are skipped. Free space is summed as totalSize minus usedSize per
                // card. For example, cards of 64 GB with 40 used and 32 GB with 2 used give a
                // total of 96 and an available figure of 54.
                var total: Long = 0
                var available: Long = 0
                sdCardStats?.let {
                    for (sdcardStat in it) {
                        if (sdcardStat == null) {
                            continue
                        }
                        total += sdcardStat.totalSize
                        available += sdcardStat.totalSize - sdcardStat.usedSize
                    }
                }

                val totalText = FormatUtils.getSimpleSizeText(total)
                val availableText = FormatUtils.getSimpleSizeText(available)
                // The format arguments are the available text first and the total text second.
                findViewById<TextView>(R.id.download_space).setText(resources.getString(R.string.availabe_size, availableText, totalText))
            }
        })

        findViewById<ImageView>(R.id.right_icon).setOnClickListener(this)
        findViewById<ImageView>(R.id.search).setOnClickListener(this)
        findViewById<ImageView>(R.id.close).setOnClickListener(this)

        // Each adapter's observable drives the bars through enterEditMode. The observer is wrapped
        // with lifecycle(Lifecycle().with(this)), and the cast gives back the Observer<Int, Unit>
        // type that addObserver takes.
        val fileObserver = Observer<Int> { _, data ->
            enterEditMode(data)
        }
        fileObserver.sticky = false
        fileObserver.mainThread()
        DownloadFileAdapter.DownloadPop.fileObservable.addObserver(
                fileObserver.lifecycle(Lifecycle().with(this)) as Observer<Int, Unit>
        )
        val videoObserver = Observer<Int> { _, data ->
            enterEditMode(data)
        }
        videoObserver.sticky = false
        videoObserver.mainThread()
        DownloadVideoAdapter.videoObservable.addObserver(
                videoObserver.lifecycle(Lifecycle().with(this)) as Observer<Int, Unit>
        )
        // In this activity's select bar, top_edit becomes the share button, so the more and move
        // buttons are hidden and the delete margin is set again.
        findViewById<ImageView>(R.id.top_more).visibility = View.GONE
        findViewById<ImageView>(R.id.top_move).visibility = View.GONE
        (findViewById<ImageView>(R.id.top_delete).layoutParams as (LinearLayout.LayoutParams)).apply {
            rightMargin = DensityUtil.dip2px(this@DownloadActivity, 6f)
        }
        findViewById<ImageView>(R.id.top_edit).setImageResource(R.drawable.abc_edit_share_d)
        findViewById<ImageView>(R.id.top_edit).setOnClickListener(this)
        findViewById<ImageView>(R.id.top_delete).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_clear).setOnClickListener(this)
            findViewById<ImageView>(R.id.search_clear).visibility = View.GONE
            findViewById<CustomEditText>(R.id.search_text).setHint(R.string.search_download_hint)
            findViewById<CustomEditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Each change shows the clear button only while there is text, then sends the full
                // text on keyObservable.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if(TextUtils.isEmpty(s)){
                        findViewById<ImageView>(R.id.search_clear).visibility = View.GONE
                    }else{
                        findViewById<ImageView>(R.id.search_clear).visibility = View.VISIBLE
                    }
                    keyObservable.notifyObservers(s.toString())
                }

            })

        findViewById<ImageView>(R.id.top_back).setOnClickListener(this)
    }

    /**
     * canScrollVertically(-1) is true once the list has scrolled away from its top, so the shadow
     * appears only over content that is scrolled. INVISIBLE keeps the shadow's layout space.
     */
    fun showOrHideShadow(recyclerView:RecyclerView){
        if(recyclerView.canScrollVertically(-1)){
            findViewById<View>(R.id.download_shadow).visibility = View.VISIBLE
        }else{
            findViewById<View>(R.id.download_shadow).visibility = View.INVISIBLE
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved, not even the default state
    }

    /**
     * A value above 0 shows the select bar titled with that count. Above 1 the share button is
     * hidden. At exactly 1, the current page's checked list is read, and share is shown unless the
     * single item is m3u8. For example, data=3 gives a title with 3 and no share button. If data=1
     * but the list size is not 1, top_edit keeps its previous visibility. A value of 0 or less
     * restores either the search bar or the normal title, based on isSearchMode, and hides the
     * select bar.
     */
    private fun enterEditMode(data: Int){
        if(data > 0){
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.top_title)?.let {
                it.text=resources.getString(R.string.bookmark_select_multi, data)
            }
            if(data > 1) {
                findViewById<ImageView>(R.id.top_edit).visibility = View.GONE
            }else{
                // The list comes from mCurrentItem, not from the pager's own current item.
                var downloadItemDataList = (if(mCurrentItem == 0) downloadFileFragment.checkedItemList else downloadVideoFragment.checkedItemList)
                if(downloadItemDataList.size == 1){
                    val downloadItemData = downloadItemDataList.get(0)
                    if(downloadItemData.isM3u8){
                        findViewById<ImageView>(R.id.top_edit).visibility = View.GONE
                    }else{
                        findViewById<ImageView>(R.id.top_edit).visibility = View.VISIBLE
                        (findViewById<ImageView>(R.id.top_edit).layoutParams as (LinearLayout.LayoutParams)).apply {
                            rightMargin = DensityUtil.dip2px(this@DownloadActivity, 4f)
                        }
                    }
                }
            }
        }else{
            findViewById<TextView>(R.id.title_bar).setText(R.string.download_title)
            findViewById<ImageView>(R.id.right_icon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = if (isSearchMode) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = if (isSearchMode) View.GONE else  View.VISIBLE
            findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.right_icon -> {
                // Opens the path picker with both boolean extras set to true.
                val downloadPathIntent = Intent(this, SpnPathSelectActivity::class.java)
                downloadPathIntent.putExtra("changeDir", true)
                downloadPathIntent.putExtra("defaultDirSetting", true)
                startActivity(downloadPathIntent)
            }
            R.id.close->{
                finish()
            }
            R.id.search -> {
                // The flag must be set before enterEditMode(0), which reads it to show the search
                // bar in place of the title.
                isSearchMode = true
                enterEditMode(0)
                // Focus and the keyboard are posted 100 ms later, so they run after the search bar
                // has been made visible in this click.
                Busy.postUi(Runnable {
                    findViewById<CustomEditText>(R.id.search_text).requestFocus()
                    InputMethodManagerUtil.showKeyboard(findViewById<CustomEditText>(R.id.search_text))
                }, 100L)
            }
            R.id.top_edit -> {
                // Sharing acts only when exactly one item is checked. m3u8 items are refused with
                // a toast. MPEG items get a warning toast but are still shared.
                var downloadItemDataList = (if(mCurrentItem == 0) downloadFileFragment.checkedItemList else downloadVideoFragment.checkedItemList)
                if(downloadItemDataList.size == 1 ){
                    val downloadItemData = downloadItemDataList.get(0)
                    if(downloadItemData.isM3u8){
                        ToastUtil.show(Global.appContext, R.string.downloadfile_unable_share)
                        return
                    }
                    if(downloadItemData.isMpeg()){
                        ToastUtil.show(Global.appContext, R.string.downloadfile_maybe_share_failed)
                    }
                    var mimeType = downloadItemData.mimeType
                    // If the item has no stored MIME type, the type is taken from the file path.
                    if (mimeType.isNullOrEmpty()) {
                        mimeType = FileManager.getFileTypeFromPath(downloadItemData.fileAbsName)
                    } else {
                        mimeType = downloadItemData.mimeType
                    }
                    // Video types ask MediaStoreHandler for a media URI, and the share runs inside
                    // its callback. A null URI falls back to the file-path URI. Only this branch
                    // logs an event: "video_code" when afterEffects is WaterAndTrailer, otherwise
                    // "video_original".
                    if (!mimeType.isNullOrEmpty() && mimeType.startsWith("video/")) {
                        MediaStoreHandler.loadVideoMediaUri(this,
                                downloadItemData.fileAbsName,
                                downloadItemData.title ?: "", mimeType, downloadItemData.duration) {
                            val uri = it ?: BrowserUtil.getUriForFilePath(downloadItemData.fileAbsName)
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = mimeType
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val shareIntent = Intent.createChooser(intent, "分享")
                            startActivity(shareIntent)
                            var isEncrypted = "video_original"
                            if(DownloadItemData.AfterEffect.WaterAndTrailer == downloadItemData.afterEffects)
                            {
                                isEncrypted = "video_code"
                            }
                            DottingUtil.onEvent(this,"sdj_download","share","",isEncrypted,downloadItemData.url)
                        }
                    }else {
                        // Types that are not video, including an empty type, share the file-path
                        // URI straight away and log no event.
                        val uri = BrowserUtil.getUriForFilePath(downloadItemData.fileAbsName)
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = mimeType
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val shareIntent = Intent.createChooser(intent, "分享")
                        startActivity(shareIntent)

                    }
                }
            }
            R.id.top_delete -> {
                (if(mCurrentItem == 0) downloadFileFragment.deleteChecked() else downloadVideoFragment.deleteChecked())
            }
            R.id.search_back, R.id.top_back -> {
                onBackPressed()
            }
            R.id.search_clear -> {
                // Clearing the text fires onTextChanged, which hides this button and sends the
                // emptied query on keyObservable.
                findViewById<CustomEditText>(R.id.search_text).setText("")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called on the same singleton whose asynchronous storage query was started in
        // initComponent.
        SdCardStatManager.getInstance().onDestory()
    }

    override fun onBackPressed() {
        // The order matters. A visible select bar is closed first, along with the current page's
        // selection. Only then is search mode left. Only then does the activity finish.
        if (findViewById<RelativeLayout>(R.id.top_root_layout).visibility == View.VISIBLE) {
            enterEditMode(0)
            (if(mCurrentItem == 0) downloadFileFragment.quiteEditMode() else downloadVideoFragment.quiteEditMode())
        } else if (isSearchMode) {
            InputMethodManagerUtil.hideKeyboard(findViewById<LinearLayout>(R.id.search_bar_root))
            // Setting the text to empty goes through the TextWatcher, so listeners on
            // keyObservable get the cleared query before search mode ends.
            findViewById<CustomEditText>(R.id.search_text).setText("")
            isSearchMode = false
            enterEditMode(0)
        } else {
            super.onBackPressed()
        }
    }

}
