/*
 * Feeds a RecyclerView with reward entries that repeat without end. setData swaps in the list and
 * refreshes, getItemCount reports a huge count whenever the list is non-empty, and
 * onBindViewHolder folds each adapter position back onto the list with a modulo. Each row loads
 * the entry's thumbnail through Glide, falling back to a default image on error, and shows an
 * HTML-formatted string built from the entry's name and amount.
 */
package com.download.ytb.pullnew.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.download.ytb.pullnew.bean.RewardBean;
import com.download.ytbgp.R;

import java.util.List;

/**
 * description: 自动轮播奖励列表适配器
 */
public class AutoPollAdapter extends RecyclerView.Adapter<AutoPollAdapter.AutoPollViewHolder> {

    private Context mContext;

    private List<RewardBean.DataBean.ListBean> mAutoPollList;

    /**
     * Keeps the caller's list reference and redraws all rows; passing null or an empty list makes
     * the count zero, so nothing is bound.
     */
    public void setData(List<RewardBean.DataBean.ListBean> mAutoPollList) {
        this.mAutoPollList = mAutoPollList;
        notifyDataSetChanged();
    }

    public AutoPollAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public AutoPollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_auto_poll, parent, false);
        return new AutoPollViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AutoPollViewHolder holder, int position) {
        // Wraps the position into the list's range: with three entries, position 7 maps to index 1
        // (7 % 3). The size cannot be zero here because getItemCount returns 0 for an empty list.
        RewardBean.DataBean.ListBean bean = mAutoPollList.get(position % mAutoPollList.size());
        Glide.with(mContext).load(bean.getThumb()).apply(RequestOptions.errorOf(R.drawable.bg_pull_new_reward_default_img)).into(holder.autoPollImg);
        holder.autoPollText.setText(Html.fromHtml(mContext.getString(com.syrenor.spn.R.string.pull_new_autopoll_text, bean.getName(), bean.getReal_moneynum())));
    }

    @Override
    public int getItemCount() {
        // 返回极大值以实现无限循环滚动
        if (mAutoPollList != null && mAutoPollList.size() > 0) {
            return Integer.MAX_VALUE;
        } else {
            return 0;
        }
    }

    static class AutoPollViewHolder extends RecyclerView.ViewHolder {

        private ImageView autoPollImg;
        private TextView autoPollText;

        public AutoPollViewHolder(View itemView) {
            super(itemView);
            autoPollImg = itemView.findViewById(R.id.auto_poll_img);
            autoPollText = itemView.findViewById(R.id.auto_poll_content);
        }
    }
}
