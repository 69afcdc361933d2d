/*
 * Renders a list of ShareItem entries as icon-plus-label cells and reports taps by position to an
 * OnItemClickListener. Each holder looks up its two views once. Binding sets the icon and label
 * and installs a click handler for that cell.
 */
package com.download.ytb.shorts.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.model.ShareItem;
import com.download.ytbgp.R;

import java.util.List;

public class ShareItemAdapter extends RecyclerView.Adapter<ShareItemAdapter.ShareItemViewHolder> {
    private List<ShareItem> mShareItemList;

    private OnItemClickListener onItemClickListener;

    private LayoutInflater layoutInflater;

    static class ShareItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        public ShareItemViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_icon);
            name = itemView.findViewById(R.id.item_name);
        }
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public ShareItemAdapter(List<ShareItem> shareItemList) {
        mShareItemList = shareItemList;
    }

    @NonNull
    @Override
    public ShareItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later holder.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        View view = layoutInflater.inflate(R.layout.item_shorts_share, parent, false);
        return new ShareItemViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ShareItemViewHolder holder, int position) {
        ShareItem shareItem = mShareItemList.get(position);
        holder.icon.setImageResource(shareItem.getIcon());
        holder.name.setText(shareItem.getName());

        // The click reports the position from bind time. The listener is read at click time, so a
        // listener set after binding still receives clicks.
        holder.itemView.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null.
        return mShareItemList.size();
    }
}
