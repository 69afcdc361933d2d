/*
 * Shows the stored private downloads in a RecyclerView as one header row followed by one row per
 * DownloadItemData, so adapter position p (p ≥ 1) maps to list index p - 1. The caller sets the
 * list with updateData, the selection with updateSelectData and the mode with updateEditMode, and
 * each call refreshes every row. In edit mode a row shows a checkbox, and checking it only reports
 * the change through OnPcChildListener, so the caller must push an updated selection back. Outside
 * edit mode a row click goes to the listener and sets a per-id clicked flag in MMKV. The overflow
 * button opens a popup menu that the listener fills with click handling.
 */
package com.download.ytb.myfile.privacy;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;

public class PrivacyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<DownloadItemData> downloadEntities;
    /**
     * Only read at bind time to decide each checkbox state; the adapter never adds to or removes
     * from it, and updateSelectData replaces it.
     */
    private List<DownloadItemData> selectEntities = new ArrayList<>();
    private OnPcChildListener onChildListener;
    private boolean isEditMode;

    public PrivacyFileAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void updateData(List<DownloadItemData> downloadEntities) {
        // Stored by reference, so removeItemData changes the caller's list as well.
        this.downloadEntities = downloadEntities;
        notifyDataSetChanged();
    }

    public void updateSelectData(List<DownloadItemData> downloadEntities) {
        selectEntities = downloadEntities;
        notifyDataSetChanged();
    }

    /**
     * Takes an adapter position that counts the header, so position 3 removes list index 2. When
     * only one item is left, the list is cleared and a full refresh runs, because getItemCount
     * then drops to 0 and the header row disappears too.
     */
    public void removeItemData(int position) {
        if (downloadEntities.size() > 1) {
            downloadEntities.remove(position - 1);
            notifyItemRemoved(position);
        } else {
            downloadEntities.clear();
            notifyDataSetChanged();
        }
    }

    public void updateEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The header adds one row only when there are items: 4 items give 5 rows, while a null or
        // empty list gives 0 rows and no header.
        return downloadEntities != null && downloadEntities.size() > 0 ? downloadEntities.size() + 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type comes from getItemViewType: 0 is the header at position 0, and every other
        // position is a file row.
        if (viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recycler_privacy_header, parent, false);
            return new PrivacyFileHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recycler_privacy, parent, false);
            return new PrivacyFileViewHolder(view);
        }
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            PrivacyFileHeaderViewHolder holder = (PrivacyFileHeaderViewHolder) viewHolder;
            // The plural string is used only when there are more than one item, and the count
            // fills its format argument.
            holder.privacyHeaderTitle.setText(String.format(ResourceUtils.readStrResToStr(downloadEntities.size() > 1 ?
                    com.syrenor.spn.R.string.privacy_file_item_title_plural : com.syrenor.spn.R.string.privacy_file_item_title), downloadEntities.size()));
        } else {
            DownloadItemData entity = downloadEntities.get(position - 1);
            PrivacyFileViewHolder holder = (PrivacyFileViewHolder) viewHolder;
            if (isEditMode) {
                holder.privacySelect.setVisibility(View.VISIBLE);
                holder.privacyAction.setVisibility(View.GONE);
                // The listener is attached before setChecked. If restoring the state changes the
                // box, the callback fires for this entity with the value taken from
                // selectEntities, not a leftover listener from a recycled row.
                holder.privacySelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    holder.privacyMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (onChildListener != null) onChildListener.onItemSelectedChange(isChecked, entity);
                });
                // Membership uses DownloadItemData.equals through List.contains.
                holder.privacySelect.setChecked(selectEntities.contains(entity));
                holder.privacyMask.setVisibility(selectEntities.contains(entity) ? View.VISIBLE : View.GONE);
                holder.privacyFormat.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(R.drawable.ic_movie).into(holder.privacyFormat);
            } else {
                holder.privacySelect.setVisibility(View.GONE);
                holder.privacyAction.setVisibility(View.VISIBLE);
                holder.privacyMask.setVisibility(View.GONE);
                // getAdapterPosition is read at click time, so the position stays correct after
                // earlier rows were removed.
                holder.privacyAction.setOnClickListener(view -> initPopupMenu(view, holder.getAdapterPosition()));
                holder.privacyFormat.setVisibility(View.GONE);
            }
            // Source flag 1 means a local video file, whose thumbnail is the frame at 4 * 1000 *
            // 1000 = 4,000,000 microseconds (4 s). Any other flag loads the stored cover.
            if (entity.getSourceFlag() == 1) {
                Glide.with(holder.privacyThumb.getContext())
                        .setDefaultRequestOptions(new RequestOptions().frame(4 * 1000 * 1000).centerCrop())
                        .load(entity.getFileAbsName())
                        .placeholder(R.drawable.placeholder_video_thumb)
                        .into(holder.privacyThumb);
            } else {
                Glide.with(holder.privacyThumb.getContext())
                        .load(entity.getCover())
                        .placeholder(R.drawable.placeholder_video_thumb)
                        .into(holder.privacyThumb);
            }
            setDuration(holder.privacyDuration, entity);
            holder.privacyName.setText(entity.getTitle());
            holder.privacySize.setText(FormatUtils.getSimpleSizeText(entity.getTotalBytes()));
            // initPopupMenu reads this tag back to learn which entity the tapped button belongs
            // to.
            holder.privacyAction.setTag(entity);
            holder.privacyLayout.setOnClickListener(view -> {
                if (isEditMode) {
                    holder.privacySelect.setChecked(!holder.privacySelect.isChecked());
                } else {
                    if (onChildListener != null) onChildListener.onItemClick(view, entity, holder.getAdapterPosition());
                    // The flag key is the prefix plus the entity id. It is written once and
                    // skipped when the id is null or the flag is already true.
                    if (null != entity.getId() && !MMKVUtils.getBoolean("mmkv_key_item_clicked" + entity.getId(), false)) {
                        MMKVUtils.putBoolean("mmkv_key_item_clicked" + entity.getId(), true);
                    }
                }
            });
        }
    }

    /**
     * Uses the stored duration when it is positive. Otherwise, if the file exists, it reads the
     * container's duration metadata synchronously during binding. A missing or unparsable value is
     * caught, leaving duration ≤ 0, and the label is hidden.
     */
    private void setDuration(TextView textView, DownloadItemData item) {
        int duration = item.getDuration();
        if (duration <= 0) {
            File file = new File(item.getFileAbsName());
            if (file.exists()) {
                MediaMetadataRetriever mmrImage = new MediaMetadataRetriever();
                try {
                    mmrImage.setDataSource(file.getPath());
                    duration = Integer.parseInt(mmrImage.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The retriever is released in finally so it is freed whether or not
                        // reading the metadata threw.
                        mmrImage.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (duration > 0) {
            // A recycled holder may have been hidden by an earlier row without a duration, so
            // visibility is restored before setting text.
            if (textView.getVisibility() == View.GONE)
                textView.setVisibility(View.VISIBLE);
            textView.setText(TimeUtils.transforSecond(duration));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void initPopupMenu(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.privacy_item_edit_menu, popupMenu.getMenu());

        DownloadItemData entity = (DownloadItemData) view.getTag();
        // The jump item shows only when the entity has a non-empty source URL.
        popupMenu.getMenu().findItem(R.id.private_item_jump).setVisible(!TextUtils.isEmpty(entity.getSrcUrl()));
        popupMenu.show();
        // The menu is shown first and then handed to the listener, which attaches item handling
        // for this entity and position.
        if (onChildListener != null) onChildListener.onItemMenuClick(popupMenu, entity, position);
    }

    public void setOnChildChangeListener(OnPcChildListener listener) {
        onChildListener = listener;
    }

    @Override public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    static class PrivacyFileHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView privacyHeaderTitle;

        public PrivacyFileHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            privacyHeaderTitle = itemView.findViewById(R.id.item_privacy_header_title);
        }
    }

    static class PrivacyFileViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout privacyLayout;
        private View privacyMask;
        private CheckBox privacySelect;
        private ImageView privacyFormat;
        private ImageView privacyThumb;
        private TextView privacyDuration;
        private TextView privacyName;
        private TextView privacySize;
        private ImageView privacyAction;

        public PrivacyFileViewHolder(@NonNull View itemView) {
            super(itemView);
            privacyLayout = itemView.findViewById(R.id.item_privacy_layout);
            privacyMask = itemView.findViewById(R.id.item_privacy_mask);
            privacySelect = itemView.findViewById(R.id.item_privacy_select);
            privacyFormat = itemView.findViewById(R.id.item_privacy_format);
            privacyThumb = itemView.findViewById(R.id.item_privacy_thumb);
            privacyDuration = itemView.findViewById(R.id.item_privacy_duration);
            privacyName = itemView.findViewById(R.id.item_privacy_name);
            privacySize = itemView.findViewById(R.id.item_privacy_size);
            privacyAction = itemView.findViewById(R.id.item_privacy_action);
        }
    }
}
