/*
 * Shows the download list as dated groups of rows, where each group key is a Long that
 * TimeUtils.getDownloadHeader turns into header text. Each child row is either a file row or a
 * video row, chosen by getChildType. setData fills downloadData, and the HeaderRecyclerViewAdapter
 * base asks for group counts, child counts and child types, then calls the bind methods. Binding
 * stores each row's DownloadItemData in view tags and records its group and child indices on the
 * item. The click, long-click and info listeners read those tags, so a row only reacts after it
 * has been bound. Selection mode is the editableState flag plus mCheckedItemMap, which is keyed by
 * flat adapter position. Every change to the selection is published through the shared
 * fileObservable as the current checked count.
 */
package com.syrenor.spn.download.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.FormatUtils
import com.syrenor.base.util.TimeUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.DownloadPopupMenu
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.syrenor.spn.share.MediaStoreHandler
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.CustomPopupDialog
import com.syrenor.spn.ui.DialogUtil
import com.syrenor.spn.ui.OnPopItemSelectListener
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.utils.file.FileManager
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer
import com.sysatro.vinci.Vinci
import java.io.File

/**
 * mActivity is the host screen. It anchors the re-download popup, is passed to the delete dialog
 * and to DownloadUtil.openDownloadItem, and is finished after a web page is opened.
 */
