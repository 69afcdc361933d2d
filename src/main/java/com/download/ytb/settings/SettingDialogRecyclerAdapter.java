/*
 * Binds a list of SettingsItemBean rows to a one-line item that shows a title and a check icon on
 * the selected row. A tap writes the row's index through SPUtil under the key given by setSaveKey,
 * then reports the adapter position to the OnItemClickListener. The setters return the adapter so
 * they can be chained, and the save key should be set before any row is tapped because it is read
 * at click time.
 */
package com.download.ytb.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytbgp.R;

import java.util.List;

import us.zaltemex.common.utils.SPUtil;

public class SettingDialogRecyclerAdapter extends RecyclerView.Adapter<SettingDialogRecyclerAdapter.SettingDialogViewHolder> {
    private List<SettingsItemBean> settingsItemBeans;
    private Context context;
    private String saveKey;
    private OnItemClickListener onItemClickListener;

    public SettingDialogRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replacing the list refreshes every row at once; a null list shows nothing, since
     * getItemCount then returns 0.
     */
    public SettingDialogRecyclerAdapter setSettingsItemBeans(List<SettingsItemBean> settingsItemBeans) {
        this.settingsItemBeans = settingsItemBeans;
        notifyDataSetChanged();
        return this;
    }

    public SettingDialogRecyclerAdapter setSaveKey(String saveKey) {
        this.saveKey = saveKey;
        return this;
    }

    @NonNull
    @Override
    public SettingDialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_setting_dialog, parent, false);
        return new SettingDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingDialogViewHolder holder, int position) {
        if (null == settingsItemBeans) return;
        SettingsItemBean settingsItemBean = settingsItemBeans.get(position);
        if (null == settingsItemBean) return;

        // Both branches set the icon because holders are recycled; setting it only for selected
        // rows would let a check mark reappear on another row.
        if (settingsItemBean.isSelected()) {
            holder.select_sign.setImageResource(R.drawable.icon_done);
        } else {
            holder.select_sign.setImageBitmap(null);
        }
        holder.title.setText(settingsItemBean.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the listener runs, so a listener that closes
                // the dialog and then re-reads this key sees the new value.
                SPUtil.put(context, saveKey, settingsItemBean.getIndex());
                if (null != onItemClickListener) onItemClickListener.OnItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return null == settingsItemBeans ? 0 : settingsItemBeans.size();
    }

    class SettingDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView select_sign;

        public SettingDialogViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(com.syrenor.spn.R.id.title);
            select_sign = itemView.findViewById(R.id.select_sign);

        }
    }

    public SettingDialogRecyclerAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void OnItemClick(int position);
    }
}
