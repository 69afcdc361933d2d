/*
 * Shows downloaded videos as cards in a RecyclerView, with an edit mode where cards can be checked
 * for multi-selection. Lists passed to updateItems are diffed into the adapter's own list. Each
 * bind reads a VideoBean and converts it to a DownloadItemData, which is the value used for
 * selection, for listener callbacks and for the store lookups that supply the cover and the item
 * id. Checked items live in selectedList. updateEditMode(false) empties that list, and bind reads
 * it to restore checkbox and mask state on recycled views.
 */
package com.download.ytb.myfile.video;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.common.unit.FlurryUtil;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.scan.VideoBean;
import com.download.ytb.start.databinding.RcItemDownloadedVideoBinding;
import com.download.ytbgp.R;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import us.zaltemex.common.utils.MMKVUtils;

public class VideoCardAdapter extends RecyclerView.Adapter<VideoCardAdapter.ViewHolder> {

    /**
     * Backing list for the rows. getVideoBeanList returns this same instance, so changing it from
     * outside skips every notify call.
     */
    private List<VideoBean> mVideoBeanList = new ArrayList<>();

    private boolean isEditMode;
    /**
     * Holds converted DownloadItemData values. contains and remove match entries through
     * DownloadItemData.equals, because each check builds a fresh conversion.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();

    private OnRcChildChangeListener onChildChangeListener;
    private LayoutInflater layoutInflater;


    public void setOnChildChangeListener(OnRcChildChangeListener onChildChangeListener) {
        this.onChildChangeListener = onChildChangeListener;
    }

    /**
     * Keeps a reference to the caller's list rather than copying it, so later checkbox toggles and
     * edit-mode exits change the caller's list too.
     */
    public void setSelectedListAndUpdate(List<DownloadItemData> selectedList) {
        this.selectedList = selectedList;
        notifyDataSetChanged();
    }

    /**
     * 获取数据集
     *
     * @return items
     */
    public List<VideoBean> getVideoBeanList() {
        return mVideoBeanList;
    }

    /**
     * 更新数据集
     */
    public void updateItems(List<VideoBean> list) {
        // calculateDiff runs at once against the current contents. It has to finish before clear
        // and addAll change the same instance that was passed in as the old list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new VideoBeanDiffCallback(mVideoBeanList, list));
        mVideoBeanList.clear();
        mVideoBeanList.addAll(list);
        result.dispatchUpdatesTo(this);
    }

    /**
     * 更新某一项
     *
     * @param position
     * @param downloadItem
     */
    public void updateItem(int position, VideoBean downloadItem) {
        // position must be within 0 to size-1, or List.set throws IndexOutOfBoundsException.
        mVideoBeanList.set(position, downloadItem);
        notifyItemChanged(position);
    }

    /**
     * 删除指定位置Item
     *
     * @param position
     */
    public void deleteItem(int position) {
        // Later items shift down by one. notifyItemRemoved lets RecyclerView animate the removal
        // without rebinding every row.
        mVideoBeanList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * 刷新编辑模式
     */
    public void updateEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // Leaving edit mode drops every selection, so re-entering starts with nothing checked.
        if (!isEditMode) {
            selectedList.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, so RecyclerView sees an empty adapter instead of a
        // NullPointerException.
        return mVideoBeanList != null ? mVideoBeanList.size() : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is built once from the first parent's context and reused for every later
        // holder.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RcItemDownloadedVideoBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.rc_item_downloaded_video, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mVideoBeanList.get(position));
    }


    private PopupMenu initPopupMenu(View anchor, DownloadItemData videoItem) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();

        //过滤功能点
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        // go_to_website shows unless the source flag is 1; for example, flag 0 shows it and flag 1
        // hides it. The convert and remove entries are always hidden.
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(videoItem.getSourceFlag() != 1);
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);

