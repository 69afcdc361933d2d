/*
 * Shows a list of DownCheckBean download options as RecyclerView rows with resolution, format,
 * size and a selection control. When a row's size is unknown, onBindViewHolder sends an
 * AsyncHttpURLConnection request for the video URL. Only one request at a time is sent for the
 * audio URL. Results are posted back to the row's size view and written into the bean. The audio
 * size is kept in adapter-wide fields shared by all rows, so a row with separate audio shows a
 * combined size only after that lookup ends or a bean supplies audiosize. Taps toggle the bean's
 * checked flag and report it through CheckItemListener.
 */
package com.syrenor.spn.downwebvideo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.spn.R;
import com.syrenor.spn.ui.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.common.unit.ALog;
import com.web.commom.AsyncHttpURLConnection;

import java.util.List;

public class CheckAdapter extends RecyclerView.Adapter<CheckAdapter.ViewHolder>{
    private Context mContext;
    private List<DownCheckBean> mDatas;
    private CheckItemListener mCheckListener;
    /**
     * Set before the audio-size request is sent so later binds don't start another one; the error
     * callback resets it, which lets a later bind retry while mAudioSize is still zero.
     */
    private boolean isLoadAudioSize=false;
    /**
     * Becomes true when the audio request ends, with a result or an error, so video callbacks stop
     * waiting and add mAudioSize (still zero after an error).
     */
    private boolean isHasLoadAudioSize = false;
    /**
     * Audio byte count shared by every row; it comes from any bean with a nonzero audiosize or
     * from the audio request.
     */
    private long mAudioSize;
    /**
     * 1 selects the landscape row layout and the background and text-color highlight for checked
     * rows; any other value uses the default layout with no highlight.
     */
    private int mType = 0;
    /**
     * Chooses a checkbox drawable when true and a radio drawable otherwise; the click handler here
     * toggles only the tapped bean in both cases.
     */
    private boolean mMutType = false;

    public boolean ismMutType() {
        return mMutType;
    }

    /**
     * Read during binding, so rows already on screen change only after the list is refreshed.
     */
    public void setmMutType(boolean mMutType) {
        this.mMutType = mMutType;
    }

    public CheckAdapter(Context context, List<DownCheckBean> datas, CheckItemListener listener,int type) {
        mContext = context;
        mDatas = datas;
        this.mCheckListener = listener;
        this.mType = type;
    }

