package com.download.ytb.details;

 class VideoDetailsActiv$28 implements Runnable {
 final  VideoDetailsActiv activity;
 final String urlDown;
         VideoDetailsActiv$28(VideoDetailsActiv activity,String urlDown){
             this.activity=activity;
             this.urlDown=urlDown;
         }
         @Override
         public void run() {
             activity.deal_observeDownState(urlDown);
         }
     }
