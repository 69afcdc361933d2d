package com.download.ytb.shorts.cache;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preloads the start of the coming shorts through the caching proxy, one task a video, kept per
 * feed (random or latest). While the list scrolls the tasks behind the scroll direction are
 * cancelled; when it settles those ahead run again.
 */
public class PreloadManager {

    private static PreloadManager sInstance;

    private final HttpProxyCacheServer mCacheServer;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, PreloadTask> mRandomTasks = new LinkedHashMap<>();
    private final Map<String, PreloadTask> mLatestTasks = new LinkedHashMap<>();

    public static synchronized PreloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private PreloadManager(Context context) {
        mCacheServer = new HttpProxyCacheServer(context);
    }

    private Map<String, PreloadTask> tasks(boolean random) {
        return random ? mRandomTasks : mLatestTasks;
    }

    public synchronized void addPreloadTask(String rawUrl, int position, boolean random) {
        if (mCacheServer.isCached(rawUrl) || tasks(random).containsKey(rawUrl)) {
            return;
        }
        PreloadTask task = new PreloadTask();
        task.mRawUrl = rawUrl;
        task.mPosition = position;
        task.mCacheServer = mCacheServer;
        tasks(random).put(rawUrl, task);
        task.executeOn(mExecutor);
    }

    /**
     * Cancels the tasks at or behind position in the scroll direction (isReverseScroll: the list
     * moves back).
     */
    public synchronized void pausePreload(int position, boolean isReverseScroll, boolean random) {
        for (PreloadTask task : tasks(random).values()) {
            if (isReverseScroll ? task.mPosition >= position : task.mPosition <= position) {
                task.cancel();
            }
        }
    }

    /**
     * Runs again the tasks ahead of position in the scroll direction.
     */
    public synchronized void resumePreload(int position, boolean isReverseScroll, boolean random) {
        for (PreloadTask task : tasks(random).values()) {
            if (isReverseScroll ? task.mPosition < position : task.mPosition > position) {
                task.executeOn(mExecutor);
            }
        }
    }

    /**
     * The address to play rawUrl from (the proxy: a file:// URI once the video is cached, else
     * its local address, which caches while it plays). Its preload task is dropped.
     */
    public synchronized String getPlayUrl(String rawUrl, boolean random) {
        PreloadTask task = tasks(random).remove(rawUrl);
        if (task != null) {
            task.cancel();
        }
        return mCacheServer.getProxyUrl(rawUrl);
    }

    public synchronized void removeAllPreloadTask() {
        List<Map<String, PreloadTask>> all = new ArrayList<>();
        all.add(mRandomTasks);
        all.add(mLatestTasks);
        for (Map<String, PreloadTask> map : all) {
            for (PreloadTask task : map.values()) {
                task.cancel();
            }
            map.clear();
        }
    }
}
