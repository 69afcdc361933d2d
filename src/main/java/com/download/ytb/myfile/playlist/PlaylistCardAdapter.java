/*
 * Binds playlist entries into rc_item_downloaded cards. It also keeps a selection set that both
 * the adapter and its view holders change. updateItems diffs the new list against the current one
 * with DownloadDiffCallback, replaces the contents in place, records a per-id status snapshot and
 * then dispatches the changes. In edit mode each card shows a checkbox whose changes update
 * selectedList. Outside edit mode a tap goes to the OnRcChildChangeListener. Each card's more
 * button opens a reduced PopupMenu that is handed to the same listener.
 */
package com.download.ytb.myfile.playlist;

import android.media.MediaMetadataRetriever;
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
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.common.unit.FlurryUtil;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.myfile.download.viewmodel.DownloadDiffCallback;
import com.download.ytb.start.databinding.RcItemDownloadedBinding;
import com.download.ytbgp.R;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import us.zaltemex.common.utils.MMKVUtils;

public class PlaylistCardAdapter extends RecyclerView.Adapter<PlaylistCardAdapter.ViewHolder> {

    private static final String TAG = "PlaylistCardAdapter";

    /**
     * The list given to the constructor is the one cleared and refilled by updateItems, so it must
     * be mutable and the caller's reference sees every update.
     */
    private List<DownloadItemData> downloadList;
    private LayoutInflater layoutInflater;

    private OnRcChildChangeListener onChildChangeListener;

    /**
     * setSelectedListAndUpdate stores the caller's list itself, so later additions, removals and
     * the clear in updateEditMode(false) also change that caller's list.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();
    private boolean isEditMode;

    /**
     * Maps item id to progress plus title hash as recorded at the last updateItems; it is passed
     * to DownloadDiffCallback before being refreshed, so the callback sees the previous snapshot.
     */
    private Map<Long, Integer> cacheStatus = new HashMap<>();


    public PlaylistCardAdapter(List<DownloadItemData> downloadList) {
        super();
        this.downloadList = downloadList;
    }


    public void setOnChildChangeListener(OnRcChildChangeListener onChildChangeListener) {
        this.onChildChangeListener = onChildChangeListener;
    }

    public void setSelectedListAndUpdate(List<DownloadItemData> list) {
        this.selectedList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlaylistCardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later holder.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        RcItemDownloadedBinding itemBinding = DataBindingUtil
                .inflate(layoutInflater, R.layout.rc_item_downloaded, parent, false);
        return new ViewHolder(itemBinding);
    }


