/*
 * Keeps its own list of WalletHistoryBean rows and copies what callers pass. setData replaces the
 * contents and redraws every row. addData appends and announces only the new range, so rows
 * already on screen are not rebound. Each row binds four text views from the bean's form, time,
 * num and state.
 */
package com.download.ytb.wallet.adpter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.wallet.bean.WalletHistoryBean;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

/** Wallet records: description, date, signed amount and, for state 0, "pending". */
public class WalletHistoryAdapter extends RecyclerView.Adapter<WalletHistoryAdapter.Holder> {
    private final Context context;
    private final List<WalletHistoryBean> data = new ArrayList<>();

    public WalletHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<WalletHistoryBean> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<WalletHistoryBean> list) {
        // The start is read before adding, so the announced range matches: 20 rows plus 10 new
        // ones announces positions 20 to 29.
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_wallet_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WalletHistoryBean bean = data.get(position);
        holder.desc.setText(bean.form);
        // time is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so large
        // values don't overflow int. The text uses the device's time zone.
        holder.time.setText(DateFormat.format("yyyy-MM-dd HH:mm", bean.time * 1000L));
        // Only positive amounts get a plus; negatives keep their own minus and zero shows as 0: 5
        // gives +5, -5 gives -5.
        holder.num.setText(bean.num > 0 ? "+" + bean.num : String.valueOf(bean.num));
        // Other states get an empty string, so a recycled row doesn't keep an old pending label.
        holder.state.setText(bean.state == 0 ? ResourceUtils.readStrResToStr(R.string.account_wallet_pending) : "");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView desc, time, num, state;

        Holder(View itemView) {
            super(itemView);
            desc = itemView.findViewById(R.id.wallet_history_desc);
            time = itemView.findViewById(R.id.wallet_history_time);
            num = itemView.findViewById(R.id.wallet_history_num);
            state = itemView.findViewById(R.id.wallet_history_state);
        }
    }
}
