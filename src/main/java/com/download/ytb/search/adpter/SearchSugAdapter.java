/*
 * Lists search suggestion strings; each row offers two actions through OnSearchClickListener.
 * Tapping the row calls onSearch and tapping its side icon calls onPlace, and both pass the tag
 * "sug". setDataList replaces the rows, swapping null for an empty list, and redraws. The listener
 * is optional and is checked for null on every tap.
 */
package com.download.ytb.search.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class SearchSugAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never null after setDataList; a non-null argument is used by reference.
     */
    private List<String> dataList = new ArrayList<String>();
    private Context context;
    public OnSearchClickListener mOnSearchClickListener;

    public SearchSugAdapter(Context con) {
        this.context = con;
    }

    public void setDataList(List<String> paramList) {
        if (paramList == null) {
            dataList = new ArrayList<String>();
        } else {
            this.dataList = paramList;
        }
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View adapterView = LayoutInflater.from(YtbApplication.getContext()).inflate(R.layout.item_search_sug, parent, false);
        RecyclerView.ViewHolder viewHolder = new NormalViewHolder(adapterView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Skips binding for any position at or past the end of the list.
        if (dataList.size() > 0 && dataList.size() > i) {
            String str = dataList.get(i);

            // Removes every double-quote character; for example, an entry that arrives as "cats"
            // with its quote marks becomes cats. This cleaned string is both shown and passed to
            // both callbacks.
            String finalStr = str.replaceAll("\"", "");

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnSearchClickListener!=null){
                        mOnSearchClickListener.onSearch(finalStr,"sug");
                    }
                }
            });
            ((NormalViewHolder) holder).text.setText(finalStr);

            ((NormalViewHolder) holder).sugplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnSearchClickListener!=null){
                        // onPlace receives the same cleaned text as onSearch; only the method
                        // called differs.
                        mOnSearchClickListener.onPlace(finalStr,"sug");
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView sugplace;

        public NormalViewHolder(View itemView) {
            super(itemView);
            this.text = (TextView) itemView.findViewById(com.common.unit.R.id.text);
            this.sugplace = (ImageView) itemView.findViewById(R.id.sugplace);
        }
    }

    /**
     * Implementations receive the cleaned suggestion text and a source tag naming where the tap
     * came from.
     */
    public interface OnSearchClickListener {
        void onSearch(String text,String clickSrc);
        void onPlace(String text,String clickSrc);
    }
    /**
     * May be called at any time; taps read the field when they happen, so rows already bound use
     * the new listener.
     */
    public void setmOnSearchClickListener(OnSearchClickListener listener){
        mOnSearchClickListener=listener;
    }
}
