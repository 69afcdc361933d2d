/*
 * Shows downloaded videos in a list with sticky headers, where each group has a Long key that
 * TimeUtils.getDownloadHeader formats into the header text, and each child is a DownloadItemData
 * row. setData replaces the groups. The base class maps each group/child pair to a flat position
 * through getPositionForChild, and those flat positions are the keys of the selection map. A tap
 * on a row either toggles its selection while editableState is true or opens or resumes the
 * download. The info button shares finished files or asks to delete unfinished ones, and a long
 * press offers a popup menu. Changes in the selection count are broadcast through the shared
 * videoObservable.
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
import java.util.ArrayList

/**
 * Rows are rebuilt from scratch on every bind because holders are recycled. Each branch therefore
 * sets visibility explicitly for every view it cares about instead of relying on layout defaults.
 */
class DownloadVideoAdapter(private val mActivity: Activity) : StickyRecyclerViewAdapter<DownloadVideoAdapter.DownloadHeaderHolder, DownloadVideoAdapter.DownloadChildHolder>(mActivity) {

    /**
     * Groups in display order. Group and child indices into this list are what getPositionForChild
     * turns into flat positions, so reordering it changes which positions the selection map refers
     * to.
     */
    private val downloadData: ArrayList<GroupEntity<Long, DownloadItemData>> = arrayListOf()
    /**
     * Maps a flat adapter position to the item checked at that position. A key being present is
     * the only signal that a row is checked, and the number of keys is the count sent to
     * videoObservable.
     */
    private val mCheckedItemMap = SparseArray<DownloadItemData>()
    /**
     * Selection mode flag. The CHOOSE menu entry turns it on. uncheckAllItems turns it off, and so
     * does the click handler once the last checked row is unchecked. While it is true, taps toggle
     * selection instead of opening items.
     */
    var editableState: Boolean = false

    override fun getGroupCount(): Int  = downloadData.size
    override fun getChildrenCount(groupPosition: Int): Int = downloadData[groupPosition].children.size

