// Stand-in for OkDownload's DownloadListener4WithSpeed, relocated to com.ok.d: the callbacks of one task, with its speed.
package com.ok.d.c.listener;

import com.ok.d.DownloadTask;
import com.ok.d.SpeedCalculator;
import com.ok.d.c.breakpoint.BlockInfo;
import com.ok.d.c.breakpoint.BreakpointInfo;
import com.ok.d.c.cause.EndCause;
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend;

import java.util.List;
import java.util.Map;

/**
 * OkDownload's class is a DownloadListener that can be passed to DownloadTask.enqueue. This stub
 * implements no listener interface.
 */
public abstract class DownloadListener4WithSpeed {

    public abstract void taskStart(DownloadTask task);

    public abstract void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    public abstract void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    public abstract void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                                   Listener4SpeedAssistExtend.Listener4SpeedModel model);

    public abstract void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed);

    public abstract void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed);

    public abstract void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed);

    public abstract void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed);
}
