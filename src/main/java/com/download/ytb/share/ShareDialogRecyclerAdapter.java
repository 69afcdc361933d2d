/*
 * Recycler adapter that shows share targets as an icon plus a title and runs each item's action
 * when its row is tapped. The owner supplies the list through setShareDialogItemBeans, which
 * refreshes the whole list. Rows are inflated from the share item layout and filled by
 * onBindViewHolder.
 */
package com.download.ytb.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytbgp.R;

import java.util.List;

public class ShareDialogRecyclerAdapter extends RecyclerView.Adapter<ShareDialogRecyclerAdapter.ShareViewHolder> {
    private List<ShareDialogItemBean> shareDialogItemBeans;
    private Context context;

    public ShareDialogRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself, not a copy, and returns the adapter so the call can be chained;
     * passing null makes the adapter empty.
     */
    public ShareDialogRecyclerAdapter setShareDialogItemBeans(List<ShareDialogItemBean> shareDialogItemBeans) {
        this.shareDialogItemBeans = shareDialogItemBeans;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_share_dialog, parent, false);
        ShareViewHolder shareViewHolder = new ShareViewHolder(view);
        return shareViewHolder;
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        // A null list or a null entry leaves the row exactly as it was inflated or recycled.
        if (shareDialogItemBeans == null) {
            return;
        }

        ShareDialogItemBean shareDialogItemBean = shareDialogItemBeans.get(position);
        if (shareDialogItemBean == null) {
            return;
        }

        // A resource id of 0 means no icon, so the image view keeps whatever it showed last.
        if (shareDialogItemBean.getResId() != 0) {
            holder.share_icon.setImageResource(shareDialogItemBean.getResId());
        }
        holder.share_name.setText(shareDialogItemBean.getTitle());

        // The listener is replaced on every bind, so a recycled row runs the current item's
        // runnable; a null runnable makes the tap do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareDialogItemBean.getRunnable() != null) {
                    shareDialogItemBean.getRunnable().run();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return shareDialogItemBeans == null ? 0 : shareDialogItemBeans.size();
    }

    class ShareViewHolder extends RecyclerView.ViewHolder{
        private ImageView share_icon;
        private TextView share_name;

        public ShareViewHolder(View view) {
            super(view);
            this.share_icon = (ImageView) view.findViewById(R.id.share_icon);
            this.share_name = (TextView) view.findViewById(R.id.share_name);
        }
    }

}