    /**
     * Replaces the list reference instead of appending, then redraws every row.
     */
    public void addData(List<DownCheckBean> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public CheckAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View checkItem;
        if (mType==1){
            checkItem = LayoutInflater.from(mContext).inflate(R.layout.down_item_rcy_checkbox_land, parent, false);
        }else {
            checkItem = LayoutInflater.from(mContext).inflate(R.layout.down_item_rcy_checkbox, parent, false);
        }
        CheckAdapter.ViewHolder holder = new CheckAdapter.ViewHolder(checkItem);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CheckAdapter.ViewHolder holder, final int position) {
        final DownCheckBean bean = mDatas.get(position);
        if (!TextUtils.isEmpty(bean.resolution)){
            holder.item_resolution.setText(bean.resolution.toUpperCase());
        }
        if (ismMutType()){
            holder.item_checked.setButtonDrawable(R.drawable.download_checkbox_drawable);
        }else {
            holder.item_checked.setButtonDrawable(R.drawable.download_radio_drawable);
        }
        // Cleared first because a recycled holder may still show another row's size, and the click
        // handler compares this text with the error string.
        holder.item_size.setText("");
        // A bean-supplied audio size wins, and once mAudioSize is nonzero no audio request is
        // made.
        if (bean.audiosize!=0){
            mAudioSize = bean.audiosize;
        }
        if (mAudioSize==0&&!TextUtils.isEmpty(bean.downloadaudiourl)){
            if (!isLoadAudioSize){
                isLoadAudioSize = true;
                // The URL of the first row bound while the audio size is unknown is used for every
                // row's total.
                new AsyncHttpURLConnection(bean.downloadaudiourl, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String ss) {
                        if (isLoadAudioSize){
                            isLoadAudioSize = false;
                        }
                        // Marks the lookup as ended so rows with separate audio can show a total.
                        isHasLoadAudioSize = true;
                        if ("url_error".equals(ss)){
                        }
                        ALog.d("lvgaili","errorMessage:"+ss);
                    }

                    @Override
                    public void onHttpComplete(long response) {
                        try {
                            isHasLoadAudioSize = true;
                            mAudioSize = response;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpRedirect(String redirectUrl) {

                    }
                }).send();
            }
        }
        // Rows marked with size 2 by the callbacks below skip any request on later binds and show
        // the error text.
        if (bean.size == 2l&&bean.videosize<1){
            holder.item_size.setText(R.string.res_error);
            holder.item_image.setVisibility(View.GONE);
        }else if (bean.size<1&&bean.videosize<1){
            // The tag records which resolution this holder is bound for; callbacks compare it with
            // their own bean's resolution, so if the holder was recycled from 720p to 1080p, a
            // late 720p result leaves the views alone.
            holder.item_size.setTag(bean.resolution);
            new AsyncHttpURLConnection(bean.downloadurl, new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(String ss) {
                    try {
                        ALog.d("lvgaili","errorMessage video:"+ss);
                        ALog.d("lvgaili","errorMessage video url :"+bean.downloadurl);
                        if ("url_error".equals(ss)) {
                            // Posting to the size view runs the update on the UI thread.
                            holder.item_size.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.item_size.getTag() != null) {
                                        if (holder.item_size.getTag().equals(bean.resolution)) {
                                            // A checked row that turns out unusable hands its
                                            // selection to the next bean in the list, unless it is
                                            // the last one; that row's control shows the change
                                            // only when it is bound again.
                                            if (bean.checked){
                                                bean.checked = false;
                                                holder.item_checked.setChecked(bean.checked);
                                                if (position<mDatas.size()-1){
                                                    DownCheckBean nextBean = mDatas.get(position+1);
                                                    nextBean.checked = true;
                                                }
                                            }
                                            // Storing 2 makes later binds take the error branch
                                            // instead of requesting again.
                                            mDatas.get(position).size = 2;
                                            holder.item_size.setText(R.string.res_error);
                                            holder.item_image.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpComplete(final long response) {
                    try {
                        holder.item_size.post(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.item_size.getTag()!=null) {
                                    if (holder.item_size.getTag().equals(bean.resolution)) {
                                        // A length below 1 is treated like a URL error.
                                        if (response<1){
                                            if (bean.checked){
                                                bean.checked = false;
                                                holder.item_checked.setChecked(bean.checked);
                                                if (position<mDatas.size()-1){
                                                    DownCheckBean nextBean = mDatas.get(position+1);
                                                    nextBean.checked = true;
                                                }
                                            }
                                            mDatas.get(position).size = 2;
                                            holder.item_size.setText(R.string.res_error);
                                            holder.item_image.setVisibility(View.GONE);
                                        }else {
                                            // The list entry and the captured bean are normally
                                            // the same object; they differ only if the list was
                                            // replaced after binding.
                                            mDatas.get(position).videosize = response;
                                            bean.videosize = response;
                                            if (!TextUtils.isEmpty(bean.downloadaudiourl)){
                                                // With separate audio the total waits for the audio
                                                // lookup; until then the size stays blank and the
                                                // loading image visible until the row is rebound.
                                                // Example: video 8,000,000 plus audio 1,500,000
                                                // bytes gives size 9,500,000.
                                                if (isHasLoadAudioSize||mAudioSize!=0){
                                                    bean.size = response+mAudioSize;
                                                    holder.item_size.setText(FormatUtils.getSimpleSizeText(bean.size));
                                                    mDatas.get(position).size = bean.size;
                                                    holder.item_image.setVisibility(View.GONE);
                                                }
                                            }else {
                                                bean.size = response;
                                                holder.item_size.setText(FormatUtils.getSimpleSizeText(bean.size));
                                                mDatas.get(position).size = bean.size;
                                                holder.item_image.setVisibility(View.GONE);
                                            }

                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpRedirect(String redirectUrl) {
                    // Saves the redirect target in the bean so later binds request it directly.
                    holder.item_size.setTag(redirectUrl);
                    bean.downloadurl = redirectUrl;
                }
            }).send();
        }else {
            // The total is recomputed from videosize and the current shared audio size on every
            // bind, so it picks up an audio size that arrived after the video callback.
            if (bean.videosize!=0){
                if (!TextUtils.isEmpty(bean.downloadaudiourl)){
                    bean.size = bean.videosize+mAudioSize;
                }else {
                    bean.size = bean.videosize;
                }
                holder.item_size.setText(FormatUtils.getSimpleSizeText(bean.size));
                holder.item_image.setVisibility(View.GONE);
            }else {
                // Only the stored total is known, and it is shown as it is.
                try {
                    holder.item_size.setText(FormatUtils.getSimpleSizeText(bean.size));
                    holder.item_image.setVisibility(View.GONE);
                }catch (Exception e){
                }
            }
        }
        if (!TextUtils.isEmpty(bean.format))holder.item_format.setText(bean.format.toUpperCase());
        holder.item_checked.setChecked(bean.checked);
        holder.item_content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows showing the error text cannot be selected; this depends on the size text
                // set during binding.
                if (!TextUtils.isEmpty(holder.item_size.getText())){
                    if (mContext.getResources().getString(R.string.res_error).equals(holder.item_size.getText())){
                        ToastUtil.show(mContext, R.string.res_nodownload);
                        return;
                    }
                }
                bean.checked = !bean.checked;
                holder.item_checked.setChecked(bean.checked);
                // Landscape rows show the checked state through background and text colors.
                if (mType ==1){
                    if (!bean.checked){
                        holder.item_content_ll.setBackgroundResource(R.drawable.bg_down_default);
                        holder.item_size.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                        holder.item_resolution.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
                        holder.item_format.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                    }else {
                        holder.item_content_ll.setBackgroundResource(R.drawable.bg_down_select);
                        holder.item_size.setTextColor(mContext.getResources().getColor(R.color.password_color));
                        holder.item_resolution.setTextColor(mContext.getResources().getColor(R.color.password_color));
                        holder.item_format.setTextColor(mContext.getResources().getColor(R.color.password_color));
                    }
                }
                // The listener gets the new state after the bean has already been updated.
                if (mCheckListener!=null) mCheckListener.itemChecked(bean, holder.item_checked.isChecked(), position);
            }
        });
        // Reapplied on every bind because a recycled holder keeps the colors of the row it showed
        // before.
        if (mType ==1){
            if (bean.checked){
                holder.item_content_ll.setBackgroundResource(R.drawable.bg_down_select);
                holder.item_size.setTextColor(mContext.getResources().getColor(R.color.password_color));
                holder.item_resolution.setTextColor(mContext.getResources().getColor(R.color.password_color));
                holder.item_format.setTextColor(mContext.getResources().getColor(R.color.password_color));
            }else {
                holder.item_content_ll.setBackgroundResource(R.drawable.bg_down_default);
                holder.item_size.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                holder.item_resolution.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
                holder.item_format.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (mDatas==null) return 0;
        return mDatas.size();
    }

    /**
     * Caches the row views at creation and loads the size-loading image into each holder with
     * Glide; binds hide it once a size or the error is shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView item_resolution;
        private CheckBox item_checked;
        TextView item_format,item_size;
        private RelativeLayout item_content_ll;
        private ImageView item_image;
        public ViewHolder(View checkItem) {
            super(checkItem);
            item_resolution = (TextView) checkItem.findViewById(R.id.item_resolution);
            item_checked = (CheckBox) checkItem.findViewById(R.id.item_checked);
            item_size = (TextView) checkItem.findViewById(R.id.item_size);
            item_format = checkItem.findViewById(R.id.item_format);
            item_resolution = checkItem.findViewById(R.id.item_resolution);
            item_content_ll = checkItem.findViewById(R.id.item_layout);
            item_image = checkItem.findViewById(R.id.item_image);
            // Caching the decoded image on disk lets later holders reuse it.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(mContext)
                    .load(R.drawable.down_item_size)
                    .apply(options).into(item_image);
        }
    }
    
    /**
     * Called after each tap that toggles a row, with the bean, its new checked state and the
     * adapter position; taps on error rows do not call it.
     */
    public interface CheckItemListener {
        void itemChecked(DownCheckBean checkBean, boolean ischecked, int position);
    }
}
