/*
 * Shows a fixed row of eight placeholder images. getItemCount always returns eight and every bound
 * item gets the same default drawable through Glide, so the adapter holds no data at all.
 */
package com.download.ytb.pullnew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.download.ytbgp.R;

/**
 * description: 固定好友适配器
 */
public class PullNewFixedFriendsAdapter extends RecyclerView.Adapter<PullNewFixedFriendsAdapter.PullNewFixedFriendsViewHolder> {

    private Context mContext;

    public PullNewFixedFriendsAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public PullNewFixedFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_pull_new_fixed_friends, parent, false);
        return new PullNewFixedFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PullNewFixedFriendsViewHolder holder, int position) {
        // The position is ignored, so every holder, recycled or new, ends up showing the identical
        // placeholder.
        Glide.with(mContext).load(R.drawable.bg_pull_new_fixed_friend_default_img).into(holder.pullNewFixedFriendsImg);
    }

    @Override
    public int getItemCount() {
        // The count is hard-coded and tied to no list, so changing how many placeholders appear
        // means changing this number.
        return 8;
    }

    static class PullNewFixedFriendsViewHolder extends RecyclerView.ViewHolder {

        private ImageView pullNewFixedFriendsImg;

        public PullNewFixedFriendsViewHolder(View itemView) {
            super(itemView);
            pullNewFixedFriendsImg = itemView.findViewById(R.id.pull_new_fixed_friends_img);
        }
    }
}
