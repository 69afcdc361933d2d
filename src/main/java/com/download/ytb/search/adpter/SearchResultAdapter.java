/*
 * Shows search results as rows with a thumbnail, title, uploader, view count and duration; each
 * row can open the video details page or start a download. The owning SearchResultFragment passes
 * the rows, and itself, through setDataList, and that fragment reference is later used to host the
 * download dialog. A download tap first checks storage permission. It then either reuses download
 * info already attached to the row or opens a dialog that fetches the info by video id. When a
 * download starts, the row is flagged as downing and the optional AnimListener is told; the
 * adapter then redraws so the row's Lottie icon animates.
 */
package com.download.ytb.search.adpter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.spn.downwebvideo.WebDownLoadDialog;
import com.syrenor.spn.permission.PermissionUtils;
import com.common.unit.ALog;
import com.common.unit.ClickHelper;
import com.common.unit.Tools;
import com.download.ytb.details.ListDownDialogFragment;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.musicplayer.MusicCtrlHelper;
import com.download.ytb.search.SearchResultFragment;
import com.download.ytb.search.bean.SearchInfoBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ImageUtils;
import com.download.ytbgp.R;
import com.syravel.down.webdata.bean.WebDownInfo;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never null after setDataList, which replaces a null argument with a new empty list; a
     * non-null argument is used by reference.
     */
    private List<SearchInfoBean> dataList = new ArrayList<SearchInfoBean>();
    /**
     * Used to open the details page and the download dialog; the row click casts it to Activity,
     * so it must be one.
     */
    private Context context;
    /**
     * Maps each bound position to the holder most recently bound there.
     */
    private SparseArray<RecyclerView.ViewHolder> sparseArrayConvertView;
    boolean addDataList_first = true;

    public SearchResultAdapter(Context con) {
        this.context = con;
        sparseArrayConvertView = new SparseArray<>();
    }

    /**
     * The fragment must be set before any download tap that lacks ready download info, because
     * that path shows a dialog through fragment.getActivity().
     */
    public void setDataList(SearchResultFragment fragment,List<SearchInfoBean> paramList) {
        if (paramList == null) {
            dataList = new ArrayList<SearchInfoBean>();
        } else {
            this.dataList = paramList;
        }
        this.fragment=fragment;
        notifyDataSetChanged();
        ALog.i("200901t-SearchResultAdapter-setDataList->");
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made to it appear after the next
     * notify.
     */
    public List<SearchInfoBean> get_dataList() {
        return dataList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View adapterView = LayoutInflater.from(YtbApplication.getContext()).inflate(R.layout.item_search_result, parent, false);
        RecyclerView.ViewHolder viewHolder = new NormalViewHolder(adapterView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Skips binding for any position at or past the end of the list.
        if (dataList.size() > 0 && dataList.size() > i) {
            sparseArrayConvertView.put(i, holder);

            SearchInfoBean data = dataList.get(i);
            if (data == null) {
                return;
            }
            // Open the video details page
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Music playback is reset before the details page is opened.
                    MusicCtrlHelper.INSTANCE.resetMusic();
                    VideoDetailsActiv.startMe((Activity) context, null, data,
                            data.id, "", data.thumbnailUrl, "search");
                }
            });

            // Reapplied from the row's downing flag on every bind, so a recycled holder cancels an
            // animation left over from another row.
            setHeadDownAnima(((NormalViewHolder) holder).down,data.downing);

            ImageUtils.displayImg(context, data.thumbnailUrl, ((NormalViewHolder) holder).preImage);

            ((NormalViewHolder) holder).title.setText(data.title);
            ((NormalViewHolder) holder).updatename.setText(data.uploaderName);
            ((NormalViewHolder) holder).watch_num.setText(WebDownInfo.getViewCount_str(data.viewCount));
            ((NormalViewHolder) holder).during.setText(WebDownInfo.getTimeDuration(data.dur));


            // The stored flag defaults to true when no value is saved; when it is false, this
            // block is skipped and no download listener is attached.
            if(MMKVUtils.getBoolean("mmkv_key_need_show_download_button",true)) {
                ((NormalViewHolder) holder).down.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtils.getInstance().checkExternalStoragePermission(v.getContext(),
                            new PermissionUtils.PermissionResult() {
                                    @Override
                                    public void onGranted() {
                                        if(!ClickHelper.getInstance().clickable()){
                                            return;
                                        }

                                        // The pre-analysis (run when the list stops scrolling)
                                        // has analysed this row's video: its download info.
                                        if (data.mDownInfo == null && data.mPreparePlayParameter != null) {
                                            data.mDownInfo = data.mPreparePlayParameter.hWebDownInfo;
                                        }
                                        // Without download info, the dialog receives only the
                                        // video id, under the key "videoId", and fetches the rest
                                        // itself.
                                        if (data.mDownInfo == null) {
                                            ListDownDialogFragment dialog = new ListDownDialogFragment("foryou");
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("videoId", data.id);
                                            dialog.setArguments(bundle);
                                            dialog.setOnDestroyListener(() -> {});
                                            dialog.setOnStartDownLoadListener(new WebDownLoadDialog.OnStartDownLoadListener() {
                                                @Override
                                                public void start(String url) {
                                                    // The index i is the bind-time position captured by
                                                    // the listener. The row at i is flagged downing and
                                                    // its url stored; the whole list then redraws, and
                                                    // that redraw starts its animation through
                                                    // setHeadDownAnima.
                                                    dataList.get(i).downing=true;
                                                    dataList.get(i).downurl = url;
                                                    if(homeAnimListener!=null){
                                                        homeAnimListener.onshow();
                                                    }
                                                    notifyDataSetChanged();
                                                }
                                            });
                                            dialog.setmOnGetDataSucListener(new ListDownDialogFragment.OnGetDataSucListener() {
                                            });
                                            // Requires the stored fragment to be attached to an
                                            // activity at tap time.
                                            dialog.show(fragment.getActivity().getSupportFragmentManager(), "MainActivity");


                                        } else {
                                            // When download info is at hand, the dialog opens
                                            // directly from it, and its start callback updates the
                                            // row the same way as the other branch.
                                            ListDownDialogFragment.showWebDownLoadDialog(context, data.id, data.mDownInfo, "foryou", new WebDownLoadDialog.OnStartDownLoadListener() {
                                                @Override
                                                public void start(String url) {
                                                    dataList.get(i).downing=true;
                                                    dataList.get(i).downurl = url;
                                                    if(homeAnimListener!=null){
                                                        homeAnimListener.onshow();
                                                    }
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onDenied() {

                                    }
                                },"download files");
                    }
                });

            }
        }
    }

    /**
     * Plays the download Lottie file when the flag is true and cancels any running animation
     * otherwise; every true call reloads the animation file.
     */
    private void setHeadDownAnima(LottieAnimationView anima, boolean anima_mark){
        ALog.d("VideoDetailsActiv-setHeadDownAnima-anima_mark->"+anima_mark);
        if(anima_mark){
            anima.setAnimation("download_iconMG.json");
            anima.playAnimation();
        }else {
            anima.cancelAnimation();
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public List<SearchInfoBean> getData(){
        return dataList ==null?null: dataList;
    }




    /**
     * The title id comes from a different R class than the other views. The duration label gets a
     * rounded translucent black background: colour 0x8A000000 (alpha 0x8A out of 0xFF) with 2 dp
     * corners.
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        ImageView preImage;
        TextView title;
        TextView watch_num;
        TextView updatename;
        TextView during;
        LottieAnimationView down;

        public NormalViewHolder(View itemView) {
            super(itemView);
            this.preImage = (ImageView) itemView.findViewById(R.id.preImage);
            this.title = (TextView) itemView.findViewById(com.syrenor.spn.R.id.title);
            this.watch_num = (TextView) itemView.findViewById(R.id.watch_num);
            this.updatename = (TextView) itemView.findViewById(R.id.updatename);
            this.during = (TextView) itemView.findViewById(R.id.during);
            this.during.setBackground(Tools.getCornerDrawable(0x8A000000, Tools.dip2px(itemView.getContext(), 2)));
            Tools.getScreenSize(itemView.getContext());
            down = (LottieAnimationView) itemView.findViewById(R.id.down);
        }
    }


    /**
     * Optional; when it is null, starting a download only flags the row and refreshes the list.
     */
    private AnimListener homeAnimListener;
    public void setAnimListener(AnimListener listener){
        homeAnimListener = listener;
    }

    /**
     * onshow is called each time a download starts from a row, just before the list is redrawn.
     */
    public interface AnimListener{
        void onshow();
    }

    private SearchResultFragment fragment;

}
