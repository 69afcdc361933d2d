/*
 * Adapter for the shorts grid: every row uses the single video view type, which shows a thumbnail
 * and a like counter. setDataList either appends to the current list or replaces it outright.
 * Binding wires two clicks. A tile tap is forwarded to the listener with the entity and its
 * position. A like tap flips the entity's favorite state in place and redraws only that holder's
 * like views.
 */
package com.download.ytb.shorts.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class ShortsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_VIDEO = 1;

    private LayoutInflater layoutInflater;
    private OnItemClickListener listener;

    private List<VideoEntity> dataList = new ArrayList<>();

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(VideoEntity itemData, int position);
    }


    /**
     * In append mode the new items are added after the old ones: with 20 items and 10 new,
     * notifyItemRangeInserted(20, 10) is called. In replace mode the given list object itself
     * becomes dataList, not a copy, and the whole grid is redrawn.
     */
    public void setDataList(List<VideoEntity> data,boolean append) {
        if (append) {
            int oldCount = dataList.size();
            dataList.addAll(data);
            notifyItemRangeInserted(oldCount, data.size());
        }else {
            dataList = data;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        if (viewType == TYPE_VIDEO) {
            View view = layoutInflater.inflate(R.layout.rc_item_shorts, parent, false);
            return new ShortsVideoViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShortsVideoViewHolder) {
            VideoEntity itemData = dataList.get(position);
            ShortsVideoViewHolder viewHolder = (ShortsVideoViewHolder) holder;
            viewHolder.bindThumb(itemData.getCoverUrl());
            viewHolder.bindLikeCount(itemData.getFavoriteCount(), itemData.isFavorite());

            // Forwards the entity and its bind-time position, which ShortsFragment uses as the
            // start index of the detail screen.
            holder.itemView.setOnClickListener(v -> {
                Log.d("dev-shorts", "onItemClick: ");
                if (listener != null) listener.onItemClick(itemData, position);
            });

            viewHolder.likeLayout.setOnClickListener(v -> {
                Log.d("dev-shorts", "onLikeClick: ");
                // The count follows the new state. An unliked item with 5 likes becomes liked with
                // 6, and tapping again gives unliked with 5.
                itemData.setFavorite(!itemData.isFavorite());
                itemData.setFavoriteCount(itemData.isFavorite() ? itemData.getFavoriteCount() + 1 : itemData.getFavoriteCount() - 1);
                ShortsVideoViewHolder shortsVideoViewHolder = (ShortsVideoViewHolder) holder;
                // Only this holder's like views are redrawn. The adapter is not notified, and the
                // change lives in the entity object.
                shortsVideoViewHolder.bindLikeCount(itemData.getFavoriteCount(), itemData.isFavorite());
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_VIDEO;
    }

}
