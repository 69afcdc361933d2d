/*
 * Contract for a video composer: start and stop composing over a range, attach a render executor,
 * thumbnail target and thumbnail callback, set the work mode, and report video width and height.
 */
package com.google.android.exoplayer3.composite.encoder;

import com.google.android.exoplayer3.composite.WorkMode;
import com.google.android.exoplayer3.composite.render.executor.ThumbnailGetInf;
import com.google.android.exoplayer3.composite.render.executor.VideoRenderExecutor;

public interface ComposeVideoProcessor {
    void startCompose(long startCompose, long endCompose);

    void stopCompose();

    void setVideoRenderExecutor(VideoRenderExecutor executor);

    void setThumbTargetTimeStamp(int thumbTargetTimeStamp);

    void setThumbnailGetInf(ThumbnailGetInf mThumbnailGetInf);

    void setMode(WorkMode mode);

    int getVideoWidth();

    int getVideoHeight();
}
