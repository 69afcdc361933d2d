/*
 * Builds and posts the download notifications: an ongoing progress notification while a task is
 * running or pending, and a separate short-lived, high-priority notification once it succeeds. The
 * constructor creates one builder that is ongoing, silent and grouped. Every running task reuses
 * and refills that builder. The finish path makes a fresh builder on the "TASK_FINISH" channel.
 * Ids come from the task id: id + 1 for progress and id + 1000 for completion. Progress posts and
 * cancels go through RealSystemFacade.
 */
package com.syrenor.spn.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrenor.base.BLog;
import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.R;
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.syrenor.spn.utils.file.FileManager;

import us.zaltemex.common.app.BaseApp;

public class DownloadNotification {

    Context mContext;

    String statusText;

    /**
     * Holds the first post time for each progress notification id, so setWhen keeps the same
     * timestamp across refreshes instead of moving to each update time; this class never removes
     * entries.
     */
    private SparseArray<Long> mFirstShown = new SparseArray<Long>();

    private RealSystemFacade mSystemFacade;

    /**
     * One builder is shared by all running tasks, and each post overwrites its title, text,
     * progress, icons and intent, so anything set for one task must be set again on every post.
     */
    private NotificationCompat.Builder downloadbuilder;



    NotificationIconHelper mNotificationIconHelper;

    DownloadNotification(Context ctx, RealSystemFacade systemFacade) {
        mContext = ctx;
        mSystemFacade = systemFacade;
        mNotificationIconHelper = new NotificationIconHelper(ctx);

        // Android 8 and up require a channel id, here "DOWNLOAD"; older versions use the
        // constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8以上
            downloadbuilder = new NotificationCompat.Builder(mContext,"DOWNLOAD");
        }else {
            downloadbuilder = new NotificationCompat.Builder(mContext);
        }

        // A vibration pattern of a single zero, plus the null sound below, keeps the frequent
        // progress refreshes quiet.
        downloadbuilder.setVibrate(new long[] { 0 });
        downloadbuilder.setOngoing(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);

        downloadbuilder.setSmallIcon(mNotificationIconHelper.getDownloadNotificationIcon());


