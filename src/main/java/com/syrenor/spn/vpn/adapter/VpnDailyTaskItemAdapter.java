/*
 * A RecyclerView adapter that shows daily tasks as rows, each with an icon, a title, a subtitle
 * and one action button. The caller sets the data list and an optional click listener; binding
 * reads each TaskBean and styles the button from its status string. The button forwards taps, with
 * the bound position and the row's root layout, to that listener. Every row uses the single
 * item_vpn_daily_task layout.
 */
package com.syrenor.spn.vpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.R;
import com.syrenor.spn.vpn.bean.VPNTaskTimeBean;
import com.common.unit.util.ShapeDrawableUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:RecycleView适配器
 */
public class VpnDailyTaskItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setDataList is called; getItemCount treats null as empty.
     */
    private List<VPNTaskTimeBean.TaskBean> dataList;
    private Context context;
    private OnItemClickListerInf onItemClickListerInf;
    /**
     * Holds the last holder bound for each position, replaced whenever that position is bound
     * again.
     */
    private SparseArray<RecyclerView.ViewHolder> sparseArrayConvertView;

    public VpnDailyTaskItemAdapter(Context context) {
        this.context = context;
        sparseArrayConvertView = new SparseArray<>();
    }

    /**
     * 设置数据
     */
    public void setDataList(List<VPNTaskTimeBean.TaskBean> dataList) {
        // A null list becomes an empty one. The adapter is not notified, so the caller must
        // refresh it for the change to show.
        this.dataList = (dataList == null) ? new ArrayList<VPNTaskTimeBean.TaskBean>() : dataList;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so onBindViewHolder can always cast to NormalViewHolder.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_vpn_daily_task,parent,false);
        NormalViewHolder viewHolder = new NormalViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Guards against a position past the end of the list; an empty list binds nothing.
        if(dataList.size() > 0 && dataList.size() > position) {
            sparseArrayConvertView.put(position, holder);
            VPNTaskTimeBean.TaskBean dailyInfoBean = dataList.get(position);
            // A null entry leaves the recycled row showing whatever it last held.
            if(dailyInfoBean == null){
                return;
            }
            NormalViewHolder viewHolder = (NormalViewHolder) holder;
            // Records the position this holder was bound to, and the root is tagged with its
            // holder.
            viewHolder.index = position;
            viewHolder.rlRoot.setTag(holder);
            viewHolder.ivIcon.setImageResource(dailyInfoBean.iconResId);
            viewHolder.tvTitle.setText(dailyInfoBean.title);
            viewHolder.tvTitleValue.setText(dailyInfoBean.sub_title);
            viewHolder.btnClick.setText(dailyInfoBean.btnText);
            // Status "1" gives a disabled grey button, "0" an enabled orange one, and any other
            // value, null included, the same grey disabled look as "1".
            if("1".equals(dailyInfoBean.status)){
                viewHolder.btnClick.setEnabled(false);
                GradientDrawable drawable = ShapeDrawableUtil.getShapeDrawable(context , 4.0F ,"#1f000000");
                viewHolder.btnClick.setBackground(drawable);
                viewHolder.btnClick.setTextColor(Color.parseColor("#61000000"));
            }else if("0".equals(dailyInfoBean.status)){
                viewHolder.btnClick.setEnabled(true);
                GradientDrawable drawable = ShapeDrawableUtil.getShapeDrawable(context , 4.0F ,"#ff9800");
                viewHolder.btnClick.setBackground(drawable);
                viewHolder.btnClick.setTextColor(Color.parseColor("#000000"));
            }else{
                // Unknown statuses are styled exactly like status "1".
                viewHolder.btnClick.setEnabled(false);
                GradientDrawable drawable = ShapeDrawableUtil.getShapeDrawable(context , 4.0F ,"#1f000000");
                viewHolder.btnClick.setBackground(drawable);
                viewHolder.btnClick.setTextColor(Color.parseColor("#61000000"));
            }
            // The listener captures the position at bind time, so after items move without a
            // rebind the tap reports the old position.
            viewHolder.btnClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickListerInf != null){
                        onItemClickListerInf.onItemClickListener(position , ((NormalViewHolder) holder).rlRoot);
                    }
                }
            });
            // The last item has no divider line
            if(position == dataList.size() - 1 && position > 0){
                // Only reached with two or more items; a one-item list keeps its line because its
                // only position is 0.
                viewHolder.vLine.setVisibility(View.GONE);
            }else{
                viewHolder.vLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 before setDataList has ever been called.
        return (dataList == null) ? 0 : dataList.size();
    }

    public void setOnItemClickListerInf(OnItemClickListerInf onItemClickListerInf) {
        this.onItemClickListerInf = onItemClickListerInf;
    }

    /**
     * 相应点击事件
     */
    public interface OnItemClickListerInf {
        public void onItemClickListener(int position, View view);
    }

    /**
     * 自定义ViewHolder
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind to the adapter position.
         */
        public int index;
        public RelativeLayout rlRoot;
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvTitleValue;
        public Button btnClick;
        public View vLine;

        public NormalViewHolder(View itemView) {
            super(itemView);
            // Looks up every child view once per holder, so binding does not search the layout
            // again.
            this.rlRoot = (RelativeLayout) itemView.findViewById(R.id.rlRoot);
            this.ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
            this.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            this.tvTitleValue = (TextView) itemView.findViewById(R.id.tvTitleValue);
            this.btnClick = (Button) itemView.findViewById(R.id.btnClick);
            this.vLine = (View) itemView.findViewById(R.id.vLine);
        }
    }
}
