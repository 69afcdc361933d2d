/*
 * Generic RecyclerView adapter base that holds a context and a data list. onBindViewHolder
 * attaches the optional click listener and then delegates the binding of item data to the subclass
 * through onBindData. Subclasses still supply their own onCreateViewHolder.
 */
package com.download.ytb.shorts.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRvAdapter< T,VH extends BaseRvViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected List<T> mDatas;

    protected OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public BaseRvAdapter(Context context, List<T> datas) {
        this.context = context;
        mDatas = datas;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, @SuppressLint("RecyclerView") int position) {
        if(onItemClickListener != null){
            // The lambda keeps the position from bind time. A listener set after an item was bound
            // reaches it only on its next bind.
            holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(v,position));
        }

        onBindData(holder,mDatas.get(position),position);
    }

    protected abstract void onBindData(VH holder, T t, int position);

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDatas == null ? 0 : mDatas.size();
    }

    public List<T> getDatas() {
        return mDatas;
    }
}
