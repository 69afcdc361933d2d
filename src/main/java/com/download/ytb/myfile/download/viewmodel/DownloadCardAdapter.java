/*
 * Shows download items in a RecyclerView as two sections: in-progress rows and finished rows, each
 * under its own header row. updateDownloadItems splits the caller's list into the two section
 * lists. getItemViewType maps each adapter position to one of four view types and also refreshes
 * the count fields, which onBindViewHolder then reads to turn a position into a list index.
 * Selection lives in mSelectedList, which both row holders' checkbox listeners update; it is
 * emptied when edit mode ends. Row taps, menu taps and selection changes go to an
 * OnRcChildChangeListener. In-progress rows spread their progress over four bars, and the split is
 * saved per item with MMKV so a rebind keeps it.
 */
package com.download.ytb.myfile.download.viewmodel;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.common.unit.FlurryUtil;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.start.databinding.RcItemDownloadedBinding;
import com.download.ytb.start.databinding.RcItemDownloadingBinding;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.jakewharton.rxbinding4.view.RxView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import us.zaltemex.common.utils.MMKVUtils;

public class DownloadCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Every item in the caller's order; its size plus one per non-empty section gives
     * getItemCount.
     */
    List<DownloadItemData> mDownloadList = new ArrayList<>();

    /**
     * Subsets of mDownloadList rebuilt by setData; each item lands in exactly one of the two,
     * keeping its relative order.
     */
    List<DownloadItemData> mDownloadingList = new ArrayList<>();
    List<DownloadItemData> mDownloadedList = new ArrayList<>();
    /**
     * Shared by both row holder types; membership is tested with contains and remove, so it
     * depends on DownloadItemData equality.
     */
    private List<DownloadItemData> mSelectedList = new ArrayList<>();

    private Map<Long, Integer> cacheStatus = new HashMap<>();

    /**
     * Recomputed on every getItemViewType call; onBindViewHolder uses the last stored values to
     * offset positions.
     */
    private int downloadingItemCount = 0;
    private int downloadedItemCount = 0;
    private int downloadingHeaderCount = 0;
    private int downloadedHeaderCount = 0;

    private Context mContext;

    private LayoutInflater layoutInflater;

    private OnRcChildChangeListener onChildChangeListener;

    /**
     * In edit mode rows show a checkbox instead of the edit button, and tapping a row toggles that
     * checkbox.
     */
    private boolean isEditMode;

    public DownloadCardAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnChildChangeListener(OnRcChildChangeListener onRcChildChangeListener) {
        this.onChildChangeListener = onRcChildChangeListener;
    }

    /**
     * Returns the live list rather than a copy, so its contents change on the next
     * updateDownloadItems.
     */
    public List<DownloadItemData> getDownloadingItems() {
        return mDownloadingList;
    }

    /**
     * An item counts as finished when its status is Succeeded or its progress reaches 1000, which
     * is the full scale also split as 4 × 250 in bindProgressBar. For example, a Running item at
     * 1000 goes to the finished list.
     */
    private void setData(List<DownloadItemData> downloadItems, List<DownloadItemData> selectList) {
        mDownloadingList.clear();
        mDownloadedList.clear();
        mSelectedList.clear();
        mSelectedList.addAll(selectList);
        mDownloadList.clear();
        mDownloadList.addAll(downloadItems);
        for (DownloadItemData downloadItem : mDownloadList) {
            if (downloadItem.getStatus().equals(DownloadItemData.Status.Succeeded.INSTANCE) || downloadItem.getProgress() == 1000) {
                mDownloadedList.add(downloadItem);
            } else {
                mDownloadingList.add(downloadItem);
            }
        }
    }

    /**
     * Replaces both sections and the selection, then redraws the whole list.
     */
    public void updateDownloadItems(List<DownloadItemData> downloadingItems, List<DownloadItemData> selectList) {
        setData(downloadingItems, selectList);
        notifyDataSetChanged();
    }

    /**
     * Only selection changes here; the checkboxes and masks pick it up when rows rebind.
     */
    public void updateSelectedList(List<DownloadItemData> selectList) {
        mSelectedList.clear();
        mSelectedList.addAll(selectList);
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode drops the selection without calling onItemSelectedChange for the removed
     * items.
     */
    public void updateEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        if (!isEditMode) {
            mSelectedList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The menu is shown first and its items are hidden afterwards. Share and rename appear only
     * for Succeeded items; private and playlist also need a video file; convert and remove are
     * always hidden. This check uses status alone, so an item that is finished only because its
     * progress is 1000 gets the reduced menu. The menu is returned so the listener can handle item
     * taps.
     */
    private PopupMenu initPopupMenu(View view, DownloadItemData entity) {
        Context wrapper = view.getContext();
        PopupMenu popupMenu = new PopupMenu(wrapper, view);
        boolean downloaded = entity.getStatus().equals(DownloadItemData.Status.Succeeded.INSTANCE);
        boolean videoFile = DownloadUtil.INSTANCE.isVideo(entity.getFileAbsName());
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.share_file).setVisible(downloaded);
        popupMenu.getMenu().findItem(R.id.add_to_private).setVisible(downloaded && DownloadUtil.INSTANCE.isVideo(entity.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(downloaded && videoFile);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.rename).setVisible(downloaded);
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);
        return popupMenu;
    }

    //如果view type为2， 则数据默认为已下载的Title
    //如果view type为0， 则数据默认为正在下载中的Header
    //如果view type为3， 则表示header的子view
    @Override
    public int getItemViewType(int position) {
        downloadingItemCount = mDownloadingList.size();
        downloadedItemCount = mDownloadedList.size();
        downloadingHeaderCount = mDownloadingList.size() > 0 ? 1 : 0;
        downloadedHeaderCount = mDownloadedList.size() > 0 ? 1 : 0;
        // Type 1 is an in-progress row. Example with 3 in progress and 2 finished: position 0 → 0,
        // positions 1–3 → 1, position 4 → 2, positions 5–6 → 3.
        if (downloadingItemCount > 0 && position == 0) {
            return 0;
        } else if (downloadingItemCount > 0 && position > 0 && position < downloadingItemCount + 1) {
            return 1;
        } else if (downloadingItemCount > 0 && position > 0 && position == downloadingItemCount + 1) {
            return 2;
        } else if (downloadingItemCount > 0 && position > 0 && position > downloadingItemCount + 1) {
            return 3;
        } else if (downloadingItemCount == 0 && downloadedItemCount > 0 && position == 0) {
            return 2;
        } else if (downloadingItemCount == 0 && downloadedItemCount > 0 && position > 0) {
            return 3;
        }
        // Reached only when both lists are empty, which getItemCount reports as zero rows.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for every later
        // view type.
        if (layoutInflater == null) {
            this.layoutInflater = LayoutInflater.from(parent.getContext());
        }
        // Both header types use the same layout; only the holder class differs, which lets
        // onBindViewHolder choose the matching count string.
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.rc_download_header, parent, false);
            return new DownloadingHeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = layoutInflater.inflate(R.layout.rc_download_header, parent, false);
            return new DownloadedHeaderViewHolder(view);
        } else if (viewType == 1) {
            RcItemDownloadingBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.rc_item_downloading, parent, false);
            return new DownloadingContentViewHolder(binding);
        } else if (viewType == 3) {
            RcItemDownloadedBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.rc_item_downloaded, parent, false);
            return new DownloadedContentViewHolder(binding);
        }
        // Only types 0 to 3 come from getItemViewType, so this branch is not reached by it.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Each header fills its format string with the section size that getItemViewType last
        // stored.
        if (holder instanceof DownloadingHeaderViewHolder) {
            ((DownloadingHeaderViewHolder) holder).tv.setText(String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.downloading_s), downloadingItemCount));
        } else if (holder instanceof DownloadedHeaderViewHolder) {
            ((DownloadedHeaderViewHolder) holder).tv.setText(String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.downloaded_s), downloadedItemCount));
        } else if (holder instanceof DownloadingContentViewHolder) {
            // Skips the single in-progress header; for example, position 2 maps to
            // mDownloadingList index 1.
            int realPosition = position - downloadingHeaderCount;
            ((DownloadingContentViewHolder) holder).bind(mDownloadingList.get(realPosition));
        } else if (holder instanceof DownloadedContentViewHolder) {
            // Skips both headers and all in-progress rows; with 3 in progress, position 5 maps to
            // index 5 − 1 − 1 − 3 = 0.
            int realPosition = position - downloadingHeaderCount - downloadedHeaderCount - downloadingItemCount;
            ((DownloadedContentViewHolder) holder).bind(mDownloadedList.get(realPosition));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 in progress and 2 finished give 5 + 2 = 7 rows; 4 finished and none in
        // progress give 4 + 1 = 5.
        if (mDownloadingList.size() == 0 && mDownloadedList.size() == 0) {
            return 0;
        } else if (mDownloadingList.size() > 0 && mDownloadedList.size() == 0) {
            return mDownloadList.size() + 1;
        } else if (mDownloadingList.size() == 0 && mDownloadedList.size() > 0) {
            return mDownloadList.size() + 1;
        } else if (mDownloadingList.size() > 0 && mDownloadedList.size() > 0) {
            return mDownloadList.size() + 2;
        }
        return 0;
    }


    /**
     * Header rows differ only by class; each holds the title view from rc_download_header.
     */
    class DownloadingHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public DownloadingHeaderViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.download_title);
        }
    }

    class DownloadedHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public DownloadedHeaderViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.download_title);
        }
    }

    /**
     * Row for an unfinished item. It binds through RcItemDownloadingBinding and fills thumbnail,
     * type badge, duration, byte progress, speed text and the four progress bars.
     */
    class DownloadingContentViewHolder extends RecyclerView.ViewHolder {
        RcItemDownloadingBinding binding;

        public DownloadingContentViewHolder(RcItemDownloadingBinding viewDataBinding) {
            super(viewDataBinding.getRoot());
            this.binding = viewDataBinding;
        }

        /**
         * The layout position is stored on the entity for later use. executePendingBindings runs
         * the layout's binding expressions now, so the direct view changes below come after them.
         */
        void bind(DownloadItemData entity) {
            entity.setChildPosition(getLayoutPosition());
            binding.setDownloadEntity(entity);
            binding.setClickListener(clickListener);
            binding.executePendingBindings();
            clickEditMore();
            bindImageThumb(binding.videoThumb, entity);
            bindImageFormat(binding.itemFormat, entity.getFileAbsName());
            bindTextDuration(binding.videoDuration, entity);
            bindTextProgress(binding.videoDownloadProgress, entity);
            bindImageAction(binding.downloadAction, entity.getStatus());
            bindTextSpeed(binding.videoDownloadSpeed, entity);
            bindProgressBar(entity);
            // Since && binds tighter than ||, the action button is hidden either in edit mode or
            // while a Running item is merging.
            binding.downloadAction.setVisibility(isEditMode || entity.getStatus().equals(DownloadItemData.Status.Running.INSTANCE)
                    && entity.getGroupStatus() == DownloadItemData.Status.Running_Merge.INSTANCE.getId() ? View.GONE : View.VISIBLE);
            binding.downloadEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The check listener is detached while the bound state is applied, so only user
            // changes report onItemSelectedChange.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(mSelectedList.contains(entity));
            binding.itemMask.setVisibility(isEditMode && mSelectedList.contains(entity) ? View.VISIBLE : View.GONE);
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        /**
         * Runs only on user or click-driven changes because bind detaches it first. It keeps
         * mSelectedList free of duplicates and tells the listener about the change.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadItemData entity = binding.getDownloadEntity();
                binding.itemMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    if (!mSelectedList.contains(entity)) {
                        mSelectedList.add(entity);
                    }
                } else {
                    mSelectedList.remove(entity);
                }
                if (onChildChangeListener != null) {
                    onChildChangeListener.onItemSelectedChange(isChecked, entity);
                }
            }
        };

        /**
         * throttleFirst keeps only the first tap within each 300 ms window. Each accepted tap
         * builds and shows the menu, logs the file type, then hands the listener the menu and the
         * edit view.
         */
        private void clickEditMore() {
            RxView.clicks(binding.downloadEdit)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(unit->{
                        PopupMenu popupMenu = initPopupMenu(binding.downloadEdit, binding.getDownloadEntity());
                        //埋点数据
                        DownloadItemData entity = binding.getDownloadEntity();
                        // The checks run in order (video, then music, then image), so the first
                        // match names the type and anything else is "others".
                        String fileType = DownloadUtil.INSTANCE.isVideo(entity.getFileAbsName())
                                ? "video" : DownloadUtil.INSTANCE.isMusic(entity.getFileAbsName())
                                ? "music" : DownloadUtil.INSTANCE.isImage(entity.getFileAbsName())
                                ? "picture" : "others";
                        Map<String, String> logMap = new HashMap<>();
                        logMap.put("type", fileType);
                        logMap.put("from", "downloads");
                        FlurryUtil.logEvent("dl_FileList_more_click", logMap);
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onItemMenuClick(popupMenu, binding.getDownloadEntity());
                            onChildChangeListener.onViewClick(binding.downloadEdit, binding.getDownloadEntity());
                        }
                    });
        }

        // Spreads the progress over four bars of 250 each; the split is stored per item as "a/b/c/d"
        private void bindProgressBar(DownloadItemData downloadingItemData) {
            // The saved split defaults to four zeros, so an item seen for the first time starts
            // with empty bars and a saved sum of 0.
            String itemProgress = MMKVUtils.getString("mmkv_key_item_progress_" + downloadingItemData.getId(), "0/0/0/0");
            String[] progresses = itemProgress.split("/");
            List<Integer> baseProgress = new ArrayList<>();
            List<Integer> progressList = new ArrayList<>();
            int currentProgress = 0;
            for (int i = 0; i < progresses.length; i++) {
                baseProgress.add(Integer.parseInt(progresses[i]));
                currentProgress += Integer.parseInt(progresses[i]);
            }
            progressList.addAll(baseProgress);

            // At or below 800 the value is eased by −0.00125·p² + 2p, which moves faster early and
            // meets the raw value at 800. For example, 400 → −200 + 800 = 600, 800 → 800 and 0 →
            // 0. Above 800 the raw value is used.
            int videoProgress = downloadingItemData.getProgress();
            if (videoProgress <= 800) {
                videoProgress = (int) (-0.00125 * videoProgress * videoProgress + videoProgress * 2);
            }
            // Zero progress empties all four bars and deletes the saved split, so the next nonzero
            // value starts from scratch.
            if (videoProgress == 0) {
                progressList.set(0, 0);
                progressList.set(1, 0);
                progressList.set(2, 0);
                progressList.set(3, 0);

                binding.videoProgress1.setProgress(progressList.get(0));
                binding.videoProgress2.setProgress(progressList.get(1));
                binding.videoProgress3.setProgress(progressList.get(2));
                binding.videoProgress4.setProgress(progressList.get(3));
                MMKVUtils.removeValueForKey("mmkv_key_item_progress_" + downloadingItemData.getId());
                return;
            }
            // While merging, every bar is drawn full at 250 and the saved split is dropped.
            if (downloadingItemData.getStatus().equals(DownloadItemData.Status.Running.INSTANCE) &&
                    downloadingItemData.getGroupStatus() == DownloadItemData.Status.Running_Merge.INSTANCE.getId()) {
                progressList.set(0, 250);
                progressList.set(1, 250);
                progressList.set(2, 250);
                progressList.set(3, 250);

                binding.videoProgress1.setProgress(progressList.get(0));
                binding.videoProgress2.setProgress(progressList.get(1));
                binding.videoProgress3.setProgress(progressList.get(2));
                binding.videoProgress4.setProgress(progressList.get(3));

                MMKVUtils.removeValueForKey("mmkv_key_item_progress_" + downloadingItemData.getId());
                return;
            }

            // The difference between the eased target and the saved bar sum decides whether the
            // bars need to grow.
            int newProgress = videoProgress - currentProgress;
            // Nothing new to add, so the saved split is redrawn unchanged and saved again below.
            if ((newProgress) == 0) {
                binding.videoProgress1.setProgress(progressList.get(0));
                binding.videoProgress2.setProgress(progressList.get(1));
                binding.videoProgress3.setProgress(progressList.get(2));
                binding.videoProgress4.setProgress(progressList.get(3));
            } else {
                boolean updated = false;
                int addition1 = 0;
                int addition2 = 0;
                int addition3 = 0;
                int addition4 = 0;
                // Each round, bars 1–3 take a random part of what is left, capped so no bar passes
                // 250, and bar 4 takes the rest up to its own cap. Rounds repeat until the bars
                // sum to the target. Example: saved 100/100/50/0 and target 600 leave 350; random
                // draws of 120, 150 (capped from 200) and 40 leave 40 for bar 4, giving
                // 220/250/90/40.
                while (!updated) {
                    addition1 += getIncrementProgress(progressList, videoProgress, 0);
                    addition2 += getIncrementProgress(progressList, videoProgress, 1);
                    addition3 += getIncrementProgress(progressList, videoProgress, 2);
                    int left4 = getLeftProgress(progressList, videoProgress);
                    if (left4 > 250 - progressList.get(3)) {
                        left4 = 250 - progressList.get(3);
                    }
                    progressList.set(3, progressList.get(3) + left4);
                    addition4 += left4;
                    updated = getLeftProgress(progressList, videoProgress) == 0;
                }
                // Each bar ends as its saved value plus the additions from all rounds.
                progressList.set(0, baseProgress.get(0) + addition1);
                progressList.set(1, baseProgress.get(1) + addition2);
                progressList.set(2, baseProgress.get(2) + addition3);
                progressList.set(3, baseProgress.get(3) + addition4);

                binding.videoProgress1.setProgress(progressList.get(0));
                binding.videoProgress2.setProgress(progressList.get(1));
                binding.videoProgress3.setProgress(progressList.get(2));
                binding.videoProgress4.setProgress(progressList.get(3));
            }
            // Reached only on the two paths that did not return, so the split drawn here is what
            // the next bind starts from.
            String saveString = progressList.get(0) + "/" + progressList.get(1) + "/" + progressList.get(2) + "/" + progressList.get(3);
            MMKVUtils.putString("mmkv_key_item_progress_" + downloadingItemData.getId(), saveString);
        }

        /**
         * Returns 0 once nothing is left. Below 3 remaining it adds exactly 1 so small remainders
         * still shrink; otherwise it draws from 0 to left − 1, which can be 0. It mutates
         * progressList in place and returns the amount added.
         */
        private int getIncrementProgress(List<Integer> progressList, int videoProgress, int index) {
            int left = getLeftProgress(progressList, videoProgress);
            if (left == 0) {
                return 0;
            }
            int rand;
            if (left < 3) {
                rand = 1;
            } else {
                rand = (int) (Math.random() * left);
            }
            if (rand > 250 - progressList.get(index)) {
                rand = 250 - progressList.get(index);
            }
            progressList.set(index, progressList.get(index) + rand);
            return rand;
        }

        /**
         * The part of the target not yet held by the four bars.
         */
        private int getLeftProgress(List<Integer> progressList, int videoProgress) {
            return videoProgress - progressList.get(0) - progressList.get(1) - progressList.get(2) - progressList.get(3);
        }


        /**
         * Videos and music load their cover; images and other files load the file path itself.
         * Each type gets its own placeholder while loading.
         */
        private void bindImageThumb(ImageView imageView, DownloadItemData item) {
            String imageUrl = "";
            int placeholderId = R.drawable.placeholder_video_thumb;
            if (DownloadUtil.INSTANCE.isVideo(item.getFileAbsName())) {
                imageUrl = item.getCover();
                placeholderId = R.drawable.placeholder_video_thumb;
            } else if (DownloadUtil.INSTANCE.isMusic(item.getFileAbsName())) {
                placeholderId = R.drawable.placeholder_audio_thumb;
                imageUrl = item.getCover();
            } else if (DownloadUtil.INSTANCE.isImage(item.getFileAbsName())) {
                placeholderId = R.drawable.placeholder_image_thumb;
                imageUrl = item.getFileAbsName();
            } else {
                placeholderId = R.drawable.placeholder_file_thumb;
                imageUrl = item.getFileAbsName();
            }

            Glide.with(imageView.getContext())
                    .load(imageUrl)
                    .placeholder(placeholderId)
                    .into(imageView);
        }

        /**
         * Videos get no type badge; every other file shows a music, image or page icon, loaded
         * through Glide.
         */
        private void bindImageFormat(ImageView formatImg, String url) {
            if (DownloadUtil.INSTANCE.isVideo(url)) {
                formatImg.setVisibility(View.GONE);
            } else {
                formatImg.setVisibility(View.VISIBLE);
                int placeholderId = R.drawable.placeholder_video_thumb;
                if (DownloadUtil.INSTANCE.isMusic(url)) {
                    placeholderId = R.drawable.ic_music_note;
                } else if (DownloadUtil.INSTANCE.isImage(url)) {
                    placeholderId = R.drawable.ic_icon_img;
                } else {
                    placeholderId = R.drawable.ic_icon_page;
                }

                Glide.with(formatImg.getContext())
                        .load(placeholderId)
                        .into(formatImg);
            }
        }

        /**
         * A non-positive stored duration is read from the file's metadata, but only for video or
         * music files that exist on disk. Any failure is caught, including a missing value, which
         * makes parseInt throw, and the view is then hidden.
         */
        private void bindTextDuration(TextView textView, DownloadItemData item) {
            int duration = item.getDuration();
            if (DownloadUtil.INSTANCE.isVideo(item.getFileAbsName())
                    || DownloadUtil.INSTANCE.isMusic(item.getFileAbsName())) {
                if (duration <= 0) {
                    File file = new File(item.getFileAbsName());
                    if (file.exists()) {
                        try {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(file.getPath());
                                duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } finally {
                                mmr.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The text view is shown only for a positive duration and hidden otherwise.
            if (duration > 0) {
                if (textView.getVisibility() == View.GONE) {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(TimeUtils.transforSecond(duration));
            } else {
                textView.setVisibility(View.GONE);
            }


        }

        /**
         * Shows downloaded and total bytes as "current/total" in the short size format.
         */
        private void bindTextProgress(TextView textView, DownloadItemData item) {
            String progressText = String.format("%s/%s", FormatUtils.getSimpleSizeText(item.getCurrentBytes()),
                    FormatUtils.getSimpleSizeText(item.getTotalBytes()));

            textView.setText(progressText);
        }

        /**
         * Pending, Paused and Failed show fixed status text. Running shows the speed, or
         * "connecting" when the speed is empty, and merging overrides both. Other statuses leave
         * the text unchanged.
         */
        private void bindTextSpeed(TextView textView, DownloadItemData item) {
            if (item.getStatus().equals(DownloadItemData.Status.Pending.INSTANCE)) {
                textView.setText(com.syrenor.spn.R.string.status_waiting);
            } else if (item.getStatus().equals(DownloadItemData.Status.Paused.INSTANCE)) {
                textView.setText(com.syrenor.spn.R.string.status_pause);
            } else if (item.getStatus().equals(DownloadItemData.Status.Failed.INSTANCE)) {
                textView.setText(com.syrenor.spn.R.string.status_failed);
            } else if (item.getStatus().equals(DownloadItemData.Status.Running.INSTANCE)) {
                if (item.getSpeed().isEmpty()) {
                    textView.setText(com.syrenor.spn.R.string.status_connecting);
                } else {
                    textView.setText(item.getSpeed());
                }
                if (item.getGroupStatus() == DownloadItemData.Status.Running_Merge.INSTANCE.getId()) {
                    textView.setText(com.syrenor.spn.R.string.status_merging);
                }
            }
        }

        private void bindImageAction(ImageView actionImg, DownloadItemData.Status status) {
            if (DownloadItemData.Status.Running.INSTANCE.equals(status)) {
                actionImg.setImageResource(R.drawable.ic_pause_download);
            } else if (DownloadItemData.Status.Failed.INSTANCE.equals(status)) {
            } else if (DownloadItemData.Status.Paused.INSTANCE.equals(status)) {
            }
        }

        /**
         * One listener serves the root and the action button, told apart by view id.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadItemData entity = binding.getDownloadEntity();
                switch (v.getId()) {
                    case R.id.download_root: {
                        // Taps on the row are ignored while the item is merging.
                        if (entity.getStatus().equals(DownloadItemData.Status.Running.INSTANCE) &&
                                entity.getGroupStatus() == DownloadItemData.Status.Running_Merge.INSTANCE.getId()) {
                            return;
                        }
                        if (isEditMode) {
                            // Toggling the checkbox fires checkedChangeListener, which updates the
                            // selection and notifies the listener.
                            binding.selectBox.setChecked(!binding.selectBox.isChecked());
                        } else {
                            DownloadItemData downloadItemData = binding.getDownloadEntity();
                            if (onChildChangeListener != null) {
                                //点击条目
                                onChildChangeListener.onViewClick(v, downloadItemData);
                            }
                        }
                    }
                    break;
                    case R.id.download_action: {
                        DownloadItemData downloadItemData = binding.getDownloadEntity();
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onViewClick(v, downloadItemData);
                        }
                    }
                    break;
                }
            }
        };

    }

    /**
     * Row for a finished item: like the in-progress row but with file size instead of progress, no
     * action button, and a dot marking items not yet opened.
     */
    class DownloadedContentViewHolder extends RecyclerView.ViewHolder {
        RcItemDownloadedBinding binding;

        public DownloadedContentViewHolder(RcItemDownloadedBinding viewDataBinding) {
            super(viewDataBinding.getRoot());
            this.binding = viewDataBinding;
        }

        void bind(DownloadItemData entity) {
            entity.setChildPosition(getLayoutPosition());
            binding.setDownloadEntity(entity);
            binding.setClickListener(clickListener);
            binding.executePendingBindings();
            clickEditMore();
            bindImageThumb(binding.videoThumb, entity);
            bindImageFormat(binding.itemFormat, entity.getFileAbsName());
            bindTextDuration(binding.videoDuration, entity);
            bindTextSize(binding.videoSize, entity);
            binding.downloadAction.setVisibility(View.GONE);
            // The dot stays visible until this item id has been tapped once outside edit mode, as
            // recorded by a per-id MMKV flag.
            binding.redDet.setVisibility(MMKVUtils.getBoolean("mmkv_key_item_clicked" + entity.getId(), false) ? View.GONE : View.VISIBLE);
            binding.downloadEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // As in the in-progress row, the listener is detached while the bound state is applied.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(mSelectedList.contains(entity));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);
            binding.itemMask.setVisibility(isEditMode && mSelectedList.contains(entity) ? View.VISIBLE : View.GONE);
        }

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadItemData entity = binding.getDownloadEntity();
                binding.itemMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    if (!mSelectedList.contains(entity)) {
                        mSelectedList.add(entity);
                    }
                } else {
                    mSelectedList.remove(entity);
                }
                if (onChildChangeListener != null) {
                    onChildChangeListener.onItemSelectedChange(isChecked, entity);
                }
            }
        };

        /**
         * Same throttled menu handling and logging as the in-progress row, for the finished row's
         * edit button.
         */
        private void clickEditMore() {
            RxView.clicks(binding.downloadEdit)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        PopupMenu popupMenu = initPopupMenu(binding.downloadEdit, binding.getDownloadEntity());
                        //埋点数据
                        DownloadItemData entity = binding.getDownloadEntity();
                        String fileType = DownloadUtil.INSTANCE.isVideo(entity.getFileAbsName()) ? "video" : DownloadUtil.INSTANCE.isMusic(entity.getFileAbsName()) ? "music" : DownloadUtil.INSTANCE.isImage(entity.getFileAbsName()) ? "picture" : "others";
                        Map<String, String> logMap = new HashMap<>();
                        logMap.put("type", fileType);
                        logMap.put("from", "downloads");
                        FlurryUtil.logEvent("dl_FileList_more_click", logMap);
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onItemMenuClick(popupMenu, binding.getDownloadEntity());
                            onChildChangeListener.onViewClick(binding.downloadEdit, binding.getDownloadEntity());
                        }
                    });
        }

        /**
         * Picks cover or file path and placeholder by file type, as in the in-progress row.
         */
        private void bindImageThumb(ImageView imageView, DownloadItemData item) {
            String imageUrl = "";
            int placeholderId = R.drawable.placeholder_video_thumb;
            if (DownloadUtil.INSTANCE.isVideo(item.getFileAbsName())) {
                imageUrl = item.getCover();
                placeholderId = R.drawable.placeholder_video_thumb;
            } else if (DownloadUtil.INSTANCE.isMusic(item.getFileAbsName())) {
                placeholderId = R.drawable.placeholder_audio_thumb;
                imageUrl = item.getCover();
            } else if (DownloadUtil.INSTANCE.isImage(item.getFileAbsName())) {
                placeholderId = R.drawable.placeholder_image_thumb;
                imageUrl = item.getFileAbsName();
            } else {
                placeholderId = R.drawable.placeholder_file_thumb;
                imageUrl = item.getFileAbsName();
            }

            Glide.with(imageView.getContext())
                    .load(imageUrl)
                    .placeholder(placeholderId)
                    .into(imageView);
        }

        /**
         * Hides the badge for videos and shows a type icon otherwise.
         */
        private void bindImageFormat(ImageView formatImg, String url) {
            if (DownloadUtil.INSTANCE.isVideo(url)) {
                formatImg.setVisibility(View.GONE);
            } else {
                formatImg.setVisibility(View.VISIBLE);
                int placeholderId = R.drawable.placeholder_video_thumb;
                if (DownloadUtil.INSTANCE.isMusic(url)) {
                    placeholderId = R.drawable.ic_music_note;
                } else if (DownloadUtil.INSTANCE.isImage(url)) {
                    placeholderId = R.drawable.ic_icon_img;
                } else {
                    placeholderId = R.drawable.ic_icon_page;
                }

                Glide.with(formatImg.getContext())
                        .load(placeholderId)
                        .into(formatImg);
            }
        }

        /**
         * Falls back to the file's metadata duration for video or music files when none is stored;
         * it hides the text if no positive value is found.
         */
        private void bindTextDuration(TextView textView, DownloadItemData item) {
            int duration = item.getDuration();
            if (DownloadUtil.INSTANCE.isVideo(item.getFileAbsName())
                    || DownloadUtil.INSTANCE.isMusic(item.getFileAbsName())) {
                if (duration <= 0) {
                    File file = new File(item.getFileAbsName());
                    if (file.exists()) {
                        try {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(file.getPath());
                                duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } finally {
                                mmr.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (duration > 0) {
                if (textView.getVisibility() == View.GONE) {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(TimeUtils.transforSecond(duration));
            } else {
                textView.setVisibility(View.GONE);
            }


        }

        /**
         * A finished row shows only the total size.
         */
        private void bindTextSize(TextView textView, DownloadItemData item) {
            textView.setText(FormatUtils.getSimpleSizeText(item.getTotalBytes()));
        }

        /**
         * Finished rows handle only root taps; unlike in-progress rows, there is no merging guard.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadItemData entity = binding.getDownloadEntity();
                switch (v.getId()) {
                    case R.id.download_root: {
                        if (isEditMode) {
                            binding.selectBox.setChecked(!binding.selectBox.isChecked());
                        } else {
                            if (onChildChangeListener != null) {
                                onChildChangeListener.onViewClick(v, entity);
                            }
                            // The clicked flag is saved and the dot hidden at once, so later binds
                            // of this id keep it hidden.
                            MMKVUtils.putBoolean("mmkv_key_item_clicked" + entity.getId(), true);
                            binding.redDet.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        };

    }

}
