/*
 * Shows a horizontal row of four share actions, Save, WhatsApp, Instagram and More, for one video
 * or picture file, and handles taps on them. init must come first: it stores the activity,
 * fragment and media type, rebuilds the item list and creates the adapter and click handler.
 * setVisible later shows the row and supplies the file path and any already-saved path. The click
 * handler maps the tapped position to the order in which createData added the items, throttles
 * taps, and refuses to act while no path is set.
 */
package com.download.ytb.home.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.ClickHelper;
import com.common.unit.FileUtil;
import com.common.unit.RecyclerViewNoBugLinearLayoutManager;
import com.download.ytb.home.adapter.VideoPhotoShareAdapter;
import com.download.ytb.home.bean.ResourceBean;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.share.overseashare.OverSeaShareBean;
import com.download.ytb.share.overseashare.OverSeaShareEnum;
import com.download.ytb.share.overseashare.OverSeaShareListener;
import com.download.ytb.share.overseashare.OverSeaShareTypeEnum;
import com.download.ytb.share.overseashare.OverSeaShareUtil;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareViewHelper {
    private Activity context ;
    private RecyclerView recyclerView ;
    private VideoPhotoShareAdapter adapter ;
    /**
     * Order matters: item positions 0 to 3 here are the positions the click handler switches on.
     */
    private ArrayList<ResourceBean> dataList = new ArrayList<>() ;
    /**
     * File shared by every action; init only overwrites it with a non-empty value.
     */
    private String path ;
    /**
     * Non-empty once the video has been saved, so later Save taps show the toast without copying
     * again.
     */
    private String savedPath ;
    /**
     * Only used for the More action, where it is copied into the DownloadItemData.
     */
    private boolean isHoriShow = true ;
    private OverSeaShareUtil overSeaShareUtil ;
    private TypeEnum typeEnum ;
    private Fragment fragment ;


    public void init(Activity activity, Fragment fragment,View view, String path, boolean isHoriShow, TypeEnum typeEnum, OnClickCallbackInf onClickCallbackInf){
        this.context = activity ;
        this.fragment = fragment ;
        this.isHoriShow = isHoriShow ;
        this.typeEnum = typeEnum ;
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
        }
        overSeaShareUtil = new OverSeaShareUtil() ;
        // Cleared first so that a repeated init does not append a second set of four items.
        dataList.clear();
        createData() ;
        initAdapter(view, onClickCallbackInf);
    }

    public void setVisible(String path, String savePath){
        // If initAdapter returned early on a null view, this is a no-op and path and savedPath are
        // not stored either.
        if(recyclerView == null){
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);

        this.path = path ;
        this.savedPath = savePath ;
    }

    private void initAdapter(View view, OnClickCallbackInf callbackInf) {

        // With no view, recyclerView and adapter stay null, and later setVisible calls do nothing.
        if(view == null){
            return;
        }
        recyclerView = view.findViewById(R.id.rv) ;
        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(context) ;
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoPhotoShareAdapter(context) ;
        adapter.setDataList(fragment,dataList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListerInf(new VideoPhotoShareAdapter.OnItemClickListerInf() {
            @Override
            public void onItemClickListener(int position, View view) {
                // A tap rejected by ClickHelper.clickable(2000L) is dropped before any other
                // check.
                if (!ClickHelper.getInstance().clickable(2000L)) {
                    return;
                }
                // Without a path, video shows a wait toast, while a picture returns silently.
                if(TextUtils.isEmpty(path)){
                    if (TypeEnum.VIDEO == typeEnum){
                        ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_wait_video)) ;
                    }
                    return;
                }
                if (position == 0) {
                    if (TypeEnum.VIDEO == typeEnum) {
                        if (!TextUtils.isEmpty(savedPath)) {
                            ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.saved_in_camera));
                        } else {
                            // On an empty result the fail toast is shown and savedPath stays
                            // empty, so the next Save tap tries the copy again.
                            savedPath = FileUtil.saveVideoToSystemVideoDir(context, path);
                            if (!TextUtils.isEmpty(savedPath)) {
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.saved_in_camera));
                            } else {
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.saved_fail));
                            }
                        }
                    } else if (TypeEnum.PIC == typeEnum) {
                        // No copy is made for pictures here; only the toast is shown.
                        ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.saved_in_photos));
                    }
                    // The callback is only invoked for position 0 and receives that position.
                    if(callbackInf != null){
                        callbackInf.onClick(position);
                    }
                } else if (position == 1) {
                    OverSeaShareBean bean = new OverSeaShareBean();
                    if (TypeEnum.VIDEO == typeEnum) {
                        // WhatsApp gets a single imagePath for pictures, whereas Instagram below
                        // gets a one-element list.
                        bean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_VIDEO;
                        bean.videoPath = path;
                    } else if (TypeEnum.PIC == typeEnum) {
                        bean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_IMAGE;
                        bean.imagePath = path;
                    }
                    overSeaShareUtil.shareToWhatsApp(fragment, bean, new OverSeaShareListener() {
                        @Override
                        public void onSuccess(OverSeaShareTypeEnum shareTypeEnum, Object... values) {
                            Log.d("mtest", "share suc");
                        }

                        @Override
                        public void onFail(OverSeaShareTypeEnum shareTypeEnum, int code, Object... values) {
                            // Codes 18, 32 and 33 map to fixed messages, and 16 shows the first
                            // extra value as text. Any other code is only logged.
                            if (code == 18) {
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_uninstall_app));
                            } else if (code == 32){
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.file_path_error));
                            } else if (code == 33){
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.file_not_exist2));
                            } else if (code == 16){
                                ToastUtil.show(context, values[0].toString());
                            }
                            Log.d("mtest", "share fail");
                        }
                    });
                } else if (position == 2) {
                    OverSeaShareBean bean = new OverSeaShareBean();
                    if (TypeEnum.VIDEO == typeEnum) {
                        bean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_VIDEO;
                        bean.videoPath = path;
                    } else if (TypeEnum.PIC == typeEnum) {
                        bean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_IMAGE;
                        // The single path is wrapped in a list because Instagram is given
                        // imagePathList rather than imagePath.
                        List<String> pathList = new ArrayList<>();
                        pathList.add(path);
                        bean.imagePathList = pathList;
                    }
                    overSeaShareUtil.shareToInstagram(fragment, bean, new OverSeaShareListener() {
                        @Override
                        public void onSuccess(OverSeaShareTypeEnum shareTypeEnum, Object... values) {
                            Log.d("mtest", "share suc");
                        }

                        @Override
                        public void onFail(OverSeaShareTypeEnum shareTypeEnum, int code, Object... values) {
                            if (code == 18) {
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_uninstall_app));
                            } else if (code == 32){
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.file_path_error));
                            } else if (code == 33){
                                ToastUtil.show(context, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.file_not_exist2));
                            } else if (code == 16){
                                ToastUtil.show(context, values[0].toString());
                            }
                            Log.d("mtest", "share fail");
                        }
                    });
                } else if (position == 3) {
                    // More passes the path as the item URL together with the orientation flag to
                    // the generic share flow.
                    DownloadItemData downloadItemData = new DownloadItemData() ;
                    downloadItemData.setUrl(path);
                    downloadItemData.setHoriShow(isHoriShow);
                    ShareUtils.getInstance().shareFile(context, fragment, downloadItemData);
                }
            }
        });
    }


    private void createData() {
        ResourceBean bean = new ResourceBean();
        bean.resId = R.drawable.ic_icon_get_app2 ;
        bean.title = "Save" ;
        // Only Save sets both colours and More sets a background colour; WhatsApp and Instagram
        // leave both unset.
        bean.srcColor = "#ffffff" ;
        bean.bgColor = "#ff9800" ;
        dataList.add(bean) ;

        ResourceBean bean3 = new ResourceBean();
        bean3.resId = R.drawable.ic_regular_web_icon_whatsapp ;
        bean3.title = "WhatsApp" ;
        dataList.add(bean3) ;

        ResourceBean bean1 = new ResourceBean();
        bean1.resId = R.drawable.ic_regular_web_icon_instagram ;
        bean1.title = "Instagram" ;
        dataList.add(bean1) ;

        ResourceBean bean2 = new ResourceBean();
        bean2.resId = com.syrenor.spn.R.drawable.ic_icon_more_horiz ;
        bean2.title = "More" ;
        bean2.bgColor = "#ffffff" ;
        dataList.add(bean2) ;
    }



    public interface  OnClickCallbackInf{
        void onClick(int type) ;
    }


    /**
     * Each constant carries a numeric id and a label; the helper itself compares constants only by
     * identity.
     */
    public enum TypeEnum{

        PIC(1, "图片"),
        VIDEO(2, "视频");

        private int id ;
        private String name ;

        TypeEnum(int id, String name) {
            this.id = id ;
            this.name = name ;
        }
    }
}