        downloadbuilder.setSound(null);
        downloadbuilder.setDefaults(8);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grouping is applied only on Android 7 and up, and each progress notification joins
            // group "group" as a member, not as the summary.
            downloadbuilder.setGroupSummary(false).setGroup("group");
        }

        // Used as the whole text for m3u8 tasks and as the prefix built by getStatusText.
        statusText = mContext.getResources().getString(R.string.download_running);


    }


    /**
     * 任务下载完成
     * @param task
     */
    public void createAndPostFinishNotification(DownloadItemData task) {
        if (task == null) {
            return;
        }

        // Locking on the task object serialises this status check with updateNotification and any
        // other code that synchronises on the same task.
        synchronized (task) {
            if (task.getStatus() == DownloadItemData.Status.Succeeded.INSTANCE) {
                createAndPostFinishDownloadNotification(task);
            }
    	}

    }




    public void  updateNotification(DownloadItemData task) {
        if (task == null) {
            return;
        }

        synchronized (task) {
            DownloadItemData.Status status = task.getStatus();
            // Any status other than Running or Pending cancels the progress notification; those
            // two statuses repost it with fresh numbers.
            if(status != DownloadItemData.Status.Running.INSTANCE && status != DownloadItemData.Status.Pending.INSTANCE) {
                hideNotification(task);
            }else {
                postRunningDownloadNotification(task);
            }

        }

    }

    /**
     * 隐藏通知
     */
    public void hideNotification(DownloadItemData task) {

        long id = task.getId();

        // Uses the same id + 1 offset as postRunningDownloadNotification, so only the progress
        // notification is cancelled and the finish notification at id + 1000 stays; a task id of
        // -1 or lower gives a non-positive id and returns early.
        long notificationId = id + 1;

        if (notificationId <= 0) {

            return;
        }
        if(mSystemFacade != null)
            mSystemFacade.cancelNotification(notificationId);
    }


    /**
     * Synchronised on this instance because it changes the shared builder and mFirstShown.
     */
    private synchronized void  postRunningDownloadNotification(DownloadItemData task) {
        try {
            long id = task.getId();

            // For example, task id 41 gives notification id 42.
            int notifyId = (int) (id + 1);


            long firstShown = System.currentTimeMillis();
            // The first post for an id records the current time, and later posts read that stored
            // time back.
            if (null == mFirstShown.get(notifyId)) {
                mFirstShown.put(notifyId, firstShown);
            } else {
                firstShown = mFirstShown.get(notifyId);
            }



            long mCompleteBytes = task.getCurrentBytes();
            long mTotleBytes = task.getTotalBytes();

            Intent intent = new Intent();
            intent.setClassName(mContext, "com.download.ytb.myfile.MyFileActivity");

            String speed = task.getSpeed();


            String mTitle = task.getTitle();
            // An untitled task posts nothing, though its first-shown time has already been stored.
            if(TextUtils.isEmpty(mTitle)) return;

            String text = "";
            // m3u8 tasks show only the status text, without byte counts or speed.
            if(task.isM3u8()){
                text = statusText;
            }else{
                text = getStatusText(mCompleteBytes, mTotleBytes ,speed);
            }


            String extension = FileManager.getExtensionName(mTitle);


            int iconRsId = DownloadUtil.INSTANCE.getFileIcon(extension);


            // Nothing is posted until the total size is positive; the title check repeats the
            // early return above.
            if(mTotleBytes > 0 && !TextUtils.isEmpty(mTitle)) {
                downloadbuilder.setWhen(firstShown);
                downloadbuilder.setContentText(text);


                // Long titles are cut to their first 80 characters plus "...", so a 100-character
                // title becomes 83 characters.
                if(mTitle.length() > 80){
                    downloadbuilder.setContentTitle(mTitle.substring(0,80) + "...");
                }else{
                    downloadbuilder.setContentTitle(mTitle);
                }


                downloadbuilder.setLargeIcon(DownloadUtil.INSTANCE.getBitmap(mContext,iconRsId));

                downloadbuilder.setSmallIcon(mNotificationIconHelper.getDownloadNotificationIcon());
                // The bar runs from 0 to 1000, so getDownloadProgress is read on that scale; for
                // example, 500 shows a half-full bar.
                downloadbuilder.setProgress(1000, task.getDownloadProgress(), false);
                downloadbuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, 0));


                Notification builtNotification = downloadbuilder.build();
                mSystemFacade.postNotification(notifyId, builtNotification);
            }


        } catch (Exception e) {
            // Any exception is logged and not rethrown, so a failed post never propagates to the
            // caller.
            BLog.e("derry",e.getMessage());
        }
    }




    private void createAndPostFinishDownloadNotification(DownloadItemData task) {

        try {
            long id = task.getId();

            // The offset of 1000 keeps the finish notification apart from the progress id, so task
            // 41 posts as 1041 while 42 is being cancelled.
            int notifyId = (int) (id + 1000);


            Intent intent = new Intent();
            intent.setClassName(mContext, "com.download.ytb.myfile.MyFileActivity");

            // Request code 0 with FLAG_UPDATE_CURRENT makes every finish notification share one
            // PendingIntent, and each call updates it.
            PendingIntent pi = PendingIntent.getActivity(BaseApp.getApp(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "任务完成提醒";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Creating a channel whose id already exists is allowed, and Android keeps the
                // existing channel's importance if the user changed it.
                NotificationChannel channel = new NotificationChannel("TASK_FINISH", name, importance);
                NotificationManager notificationManager = mContext.getSystemService(
                        NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,"TASK_FINISH");

            String mTitle = task.getTitle();

            if(TextUtils.isEmpty(mTitle)) return;

            String extension = FileManager.getExtensionName(mTitle);


            int iconRsId = DownloadUtil.INSTANCE.getFileIcon(extension);




            if(!TextUtils.isEmpty(mTitle)) {
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle("下载成功");

                builder.setContentText(task.getTitle());
                builder.setLargeIcon(DownloadUtil.INSTANCE.getBitmap(mContext,iconRsId));
                builder.setSmallIcon(mNotificationIconHelper.getDownloadNotificationIcon());

                // Unlike progress posts, completion plays the user's default notification sound at
                // high priority.
                builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                builder.setContentIntent(pi);

                // The notification removes itself after 5000 ms, a setting that only takes effect
                // on Android 8 and up.
                builder.setTimeoutAfter(5000);



                manager.notify(notifyId , builder.build());
            }

        } catch (Exception e) {
            BLog.e("derry",e.getMessage());
        }

    }


    private String getStatusText(long mCompleteBytes,long mTotleBytes,String speed) {


        // Produces "<status>  <done>/<total>     <speed>": two spaces before the sizes and five
        // before the speed, with sizes formatted by FormatUtils.
        StringBuffer msg = new StringBuffer(statusText);

        msg.append("  " + FormatUtils.getSimpleSizeText(mCompleteBytes)).append("/").append(FormatUtils.getSimpleSizeText(mTotleBytes)).append("     ").append(speed);


        return msg.toString();
    }



    private static class NotificationIconHelper {



        public NotificationIconHelper(Context ctx) {

        }

        /**
         * Returns the same drawable on every call, whatever context was passed to the constructor.
         */
        public int  getDownloadNotificationIcon() {

            return R.drawable.ic_download_notification;

        }

    }

}
