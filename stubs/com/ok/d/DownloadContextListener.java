// Stand-in for OkDownload's DownloadContextListener, relocated to com.ok.d: hears each task of a DownloadContext end,
// then the end of the whole queue.
package com.ok.d;

import com.ok.d.c.cause.EndCause;

public interface DownloadContextListener {

    void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception realCause, int remainCount);

    void queueEnd(DownloadContext context);
}
