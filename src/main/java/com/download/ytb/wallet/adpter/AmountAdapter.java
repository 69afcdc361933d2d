/*
 * Shows each WithdrawalCashBean as "money unit" and keeps a single choice by writing the checked
 * flag on the beans themselves and then rebinding every row. cashNum is the limit: rows whose
 * money exceeds it are disabled and ignore taps. setData keeps the caller's list reference rather
 * than copying it, so the caller sees the checked flags change.
 */
package com.download.ytb.wallet.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.wallet.bean.WithdrawalCashBean;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The withdrawal amounts, one of them checked. An amount above the cash at hand (setCashNum) can't
 * be picked. A tap checks the item and tells the listener.
 */
public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.Holder> {

    public interface CheckItemListener {
        void itemChecked(WithdrawalCashBean menuBean, boolean isChecked, int checkCount);
    }

    private final Context context;
    private List<WithdrawalCashBean> data = new ArrayList<>();
    private CheckItemListener mCheckListener;
    /**
     * Starts at 0, so until setCashNum is called every amount above 0 is disabled.
     */
    private int cashNum;

    public AmountAdapter(Context context) {
        this.context = context;
    }

    public void setmCheckListener(CheckItemListener listener) {
        this.mCheckListener = listener;
    }

    public void setData(List<WithdrawalCashBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setCashNum(int cashNum) {
        this.cashNum = cashNum;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_wallet_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WithdrawalCashBean bean = data.get(position);
        holder.amount.setText(bean.money + " " + bean.unit);
        // Selection follows bean.checked, so a tap's flag change appears after the rebinding it
        // triggers.
        holder.itemView.setSelected(bean.checked);
        // With cashNum 50, a row of 10 is enabled and a row of 100 is disabled.
        holder.itemView.setEnabled(bean.money <= cashNum);
        holder.itemView.setOnClickListener(v -> {
            // The same limit is checked again inside the tap.
            if (bean.money > cashNum) return;
            // Clears every other bean's flag, so only the tapped one is checked.
            for (WithdrawalCashBean b : data) b.checked = b == bean;
            notifyDataSetChanged();
            // Always reports isChecked true and a count of 1, since exactly one item is checked
            // after a tap.
            if (mCheckListener != null) mCheckListener.itemChecked(bean, true, 1);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView amount;

        Holder(View itemView) {
            super(itemView);
            amount = itemView.findViewById(R.id.wallet_amount_tv);
        }
    }
}
