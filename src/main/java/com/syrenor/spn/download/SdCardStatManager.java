/*
 * Loads SD card statistics once on a background task run by Busy, then caches the result in a
 * lazily created singleton. Callers that ask before the result arrives are queued, and all of them
 * are notified together. Later callers get the cached list at once. Each uncached request cancels
 * any running task and starts a new one. onDestory cancels the task, clears the queue and drops
 * the singleton.
 */
package com.syrenor.spn.download;

import com.syrenor.base.BLog;
import com.sysatro.busy.Busy;
import com.sysatro.busy.BusyAsync;

import java.util.ArrayList;
import java.util.HashSet;

public class SdCardStatManager {
    private static SdCardStatManager sInstace;
    private SDCardStatTask mTask;
    private HashSet<SdCardStatListener> mPendingListener;

    /**
     * Holds the cached result, where null means nothing has loaded yet; a failed load stores null
     * again, so the next request retries.
     */
    public ArrayList<SDCardUtils.SDCardStat> sdCardStatList = null;


    public static SdCardStatManager getInstance(){
        if(sInstace==null){
            synchronized (SdCardStatManager.class) {
                if(sInstace==null){
                    sInstace=new SdCardStatManager();
                }
            }
        }

        return sInstace;
    }


    public SdCardStatManager() {
        mPendingListener = new HashSet<>();
    }

    private static class SDCardStatTask extends BusyAsync<Void, Void, ArrayList<SDCardUtils.SDCardStat>> {

        SdCardStatListener listener;

        SDCardStatTask(SdCardStatListener listener) {
            super(new Void[0]);
            this.listener = listener;
        }

        @Override
        protected ArrayList<SDCardUtils.SDCardStat> doInBackground(Void... voids) {
            ArrayList<SDCardUtils.SDCardStat> result = null;
            try {
                result = SDCardUtils.getSDCardStats();
            } catch (Exception e) {
                // Any error is logged and null is returned, and listeners then receive that null.
                BLog.d("GetSDMemoryTask", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<SDCardUtils.SDCardStat> stats) {
            if (listener != null) {
                listener.onSuccess(stats);
            }
        }
    }

    public interface SdCardStatListener {
        void onSuccess(ArrayList<SDCardUtils.SDCardStat> stats);
    }

    private void notifyOnSuccess(ArrayList<SDCardUtils.SDCardStat> stats) {
        sdCardStatList = stats;
        // Because listeners are kept in a HashSet, one instance added twice is called once, and
        // the queue is cleared after everyone has been notified.
        for (SdCardStatListener listener : mPendingListener) {
            listener.onSuccess(sdCardStatList);
        }
        mPendingListener.clear();
    }

    public  void asynGetSDdCardStat(SdCardStatListener listener) {
        if (sdCardStatList != null) {
            listener.onSuccess(sdCardStatList);
        } else {
            mPendingListener.add(listener);

            // An earlier task still running is cancelled so that only the newest one reports; the
            // listeners it would have served stay queued for the new task.
            if (mTask != null && !mTask.isCancelled()) {
                mTask.cancel(true);
            }
            mTask = new SDCardStatTask(new SdCardStatListener() {
                @Override
                public void onSuccess(ArrayList<SDCardUtils.SDCardStat> stats) {
                    notifyOnSuccess(stats);
                }
            });
            Busy.INSTANCE.execute(mTask);
        }
    }

    public void onDestory(){
        if(mTask!=null){
            mTask.cancel(true);
        }

        if(mPendingListener!=null && mPendingListener.size()>0){
            mPendingListener.clear();
        }

        // The next getInstance call builds a fresh manager with an empty cache.
        sInstace=null;

    }
}