    override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): DownloadHeaderHolder =
            DownloadHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.download_list_header, parent, false))
    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): DownloadChildHolder =
            DownloadChildHolder(LayoutInflater.from(parent.context).inflate(R.layout.download_video_new_item, parent, false))

    override fun onBindHeaderViewHolder(holder: DownloadHeaderHolder, groupPosition: Int) {
        // The first group hides its divider so no line is drawn above the top header; every later
        // header shows one to separate it from the previous group.
        if (groupPosition == 0) {
            holder.splitLine.visibility = View.GONE
        } else {
            holder.splitLine.visibility = View.VISIBLE
        }

        holder.mDate.text = TimeUtils.getDownloadHeader(downloadData[groupPosition].header)
    }

    override fun onBindChildViewHolder(holder: DownloadChildHolder, groupPosition: Int, childPosition: Int) {

        // Only the very last child of the last group shows the bottom view. For example, with
        // group sizes [3, 2] only group 1, child 1 gets it; every other row hides it.
        if (groupPosition == downloadData.size-1) {
            if (childPosition == downloadData[groupPosition].children.size -1) {
                holder.mDownloadBottomView.visibility = View.VISIBLE
            } else {
                holder.mDownloadBottomView.visibility = View.GONE
            }
        } else {
            holder.mDownloadBottomView.visibility = View.GONE        }

        val dataEntity = downloadData[groupPosition].children[childPosition]
        // The click listeners only receive the entity through view tags. Storing the current group
        // and child indices on it lets them recompute the flat position with getPositionForChild,
        // so these values must be refreshed on each bind.
        dataEntity.videoGroupPosition = groupPosition
        dataEntity.videoChildPosition = childPosition
        val title = dataEntity.title
        // Reset first so a recycled holder does not keep a badge from its previous item when this
        // title matches no suffix or is null.
        holder.mDownloadFormat.visibility = View.GONE
        if (title != null) {
            when {
                // The badge is picked from the title's file extension, so a title without one of
                // these suffixes gets no badge.
                title.endsWith(".mp4") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "MP4"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_mp4_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_mp4_format)
                }
                title.endsWith(".m3u8") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "M3U8"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_m3u8_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_m3u8_format)
                }
                title.endsWith(".wmv") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "WMV"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_wmv_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_wmv_format)
                }
                title.endsWith(".rmb") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "RMB"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_rmb_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_rmb_format)
                }
                // The matching is case-sensitive and tests whole suffixes, so "clip.MP4" gets no
                // badge. ".rmb" and ".rmvb" cannot both match, because "x.rmvb" does not end with
                // ".rmb".
                title.endsWith(".rmvb") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "RMVB"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_rmvb_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_rmvb_format)
                }
                title.endsWith(".flv") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "FLV"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_flv_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_flv_format)
                }
                title.endsWith(".avi") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "AVI"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_avi_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_avi_format)
                }
                title.endsWith(".3gp") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "3GP"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_3gp_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_3gp_format)
                }
                title.endsWith(".flac") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "FLAC"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_flac_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_flac_format)
                }
                title.endsWith(".mkv") -> {
                    holder.mDownloadFormat.visibility = View.VISIBLE
                    holder.mDownloadFormat.text = "MKV"
                    holder.mDownloadFormat.setTextColor(context.resources.getColor(R.color.download_video_mkv_format))
                    holder.mDownloadFormat.setBackgroundResource(R.drawable.download_video_mkv_format)
                }
            }
        }

        val srcUrl = dataEntity.srcUrl

        // Icon choice rests on a substring test of the parsed host. Any host containing one of the
        // three words, such as a mobile subdomain, gets that icon. A string that parses without a
        // host leaves the icon hidden by the reset just below.
        val uri = Uri.parse(srcUrl)
        val host = uri.host
        holder.mDownloadIcon.visibility = View.GONE
        if (host != null) {
            if (host.contains("youtube")) {
                holder.mDownloadIcon.visibility = View.VISIBLE
                holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_youtube)
            } else if (host.contains("facebook")) {
                holder.mDownloadIcon.visibility = View.VISIBLE
                holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_facebook)
            } else if (host.contains("twitter")) {
                holder.mDownloadIcon.visibility = View.VISIBLE
                holder.mDownloadIcon.setImageResource(R.drawable.download_video_list_source_twitter)
            } else {
                holder.mDownloadIcon.visibility = View.GONE
            }
        }

        holder.mDownloadTitle.text = dataEntity.title

        // When the total size is unknown (zero or negative), the bytes received so far are shown
        // instead. For example, totalBytes 0 and currentBytes 5 MB display as 5 MB.
        var totalBytes = dataEntity.totalBytes
        if (totalBytes <= 0) {
            totalBytes = dataEntity.currentBytes
        }

        // A running M3U8 download shows the "unknown" string rather than a byte count. For every
        // other combination the size comes from totalBytes, or from currentBytes via the fallback
        // above.
        if (dataEntity.isM3u8 && dataEntity.status == DownloadItemData.Status.Running) {
            holder.mDownloadTotalSize.text = context.getText(R.string.unknown)
        } else {
            val fileSize = FormatUtils.getSimpleSizeText(totalBytes)
            holder.mDownloadTotalSize.text = fileSize
        }

        // Uses the same flat-position key that onClickListener writes. A negative index means the
        // row is not in the map and so is unchecked.
        var index = mCheckedItemMap.indexOfKey(getPositionForChild(groupPosition, childPosition))
        val checked = index >= 0
        if (checked) {
            holder.mDownloadChecked.visibility = View.VISIBLE
        } else {
            holder.mDownloadChecked.visibility = View.GONE
        }

        when (dataEntity.status) {
            DownloadItemData.Status.Succeeded -> {
                val video = holder.mDownloadImage
                // The image view and entity are handed to DownloadUtil.getVideoDuration before
                // dataEntity.duration is formatted on the next line, so the duration text reflects
                // whatever state the entity has after that call.
                DownloadUtil.getVideoDuration(video, dataEntity)
                holder.mDownloadTime.text = com.syrenor.videoplayer.utils.TimeUtils.transforSecond(dataEntity.duration)
                holder.mDownloadTime.visibility = View.VISIBLE
                holder.mDownloadProgress.visibility = View.GONE
                // When the row is checked, the small icon hides so the checkmark shown above is
                // not overlapped. The Running and Paused branches do the same with the progress
                // circle.
                holder.mSmallIcon.visibility = if (checked) View.GONE else View.VISIBLE
                holder.mDownloadCanPlayIcon.visibility = View.VISIBLE
                holder.mDownloadCanPlayText.visibility = View.VISIBLE
                holder.mDownloadImageShadow.visibility = View.VISIBLE
                holder.mDownloading.visibility = View.GONE
                holder.mDownloadCurrentSize.visibility = View.GONE
                holder.mDownloadSpeed.visibility = View.GONE
                holder.mDownloadCurrentSize.visibility = View.GONE
                holder.mDownloadSpeed.visibility = View.GONE
            }
            DownloadItemData.Status.Running -> {

                // Unfinished rows have no thumbnail: Vinci is asked to load no file, with only a
                // placeholder colour, so a recycled image view does not keep another item's
                // picture.
                Vinci.load(null as File?).preResourceId(R.color.color_dadce0).into(holder.mDownloadImage)
                val currentBytes = FormatUtils.getSimpleSizeText(dataEntity.currentBytes)
                holder.mDownloadCurrentSize.text = "$currentBytes/"
                holder.mDownloadSpeed.text = dataEntity.speed
                holder.mDownloadTime.visibility = View.GONE
                holder.mDownloadProgress.setMainProgress(dataEntity.downloadProgress)

                holder.mDownloadProgress.visibility = if (checked) View.GONE else View.VISIBLE
                // Running rows use the "stop" drawable behind the progress circle, while Paused
                // and other statuses use "stopdownload". That makes the circle's background differ
                // by status.
                holder.mDownloadProgress.background = context.getDrawable(R.drawable.download_video_list_stop)
                holder.mSmallIcon.visibility = View.GONE
                holder.mDownloadImageShadow.visibility = View.GONE
                holder.mDownloadCanPlayIcon.visibility = View.GONE
                holder.mDownloadCanPlayText.visibility = View.GONE
                holder.mDownloading.visibility = View.VISIBLE
                holder.mDownloadCurrentSize.visibility = View.VISIBLE
                holder.mDownloadSpeed.visibility = View.VISIBLE
            }
            DownloadItemData.Status.Paused -> {
                Vinci.load(null as File?).preResourceId(R.color.color_dadce0).into(holder.mDownloadImage)
                val currentBytes = FormatUtils.getSimpleSizeText(dataEntity.currentBytes)
                holder.mDownloadCurrentSize.text = "$currentBytes/"
                holder.mDownloadTime.visibility = View.GONE
                holder.mDownloadProgress.setMainProgress(dataEntity.downloadProgress)
                holder.mDownloadProgress.visibility = if (checked) View.GONE else View.VISIBLE

                holder.mDownloadProgress.background = context
                        .getDrawable(R.drawable.download_video_list_stopdownload)

                holder.mSmallIcon.visibility = View.GONE
                holder.mDownloadImageShadow.visibility = View.GONE
                holder.mDownloadCanPlayIcon.visibility = View.GONE
                holder.mDownloadCanPlayText.visibility = View.GONE
                holder.mDownloading.visibility = View.VISIBLE
                holder.mDownloadCurrentSize.visibility = View.VISIBLE
                holder.mDownloadSpeed.visibility = View.VISIBLE
                holder.mDownloadSpeed.visibility = View.GONE
            }
            else -> {
                // Covers every status other than Succeeded, Running and Paused. Progress is forced
                // to 0 here whatever downloadProgress holds.
                Vinci.load(null as File?).preResourceId(R.color.color_dadce0).into(holder.mDownloadImage)
                val currentBytes = FormatUtils.getSimpleSizeText(dataEntity.currentBytes)
                holder.mDownloadCurrentSize.text = "$currentBytes/"
                holder.mDownloadTime.visibility = View.GONE
                holder.mDownloadProgress.setMainProgress(0)
                holder.mDownloadProgress.visibility = if (checked) View.GONE else View.VISIBLE

                holder.mDownloadProgress.background = context
                        .getDrawable(R.drawable.download_video_list_stopdownload)

                holder.mSmallIcon.visibility = View.GONE
                holder.mDownloadImageShadow.visibility = View.GONE
                holder.mDownloadCanPlayIcon.visibility = View.GONE
                holder.mDownloadCanPlayText.visibility = View.GONE
                holder.mDownloading.visibility = View.VISIBLE
                holder.mDownloadCurrentSize.visibility = View.VISIBLE
                holder.mDownloadSpeed.visibility = View.VISIBLE
                holder.mDownloadSpeed.visibility = View.GONE
            }
        }

        // Runs after the status branch for every row, including succeeded ones whose status label
        // was hidden above.
        DownloadUtil.getStatusString(holder.mDownloading, dataEntity, true)
        // All three listeners read the entity back from view.tag. The row view (listview is the
        // itemView), the thumbnail and the info button must each carry the current entity, or a
        // click on a recycled row would act on the previous item.
        holder.mDownloadImage.tag = dataEntity
        holder.mDownloadInfo.tag = dataEntity
        holder.listview.tag = dataEntity

        // The info button serves two purposes. Finished rows show a share icon and unfinished rows
        // a close icon, matching the two paths in infoListener.
        if (dataEntity.status == DownloadItemData.Status.Succeeded) {
            holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_share)
        } else {
            holder.mDownloadInfo.setImageResource(R.drawable.download_video_list_close)
        }
    }


    inner class DownloadHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mDate: TextView = itemView.findViewById(R.id.download_head_text)
        internal val splitLine: View = itemView.findViewById(R.id.download_head_split_line)
    }

    /**
     * The constructor view is the row itself and also the view that receives the entity tag in
     * onBindChildViewHolder.
     */
    inner class DownloadChildHolder(val listview: View) : RecyclerView.ViewHolder(listview) {
        val mDownloadTitle: TextView = listview.findViewById(R.id.download_video_title)
        val mDownloadTotalSize: TextView = listview.findViewById(R.id.download_video_total_size)
        val mDownloadImage: ImageView = listview.findViewById(R.id.download_video_image)
        val mDownloadImageShadow: ImageView = listview.findViewById(R.id.download_video_image_shadow)
        val mDownloadChecked: ImageView = listview.findViewById(R.id.download_checked)
        val mDownloading: TextView = listview.findViewById(R.id.download_video_downloading)
        val mDownloadInfo: ImageView = listview.findViewById(R.id.download_video_info)
        val mDownloadTime: TextView = listview.findViewById(R.id.download_video_time)
        val mSmallIcon: View = listview.findViewById(R.id.download_video_small_icon)
        val mDownloadProgress: CircleProgress = listview.findViewById(R.id.download_progress_icon)
        val mDownloadFormat: TextView = listview.findViewById(R.id.download_video_format)
        val mDownloadIcon: ImageView = listview.findViewById(R.id.download_video_icon)
        val mDownloadCanPlayIcon: ImageView = listview.findViewById(R.id.download_video_can_play_icon)
        val mDownloadCanPlayText: TextView = listview.findViewById(R.id.download_video_can_play_text)
        val mDownloadCurrentSize: TextView = listview.findViewById(R.id.download_video_current_size)
        val mDownloadSpeed: TextView = listview.findViewById(R.id.download_video_speed)
        val mDownloadBottomView: View = listview.findViewById(R.id.download_video_bottom_view)

        /**
         * Listeners are attached once, when the holder is created. They look up the bound entity
         * from tags at click time, so rebinding never needs new listeners. The info button gets no
         * long-press handler.
         */
        init {
            itemView.setOnLongClickListener(longClickListener)
            itemView.setOnClickListener(onClickListener)
            mDownloadImage.setOnClickListener(onClickListener)
            mDownloadImage.setOnLongClickListener(longClickListener)
            mDownloadInfo.setOnClickListener(infoListener)
        }
    }

    /**
     * Replaces all groups without refreshing the view, so the caller must notify the adapter
     * afterwards. Positions stored in mCheckedItemMap are not adjusted.
     */
    fun setData(data: ArrayList<GroupEntity<Long, DownloadItemData>>) {
        downloadData.clear()
        this.downloadData.addAll(data)
    }

    /**
     * DialogUtil.removeDownload shows the confirmation. On confirm, if selection mode is on, the
     * selection is cleared and a count of 0 is broadcast.
     */
    fun deleteDownload(list: List<DownloadItemData>) {
        DialogUtil.removeDownload(mActivity, list, object : DownloadFileAdapter.DialogConfirmListener {
            override fun onConfirm() {
                if (editableState) {
                    uncheckAllItems()
                    videoObservable.notifyObservers(0)
                }
            }
        })
    }

    /**
     * Leaves selection mode entirely. It empties the map, clears editableState, redraws every row
     * so checkmarks vanish, and broadcasts 0 to observers.
     */
    fun uncheckAllItems() {
        if (mCheckedItemMap.size() > 0) {
            mCheckedItemMap.clear()
        }

        editableState = false
        notifyDataSetChanged()
        videoObservable.notifyObservers(0)
    }

    /**
     * SparseArray keeps its keys in ascending order, so the list comes back in flat-position
     * order. An empty map gives an empty list.
     */
    fun getCheckedItemList(): List<DownloadItemData> {
        val checkedList = ArrayList<DownloadItemData>(mCheckedItemMap.size())
        val count = mCheckedItemMap.size()
        for (i in 0 until count) {
            checkedList.add(mCheckedItemMap.valueAt(i))
        }
        return checkedList
    }

    /**
     * Handles the right-hand info button on each row.
     */
    private val infoListener = View.OnClickListener { view ->
        if (editableState) {
            // In selection mode the button does not share or delete. The tap is passed to the
            // button's direct parent, so if that parent is the row view, the row's selection
            // toggle runs as if the row itself were tapped.
            val viewParent = view.parent as ViewGroup
            viewParent.callOnClick()
            return@OnClickListener
        }

        val entity = view.tag as DownloadItemData
        // For any unfinished item, the button is the close icon and starts a single-item delete
        // confirmation.
        if (entity.status != DownloadItemData.Status.Succeeded) {
            val mList = ArrayList<DownloadItemData>()
            mList.add(entity)
            deleteDownload(mList)
            return@OnClickListener
        }
        // Finished M3U8 items are not shared: only a toast is shown. MPEG items get a warning
        // toast but are still shared.
        if (entity.isM3u8) {
            ToastUtil.show(Global.appContext, R.string.downloadfile_unable_share)
            return@OnClickListener
        }
        if (entity.isMpeg()) {
            ToastUtil.show(Global.appContext, R.string.downloadfile_maybe_share_failed)
        }

        // A null or empty stored MIME type falls back to one derived from the file path by
        // FileManager.
        var mimeType: String? = entity.mimeType
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = FileManager.getFileTypeFromPath(entity.fileAbsName)
        }

        // Video types go through MediaStoreHandler to obtain a media URI. If its callback yields
        // null, a file URI from BrowserUtil is used instead. Non-video or null types use the
        // BrowserUtil URI directly.
        if (mimeType != null && mimeType.startsWith("video/")) {
            MediaStoreHandler.loadVideoMediaUri(context as Activity, entity.fileAbsName, entity.title?:"", mimeType, entity.duration) { uri ->
                val shareUri = uri ?: BrowserUtil.getUriForFilePath(entity.fileAbsName)
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = mimeType
                intent.putExtra(Intent.EXTRA_STREAM, shareUri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(Intent.createChooser(intent, "分享"))
            }
        } else {
            val uri = BrowserUtil.getUriForFilePath(entity.fileAbsName)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = mimeType
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(Intent.createChooser(intent, "分享"))
        }

        // The event is logged right after the share is started. Its tag is "video_code" only for
        // the WaterAndTrailer after-effect, and "video_original" otherwise.
        val afterAction = if (entity.afterEffects == DownloadItemData.AfterEffect.WaterAndTrailer) "video_code" else "video_original"
        DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "share", "", afterAction, entity.url)
    }

    /**
     * Shared by row taps and thumbnail taps. Both views carry the same entity tag, so both resolve
     * to the same flat position.
     */
    private val onClickListener = View.OnClickListener {
        val data = it.tag as DownloadItemData
        val position = getPositionForChild(data.videoGroupPosition, data.videoChildPosition)
        // Toggles the row in the map, redraws just that row, and broadcasts the new count. For
        // example, checking one row sends 1; unchecking it sends 0 and also leaves selection mode.
        if (editableState) {
            if (mCheckedItemMap.get(position) != null) {
                mCheckedItemMap.remove(position)
            } else {
                mCheckedItemMap.put(position, data)
            }

            notifyItemChanged(position)
            videoObservable.notifyObservers(mCheckedItemMap.size())
            if (mCheckedItemMap.size() == 0) {
                editableState = false
            }
        } else {
            if (data.status == DownloadItemData.Status.Succeeded) {
                if (context == null || data == null) {
                    return@OnClickListener
                }

                val mime = data.mimeType
                val path = data.fileAbsName

                // A finished item with no stored path cannot be opened, so a toast is shown
                // instead.
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.show(context, R.string.download_no_application_title)
                    return@OnClickListener
                }

                val file = File(path)
                // 文件已被删除, 提示重新下载.
                if (!file.exists()) {
                    // If the file is missing on disk, a bottom popup offers to download it again.
                    // Its confirm button restarts the same item through DownloadManager, and the
                    // static isShowing flag is set once the popup is shown.
                    val popupWindow = DownloadPopupMenu(mActivity,
                            context.getString(R.string.dialog_redownload_deleted_file), true)

                    popupWindow.setConfirmBtn(View.OnClickListener {
                        DownloadManager.restartDownload(data, true)
                    })

                    val parentWindow = mActivity.window
                    val parent = parentWindow.decorView

                    popupWindow.showAtLocation(parent, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 0)
                    DownloadPopupMenu.isShowing = true

                    return@OnClickListener
                }

                // The path is known to be non-empty and the file to exist, because both checks
                // above returned early otherwise. After opening it, a "play" event is logged.
                DownloadUtil.openDownloadItem(context as Activity, path!!, false, data.title)
                DottingUtil.onEvent(context as Activity, "sdj_download", "play", "", "", data.url)


            }  else {

                // For unfinished items only a thumbnail tap does anything: it hands the item to
                // DownloadUtil.handleUnfinishedClickState. A tap elsewhere on the row has no
                // effect.
                when (it.id) {
                    R.id.download_video_image -> DownloadUtil.handleUnfinishedClickState(data)
                }
            }
        }

    }

    /**
     * Long press on the row or thumbnail.
     */
    private val longClickListener = View.OnLongClickListener { view ->
        val entity = view.tag as DownloadItemData
        // Returning false leaves the long press unconsumed, so on unfinished items the framework
        // still delivers the ordinary click when the finger lifts.
        if (entity.status != DownloadItemData.Status.Succeeded) {
            return@OnLongClickListener false
        }

        // In selection mode a long press only toggles this row, the same as a tap.
        if (editableState) {
            view.callOnClick()
        } else {
            val dlp = CustomPopupDialog(view.context)
            // The source-URL entry appears only when srcUrl is non-empty. CHOOSE and DELETE are
            // always added.
            if (!TextUtils.isEmpty(entity.srcUrl)) {
                dlp.addPopItem(R.string.request_src_url, DownloadFileAdapter.DownloadPop.SRC_URL)
            }
            // 判断m3u8文件不展示打开
            if (!entity.isM3u8) {
                dlp.addPopItem(R.string.open_by_other_app, DownloadFileAdapter.DownloadPop.OTHER_APP)
            }
            dlp.addPopItem(R.string.choose, DownloadFileAdapter.DownloadPop.CHOOSE)
            dlp.addPopItem(R.string.delete, DownloadFileAdapter.DownloadPop.DELETE)
            val location = IntArray(2)
            view.getLocationInWindow(location)
            // The popup's left edge sits 170 dp in from the right screen edge, at the row's top in
            // window coordinates. For example, a 1080 px wide screen at density 3 gives an x of
            // about 1080 - 510 = 570.
            dlp.showPopupWindowAtLocation(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 170f), location[1])
            // Captured by the listeners below. Any item choice sets it, so the "close" event on
            // dismiss is logged only when the menu is closed without a pick.
            var select = false
            DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "press", "", "", entity.url)
            // The entity is attached to the popup and comes back as the tag in onPopItemSelected,
            // so data and entity refer to the same item there.
            dlp.setTag(entity)
            dlp.setOnDismissListener {
                if (!select) {
                    DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "click", "", "close", "")
                }
            }
            dlp.setOnItemSelectListener(object : OnPopItemSelectListener{

                override fun onPopItemSelected(index: Int, tag: Any?) {
                    val data = tag as DownloadItemData
                    if (index == DownloadFileAdapter.DownloadPop.SRC_URL) {
                        select = true
                        // Brings MainActivity to the front, clearing activities above it, then
                        // loads the item's source page in a tab.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent)
                        TabController.loadUrl(data.srcUrl, false)
                        DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "click", "", "visit_web", entity.url)

                    } else if (index == DownloadFileAdapter.DownloadPop.OTHER_APP) {
                        select = true
                        FileManager.doOpenFile(context, entity.fileAbsName)
                        DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "click", "", "open_app", entity.url)
                    } else if (index == DownloadFileAdapter.DownloadPop.CHOOSE) {
                        select = true
                        // Selection mode is switched on before the click is replayed on the
                        // long-pressed view. onClickListener then takes its selection branch,
                        // checks this row first and broadcasts a count of 1.
                        if (!editableState) {
                            editableState = true
                            view.callOnClick()
                            DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "click", "", "select", entity.url)

                        }
                    } else if (index == DownloadFileAdapter.DownloadPop.DELETE) {
                        select = true
                        val mList = ArrayList<DownloadItemData>()
                        mList.add(data)
                        deleteDownload(mList)
                        DottingUtil.onEvent(Global.getTopActivity(), "sdj_download", "click", "", "delete", entity.url)
                    }
                }
            })
        }
        // The long press is consumed on finished items, so no ordinary click follows it.
        true
    }

    /**
     * Every group shows its header, including the first.
     */
    override fun showHeader(groupPosition: Int): Boolean {
        return true
    }

    companion object {
        /**
         * Shared by all adapter instances through the companion object. Observers receive the
         * number of checked rows, and 0 whenever the selection is cleared. The override only
         * delegates to the base class.
         */
        val videoObservable = object : Observable<Int>() {
            override fun addObserver(observer: Observer<Int, *>) {
                super.addObserver(observer)
            }
        }
        val emptyObservable = object : Observable<Boolean>() {
            override fun addObserver(observer: Observer<Boolean, *>) {
                super.addObserver(observer)
            }
        }
    }
}
