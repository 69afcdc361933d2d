/*
 * Shows ResourceBean items as RecyclerView rows, each an image with a title, and reports taps
 * through OnItemClickListerInf. setDataList supplies the list. onBindViewHolder then fills each
 * NormalViewHolder: when the item has bgColor, the icon gets a colored shape background and an 8dp
 * inset. It also attaches a click handler that forwards the bound position and the root view to
 * the listener.
 */
package com.download.ytb.home.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.util.ScreenUtils;
import com.common.unit.util.ShapeDrawableUtil;
import com.download.ytb.home.bean.ResourceBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ImageUtils;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPhotoShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ResourceBean> dataList;
    private Context context;
    private int padding;
    /**
     * Holds the last holder bound at each position; an entry is replaced on rebind and never
     * removed here.
     */
    private SparseArray<RecyclerView.ViewHolder> sparseArrayConvertView;
    private OnItemClickListerInf onItemClickListerInf;

    private Fragment fragment;
    public VideoPhotoShareAdapter(Context context) {
        this.context = context;
        this.sparseArrayConvertView = new SparseArray<>();
        // 8dp in pixels, computed once and used as the icon inset for items that have a background
        // color.
        padding =  ScreenUtils.dipConvertPx(context,8);
    }

    /**
     * A null list becomes an empty one. The list is kept, not copied, and nothing here notifies
     * the RecyclerView, so the caller has to trigger a refresh.
     */
    public void setDataList(Fragment fragment,List<ResourceBean> dataList) {
        this.dataList = dataList == null ? new ArrayList<>() : dataList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the application context rather than the parent's, with attachToRoot false
        // as RecyclerView requires.
        View view = LayoutInflater.from(YtbApplication.getContext()).inflate(R.layout.item_rv_photo_share, parent, false);
        return new NormalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The size checks skip positions beyond the current list. A null item returns after the
        // holder is recorded but before its views are updated, so the recycled holder keeps what
        // it showed before.
        if (dataList.size() >0 && dataList.size() > position) {
            sparseArrayConvertView.put(position, holder);
            final ResourceBean item = dataList.get(position);
            if (item == null) {
                return;
            }

            NormalViewHolder viewHolder = (NormalViewHolder) holder;
            viewHolder.index = position;
            viewHolder.rlRoot.setTag(holder);
            // Without bgColor the padding is reset and the background from an earlier bind is
            // cleared.
            if (!TextUtils.isEmpty(item.bgColor)) {
                viewHolder.iv.setPadding(padding, padding, padding, padding);
                GradientDrawable shapeDrawable = ShapeDrawableUtil.getShapeDrawable(YtbApplication.getContext(), 20, item.bgColor);
                viewHolder.iv.setBackground(shapeDrawable);
            } else {
                viewHolder.iv.setPadding(0, 0, 0, 0);
                viewHolder.iv.setBackground(null);
            }
            ImageUtils.displayImg(context, item.resId, viewHolder.iv);
            viewHolder.tvName.setText(item.title);
            // The listener field is read at click time, so it can be set after binding; the
            // position passed is the one captured when the row was bound.
            viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListerInf != null) {
                        onItemClickListerInf.onItemClickListener(position, ((NormalViewHolder) holder).rlRoot);
                    }
                }
            });

        }

    }


    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so any recycled holder can be cast to NormalViewHolder.
        return 0;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }


    public class NormalViewHolder extends RecyclerView.ViewHolder {
        public int index;
        public RelativeLayout rlRoot;
        public ImageView iv;
        public TextView tvName;

        public NormalViewHolder(View itemView) {
            super(itemView);
            rlRoot = (RelativeLayout) itemView.findViewById(R.id.rlRoot);
            iv = itemView.findViewById(com.syrenor.spn.R.id.iv);
            tvName = itemView.findViewById(R.id.tvName);

        }

    }

    //点击事件
    public interface OnItemClickListerInf {
        void onItemClickListener(int position, View view);
    }

    public void setOnItemClickListerInf(OnItemClickListerInf onItemClickListerInf) {
        this.onItemClickListerInf = onItemClickListerInf;
    }



}
