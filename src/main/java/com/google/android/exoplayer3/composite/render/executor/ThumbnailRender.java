/*
 * Fetches video thumbnails at requested timestamps on a dedicated looper thread. start launches
 * the thread and blocks until its handler exists. Queued targets are served one at a time: the
 * processor's target is set, and the paused, muted player is seeked on the main handler. The
 * processor reports each frame through onThumbnailGet, which forwards it to the render thread.
 * There the frame is optionally saved as a JPEG and handed to the callback, the request is
 * dequeued, and either the next request or a STOP that quits the looper is sent. mReadyFence pairs
 * start with the thread's setup and teardown.
 */
package com.google.android.exoplayer3.composite.render.executor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.composite.WorkMode;
import com.google.android.exoplayer3.composite.encoder.ComposeVideoProcessor;
import com.google.android.exoplayer3.composite.encoder.ThumbnailCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailRender implements ThumbnailGetInf, Runnable{

    private static final String TAG = "ThumbnailRender";

    private ComposeVideoProcessor mComposeVideoProcessor = null;
    /**
     * Set by the render thread once its looper is ready and cleared when the loop exits; volatile
     * so other threads see it, and copied to a local before use because it can become null.
     */
    private volatile ThumbnailRenderHander mHandler;

    private Player mPlayer = null;
    /**
     * Pending target positions, passed to seekTo in milliseconds; the head stays queued until its
     * thumbnail arrives, so it is the request in flight.
     */
    private LinkedBlockingQueue<Integer> mRequsetQueue = new LinkedBlockingQueue<>();

    /**
     * Debug switch: when true, each received bitmap is also written as a JPEG under the app's
     * external "video" files directory.
     */
    private boolean saveToLocal = false;

    private Object mReadyFence = new Object();
    private volatile boolean mReady = false;
    private volatile boolean mRunning = false;
    private ThumbnailCallback mCallback = null;

    private Handler mainHandler;
    private Context context;

    public ThumbnailRender(ComposeVideoProcessor processor, Player player, Handler handler, Context context){
        mPlayer = player;
        mComposeVideoProcessor = processor;
        mainHandler = handler;
        this.context = context;
        if(mComposeVideoProcessor != null){
            mComposeVideoProcessor.setThumbnailGetInf(this);
            mComposeVideoProcessor.setMode(WorkMode.THUMB);
            // The player is touched only when a processor is given, and it must be non-null in
            // that case.
            mPlayer.setPlayWhenReady(false);
            mPlayer.getAudioComponent().setVolume(0f);
        }
    }

    public void setThumbnailCallback(ThumbnailCallback callback){
        mCallback = callback;
    }

    public void requestThumnails(LinkedBlockingQueue<Integer> tasks){
        // Tasks are appended; a request is posted only if the thread is ready, otherwise they wait
        // for a later requestThumnail.
        mRequsetQueue.addAll(tasks);
        synchronized (mReadyFence){
            if(mReady){
                // A request posted while one is in flight re-targets and re-seeks the same head
                // entry.
                mHandler.sendMessage(mHandler.obtainMessage(ThumbnailRenderHander.REQUEST_THUMB));
            }
        }
    }

    public void requestThumnail(){
        synchronized (mReadyFence){
            if(mReady){
                mHandler.sendMessage(mHandler.obtainMessage(ThumbnailRenderHander.REQUEST_THUMB));
            }
        }
    }

    /**
     * Starts the render thread and waits until its {@link Looper} and handler are ready.
     */
    public void start(){
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "ThumbnailRender thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // Waits under the fence until run has created the handler, so mHandler is set when
            // start returns; interrupts are ignored and the wait goes on.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public void stop(){
        // Must follow start: mHandler is read without a null check.
        mHandler.sendMessage(mHandler.obtainMessage(ThumbnailRenderHander.STOP));
    }

    private void handleRequestThumb(){
        // With an empty queue nothing happens and the looper keeps running.
        if(mRequsetQueue.isEmpty()){
            return;
        }
        // Peeked, not removed; handleThumbGet polls it once the frame arrives.
        final int targetTs = mRequsetQueue.peek();
        if(mComposeVideoProcessor != null){
            mComposeVideoProcessor.setThumbTargetTimeStamp(targetTs);
        }

        Log.i(TAG, String.format("KUN-DEBUG handleRequestThumb t:%d", targetTs));

        if(mainHandler != null) {
            // The seek is posted to the main handler, and playWhenReady is cleared so the player
            // stays paused at the target.
            mainHandler.post(() -> {
                if (mPlayer != null) {
                    mPlayer.setPlayWhenReady(false);
                    mPlayer.seekTo(targetTs);
                }
            });
        }
    }

    private void handleThumbGet(Bitmap bitmap, long timeStamp){
        if(saveToLocal && bitmap != null){
            // 解析视频帧成功
            try {
                // Files are named by timestamp, and any earlier file for the same timestamp is
                // replaced.
                File file = new File(context.getExternalFilesDir("video") +  String.format("/frame_%d.jpg", timeStamp));
                if(file.exists()){
                    file.delete();
                }
                file.createNewFile();

                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (IOException e) {
                com.google.android.exoplayer3.util.Log.e(TAG, String.format("KUN-DEBUG save file failed.reason:%s", e.getMessage()));
                e.printStackTrace();
            }
        }

        if(mCallback != null){
            mCallback.onThumbnailGet(bitmap, timeStamp);
        }

        // The head is removed only after the callback runs. An empty queue then quits the thread;
        // otherwise the next target is requested.
        mRequsetQueue.poll();
        ThumbnailRenderHander handler = mHandler;
        if(handler == null) return;
        if(mRequsetQueue.isEmpty()){
            handler.sendMessage(handler.obtainMessage(ThumbnailRenderHander.STOP));
        }else {
            handler.sendMessage(handler.obtainMessage(ThumbnailRenderHander.REQUEST_THUMB));
        }
    }


    @Override
    public void run() {
        // Looper.prepare must come before creating the handler so the handler binds to this
        // thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new ThumbnailRenderHander(this);
            mReady = true;
            // Wakes start, which is waiting on the fence.
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "THUMB VideoRenderExecutor thread exiting");
        // After the looper quits, the flags and handler are reset so start can launch a new
        // thread.
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
    }

    @Override
    public void onThumbnailGet(Bitmap bitmap, int timeStamp) {
        Log.i(TAG, String.format("THUMB onThumbnailGet t:%d", timeStamp));
        ThumbnailRenderHander handler = mHandler;
        if(handler != null){
            // Passes the frame to the render thread with the timestamp in arg1; the frame is
            // dropped if the thread has gone.
            handler.sendMessage(handler.obtainMessage(ThumbnailRenderHander.THUMB_DATA_GET, timeStamp, 0, bitmap));
        }
    }

    public void release(){
        ThumbnailRenderHander handler = mHandler;
        if(handler != null){
            // Pending messages are dropped before STOP is posted, so STOP stays queued.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(handler.obtainMessage(ThumbnailRenderHander.STOP));
            // STOP is only posted, so mHandler is normally still set. The thread may clear
            // it concurrently.
            if(mHandler == null) return;
            mHandler = null;
        }
    }

    public boolean isRunning(){
        return mRunning;
    }

    private static class ThumbnailRenderHander extends Handler{
        private static final int REQUEST_THUMB = 0;
        private static final int THUMB_DATA_GET = 1;
        private static final int STOP = 2;

        /**
         * A weak reference, so queued messages do not keep the renderer alive; messages for a
         * collected renderer are dropped with a warning.
         */
        private WeakReference<ThumbnailRender> mWeakRender;
        public ThumbnailRenderHander(ThumbnailRender render){
            mWeakRender = new WeakReference<ThumbnailRender>(render);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            ThumbnailRender render = mWeakRender.get();
            if (render == null) {
                Log.w(TAG, "ThumbnailRenderHander.handleMessage: render is null.");
                return;
            }

            switch (what) {
                case REQUEST_THUMB: {
                    render.handleRequestThumb();
                    break;
                }
                case THUMB_DATA_GET:
                    render.handleThumbGet((Bitmap) msg.obj , msg.arg1);
                    break;
                case STOP:{
                    // Quitting ends Looper.loop in run, which then resets the state; messages
                    // still queued are discarded.
                    Looper.myLooper().quit();
                    break;
                }
                default:
                    // Unknown message codes fail loudly.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

    }

}
