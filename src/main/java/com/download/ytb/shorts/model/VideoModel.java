/*
 * Fetches the random or recent id feed over HTTP on a ThreadPool worker and hands the body to
 * ShortsVideoDataManager.initData on the main thread. It then reports the updated live list
 * through OnLoadDataCallback. refresh checks connectivity, signals loading, reports errors and
 * replaces the feed; loadMore appends and reports only success. readStream turns the response into
 * one string for the JSON parse.
 */
package com.download.ytb.shorts.model;

import android.os.Handler;
import android.os.Looper;

import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.NetWorkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.ThreadPool;

public class VideoModel {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * May be null; every call through it is guarded.
     */
    private OnLoadDataCallback mOnLoadDataCallback;

    public VideoModel(OnLoadDataCallback callback) {
        this.mOnLoadDataCallback = callback;
    }

    public void refresh(boolean isRandom) {
        // Without a network no request is made: the callback gets onShowError and no loading
        // state.
        if (!NetWorkUtil.checkEnable(YtbApplication.getApp())) {
            if (mOnLoadDataCallback != null) {
                mOnLoadDataCallback.onShowError();
            }
            return;
        }
        if (mOnLoadDataCallback != null) {
            mOnLoadDataCallback.onShowLoading();
        }
        ThreadPool.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + (isRandom ?
                        "tiktok.fail/api/random" : "tiktok.fail/api/recent");
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 8 seconds, raising an IOException that the
                // catch below handles.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    String json = readStream(inputStream);
                    // isMore false replaces the current list for this feed.
                    // the lists the grid shows change on the main thread, where the grid reads them
                    MAIN.post(() -> {
                        ShortsVideoDataManager.getInstance().initData(json, false, isRandom);
                        if (mOnLoadDataCallback != null) {
                            mOnLoadDataCallback.onRefresh(isRandom ?
                                    ShortsVideoDataManager.getInstance().getRandomDatas() :
                                    ShortsVideoDataManager.getInstance().getLatestDatas());
                        }
                    });
                } else {
                    // Any status other than HTTP_OK is reported as an error.
                    if (mOnLoadDataCallback != null) {
                        mOnLoadDataCallback.onShowError();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (mOnLoadDataCallback != null) {
                    mOnLoadDataCallback.onShowError();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Appends a page to the chosen feed. Unlike refresh, it checks no network state and gives no
     * loading or error callback, so on failure the caller hears nothing.
     */
    public void loadMore(boolean isRandom) {
        ThreadPool.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + (isRandom ?
                        "tiktok.fail/api/random" : "tiktok.fail/api/recent");
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    String json = readStream(inputStream);
                    // isMore true keeps the existing entries, and onLoadMore gets the whole grown
                    // list, not only the new page.
                    MAIN.post(() -> {
                        ShortsVideoDataManager.getInstance().initData(json, true, isRandom);
                        if (mOnLoadDataCallback != null) {
                            mOnLoadDataCallback.onLoadMore(isRandom ?
                                    ShortsVideoDataManager.getInstance().getRandomDatas() :
                                    ShortsVideoDataManager.getInstance().getLatestDatas());
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Joins lines with no separators, so line breaks are dropped, which a JSON array tolerates; it
     * uses the platform default charset. On a read error it returns what was read so far, which
     * initData may reject as invalid JSON and then skip.
     */
    private String readStream(InputStream in) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * onRefresh and onLoadMore run on the main thread and receive the manager's live list, not a
     * copy.
     */
    public interface OnLoadDataCallback {

        void onShowLoading();

        void onShowError();

        void onRefresh(List<VideoEntity> entities);

        void onLoadMore(List<VideoEntity> entities);

    }
}
