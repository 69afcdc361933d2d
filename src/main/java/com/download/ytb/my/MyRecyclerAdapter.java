/*
 * Binds a list of MyItemBean entries to rows that show an icon and a title, and runs each entry's
 * action when its row is tapped. A separate flag controls a hint view that only the last row can
 * show. Both setMyItemBeans and updateAboutHint redraw the whole list. With no list set, the
 * adapter reports zero rows, so it can be attached before data arrives.
 */
package com.download.ytb.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytbgp.R;

import java.util.List;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {

    private Context context;
    private List<MyItemBean> myItemBeans;
    private boolean isShowHint;

    public MyRecyclerAdapter(Context context) {
        this.context = context;
    }

    //用来传递数据到列表中
    public MyRecyclerAdapter setMyItemBeans(List<MyItemBean> myItemBeans) {
        this.myItemBeans = myItemBeans;
        notifyDataSetChanged();
        return this;
    }

    public void updateAboutHint(boolean isShowHint){
        this.isShowHint = isShowHint;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_my, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MyItemBean itemBean = myItemBeans.get(position);
        // A null entry is skipped, leaving the holder with whatever a previous bind set.
        if(itemBean == null){
            return;
        }
        holder.my_res_icon.setImageResource(itemBean.getResId());
        holder.my_res_title.setText(itemBean.getTitle());
        // The listener is replaced on every bind, so a recycled row runs its current item's
        // action; a null action makes the tap do nothing.
        holder.itemView.setOnClickListener(v -> {
            if(itemBean.getRunnable() != null) {
                itemBean.getRunnable().run();
            }
        });
        // Only the final row carries the hint: with five items, only position 4 shows it when
        // isShowHint is true. Every other row hides it explicitly because holders are recycled.
        if(position == myItemBeans.size() -1 && isShowHint){
            holder.myAboutHint.setVisibility(View.VISIBLE);
        }else {
            holder.myAboutHint.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return myItemBeans == null ? 0 : myItemBeans.size();
    }


    static class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageView my_res_icon;
        private TextView my_res_title;
        private TextView myAboutHint;

        public MyViewHolder(View itemView) {
            super(itemView);
            my_res_icon = (ImageView) itemView.findViewById(R.id.my_res_icon);
            my_res_title = (TextView) itemView.findViewById(R.id.my_res_title);
            myAboutHint = (TextView) itemView.findViewById(R.id.my_about_hint);
        }
    }
}
