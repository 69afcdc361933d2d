package com.download.ytb.wallet.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.wallet.bean.WithdrawalMethodBean;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

/** The withdrawal methods as a single-choice list; a tap checks one and tells the listener. */
public class WithdrawalMethodAdapter extends RecyclerView.Adapter<WithdrawalMethodAdapter.Holder> {

    public interface CheckItemListener {
        void itemChecked(WithdrawalMethodBean menuBean, boolean isChecked, int checkCount);
    }

    private final Context context;
    private List<WithdrawalMethodBean> data = new ArrayList<>();
    private CheckItemListener mCheckListener;

    public WithdrawalMethodAdapter(Context context) {
        this.context = context;
    }

    public void setmCheckListener(CheckItemListener listener) {
        this.mCheckListener = listener;
    }

    public void setData(List<WithdrawalMethodBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_wallet_method, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WithdrawalMethodBean bean = data.get(position);
        holder.method.setText(bean.name);
        holder.method.setChecked(bean.checked);
        holder.method.setOnClickListener(v -> {
            for (WithdrawalMethodBean b : data) b.checked = b == bean;
            notifyDataSetChanged();
            if (mCheckListener != null) mCheckListener.itemChecked(bean, true, 1);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final RadioButton method;

        Holder(View itemView) {
            super(itemView);
            method = itemView.findViewById(R.id.wallet_method_rb);
        }
    }
}
