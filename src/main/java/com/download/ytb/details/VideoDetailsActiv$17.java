package com.download.ytb.details;

import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.syrenor.spn.permission.PermissionUtils;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.thread.LibTaskController;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.SimpleExoPlayer;

import us.zaltemex.common.app.BaseApp;

/**
 * Permission callback that opens the cut fragment at the current play position with the captured
 * frame.
 */
class VideoDetailsActiv$17 implements PermissionUtils.PermissionResult {
    final  VideoDetailsActiv activity;
    final  String path;
    final  Bitmap bitmap;
    VideoDetailsActiv$17(VideoDetailsActiv activity, String path, Bitmap bitmap){
        this.activity=activity;
        this.path=path;
        this.bitmap=bitmap;
    }

    @Override
    public void onGranted() {

        activity.rlScreenShot.setVisibility(View.VISIBLE);
        activity.rlScreenShot.removeAllViews();
        activity.mPlayerView.getControllerView().hide(true);
        long  curPlayPos=  activity.mPlayerView.getPlayer().getCurrentPosition();
        long  playDur=  activity.mPlayerView.getPlayer().getDuration();
        // Videos shorter than 5000 ms cannot be cut.
        if(playDur<5000){
            ToastUtil.show(BaseApp.getContext(),"video length too short");
            return;
        }
        int videoSourceW=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().width;
        int videoSourceH=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().height;
        // For 90 or 270 degrees the size is swapped to the displayed orientation, so 1920x1080
        // becomes 1080x1920.
        int rotationDegrees=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().rotationDegrees%360;
        if(rotationDegrees==90||rotationDegrees==270){
            int temp=videoSourceW;
            videoSourceW=videoSourceH;
            videoSourceH=temp;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tempVideoPath=activity.LocalVideoPlayMark?activity.localVideoPath:activity.videoPath;
        String tempAudioPath=activity.LocalVideoPlayMark?activity.localAudioPath:activity.audioPath;
        // Read before releaseComposer below, so the dismiss callback can restore the same render
        // mode.
        final  boolean isEffectEnable    =   activity.mPlayerView.isEffectEnable();
        activity.videoCutFragment = VideoCutFragment.newInstance(path,tempVideoPath,tempAudioPath,curPlayPos,playDur,videoSourceW,videoSourceH);
        // Assigned after newInstance and before show, so the fragment finds the bitmap when its
        // view is created.
        VideoCutFragment.bitmap=bitmap;
        // Lambdas here: javac would name an anonymous class in this class VideoDetailsActiv$17$1, the
        // name of the class in its own file.
        activity.videoCutFragment.show(fragmentManager, "cut",  R.id.rlScreenShot,   activity.rlScreenShot, () -> {
            {
                if(activity.mPlayerView!=null&&activity.mPlayerView.getControllerView()!=null){
                    if(activity.mPlayerView!=null){
                        LibTaskController.post(() -> {
                            {
                                 if(isEffectEnable){
                                     activity.mPlayerView.initVideoComposer(false);
                                 }else{
                                     activity.mPlayerView.addTextureView();
                                 }
                                 activity.mPlayerView.getControllerView().play();
                            }
                        });
                    }
                    // Drops the activity's reference once the cut view has closed.
                    activity.videoCutFragment=null;
                }
            }
        });
        // The activity's own rendering stops while the cut view is open. The dismiss callback
        // rebuilds it.
        if(activity.mPlayerView!=null){
            activity.mPlayerView.stopRender();
            activity.mPlayerView.releaseComposer();
        }
    }
    @Override
    public void onDenied() {
    }
}