        return popupMenu;
    }

    /**
     * 绑定显示时长
     *
     * @param textView
     * @param totalTime
     */
    private void bindTextDuration(TextView textView, int totalTime) {
        textView.setText(TimeUtils.transforSecond(totalTime));
    }

    /**
     * 绑定显示文件大小
     *
     * @param textView
     * @param videoBean
     */
    private void bindTextSize(TextView textView, VideoBean videoBean) {
        textView.setText(FormatUtils.getSimpleSizeText(videoBean.getSize()));
    }

    /**
     * Ties one inflated card binding to its listeners. The listeners read the bean from the
     * binding when they fire, so they always act on the item currently bound.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        RcItemDownloadedVideoBinding binding;

        /**
         * Shows or hides the mask, adds or removes the item in selectedList, then reports the
         * change together with the holder's layout position.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadItemData downloadItem = binding.getVideoBean().convertToDownloadItemData();
                binding.itemMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // The guard keeps an item from being added twice when the same check state
                    // arrives again.
                    if (!selectedList.contains(downloadItem)) {
                        selectedList.add(downloadItem);
                    }
                } else {
                    if (selectedList.contains(downloadItem)) {
                        selectedList.remove(downloadItem);
                    }
                }

                if (onChildChangeListener != null) {
                    // The position is stored on the converted item before the callback so the
                    // receiver can find the row.
                    downloadItem.setChildPosition(getLayoutPosition());
                    onChildChangeListener.onItemSelectedChange(isChecked, downloadItem);
                }
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadItemData downloadItem = binding.getVideoBean().convertToDownloadItemData();
                // In edit mode, toggling the checkbox fires checkedChangeListener, so a root tap
                // and a direct checkbox tap follow the same selection path.
                if (v.getId() == R.id.download_root) {
                    if (isEditMode) {
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onViewClick(v, binding.getVideoBean().convertToDownloadItemData());
                        }

                        //标记为点击过
                        DownloadItemData item = DownloadFileFacade.Companion.instance().queryDownloadItem(downloadItem);
                        // queryDownloadItem can return null when there is no stored record, and
                        // then nothing is marked. Otherwise the flag is saved under the key plus
                        // the id; for example, id 42 gives "mmkv_key_item_clicked42".
                        if (item != null) {
                            Log.d("dev--VideoCardAdapter", "onClick: " + item.getId());
                            MMKVUtils.putBoolean("mmkv_key_item_clicked" + item.getId(), true);
                        }
                    }
                }
            }
        };

        public ViewHolder(@NonNull RcItemDownloadedVideoBinding itemView) {
            super(itemView.getRoot());
            this.binding = itemView;
        }

        void bind(VideoBean item) {
            // Writes the holder's layout position into the bean so later conversions carry it.
            item.setLayoutPosition(getLayoutPosition());
            binding.setVideoBean(item);
            binding.setClickListener(clickListener);
            // Applies the pending binding now, so the direct view changes below are not
            // overwritten by a deferred binding pass.
            binding.executePendingBindings();

            clickEditMore();

            //display video thumb,duration,size
            bindImageThumb(binding.videoThumb, item);
            bindTextDuration(binding.videoDuration, item.getDuration());
            bindTextSize(binding.videoSize, item);

            //隐藏下载按钮
            binding.downloadAction.setVisibility(View.GONE);

            //view mode
            binding.downloadEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

            //edit check box
            binding.selectBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The listener is detached before setChecked. Without this, restoring the check state
            // on a recycled holder would fire checkedChangeListener, change selectedList and
            // notify the listener for a tap that never happened.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedList.contains(item.convertToDownloadItemData()));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);

            //edit mode item mask for checked item
            binding.itemMask.setVisibility(isEditMode && selectedList.contains(item.convertToDownloadItemData()) ? View.VISIBLE : View.GONE);

            binding.redDet.setVisibility(View.GONE);
        }

        /**
         * 查看更多
         */
        @SuppressLint({"NonConstantResourceId"})
        private void clickEditMore() {
            // throttleFirst lets the first click through and drops further clicks for 300 ms. For
            // example, clicks at 0, 100 and 350 ms open the menu at 0 and 350.
            RxView.clicks(binding.downloadEdit)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Unit>() {
                        @Override
                        public void accept(Unit unit) throws Throwable {
                            PopupMenu popupMenu = initPopupMenu(binding.downloadEdit, binding.getVideoBean().convertToDownloadItemData());
                            Map<String, String> params = new HashMap<>();
                            params.put("type", "video");
                            params.put("from", "videos");
                            // Logs an analytics event tagged as a video from the videos list
                            // before the listener receives the menu.
                            FlurryUtil.logEvent("dl_FileList_more_click", params);
                            if (onChildChangeListener != null) {
                                DownloadItemData downloadItem = binding.getVideoBean().convertToDownloadItemData();
                                downloadItem.setChildPosition(getLayoutPosition());

                                onChildChangeListener.onItemMenuClick(popupMenu, downloadItem);
                            }
                        }
                    });
        }

        /**
         * bind video cover
         *
         * @param iv
         * @param item
         */
        private void bindImageThumb(ImageView iv, VideoBean item) {
            // The file path is the default image source. A stored record with a non-null cover
            // replaces it, and setCover writes the chosen source back onto the bean.
            String mUrl = item.getFileAbsName();
            DownloadItemData downloadItem = DownloadFileFacade.Companion.instance().queryDownloadItem(item.convertToDownloadItemData());
            if (null != downloadItem && null != downloadItem.getCover()) {
                mUrl = downloadItem.getCover();
            }
            item.setCover(mUrl);
            // Glide's frame option takes microseconds, so 4000000 takes the video frame at 4
            // seconds. The placeholder shows until loading finishes.
            Glide.with(iv.getContext())
                    .setDefaultRequestOptions(new RequestOptions().frame(4000000).centerCrop())
                    .load(mUrl)
                    .placeholder(R.drawable.placeholder_video_thumb)
                    .into(iv);
        }
    }
}
