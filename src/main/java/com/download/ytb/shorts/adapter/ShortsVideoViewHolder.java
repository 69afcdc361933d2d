/*
 * Holds the thumbnail and like views of one grid tile. bindThumb loads the cover URL with Glide,
 * scoped to the thumbnail view. bindLikeCount shows the count formatted by ShortsVideoDataManager
 * and switches the heart icon and text color by liked state.
 */
package com.download.ytb.shorts.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytbgp.R;

public class ShortsVideoViewHolder extends RecyclerView.ViewHolder {

    ImageView mThumb;

    LinearLayout likeLayout;

    public ShortsVideoViewHolder(@NonNull View itemView) {
        super(itemView);
        mThumb = itemView.findViewById(R.id.video_thumb);
        likeLayout = itemView.findViewById(R.id.video_like);
    }

    void bindThumb(String url) {
        Glide.with(mThumb).load(url).into(mThumb);
    }


    /**
     * Looks up the count and heart views inside likeLayout on every call. The selected state picks
     * the accent text color and the filled heart, otherwise white text and the outlined heart.
     */
    void bindLikeCount(long count, boolean isSelected) {
        TextView likeCount = likeLayout.findViewById(R.id.like_count);
        ImageView mLikeIv = likeLayout.findViewById(R.id.heart);
        likeCount.setText(ShortsVideoDataManager.getInstance().formatFavoriteCount(count));
        likeCount.setTextColor(isSelected ? 0xFFFF4081 : 0xFFFFFFFF);
        mLikeIv.setImageResource(isSelected ? R.drawable.ic_icon__favorite_selected : R.drawable.icon_favorite_border);
    }
}
