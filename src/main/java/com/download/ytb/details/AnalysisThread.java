package com.download.ytb.details;

import com.common.unit.ALog;
import com.common.unit.AbandonHandler;

import java.lang.ref.WeakReference;

/**
 * Thread that holds its helper and handler only through weak references, so a running thread does
 * not keep them reachable; clear() drops both early.
 */
public class AnalysisThread extends Thread{
    public boolean toPlay = true;
    private final WeakReference<AbandonHandler> hMHandler_Weak;
    private final WeakReference<PlayAnalysisHelper> hVideoDetailsActiv_Weak;
    private String hVideoPlayPage;
    private PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter;

    public AnalysisThread(ThreadGroup group, Runnable target, String name, long stackSize, PlayAnalysisHelper hVideoDetailsActiv,
                          AbandonHandler hMHandler,String hVideoPlayPage) {
        super(group, target, name, stackSize);
        // Process.setThreadPriority(int) acts on the calling thread, so this raises the thread
        // that builds this object; setPriority below is what applies to this thread.
        android.os.Process.setThreadPriority(-8);
        setPriority(MAX_PRIORITY);
        hMHandler_Weak = new WeakReference<>(hMHandler);
        hVideoDetailsActiv_Weak = new WeakReference<>(hVideoDetailsActiv);
        this.hVideoPlayPage = hVideoPlayPage;
        ALog.i("200713p-AnalysisThread-init-hVideoDetailsActiv->"+hVideoDetailsActiv+"-hMHandler->"+hMHandler);
    }
    public AnalysisThread(PlayAnalysisHelper hVideoDetailsActiv,
                          AbandonHandler hMHandler,String hVideoPlayPage) {
        // Null group and target, default stack size (0); the millisecond timestamp keeps names of
        // threads created at different times apart.
        this(null, null, "AnalysisThread-"+System
                .currentTimeMillis(), 0,hVideoDetailsActiv,hMHandler,hVideoPlayPage);
    }

    /**
     * 清空资源
     */
    public void clear(){
        ALog.i("200713p-AnalysisThread-clear");
        if(hMHandler_Weak!=null)hMHandler_Weak.clear();
        if(hVideoDetailsActiv_Weak!=null)hVideoDetailsActiv_Weak.clear();
    }

    public PlayAnalysisHelper.PreparePlayParameter getPreparePlayParameter() {
        return mPreparePlayParameter;
    }

    @Override
    public void run() {
        super.run();
    }
}
