/*
 * Lists friend entries in a dialog, each row showing a thumbnail, a name and an earned amount. The
 * list is handed over once in the constructor and kept by reference. The adapter has no setter and
 * never calls notify itself, so later changes to that list reach the screen only if the owner
 * notifies the adapter.
 */
package com.download.ytb.pullnew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.ui.RoundImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.download.ytb.pullnew.bean.UserFriendBean;
import com.download.ytbgp.R;

import java.util.List;

/**
 * description: 拉新好友弹窗adapter
 */
public class PullNewFriendDialogAdapter extends RecyclerView.Adapter<PullNewFriendDialogAdapter.PullNewFriendDialogViewHolder> {

    private Context mContext;
    private List<UserFriendBean.DataBean.ListBean> friendBeanList;

    /**
     * The list may be null; getItemCount then reports zero, so onBindViewHolder is never asked for
     * a row.
     */
    public PullNewFriendDialogAdapter(Context mContext, List<UserFriendBean.DataBean.ListBean> friendBeanList) {
        this.mContext = mContext;
        this.friendBeanList = friendBeanList;
    }

    @Override
    public int getItemCount() {
        if (friendBeanList != null && friendBeanList.size() > 0) {
            return friendBeanList.size();
        } else {
            return 0;
        }
    }

    @Override
    public PullNewFriendDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_pull_new_friend_dialog, parent, false);
        return new PullNewFriendDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PullNewFriendDialogViewHolder holder, int position) {
        // The position is used directly as the list index, which holds because the count equals
        // the list size.
        UserFriendBean.DataBean.ListBean bean = friendBeanList.get(position);
        // If the thumbnail fails to load, the default friend image is shown instead.
        Glide.with(mContext).load(bean.getThumb()).apply(RequestOptions.errorOf(R.drawable.bg_pull_new_friend_default_img)).into(holder.itemPullNewFriendImg);
        holder.itemPullNewFriendUser.setText(bean.getName());
        // The name and earned amount are written on every bind, so a recycled row never keeps a
        // previous friend's text.
        holder.itemPullNewFriendEarned.setText(bean.getAdd_moneynum());
    }

    static class PullNewFriendDialogViewHolder extends RecyclerView.ViewHolder {

        private RoundImageView itemPullNewFriendImg;
        private TextView itemPullNewFriendUser;
        private TextView itemPullNewFriendEarned;

        public PullNewFriendDialogViewHolder(View itemView) {
            super(itemView);
            itemPullNewFriendImg = itemView.findViewById(R.id.item_pull_new_friend_img);
            itemPullNewFriendUser = itemView.findViewById(R.id.item_pull_new_friend_user);
            itemPullNewFriendEarned = itemView.findViewById(R.id.item_pull_new_friend_earned);
        }
    }
}
