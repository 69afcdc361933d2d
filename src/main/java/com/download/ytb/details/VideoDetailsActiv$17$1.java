package com.download.ytb.details;

 /**
  * Restores the activity player after the cut view closes. The composer is rebuilt if effects were
  * on, otherwise the texture view is re-added, and then playback resumes.
  */
 class VideoDetailsActiv$17$1 implements Runnable {
    final  VideoDetailsActiv$17 parent;
    final  boolean isEffectEnable;
     VideoDetailsActiv$17$1(VideoDetailsActiv$17 parent, boolean isEffectEnable){
         this.parent=parent;
         this.isEffectEnable=isEffectEnable;
     }
     @Override
     public void run() {
         if(isEffectEnable){
             parent.activity.mPlayerView.initVideoComposer(false);
         }else{
             parent.activity.mPlayerView.addTextureView();
         }
         parent.activity.mPlayerView.getControllerView().play();
     }
}
