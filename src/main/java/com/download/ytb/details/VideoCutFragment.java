/*
 * Runs a video-trimming screen that is added into a caller-supplied container and removed again on
 * back, share-close or an explicit dismiss(). After the root layout is measured, it sizes the
 * thumbnail strip and the two player views for the current orientation and hands them, with the
 * clip paths and positions from its arguments, to VideoCutHelper. That helper drives playback,
 * thumbnails and composition. When the static bitmap holds an image, it is compressed off the main
 * thread and animated shrinking from full screen into the player area. Lifecycle callbacks pause,
 * resume and release the helper, and the app's external "video" folder is cleared both at creation
 * and at destruction.
 */
package com.download.ytb.details;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.BitmapUtils;
import com.common.unit.FileUtil;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.ScreenUtils;
import com.common.unit.util.ToastUtil;
import com.download.ytb.helper.VideoCutHelper;
import com.download.ytb.home.helper.ShareViewHelper;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.VideoCutView;
import com.download.ytbgp.R;

import java.io.File;

public class VideoCutFragment  extends Fragment
                      {
    /**
     * Thumbnail count for the strip; init resets it to 15 in landscape and 7 in portrait, and
     * picWidth is the strip width divided by it.
     */
    private  int  TotalPicNum=15;
    private  int index=0;
    /**
     * Width of rlRoot as measured after layout; shotWhiteAnim re-reads it if it is still zero or
     * less.
     */
    private  int screenW;
    private  int screenH;
    /**
     * Size of one thumbnail cell, passed to the helper together with TotalPicNum.
     */
    private  int picWidth;
    private  int picHeight;
    /**
     * Displayed player size in pixels, derived in init from the bitmap's aspect ratio; stays 0
     * until init runs.
     */
    private  int videoW;
    private  int videoH;
    private  Context context;
    private  ImageView ivBack;
    private  ImageView ivCompose;
    private  LinearLayout llBgPics;
    private  ImageView iv;
    private  View vShot;
    private  Runnable dismissRunnable;
    private  VideoCutHelper videoCutHelper;
    private  RelativeLayout rlCutView;
    private  FragmentManager fragmentManager;
    private  View containerView;
    private  RelativeLayout rlRoot;
    private  VideoCutView videoCutView;
    private  PlayerView player_view;//原始
    private  PlayerView playerViewCompose;//合成动画
    private  FrameLayout flPlayerViewOuter;
    /**
     * Snapshot shared through a static field; it is not assigned here except to be cleared. Its
     * aspect ratio sizes the player, and it is drawn into iv at start. onDestroy recycles it and
     * nulls the field, so it must be set again before another instance is shown.
     */
    public static Bitmap bitmap;
    private  ProgressBar progressBar;
    private TextView tvDur;
    private RecyclerView recyclerView;
    private  ImageView ivPlay;
    private  ShareViewHelper shareViewHelper;
    private  String path;
    private  String videoPath;
    private  String audioPath;
    /**
     * Start position and length handed to the helper; both are -1 when the argument is missing.
     */
    private  long curPlayPos;
    private  long playDur;
    private  int  videoSourceW;
    private  int  videoSourceH;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        context=null;
    }
    /**
     * Playback and rendering are paused while the fragment is not visible; onResume restarts both.
     * The helper exists by then because onCreate builds it.
     */
    @Override
    public void onStop() {
        super.onStop();
         if(videoCutHelper!=null){
             videoCutHelper.pause();
             videoCutHelper.stopRender();
         }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(videoCutHelper!=null){
            videoCutHelper.resume();
            videoCutHelper.resumRender();
        }
    }
    /**
     * Recycles and clears the shared snapshot, gives player_view back the controller that init
     * switched off, releases the helper's player and removes the temporary video folder.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bitmap!=null){
            bitmap.recycle();
            bitmap=null;
        }
        if(player_view!=null){
            player_view.setUseController(true);
        }
        if(videoCutHelper!=null){videoCutHelper.releaseVideo();}
        deleteVideoDir();
    }
    /**
     * All inputs go into the arguments bundle so they survive fragment recreation; onCreate reads
     * them back with the same keys.
     */
    public static VideoCutFragment newInstance(String path,String videoPath,String audioPath,
                                               long curPlayPos,long playDur,int videoSourceW,int  videoSourceH) {
        Bundle args = new Bundle();
        args.putString("path",path);
        args.putString("videoPath",videoPath);
        args.putString("audioPath",audioPath);
        args.putLong("curPlayPos",curPlayPos);
        args.putLong("playDur",playDur);
        args.putInt("videoSourceW",videoSourceW);
        args.putInt("videoSourceH",videoSourceH);
        VideoCutFragment videoCutFragment = new VideoCutFragment();
        videoCutFragment.setArguments(args);
        return videoCutFragment;
    }
    /**
     * Does nothing unless both manager and container are non-null. An already-added fragment is
     * just shown again; otherwise it is added to the given layout id. commitAllowingStateLoss lets
     * the call succeed even after the host has saved its state.
     */
    public void show(FragmentManager manager, String tag, int fragmentLayoutId, View container, Runnable dismissRunnable) {
        if(container==null) {
            return;
        }
        if (manager == null) {
            return;
        }
        this.dismissRunnable = dismissRunnable;
        this.containerView=container;
        container.setVisibility(View.VISIBLE);
        fragmentManager = manager;
        FragmentTransaction transaction = manager.beginTransaction();
        if (this.isAdded()) {
            transaction.show(this);
        } else {
            transaction.add(fragmentLayoutId, this, tag);
        }
        transaction.commitAllowingStateLoss();
    }
    /**
     * Returns at once if show never stored a manager. The commit is asynchronous, so the container
     * is hidden and the callback run before the removal actually takes effect.
     */
    public void dismiss() {
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
        if(containerView!=null){containerView.setVisibility(View.GONE);}
        if (dismissRunnable != null) {dismissRunnable.run();}
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Missing arguments fall back to empty strings or -1. The helper is created here so that the
     * later lifecycle callbacks can use it. Leftover files from an earlier session are deleted
     * before any new work starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            path =getArguments().getString("path","");
            videoPath =getArguments().getString("videoPath","");
            audioPath =getArguments().getString("audioPath","");
            curPlayPos =getArguments().getLong("curPlayPos",-1);
            playDur =getArguments().getLong("playDur",-1);
            videoSourceW =getArguments().getInt("videoSourceW",-1);
            videoSourceH =getArguments().getInt("videoSourceH",-1);
            MLogUtil.d("mtest","curPlayPos： " +curPlayPos +"  playDur: "+playDur);
        }
        videoCutHelper =new VideoCutHelper();
        deleteVideoDir();
    }
                          @Override
                          public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                   Bundle savedInstanceState) {
                              // iv is looked up with an id from a different R class than the other
                              // views.
                              View view = inflater.inflate(R.layout.fragment_videocut, container, false);
                              ivBack = view.findViewById(R.id.ivBack);
                              ivCompose = view.findViewById(R.id.ivCompose);
                              llBgPics = view.findViewById(R.id.llBgPics);
                              iv = view.findViewById(com.syrenor.spn.R.id.iv);
                              vShot = view.findViewById(R.id.vShot);
                              rlRoot = view.findViewById(R.id.rlRoot);
                              rlRoot.setBackgroundColor(Color.parseColor("#000000"));
                              videoCutView = view.findViewById(R.id.videoCutView);
                              player_view = view.findViewById(R.id.player_view);
                              playerViewCompose = view.findViewById(R.id.playerViewCompose);
                              tvDur = view.findViewById(R.id.tvDur);
                              recyclerView = view.findViewById(R.id.rv);
                              rlCutView = view.findViewById(R.id.rlCutView);
                              progressBar = view.findViewById(R.id.progressBar);
                              ivPlay = view.findViewById(R.id.ivPlay);
                              return view;
                          }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so that rlRoot has its real size when init reads it; init depends on rlRoot's
        // width and, in portrait, its height.
        view.post(()->{
            screenW = rlRoot.getWidth();
            int height = rlRoot.getHeight();
            MLogUtil.d("mtest","screenW: " +screenW + "  height: " +height);
            init();
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 dismiss();
            }
        });
        ivCompose.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                                   // Composition is refused while the helper is still
                                                   // fetching thumbnails, and the button is hidden
                                                   // afterwards so a second tap cannot start another
                                                   // run.
                                                   if(videoCutHelper==null){
                                                       return;
                                                   }
                                                   if(videoCutHelper.getIsRequestingPics()){
                                                       ToastUtil.showToastCenter(context,ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.video_compose_wait));
                                                       return;
                                                   }
                                                   ivCompose.setVisibility(View.GONE);
                                                   videoCutHelper.compose(new VideoCutHelper.ComposeOverInf() {
                                                       @Override
                                                       public void composeOver(String path) {
                                                           // Copies the composed file into the system video
                                                           // folder and hands both the composed path and the
                                                           // copy's path to the share panel.
                                                           String videoDirPath = FileUtil.saveVideoToSystemVideoDir(context, path);
                                                           shareViewHelper.setVisible(path,videoDirPath);
                                                       }
                                                   });
                                                   // The slide-in starts right away and does not wait
                                                   // for composeOver.
                                                   startAnima();
                                          }
                                      }
        );
        // This runnable is queued after the one that calls init, so videoW and videoH are already
        // set when compress uses them as target size.
        view.post(()->{
        if(bitmap!=null){
                       LibTaskController.run(new Runnable() {
                           @Override
                           public void run() {
                               final Bitmap compressBp = BitmapUtils.compress(bitmap, videoW, videoH, true);
                               LibTaskController.post(new Runnable() {
                                   @Override
                                   public void run() {
                                         // If compression yields null, the uncompressed snapshot
                                         // is shown instead, so the shrink animation always has an
                                         // image.
                                         if(compressBp==null){
                                             iv.setImageBitmap(bitmap);
                                         }else{
                                             iv.setImageBitmap(compressBp);
                                         }
                                         shotWhiteAnim();
                                   }
                               });
                           }
                       });
        }
        });
        shareViewHelper =new ShareViewHelper();
        // Share panel click handler: choice 0 closes the whole screen.
        shareViewHelper.init(getActivity(), this, view, "",true,ShareViewHelper.TypeEnum.VIDEO,new ShareViewHelper.OnClickCallbackInf() {
                        @Override
                        public void onClick( int which) {
                              if(which==0){dismiss();}
                        }
                    }
                );
    }
    /**
     * Landscape example: with a measured width of 1920, tw is 1920 and picWidth = round(1920/15) =
     * 128. videoH is the shorter screen side minus 176dp, and videoW follows the bitmap's ratio.
     * Portrait example: the shorter device side is 1080, so picWidth = round(1080/7) = 154 and
     * videoW = 1080. A 1080x1920 bitmap first gives videoH 1920. If rlRoot is 2000 high and 176dp
     * is 462px, the limit is 1538, so videoH becomes 1538 and videoW = 1538*1080/1920 = 865.
     */
    private void init(){
        Configuration configuration = getActivity().getResources().getConfiguration();
        //  横屏
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MLogUtil.d("mtest", " ORIENTATION_LANDSCAPE");
            TotalPicNum=15;
            int screenW = ScreenUtils.getScreenWidth(YtbApplication.getContext());
            int screenH = ScreenUtils.getScreenHeight(YtbApplication.getContext());
            this.screenH=screenW>screenH?screenH:screenW;
            int tw = this.screenW>this.screenH?this.screenW:this.screenH;
            picWidth=Math.round(tw*1.0f/TotalPicNum);
            picHeight=ScreenUtils.dipConvertPx(YtbApplication.getContext(),48);
            videoH=this.screenH-ScreenUtils.dipConvertPx(YtbApplication.getContext(),176);
            if(bitmap!=null) {
                int W = bitmap.getWidth();
                int H = bitmap.getHeight();
                videoW = (int) (videoH* W * 1.0f / H);
            }
        } else {
            //  竖屏
            MLogUtil.d("mtest"," ORIENTATION_VERTICAL");
            TotalPicNum=7;
            int screenW = ScreenUtils.getScreenWidth(YtbApplication.getContext());
            int screenH = ScreenUtils.getScreenHeight(YtbApplication.getContext());
            this.screenH=rlRoot.getHeight();
            int tw = screenW>screenH?screenH:screenW;
            picWidth=Math.round(tw*1.0f/TotalPicNum);
            picHeight=ScreenUtils.dipConvertPx(YtbApplication.getContext(),48);
            int tempVideoH=this.screenH-ScreenUtils.dipConvertPx(YtbApplication.getContext(),176);
            videoW=tw;
            if(bitmap!=null) {
                int W = bitmap.getWidth();
                int H = bitmap.getHeight();
                videoH = (int) (videoW* H * 1.0f / W);
                if(videoH>tempVideoH){
                    videoH=tempVideoH;
                    videoW = (int) (videoH* W * 1.0f / H);
                }
            }
        }
        // Widths are set on the layout params before the helper receives the views. Built-in
        // controllers are turned off so that only the helper controls playback.
        progressBar.getLayoutParams().width=videoW;
        progressBar.setMax(100);
        player_view.getLayoutParams().width=videoW;
        playerViewCompose.getLayoutParams().width=videoW;
        player_view.setUseController(false);
        playerViewCompose.setUseController(false);
        videoCutHelper.setPlayerData(player_view, playerViewCompose, flPlayerViewOuter,videoPath,audioPath,curPlayPos,playDur,videoW,videoH,videoSourceW,videoSourceH);
        videoCutHelper.init(YtbApplication.getContext(),videoCutView,llBgPics,iv,tvDur,progressBar,ivPlay,picWidth,picHeight,TotalPicNum);
    }
    /**
     * Over 300ms the margins of iv grow from zero to 56dp top, 120dp bottom and half of (screenW -
     * videoW) on each side. The image shrinks from filling rlRoot to a centred box. With screenW
     * 1080 and videoW 865, each side margin ends at 107.
     */
    private  void shotWhiteAnim(){
        if(screenW<=0){
            screenW=rlRoot.getWidth();
        }
        float sw=screenW;
        float dLeftMargin=sw-videoW;
        int heightRatio=56;
        int heightBottom=120;
        int heightTop=ScreenUtils.dipConvertPx(YtbApplication.getContext(),heightRatio);
        int heightMargin=ScreenUtils.dipConvertPx(YtbApplication.getContext(),heightBottom);
        float margin=dLeftMargin/2f;
        iv.setVisibility(View.VISIBLE);
        ValueAnimator animator=ValueAnimator.ofFloat(0,1f);
        animator.setDuration(300);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            float value=(float)valueAnimator.getAnimatedValue();
            RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)iv.getLayoutParams();
            lp.topMargin=(int)(value*heightTop);
            lp.bottomMargin=(int)(value*heightMargin);
            lp.leftMargin=lp.rightMargin=(int)(value*margin);
            iv.requestLayout();
            // Once the animation reaches its end, the black background becomes partly transparent
            // (cc alpha) so the layers behind show through.
            if(value>=1f){rlRoot.setBackgroundColor(Color.parseColor("#cc000000"));}
        });
        animator.start();
    }
    /**
     * INVISIBLE keeps the cut view's layout space, so surrounding views do not shift. The recycler
     * slides up from one own height below its place over 360ms with an overshoot. fillAfter holds
     * it at its final spot.
     */
    private void startAnima(){
        rlCutView.setVisibility(View.INVISIBLE);
        recyclerView.clearAnimation();
        recyclerView.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f,
                TranslateAnimation.RELATIVE_TO_SELF,0f);
        translateAnimation.setDuration(360);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new OvershootInterpolator());
        recyclerView.startAnimation(translateAnimation);

    }
    /**
     * Deletes the app's external "video" directory as a whole; both creation and destruction call
     * this, so intermediate files never outlive the screen.
     */
    private void deleteVideoDir(){
        File extDir = getContext().getExternalFilesDir("video");
        if(extDir.exists()){
            MLogUtil.d("mtest"," video dir delete");
            FileUtil.delete(extDir.getPath());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MLogUtil.d("mtest"," onActivityResult  requestCode: "+requestCode);
    }



                      }
