/*
 * Callbacks an analysis uses to report a captcha block, a prepared result (fresh, or from cache
 * when isCache is true) or an error, plus PreparePlayParameter, the bundle that carries the
 * result.
 */
package com.download.ytb.details;

import com.common.unit.VideoResolution;
import com.download.ytb.ytbdataunit.VideoDetails;
import com.download.ytb.ytbdataunit.YtbOutData;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.syravel.down.webdata.bean.WebDownInfo;

import java.util.List;

public interface PlayAnalysisHelper {
    public void dealReCaptcha(final Exception e);
    public void preparePlay(final PreparePlayParameter preparePlayParameter, final boolean isCache);
    public void onPlayerError(ExoPlaybackException error, int action, String msg);
    class PreparePlayParameter{
        public String url;//码率url
        public VideoDetails hVideoDetails;//下载界面数据
        public List<VideoResolution> hVideoResolutionList;
        public List<String> hAudioResolutionList;
        public List<VideoResolution> curSubtitlesDataList;
        public YtbOutData hYtbOutData;//下载界面数据
        public WebDownInfo hWebDownInfo;//下载界面数据
        /**
         * Set by AnalysisThread.parse to the thread that built this result.
         */
        public AnalysisThread hAnalysisThread;
    }
}
