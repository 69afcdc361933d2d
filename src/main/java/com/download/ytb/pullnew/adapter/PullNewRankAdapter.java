/*
 * Binds a ranking list into RecyclerView rows of thumbnail, name, rank number and earned amount.
 * setData replaces the list and redraws everything. onBindViewHolder first picks a text color by
 * position, giving the first four rows their own colors and all later rows a shared one, then
 * fills the row. The first row depends on LoginUtils: when logged in it shows its entry like any
 * other row, and when logged out its data is hidden behind a prompt whose click is forwarded to
 * the OnLoginListener set through setOnLoginListener.
 */
package com.download.ytb.pullnew.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.ui.RoundImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.pullnew.bean.RankBean;
import com.download.ytbgp.R;

import java.util.List;

public class PullNewRankAdapter extends RecyclerView.Adapter<PullNewRankAdapter.PullNewRankViewHolder> {

    private Context mContext;

    private List<RankBean.DataBean.ListBean> rankList;

    private OnLoginListener onLoginListener;

    public PullNewRankAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Stores the given list by reference and redraws every row; null or empty gives no rows. This
     * is also the only refresh path here, so a change in login state shows in the first row only
     * after this call or another rebind.
     */
    public void setData(List<RankBean.DataBean.ListBean> rankList) {
        this.rankList = rankList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (rankList != null && rankList.size() > 0) {
            return rankList.size();
        } else {
            return 0;
        }
    }

    @Override
    public PullNewRankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_pull_new_rank, parent, false);
        return new PullNewRankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PullNewRankViewHolder holder, int position) {
        RankBean.DataBean.ListBean bean = rankList.get(position);
        // Every branch sets all three colors, which matters because holders are recycled: a holder
        // that drew row 1 in green and is reused for row 7 must be reset to the default color.
        if (position == 0) {
            holder.itemPullNewRankUser.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
            holder.itemPullNewRankRank.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
            holder.itemPullNewRankEarned.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
        } else if (position == 1) {
            holder.itemPullNewRankUser.setTextColor(mContext.getResources().getColor(R.color.new_green));
            holder.itemPullNewRankRank.setTextColor(mContext.getResources().getColor(R.color.new_green));
            holder.itemPullNewRankEarned.setTextColor(mContext.getResources().getColor(R.color.new_green));
        } else if (position == 2) {
            holder.itemPullNewRankUser.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_blue_entry));
            holder.itemPullNewRankRank.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_blue_entry));
            holder.itemPullNewRankEarned.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_blue_entry));
        } else if (position == 3) {
            holder.itemPullNewRankUser.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_pull_new_rank));
            holder.itemPullNewRankRank.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_pull_new_rank));
            holder.itemPullNewRankEarned.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.color_pull_new_rank));
        } else {
            holder.itemPullNewRankUser.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.transparent_black_60));
            holder.itemPullNewRankRank.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.transparent_black_60));
            holder.itemPullNewRankEarned.setTextColor(mContext.getResources().getColor(com.syrenor.spn.R.color.transparent_black_60));
        }

        if (position == 0) {
            // Login state is read on each bind rather than cached, so the row follows whatever
            // LoginUtils reports at the moment it is drawn.
            if (LoginUtils.getInstance().isLogin()) {
                Glide.with(mContext).load(bean.getThumb()).apply(RequestOptions.errorOf(R.drawable.bg_pull_new_reward_default_img)).into(holder.itemPullNewRankImg);
                holder.itemPullNewRankUser.setText(bean.getName());
                holder.itemPullNewRankRank.setText(String.valueOf(bean.getRank()));
                holder.itemPullNewRankEarned.setText(bean.getReal_moneynum());
                // Clearing the listener undoes one that an earlier logged-out bind of this holder
                // may have attached.
                holder.itemPullNewRankUser.setOnClickListener(null);
            } else {
                Glide.with(mContext).load(R.drawable.bg_pull_new_reward_default_img).into(holder.itemPullNewRankImg);
                // Rank and amount are blanked so values from a previously bound row don't stay
                // visible while logged out.
                holder.itemPullNewRankRank.setText("");
                holder.itemPullNewRankEarned.setText("");
                holder.itemPullNewRankUser.setText(Html.fromHtml(mContext.getString(com.syrenor.spn.R.string.pull_new_earned_logout_text)));
                // The listener field is read when the click happens, not when the row is bound, so
                // a listener set after binding still gets the click; without one the click does
                // nothing.
                holder.itemPullNewRankUser.setOnClickListener(view -> {
                    if (onLoginListener != null) {
                        onLoginListener.onLogin();
                    }
                });
            }
        } else {
            Glide.with(mContext).load(bean.getThumb()).apply(RequestOptions.errorOf(R.drawable.bg_pull_new_reward_default_img)).into(holder.itemPullNewRankImg);
            holder.itemPullNewRankUser.setText(bean.getName());
            holder.itemPullNewRankRank.setText(String.valueOf(bean.getRank()));
            holder.itemPullNewRankEarned.setText(bean.getReal_moneynum());
            // Same reset as in the first row: without it, a holder that once showed the logged-out
            // prompt would keep its click action here.
            holder.itemPullNewRankUser.setOnClickListener(null);
        }
    }

    /**
     * Callback the owner implements to start a login when the logged-out prompt in the first row
     * is tapped.
     */
    public interface OnLoginListener {
        void onLogin();
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    static class PullNewRankViewHolder extends RecyclerView.ViewHolder {

        private RoundImageView itemPullNewRankImg;
        private TextView itemPullNewRankUser;
        private TextView itemPullNewRankRank;
        private TextView itemPullNewRankEarned;

        public PullNewRankViewHolder(View itemView) {
            super(itemView);
            itemPullNewRankImg = itemView.findViewById(R.id.item_pull_new_rank_img);
            itemPullNewRankUser = itemView.findViewById(R.id.item_pull_new_rank_user);
            itemPullNewRankRank = itemView.findViewById(R.id.item_pull_new_rank_rank);
            itemPullNewRankEarned = itemView.findViewById(R.id.item_pull_new_rank_earned);
        }
    }
}
