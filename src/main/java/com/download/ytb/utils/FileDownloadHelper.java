/*
 * Downloads one URL to one file path through the FileDownloader library and passes its callbacks
 * on to a simpler FileDownloadListener. download checks its inputs, sets up the engine and builds
 * a task. The task downloads over any network and downloads again even if the file already exists.
 * It then starts the task and keeps it in mCurTask, with the path in mFilePath. Progress is turned
 * into a whole percent before it reaches the listener. On error, the engine's data for the task is
 * cleared first.
 */
package com.download.ytb.utils;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

public class FileDownloadHelper {
    private boolean isCancel = false;
    private String  mFilePath;
    private BaseDownloadTask mCurTask;
    /**
     * Divisor used for the percent when the server reports no total size.
     */
    private long defaultTotalBytes = 48269847L;

    public FileDownloadHelper() {

    }

    public void download(Context context, String fileUrl, String filePath, FileDownloadListener listener) {
        // Bad input is reported as error(null), so listeners must accept a null throwable.
        if(null == context || TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(filePath)) {
            if(listener != null) {
                listener.error(null);
            }
            return;
        }
        mFilePath = filePath;
        FileDownloader.setup(context.getApplicationContext()); // the engine needs the context before getImpl()
        mCurTask = FileDownloader.getImpl().create(fileUrl)
                .setPath(filePath)
                .setWifiRequired(false)
                .setForceReDownload(true)
                .setListener(new FileDownloadLargeFileListener() {
                    // The large-file listener passes byte counts as long, so sizes beyond the int
                    // range don't overflow.
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        if (null != listener) {
                            listener.pending(soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        int process;
                        // A totalBytes of -1 means the length is unknown.
                        if (totalBytes != -1) {
                            // Multiplying before dividing keeps precision; for example, 500 of
                            // 2000 bytes gives 50000 / 2000 = 25.
                            process = (int) (soFarBytes * 100 / totalBytes);
                        } else {
                            // When the total is only estimated, the real size can exceed it, so
                            // the result is capped at 100.
                            process = (int) Math.min(100L, soFarBytes * 100 / defaultTotalBytes);
                        }
                        if (null != listener) {
                            listener.progress(soFarBytes, totalBytes, process);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        if (null != listener) {
                            listener.paused(soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        if (null != listener) {
                            listener.completed();
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Drops the engine's stored state for this task id and path, so a later
                        // attempt starts fresh.
                        FileDownloader.getImpl().clear(task.getId(), filePath);
                        if (null != listener) {
                            listener.error(e);
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        if (null != listener) {
                            listener.warn();
                        }
                    }
                });
        // Starts asynchronously; results arrive only through the listener methods above.
        mCurTask.start();
    }

    public interface FileDownloadListener {

        void pending(long soFarBytes, long totalBytes);

        /**
         * process is a whole percent, normally between 0 and 100.
         */
        void progress(long soFarBytes, long totalBytes, int process);

        void paused(long soFarBytes, long totalBytes);

        void completed();

        void error(Throwable throwable);

        void warn();
    }
}