    @Override
    public void onBindViewHolder(@NonNull PlaylistCardAdapter.ViewHolder holder, int position) {
        holder.bind(downloadList.get(position));
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    public void updateItems(List<DownloadItemData> updated) {
        // The diff must be computed before downloadList is cleared, because the callback receives
        // that same list object as the old data.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new DownloadDiffCallback(cacheStatus, downloadList, updated, "Playlist"));
        downloadList.clear();
        downloadList.addAll(updated);
        cacheStatus.clear();
        for (DownloadItemData downloadItemData : updated) {
            // Every title must be non-null. Example: progress 40 with a title hashing to 1000
            // stores 1040; the int sum wraps silently if it overflows.
            cacheStatus.put(downloadItemData.getId(), (downloadItemData.getProgress() + downloadItemData.getTitle().hashCode()));
        }

        // Dispatched only after the backing list holds the new items, so getItemCount matches the
        // positions in the diff.
        diffResult.dispatchUpdatesTo(this);
    }


    /**
     * Leaving edit mode drops the whole selection; the full refresh makes every card rebind and
     * show or hide its checkbox.
     */
    public void updateEditMode(boolean editMode) {
        this.isEditMode = editMode;
        if (!editMode) {
            selectedList.clear();
        }
        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        RcItemDownloadedBinding binding;

        public ViewHolder(RcItemDownloadedBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }


        /**
         * Each holder shares this listener; it keeps selectedList free of duplicates, toggles the
         * selection mask and reports each user change to the listener.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DownloadItemData itemData = binding.getDownloadEntity();
                binding.itemMask.setVisibility(b ? View.VISIBLE : View.GONE);
                if (b) {
                    if (!selectedList.contains(itemData)) {
                        selectedList.add(itemData);
                    }
                } else {
                    if (selectedList.contains(itemData)) {
                        selectedList.remove(itemData);
                    }
                }
                if (onChildChangeListener != null) {
                    onChildChangeListener.onItemSelectedChange(b, itemData);
                }
            }
        };
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadItemData itemData = binding.getDownloadEntity();
                // Only taps on download_root are handled. In edit mode the tap just flips the
                // checkbox, so selection goes through checkedChangeListener exactly as a direct
                // tap on the box would.
                if (v.getId() == R.id.download_root) {
                    if (isEditMode) {
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onViewClick(v, binding.getDownloadEntity());
                        }
                        Log.d("dbg--" + TAG, "onClick: " + itemData.getId());
                        // Stores a per-item flag under the key prefix followed by the item id,
                        // marking that this entry was opened.
                        MMKVUtils.putBoolean("mmkv_key_item_clicked" + itemData.getId(), true);
                    }
                }
            }
        };

        void bind(DownloadItemData item) {
            // The item records the holder's layout position at bind time; the value is not
            // refreshed if the item later moves without a rebind.
            item.setChildPosition(getLayoutPosition());
            binding.setDownloadEntity(item);
            binding.setClickListener(clickListener);
            // Forces the new entity into the binding now, so the listeners below read this item
            // from binding.getDownloadEntity() and not the previous one.
            binding.executePendingBindings();

            clickEditMore();
            bindImageThumb(binding.videoThumb, item);
            binding.itemFormat.setVisibility(View.GONE);
            bindTextDuration(binding.videoDuration, item);
            bindTextSize(binding.videoSize, item);

            binding.downloadAction.setVisibility(View.GONE);
            // Edit mode swaps the more button for the checkbox.
            binding.downloadEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The check listener is detached while the bound state is applied, so only user
            // changes reach onItemSelectedChange.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedList.contains(item));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);
            // The mask appears only for selected items while in edit mode.
            binding.itemMask.setVisibility((isEditMode && selectedList.contains(item)) ? View.VISIBLE : View.GONE);

            binding.redDet.setVisibility(View.GONE);
        }

        private void clickEditMore() {
            // throttleFirst passes only the first click in each 300 ms window, so a quick double
            // tap opens one menu.
            RxView.clicks(binding.downloadEdit).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(new Consumer<Unit>() {
                @Override
                public void accept(Unit unit) throws Throwable {
                    // The entity is read when the click happens, so the menu belongs to the item
                    // currently bound to this holder.
                    PopupMenu popupMenu = initPopupMenu(binding.downloadEdit, binding.getDownloadEntity());
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "video");
                    params.put("from", "playlist");
                    FlurryUtil.logEvent("dl_FileList_more_click", params);
                    if (onChildChangeListener != null) {
                        DownloadItemData itemData = binding.getDownloadEntity();
                        onChildChangeListener.onItemMenuClick(popupMenu, itemData);
                    }
                }
            });
        }

        private void bindImageThumb(ImageView imageView, DownloadItemData item) {
            // Falls back to the file path when no stored record or cover exists, so Glide extracts
            // a frame from the file itself.
            String thumbPath = item.getFileAbsName();
            DownloadFileFacade downloadFileFacade = DownloadFileFacade.Companion.instance();
            DownloadItemData entity = downloadFileFacade.queryDownloadItem(item);
            if (entity != null && entity.getCover() != null) {
                thumbPath = entity.getCover();
            }
            Glide.with(imageView.getContext())
                    .setDefaultRequestOptions(
                            new RequestOptions()
                                    .frame(4000000)
                                    .centerCrop()
                    )
                    .load(thumbPath)
                    .placeholder(R.drawable.placeholder_video_thumb)
                    .into(imageView);
        }

        private void bindTextDuration(TextView textView, DownloadItemData data) {
            int duration = data.getDuration();
            // The file is probed only for video or music files whose stored duration is zero or
            // negative, and only if the file exists.
            if ((DownloadUtil.INSTANCE.isVideo(data.getFileAbsName()) || DownloadUtil.INSTANCE.isMusic(data.getFileAbsName())) && duration <= 0) {
                boolean exsit = new File(data.getFileAbsName()).exists();
                if (exsit) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(new File(data.getFileAbsName()).getPath());
                        // A null or non-numeric metadata value throws into the catch, leaving
                        // duration at its stored value, which then hides the label.
                        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Releasing in finally frees the retriever even when reading the
                            // metadata failed.
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // For example, a stored duration of 0 with no file on disk leaves duration at 0, so
            // the label is hidden.
            if (duration > 0) {
                if (textView.getVisibility() == View.GONE) {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(TimeUtils.transforSecond(duration));
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        private void bindTextSize(TextView sizeTextView, DownloadItemData item) {
            sizeTextView.setText(FormatUtils.getSimpleSizeText(item.getTotalBytes()));
        }
    }


    private PopupMenu initPopupMenu(View v, DownloadItemData item) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        // The menu is shown before items are hidden; add-to-playlist, convert and delete are
        // hidden each time, and go-to-website appears only for a non-empty source URL, which must
        // be non-null.
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(!item.getSrcUrl().isEmpty());
        popupMenu.getMenu().findItem(R.id.delete_file).setVisible(false);

        return popupMenu;
    }
}
