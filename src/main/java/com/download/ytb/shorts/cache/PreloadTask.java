/*
 * Warms the video cache for one URL by reading it through the HttpProxyCacheServer proxy on an
 * executor thread, so the server stores the leading bytes. Callers set mRawUrl and mCacheServer,
 * then call executeOn. cancel stops the read loop, and run resets both flags at the end so the
 * same instance can be submitted again.
 */
package com.download.ytb.shorts.cache;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

public class PreloadTask implements Runnable {

    public String mRawUrl;
    public int mPosition;
    /**
     * Set by executeOn before submitting, so a second call is ignored until run finishes.
     */
    private volatile boolean mIsExecuted;
    private volatile boolean mIsCanceled;
    public HttpProxyCacheServer mCacheServer;

    public PreloadTask() {

    }

    @Override
    public void run() {
        if (!mIsCanceled) {
            start();
        }

        mIsExecuted = false;
        mIsCanceled = false;
    }

    private void start() {
        HttpURLConnection connection = null;
        try {
            String proxyUrl = mCacheServer.getProxyUrl(mRawUrl);
            URL url = new URL(proxyUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = new BufferedInputStream(connection.getInputStream());

            int len = -1;
            int read;
            byte[] buf = new byte[8192];
            while ((read = in.read(buf)) != -1) {
                len += read;
                // Stops after about 1 MiB has been counted, or once cancel is seen.
                if (mIsCanceled || len >= 1024 * 1024) {
                    break;
                }
            }

            // len stays -1 only when the first read hits end of stream.
            if (len == -1) {
                //没有读到数据，删除缓存
                File cacheFile = mCacheServer.getCacheFile(mRawUrl);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void executeOn(ExecutorService executor) {
        if (mIsExecuted) {
            return;
        }
        mIsExecuted = true;
        executor.submit(this);
    }

    public void cancel() {
        if (mIsExecuted) {
            mIsCanceled = true;
        }
    }
}
