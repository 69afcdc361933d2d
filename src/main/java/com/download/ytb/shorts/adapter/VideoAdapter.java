/*
 * Adapter for the video pages, built on BaseRvAdapter. onBindData fills each page with the cover
 * image, the favorite count and state, and a share button. setData appends to or replaces the list
 * in the same way as the grid adapter. Share taps go to this class's own OnItemClickListener,
 * which is separate from the inherited item-click listener.
 */
package com.download.ytb.shorts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytbgp.R;

import java.util.List;

public class VideoAdapter extends BaseRvAdapter<VideoEntity, VideoAdapter.VideoViewHolder> {

    /**
     * Separate from the inherited onItemClickListener, and it receives only share taps.
     */
    private OnItemClickListener listener;

    public VideoAdapter(Context context, List<VideoEntity> datas) {
        super(context,datas);
    }

    /**
     * Append adds to mDatas, which must be non-null: with 5 items and 3 new,
     * notifyItemRangeInserted(5, 3) is called. Replace adopts the given list object and redraws
     * everything.
     */
    public void setData(List<VideoEntity> data,boolean append) {
        if (append) {
            int oldCount = mDatas.size();
            mDatas.addAll(data);
            notifyItemRangeInserted(oldCount, data.size());
        }else {
            mDatas = data;
            notifyDataSetChanged();
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_shorts_video, parent, false);
        return new VideoViewHolder(contentView);
    }

    @Override
    protected void onBindData(VideoViewHolder holder, VideoEntity data, int position) {
        // Requests the cover at immediate priority so the visible page's image is loaded ahead of
        // queued requests.
        Glide.with(holder.itemView).load(data.getCoverUrl()).priority(Priority.IMMEDIATE).into(holder.ivCover);

        // Draws the cover 45% wider and 35% taller than its view, scaled around the view's pivot.
        holder.ivCover.setScaleX(1.45f);
        holder.ivCover.setScaleY(1.35f);
        holder.tvFavorite.setText(ShortsVideoDataManager.getInstance().formatFavoriteCount(data.getFavoriteCount()));
        holder.ivFavorite.setSelected(data.isFavorite());
        // Every bind hides the load-failed and play overlays, so a reused holder never keeps
        // another item's overlay state.
        holder.mLlLoadFailed.setVisibility(View.GONE);
        holder.mIvPlay.setVisibility(View.GONE);
        holder.iv_share.setOnClickListener(v -> {
            if (listener != null) {
                // Reads the item from mDatas at click time, using the position captured at bind
                // time.
                listener.onShareClick(mDatas.get(position));
            }
        });
    }

    public class VideoViewHolder extends BaseRvViewHolder {
        ImageView ivCover;
        ImageView ivFavorite;
        TextView tvFavorite;
        ImageView iv_share;
        ProgressBar pbLoading;
        private LinearLayout mLlLoadFailed;
        private ImageView mIvPlay;

        public VideoViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivFavorite = itemView.findViewById(R.id.iv_favorite);
            tvFavorite = itemView.findViewById(R.id.tv_favorite);
            iv_share = itemView.findViewById(R.id.iv_share);
            pbLoading = itemView.findViewById(R.id.pb_loading);
            mLlLoadFailed = itemView.findViewById(R.id.ll_load_failed);
            mIvPlay = itemView.findViewById(R.id.iv_play);
        }

    }

    public interface OnItemClickListener {
        void onShareClick(VideoEntity data);
    }

}