class DownloadFileAdapter(
    private val mActivity: Activity
) : HeaderRecyclerViewAdapter<DownloadFileAdapter.DownloadHeaderHolder>(mActivity) {
    /**
     * Selection mode flag. While it is true, clicks on a row toggle its check and do not open or
     * share. It is set by the CHOOSE popup entry and cleared when the last check is removed or by
     * uncheckAllItems. It is public, so callers outside the adapter can also switch it.
     */
    var editableState: Boolean = false
    /**
     * Groups in display order, each holding a header key and its children. The groupPosition and
     * childPosition used everywhere in this adapter are indices into this list. Only setData
     * replaces its contents.
     */
    private val downloadData: ArrayList<GroupEntity<Long, DownloadItemData>> = ArrayList<GroupEntity<Long, DownloadItemData>>()
    /**
     * Checked items keyed by the flat adapter position from getPositionForChild, so a key is only
     * meaningful for the current group layout. SparseArray keeps its keys sorted, which gives
     * valueAt iteration in ascending position order.
     */
    private val mCheckedItemMap: SparseArray<DownloadItemData> = SparseArray<DownloadItemData>()

    /**
     * Companion values shared by every adapter instance: the popup item ids, the two observables
     * and the child view types.
     */
    companion object DownloadPop {
        private var SECTION_BASE: Int
        var DELETE: Int
            private set
        private var SHARE: Int
        var OTHER_APP: Int
            private set
        var SRC_URL: Int
            private set
        var CHOOSE: Int
            private set
        var fileObservable: Observable<Int>
            private set
        var emptyObservable: Observable<Boolean>
            private set
        private var FILE_TYPE: Int
        private var VIDEO_TYPE: Int

        init {
            SECTION_BASE = 67174400
            // Each popup id is SECTION_BASE with a small number OR-ed in. onPopItemSelected
            // matches them by equality, so each id must stay distinct from the others.
            DELETE = SECTION_BASE or 1
            SHARE = SECTION_BASE or 2
            OTHER_APP = 7 or SECTION_BASE
            SRC_URL = SECTION_BASE or 8
            CHOOSE = SECTION_BASE or 9
            // Receives the number of checked items after every toggle, and 0 whenever the
            // selection is reset. The addObserver override only delegates to the base class.
            fileObservable = object : Observable<Int>() {
                override fun addObserver(observer: Observer<Int, *>) {
                    super.addObserver(observer)
                }
            }
            // A Boolean observable exposed to other code, with the same delegating addObserver
            // override as fileObservable.
            emptyObservable = object : Observable<Boolean>() {
                override fun addObserver(observer: Observer<Boolean, *>) {
                    super.addObserver(observer)
                }
            }
            // The two child view types. getChildType returns one of them, onCreateChildViewHolder
            // picks the layout from it, and onBindChildViewHolder branches on it.
            FILE_TYPE = 1
            VIDEO_TYPE = 2
        }
    }

    /**
     * Handler for the trailing info icon in both row kinds. Binding shows a share image for
     * Succeeded items and a close image for all others, which matches the two branches below.
     */
    private val infoListener: View.OnClickListener = object : View.OnClickListener {

        override fun onClick(v: View) {
            // In selection mode the tap is passed to the row view, so the row's onClickListener
            // toggles the check instead of sharing or deleting. This expects the icon's direct
            // parent to be the row that carries that listener.
            if (editableState) {
                (v.parent as ViewGroup).callOnClick()
            } else {
                val item = v.tag as DownloadItemData
                // Unfinished tasks
                if (item.status != DownloadItemData.Status.Succeeded) {
                    val  deleteList = ArrayList<DownloadItemData>()
                    deleteList.add(item)
                    deleteDownload(deleteList)
                } else { // Finished tasks
                    // M3U8 items stop here with a toast. MPEG items only get a warning toast and
                    // then go on to be shared.
                    if (item.isM3u8) {
                        ToastUtil.show(Global.appContext, R.string.downloadfile_unable_share)
                        return
                    }
                    if (item.isMpeg()) {
                        ToastUtil.show(Global.appContext, R.string.downloadfile_maybe_share_failed)
                    }
                    // The MIME type comes from the item when it is non-empty; otherwise it is
                    // derived from the file path. For example, a mimeType of null or "" makes
                    // FileManager.getFileTypeFromPath decide from fileAbsName.
                    var type: String?
                    type = item.mimeType
                    if (type.isNullOrEmpty()) {
                        type = FileManager.getFileTypeFromPath(item.fileAbsName)
                    } else {
                        type = item.mimeType
                    }
                    // Video files are shared through a Uri obtained from MediaStoreHandler. Any
                    // other type, including a null type, is shared through a Uri built directly
                    // from the file path.
                    if (type!=null && type!!.startsWith("video/")) {
                        val imageType = type
                        // The callback may receive a null Uri. In that case the file-path Uri from
                        // BrowserUtil is used, so the share intent always carries a stream.
                        MediaStoreHandler.loadVideoMediaUri(context as Activity,item.fileAbsName,item.title?:"",type,item.duration) {uri: Uri? ->
                            var uri = uri ?: BrowserUtil.getUriForFilePath(item.fileAbsName)
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.setType(imageType)
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            context.startActivity(Intent.createChooser(shareIntent, "分享"))

                            // The analytics action depends on whether the item was saved with the
                            // WaterAndTrailer after-effect.
                            val action = if (item.afterEffects == DownloadItemData.AfterEffect.WaterAndTrailer) {
                                "video_code"
                            }else{
                                "video_original"
                            }
                            DottingUtil.onEvent(Global.getTopActivity(),"sdj_download", "share","",action,item.url)
                        }

                    } else {
                        // The non-video path shares the file Uri with whatever type was resolved
                        // above, which may be null.
                        val uri = BrowserUtil.getUriForFilePath(item.fileAbsName)
                        val shareIntent =  Intent(Intent.ACTION_SEND)
                        shareIntent.setType(type)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK)

                        context.startActivity(Intent.createChooser(shareIntent, "分享"))
                    }
                }
            }
        }

    }

    /**
     * Returns a new list built from the checked items, ordered by ascending flat position. Later
     * changes to the selection do not affect a list that was already returned.
     */
    val checkedItemList: List<DownloadItemData>
        get() {
            val list = ArrayList<DownloadItemData>(mCheckedItemMap.size())
            for (i in 0..<mCheckedItemMap.size()) {
                list.add(mCheckedItemMap.valueAt(i))
            }
            return list
        }

    /**
     * Long press handler for whole rows and for the video thumbnail. Only Succeeded items react;
     * for any other item it returns false so the press is not consumed.
     */
    private val longClickListener: View.OnLongClickListener = object : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
    val item = v.tag as DownloadItemData
            // finished tasks
            if (item.status != DownloadItemData.Status.Succeeded) return false
            // In selection mode a long press behaves like a tap and toggles the check.
            if (editableState) {
            v.callOnClick()
        } else {
            val downloadPopupMenu = CustomPopupDialog(v.context)
        // The popup entries depend on the item. SRC_URL is added only for video items that have a
        // source URL, OTHER_APP is skipped for M3U8 items, and CHOOSE and DELETE are always added.
        if (item.isVideoType() && !TextUtils.isEmpty(item.srcUrl)) {
            downloadPopupMenu.addPopItem(R.string.request_src_url, SRC_URL)

        }
        if (!item.isM3u8) {
            downloadPopupMenu.addPopItem(R.string.open_by_other_app, OTHER_APP)
        }
        downloadPopupMenu.addPopItem(R.string.choose, CHOOSE)
        downloadPopupMenu.addPopItem(R.string.delete, DELETE)
        // The popup is placed 170dp in from the right screen edge, level with the row's top in the
        // window. For example, on a 1080px-wide screen at density 3 the x position is 1080 - 510 =
        // 570.
        val locations = IntArray(2)
        v.getLocationInWindow(locations)

        downloadPopupMenu.showPopupWindowAtLocation(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context,170f),locations[1])
        // Shared by both listeners below. Any handled entry sets it to true, so the dismiss
        // listener logs "close" only when it is still false at dismissal.
        var selectItem: Boolean = false
        DottingUtil.onEvent(Global.getTopActivity(),"sdj_download","press","","",item.url)
        // The popup hands this tag back as the second argument of onPopItemSelected, where it is
        // cast to item2.
        downloadPopupMenu.tag = item
        downloadPopupMenu.setOnDismissListener {
            if (!selectItem) {
                DottingUtil.onEvent(
                    Global.getTopActivity(),
                    "sdj_download",
                    "click",
                    "",
                    "close",
                    ""
                )
            }
        }
        downloadPopupMenu.setOnItemSelectListener(object : OnPopItemSelectListener {
            override fun onPopItemSelected(position: Int, tag: Any?) {
                val item2 = tag as DownloadItemData
                // Brings MainActivity to the front with CLEAR_TOP, then asks TabController to load
                // the item's source URL.
                if (position == SRC_URL) {
                    selectItem = true
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    context.startActivity(intent)
                    TabController.loadUrl(item2.srcUrl, false)
                    DottingUtil.onEvent(
                        Global.getTopActivity(),
                        "sdj_download",
                        "click",
                        "",
                        "visit_web",
                        item.url
                    )
                } else if (position == OTHER_APP) {
                    // Hands the stored file to FileManager so another app can open it.
                    selectItem = true
                    FileManager.doOpenFile(context, item.fileAbsName)
                    DottingUtil.onEvent(
                        Global.getTopActivity(),
                        "sdj_download",
                        "click",
                        "",
                        "open_app",
                        item.url
                    )
                } else if (position == CHOOSE) {
                    // Enters selection mode, then replays a tap on the pressed view so the
                    // onClickListener checks this item at once. Both the row and the video
                    // thumbnail carry that listener. If selection mode is already on, nothing
                    // happens.
                    selectItem = true
                    if (!editableState) {
                        editableState = true
                        v.callOnClick()
                        DottingUtil.onEvent(
                            Global.getTopActivity(),
                            "sdj_download",
                            "click",
                            "",
                            "select",
                            item.url
                        )
                    }
                } else if (position == DELETE) {
                    // Deletes the popup's tagged item through the same confirmation dialog that
                    // the info icon uses.
                    selectItem = true
                    val deleteList = ArrayList<DownloadItemData>()
                    deleteList.add(item2)
                    deleteDownload(deleteList)
                    DottingUtil.onEvent(
                        Global.getTopActivity(),
                        "sdj_download",
                        "click",
                        "",
                        "delete",
                        item.url
                    )
                }
            }
        })
    }
    // Consuming the press keeps the view from also delivering a normal click.
    return true
    }
    }

    /**
     * Tap handler for the row, the file row's icon layout and the video thumbnail. Because it is
     * shared, it checks v.id below to tell which of these was tapped.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
    override fun onClick(v: View) {
    val item = v.tag as DownloadItemData
            // Rebuilds the flat adapter position from the indices that onBindChildViewHolder
            // stored on the item. That position is the key into mCheckedItemMap.
            val position: Int =
            this@DownloadFileAdapter.getPositionForChild(item.groupPosition, item.childPosition)
            if (editableState) {
            // A tap toggles the item: if the position is already checked it is removed, otherwise
            // it is added. Only that row is rebound, and observers then receive the new count.
            if (mCheckedItemMap.get(position) != null) {
            mCheckedItemMap.remove(position)
        } else {
            mCheckedItemMap.put(position, item)
        }
        notifyItemChanged(position)
        fileObservable.notifyObservers(mCheckedItemMap.size())

        // change back to original adapter state if mCheckedItemMap is empty
        if (mCheckedItemMap.size() == 0) {
            editableState = false
            // Once the last check is gone, selection mode ends and every row is rebound so its
            // normal state visuals come back.
            notifyDataSetChanged()
        }
    } else {
        if (item.status == DownloadItemData.Status.Succeeded) {
            item.mimeType
            val path = item.fileAbsName
            // An empty path gets a toast and goes no further.
            if (TextUtils.isEmpty(path)) {
                ToastUtil.show(context, R.string.download_no_application_title)
                return
            }
            val file = File(path)
            // If the file has been removed from disk, the item is either refused with a toast or
            // offered for re-download, depending on supportReDownload.
            if (!file.exists()) {
                // Only items that support it may be downloaded again once the file is gone
                if (!item.supportReDownload) {
                    ToastUtil.show(context, R.string.file_delete)
                    return
                }
                //after delete, can re-download this media
                val downloadPopupMenu = DownloadPopupMenu(
                    mActivity,
                    context.getString(R.string.dialog_redownload_deleted_file),
                    true
                )
                // Confirming the popup restarts the same item through DownloadManager with true as
                // the second argument.
                downloadPopupMenu.setConfirmBtn(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        DownloadManager.restartDownload(item, true)
                    }
                })
                downloadPopupMenu.showAtLocation(
                    mActivity.getWindow().getDecorView(),
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    0,
                    0
                )
                // The static DownloadPopupMenu.isShowing flag is raised after the popup is shown.
                DownloadPopupMenu.isShowing = true
                return
            }
            // Opens the file, logs a play event for video MIME types, and closes the host activity
            // when the path is a web page.
            DownloadUtil.openDownloadItem(mActivity, path, false, item.title)
            val mimetype = item.mimeType
            if (mimetype != null && mimetype.startsWith("video/")) {
                DottingUtil.onEvent(
                    context as Activity,
                    "sdj_download",
                    "play",
                    "",
                    "",
                    item.url
                )
            }
            if (DownloadUtil.isWebPage(path)) {
                mActivity.finish()
            }
            return
        }
        // if clicked on the icon of an unfinished item, let DownloadUtil handle its state
        if (v.id != R.id.download_item_icon_layout && v.id != R.id.download_video_image) return
        DownloadUtil.handleUnfinishedClickState(item)
    }
    }
    }

    /**
     * Copies the given groups into the adapter's own list. It sends no notify call, so the list
     * redraws only when one follows.
     */
    fun setData(data: ArrayList<GroupEntity<Long, DownloadItemData>>) {
        downloadData.clear()
        downloadData.addAll(data)
    }


    override fun getGroupCount(): Int {
        return downloadData.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // The groupPosition must be a valid index into downloadData, otherwise indexing throws.
        return downloadData[groupPosition].children.size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): DownloadHeaderHolder {
        val headerView: View = LayoutInflater.from(parent.context).inflate(R.layout.download_list_header, parent, false)
        return DownloadHeaderHolder(headerView)
    }

    /**
     * FILE_TYPE gets the file layout. Every other view type falls through to the video layout.
     */
    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item: View
        if (viewType == FILE_TYPE) {
            item = LayoutInflater.from(parent.context).inflate(R.layout.download_list_new_item, parent, false)
            return DownloadChildHolder(item)
        } else {//video
            item = LayoutInflater.from(parent.context).inflate(R.layout.download_video_new_item, parent, false)
            return DownloadVideoHolder(item)
        }
    }

    override fun onBindHeaderViewHolder(holder: DownloadHeaderHolder, groupPosition: Int) {
        // The separator line is hidden above the first group only.
        if (groupPosition == 0) {
            holder.splitLine.setVisibility(View.GONE)
        } else {
            holder.splitLine.setVisibility(View.VISIBLE)
        }
        holder.mDate.setText(TimeUtils.getDownloadHeader(downloadData[groupPosition].header))
    }





    /**
     * Leaves selection mode whether or not anything was checked. It rebinds every row and reports
     * a count of 0.
     */
    fun uncheckAllItems() {
        if (mCheckedItemMap.size() > 0) {
            mCheckedItemMap.clear()
        }
        editableState = false
        notifyDataSetChanged()
        fileObservable.notifyObservers(0)
    }


    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int, type: Int) {
        val item = downloadData[groupPosition].children[childPosition]

        // only the last video item of the last group shows the bottom view
        if (item.isVideoType()) {
            val videoHolder: DownloadVideoHolder = holder as DownloadVideoHolder
            if (groupPosition == downloadData.size - 1) {
                if (childPosition == downloadData[groupPosition].children.size - 1) {
                    videoHolder.mDownloadBottomView.setVisibility(View.VISIBLE)
                } else {
                    videoHolder.mDownloadBottomView.setVisibility(View.GONE)
                }
            } else {
                videoHolder.mDownloadBottomView.setVisibility(View.GONE)
            }
        }

        // Stores the item's current indices on the item itself, so the click listeners can compute
        // its flat position without asking the holder.
        item.groupPosition = groupPosition
        item.childPosition = childPosition

        if (type == FILE_TYPE) {
            // The holder is checked with "is" before the cast. If the type and the holder kind
            // disagree, this branch binds nothing.
            if (holder is DownloadChildHolder) {
                val holder = holder as DownloadChildHolder
                holder.mDownloadTitle.setText(item.title)
                // selected item
                val index =
                    mCheckedItemMap.indexOfKey(this.getPositionForChild(groupPosition, childPosition))
                // A checked file row shows the checked background, no progress ring and no small
                // icon. An unchecked row is drawn from its status.
                if (index >= 0) {
                    holder.mDownloadIconBackGround.setMainProgress(0)
                    holder.mDownloadIconBackGround.setBackgroundResource(R.drawable.abc_edit_list_checked_d)
                    holder.mDownloadSmallIcon.setVisibility(View.GONE)
                } else {
                    holder.mDownloadIconBackGround.setBackgroundResource(R.drawable.download_oval_grey)
                    if (holder.mDownloadSmallIcon.getVisibility() != View.VISIBLE) {
                        holder.mDownloadSmallIcon.setVisibility(View.VISIBLE)
                    }
                    val status: DownloadItemData.Status = item.status

                    // Running rows show a stop icon, progress, current size and speed. Paused rows
                    // show the same without speed. Succeeded rows show the file-type icon and the
                    // URL host. Any other status shows a start icon with empty progress and the
                    // current size.
                    if (status == DownloadItemData.Status.Running) {
                        holder.mDownloadSmallIcon.setImageResource(R.drawable.abc_stop_process_d)
                        holder.mDownloadIconBackGround.setMainProgress(item.downloadProgress)
                        holder.mDownloadIconBackGround.postInvalidate()
                        holder.mDownloadCurrentSize.setText(FormatUtils.getSimpleSizeText(item.currentBytes) + "/")
                        holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                        holder.mDownloadSpeed.setText(item.speed)
                        holder.mDownloadSpeed.setVisibility(View.VISIBLE)
                        holder.mDownloadUrl.setVisibility(View.GONE)
                        holder.mDownloading.setVisibility(View.VISIBLE)
                    } else if (status == DownloadItemData.Status.Paused) {
                        holder.mDownloadSmallIcon.setImageResource(R.drawable.abc_start_process_d)
                        holder.mDownloadIconBackGround.setMainProgress(item.downloadProgress)
                        holder.mDownloadIconBackGround.postInvalidate()
                        holder.mDownloadCurrentSize.setText(FormatUtils.getSimpleSizeText(item.currentBytes) + "/")
                        holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                        holder.mDownloadSpeed.setVisibility(View.GONE)
                        holder.mDownloadUrl.setVisibility(View.GONE)
                        holder.mDownloading.setVisibility(View.VISIBLE)
                    } else if (status == DownloadItemData.Status.Succeeded) {
                        holder.mDownloadSmallIcon.setImageResource(DownloadUtil.getFileIcon(item.title))
                        holder.mDownloadIconBackGround.setMainProgress(0)
                        holder.mDownloadIconBackGround.postInvalidate()
                        holder.mDownloadCurrentSize.setVisibility(View.GONE)
                        holder.mDownloadSpeed.setVisibility(View.GONE)
                        holder.mDownloadUrl.setText(UrlUtils.getHost(item.url))
                        holder.mDownloadUrl.setVisibility(View.VISIBLE)
                        holder.mDownloading.setVisibility(View.GONE)
                    } else {
                        holder.mDownloadSmallIcon.setImageResource(R.drawable.abc_start_process_d)
                        holder.mDownloadIconBackGround.setMainProgress(0)
                        holder.mDownloadIconBackGround.postInvalidate()
                        holder.mDownloadCurrentSize.setText(FormatUtils.getSimpleSizeText(item.currentBytes) + "/")
                        holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                        holder.mDownloadSpeed.setVisibility(View.GONE)
                        holder.mDownloadUrl.setVisibility(View.GONE)
                        holder.mDownloading.setVisibility(View.VISIBLE)
                    }
                }


                // When the total size is unknown (0 or less), the current byte count is shown
                // instead. For example, totalBytes -1 and currentBytes 2048 show the size text for
                // 2048 bytes.
                var totalBytes = item.totalBytes
                if (totalBytes <= 0) {
                    totalBytes = item.currentBytes
                }
                holder.mDownloadTotalSize.setText(FormatUtils.getSimpleSizeText(totalBytes))
                DownloadUtil.getStatusString(holder.mDownloading, item, false)
                // These tags are what infoListener, longClickListener and onClickListener read
                // back, so they are refreshed on every bind.
                holder.mDownloadInfo.tag = item
                holder.listview.tag = item
                holder.progressBackGround.tag = item
                if (item.status == DownloadItemData.Status.Succeeded) {
                    holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_share)
                } else {
                    holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_close)
                }
            }
        } else {

            if (holder is DownloadVideoHolder) {
                val holder = holder as DownloadVideoHolder
                //Set Format
                val format: String? = item.title
                holder.mDownloadFormat.setVisibility(View.GONE)
                if (format != null) {
                    if (format.endsWith(".mp4")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("MP4")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_mp4_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_mp4_format)
                    } else if (format.endsWith(".m3u8")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("M3U8")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_m3u8_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_m3u8_format)
                    } else if (format.endsWith(".wmv")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("WMV")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_wmv_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_wmv_format)
                    } else if (format.endsWith(".rmb")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("RMB")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_rmb_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_rmb_format)
                    } else if (format.endsWith(".rmvb")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("RMVB")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_rmvb_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_rmvb_format)
                    } else if (format.endsWith(".flv")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("FLV")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_flv_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_flv_format)
                    } else if (format.endsWith(".avi")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("AVI")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_avi_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_avi_format)
                    } else if (format.endsWith(".3gp")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("3GP")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_3gp_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_3gp_format)
                    } else if (format.endsWith(".flac")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("FLAC")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_flac_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_flac_format)
                    } else if (format.endsWith(".mkv")) {
                        holder.mDownloadFormat.setVisibility(View.VISIBLE)
                        holder.mDownloadFormat.setText("MKV")
                        holder.mDownloadFormat.setTextColor(this.context.getResources().getColor(R.color.download_video_mkv_format))
                        holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_mkv_format)
                    }
                }


                //Set Source
                val uri = Uri.parse(item.srcUrl)
                // The source icon is picked by a substring of the host. When the host is null, the
                // icon is hidden.
                val host: String? = uri.getHost()
                // Hidden by default, so a null host, or a host that matches none of the three
                // names, shows no source icon.
                holder.mDownloadIcon.setVisibility(View.GONE)
                if (host != null) {
                    if (host.contains("youtube")) {
                        holder.mDownloadIcon.setVisibility(View.VISIBLE)
                        holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_youtube)
                    } else if (host.contains("facebook")) {
                        holder.mDownloadIcon.setVisibility(View.VISIBLE)
                        holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_facebook)
                    } else if (host.contains("twitter")) {
                        holder.mDownloadIcon.setVisibility(View.VISIBLE)
                        holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_twitter)
                    } else {
                        holder.mDownloadIcon.setVisibility(View.GONE)
                    }
                }

                //Set Title
                holder.mDownloadTitle.setText(item.title)


                //Set TotalSize
                var totalBytes1 = item.totalBytes
                if (totalBytes1 <= 0) {
                    totalBytes1 = item.currentBytes
                }
                // A running M3U8 download shows an "unknown" label in place of a byte total.
                if (item.isM3u8 && item.status == DownloadItemData.Status.Running) {
                    holder.mDownloadTotalSize.setText(this.context.getText(R.string.unknown))
                } else {
                    holder.mDownloadTotalSize.setText(FormatUtils.getSimpleSizeText(totalBytes1))
                }

                //Set check status
                val index1 =
                    mCheckedItemMap.indexOfKey(this.getPositionForChild(groupPosition, childPosition))
                if (index1 >= 0) {
                    holder.mDownloadChecked.setVisibility(View.VISIBLE)
                } else {
                    holder.mDownloadChecked.setVisibility(View.GONE)
                }


                // Finished videos get a thumbnail through DownloadUtil.getVideoDuration, a
                // duration label and play cues. The download-progress views are hidden.
                if (item.status == DownloadItemData.Status.Succeeded) {
                    DownloadUtil.getVideoDuration(holder.mDownloadImage, item)
                    holder.mDownloadTime.setText(com.syrenor.videoplayer.utils.TimeUtils.transforSecond(item.duration))
                    holder.mDownloadTime.setVisibility(View.VISIBLE)
                    holder.mDownloadProgress.setVisibility(View.GONE)
                    holder.mSmallIcon.setVisibility(if (index1 >= 0) View.GONE else View.VISIBLE)
                    holder.mDownloadCanPlayIcon.setVisibility(View.VISIBLE)
                    holder.mDownloadCanPlayText.setVisibility(View.VISIBLE)
                    holder.mDownloadImageShadow.setVisibility(View.VISIBLE)
                    holder.mDownloading.setVisibility(View.GONE)
                    holder.mDownloadCurrentSize.setVisibility(View.GONE)
                    holder.mDownloadCurrentSize.setVisibility(View.GONE)
                    holder.mDownloadSpeed.setVisibility(View.GONE)
                } else if (item.status == DownloadItemData.Status.Process) {
                    Vinci.load(null).preResourceId(R.color.color_dadce0).into(holder.mDownloadImage)
                    holder.mDownloadCurrentSize.setText(FormatUtils.getSimpleSizeText(item.currentBytes) + "/")
                    holder.mDownloadTime.setVisibility(View.GONE)
                    holder.mDownloadProgress.setMainProgress(0)
                    holder.mDownloadProgress.setVisibility(if (index1 >= 0) View.GONE else View.VISIBLE)
                    holder.mDownloadProgress.setBackground(context.getDrawable(R.drawable.download_video_list_stopdownload))
                    holder.mSmallIcon.setVisibility(View.GONE)
                    holder.mDownloadImageShadow.setVisibility(View.GONE)
                    holder.mDownloadCanPlayIcon.setVisibility(View.GONE)
                    holder.mDownloadCanPlayText.setVisibility(View.GONE)
                    holder.mDownloading.setVisibility(View.VISIBLE)
                    holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.GONE)
                } else if (item.status == DownloadItemData.Status.Running) {
                    Vinci.load(null).preResourceId(R.color.color_dadce0)
                        .into(holder.mDownloadImage)
                    holder.mDownloadCurrentSize.setText(
                        (FormatUtils.getSimpleSizeText(
                            item.currentBytes
                        ).toString() + "/")
                    )
                    holder.mDownloadSpeed.setText(item.speed)
                    holder.mDownloadTime.setVisibility(View.GONE)
                    holder.mDownloadProgress.setMainProgress(item.downloadProgress)
                    holder.mDownloadProgress.setVisibility(if (index1 >= 0) View.GONE else View.VISIBLE)
                    holder.mDownloadProgress.setBackground(context.getDrawable(R.drawable.download_video_list_stop))
                    holder.mSmallIcon.setVisibility(View.GONE)
                    holder.mDownloadImageShadow.setVisibility(View.GONE)
                    holder.mDownloadCanPlayIcon.setVisibility(View.GONE)
                    holder.mDownloadCanPlayText.setVisibility(View.GONE)
                    holder.mDownloading.setVisibility(View.VISIBLE)
                    holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.VISIBLE)
                } else if (item.status == DownloadItemData.Status.Paused) {
                    Vinci.load(null).preResourceId(R.color.color_dadce0)
                        .into(holder.mDownloadImage)
                    holder.mDownloadCurrentSize.setText(
                        (FormatUtils.getSimpleSizeText(
                            item.currentBytes
                        ).toString() + "/")
                    )
                    holder.mDownloadTime.setVisibility(View.GONE)
                    holder.mDownloadProgress.setMainProgress(item.downloadProgress)
                    holder.mDownloadProgress.setVisibility(if (index1 >= 0) View.GONE else View.VISIBLE)
                    holder.mDownloadProgress.setBackground(context.getDrawable(R.drawable.download_video_list_stopdownload))
                    holder.mSmallIcon.setVisibility(View.GONE)
                    holder.mDownloadImageShadow.setVisibility(View.GONE)
                    holder.mDownloadCanPlayIcon.setVisibility(View.GONE)
                    holder.mDownloadCanPlayText.setVisibility(View.GONE)
                    holder.mDownloading.setVisibility(View.VISIBLE)
                    holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.GONE)
                } else {
                    Vinci.load(null).preResourceId(R.color.color_dadce0)
                        .into(holder.mDownloadImage)
                    holder.mDownloadCurrentSize.setText(
                        (FormatUtils.getSimpleSizeText(
                            item.currentBytes
                        ).toString() + "/")
                    )
                    holder.mDownloadTime.setVisibility(View.GONE)
                    holder.mDownloadProgress.setMainProgress(0)
                    holder.mDownloadProgress.setVisibility(if (index1 >= 0) View.GONE else View.VISIBLE)
                    holder.mDownloadProgress.setBackground(context.getDrawable(R.drawable.download_video_list_stopdownload))
                    holder.mSmallIcon.setVisibility(View.GONE)
                    holder.mDownloadImageShadow.setVisibility(View.GONE)
                    holder.mDownloadCanPlayIcon.setVisibility(View.GONE)
                    holder.mDownloadCanPlayText.setVisibility(View.GONE)
                    holder.mDownloading.setVisibility(View.VISIBLE)
                    holder.mDownloadCurrentSize.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.VISIBLE)
                    holder.mDownloadSpeed.setVisibility(View.GONE)
                }

                // Fills the status text, with true marking this as the video layout. The file
                // layout passes false.
                DownloadUtil.getStatusString(holder.mDownloading, item, true)
                holder.mDownloadImage.tag = item
                holder.mDownloadInfo.tag = item
                holder.listview.tag = item

                if (item.status == DownloadItemData.Status.Succeeded) {
                    holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_share)
                } else {
                    holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_close)
                }
            }

        }
    }

    /**
     * Header row holder: the date label and the separator line above it.
     */
    class DownloadHeaderHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mDate: TextView
        val splitLine: View

        init {
            mDate = itemView.findViewById(R.id.download_head_text)
            splitLine = itemView.findViewById(R.id.download_head_split_line)
        }
    }

    /**
     * File row holder. The listeners are attached once, when the holder is created, and the data
     * for each bind reaches them only through the tags set in onBindChildViewHolder. It is an
     * inner class so that it can reach the adapter's listeners.
     */
    inner class DownloadChildHolder(val listview: View) : RecyclerView.ViewHolder(listview) {
        val mDownloading: TextView
        val mDownloadCurrentSize: TextView
        val mDownloadTotalSize: TextView
        val mDownloadSpeed: TextView
        val mDownloadTitle: TextView
        val mDownloadUrl: TextView
        val mDownloadInfo: ImageView
        val mDownloadSmallIcon: ImageView
        val mDownloadIconBackGround: CircleProgress
        val progressBackGround: FrameLayout

        init {

            mDownloading= listview.findViewById<TextView>(R.id.downloading)
            mDownloadCurrentSize=listview.findViewById(R.id.download_current_size)
            mDownloadTotalSize=listview.findViewById<TextView>(R.id.download_total_size)
            mDownloadSpeed=listview.findViewById<TextView>(R.id.download_speed)
            mDownloadTitle=listview.findViewById<TextView>(R.id.download_title)
            mDownloadUrl=listview.findViewById<TextView>(R.id.download_url)
            mDownloadInfo=listview.findViewById(R.id.download_item_info)
            mDownloadSmallIcon=listview.findViewById(R.id.download_icon)
            mDownloadIconBackGround=listview.findViewById(R.id.download_icon_background)
            progressBackGround=listview.findViewById(R.id.download_item_icon_layout)
            listview.setOnLongClickListener(longClickListener)
            listview.setOnClickListener(onClickListener)
            mDownloadInfo.setOnClickListener(infoListener)
            this.progressBackGround.setOnClickListener( onClickListener)
        }
    }

    /**
     * Video row holder. The thumbnail has its own click and long-click listeners, so presses on it
     * behave like presses on the row. Taps on it also pass the v.id check for unfinished items.
     */
    inner class DownloadVideoHolder(val listview: View) : RecyclerView.ViewHolder(listview) {
        val mDownloadTitle: TextView
        val mDownloadTotalSize: TextView
        val mDownloadImage: ImageView
        val mDownloadImageShadow: ImageView
        val mDownloadChecked : ImageView
        val mDownloading: TextView
        val mDownloadInfo: ImageView
        val mDownloadTime : TextView
        val mSmallIcon: View
        val mDownloadProgress: CircleProgress
        val mDownloadFormat: TextView
        val mDownloadIcon: ImageView
        val mDownloadCanPlayIcon: ImageView
        val mDownloadCanPlayText: TextView
        val mDownloadCurrentSize: TextView
        val mDownloadSpeed: TextView

        val mDownloadBottomView: View
        init {
            mDownloadTitle= listview.findViewById<TextView>(R.id.download_video_title)
            mDownloadTotalSize=listview.findViewById<TextView>(R.id.download_video_total_size)
            mDownloadImage=listview.findViewById(R.id.download_video_image)
            mDownloadImageShadow=listview.findViewById(R.id.download_video_image_shadow)
            mDownloadChecked=listview.findViewById(R.id.download_checked)
            mDownloading=listview.findViewById<TextView>(R.id.download_video_downloading)
            mDownloadInfo=listview.findViewById(R.id.download_video_info)
            mDownloadTime=listview.findViewById<TextView>(R.id.download_video_time)
            mSmallIcon=listview.findViewById(R.id.download_video_small_icon)
            mDownloadProgress=listview.findViewById(R.id.download_progress_icon)
            mDownloadFormat=listview.findViewById<TextView>(R.id.download_video_format)
            mDownloadIcon=listview.findViewById(R.id.download_video_icon)
            mDownloadCanPlayIcon=listview.findViewById(R.id.download_video_can_play_icon)
            mDownloadCanPlayText=listview.findViewById<TextView>(R.id.download_video_can_play_text)
            mDownloadCurrentSize=listview.findViewById<TextView>(R.id.download_video_current_size)
            mDownloadSpeed=listview.findViewById<TextView>(R.id.download_video_speed)
            mDownloadBottomView=listview.findViewById(R.id.download_video_bottom_view)
            itemView.setOnLongClickListener(longClickListener)
            itemView.setOnClickListener(onClickListener)
            this.mDownloadImage.setOnClickListener(onClickListener)
            this.mDownloadImage.setOnLongClickListener(longClickListener)
            mDownloadInfo.setOnClickListener(infoListener)
        }
    }

    /**
     * Opens the removal dialog for the given items. Its confirm callback only resets selection
     * mode, and only when selection mode is on.
     */
    fun deleteDownload( list: List<DownloadItemData>) {
        DialogUtil.removeDownload(mActivity, list, object : DialogConfirmListener {
            override fun onConfirm() {
                if (editableState) {
                    uncheckAllItems()
                    // fileObservable is sent 0 again after uncheckAllItems has already sent 0.
                    fileObservable.notifyObservers(0)
                }
            }

        })
    }



    /**
     * Callback that DialogUtil.removeDownload invokes through onConfirm.
     */
    interface DialogConfirmListener {
        fun onConfirm()
    }

    /**
     * A child is a video row when its MIME type starts with "video/" or DownloadUtil.isVideo
     * accepts its title; otherwise it is a file row. For example, mimeType "video/mp4" gives
     * VIDEO_TYPE without the title being checked.
     */
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        val item = downloadData[groupPosition].children[childPosition]

        val mimeType = item.mimeType
        if (mimeType != null && mimeType.startsWith("video/")) return VIDEO_TYPE

        if (DownloadUtil.isVideo(item.title)) return VIDEO_TYPE

        return FILE_TYPE
    }
}
