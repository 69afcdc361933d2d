/*
 * Video screen that plays either an online video, whose streams come from an analysis of its watch
 * page, or a file on the device. handleIntent picks one of three paths: taking a player back from
 * the popup, playing a local file, or PlayVideo by id. PlayVideo uses an analysis already at hand
 * or starts an AnalysisThread, whose result arrives in preparePlay; preparePlay picks a quality
 * and preparePlayDo builds the ExoPlayer source. The SimpleExoPlayer belongs to one screen at a
 * time: onClickToFloatingW hands it to FloatingHelper and handleIntent takes it back from there.
 */
package com.download.ytb.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.ALog;
import com.common.unit.AbandonHandler;
import com.common.unit.Tools;
import com.common.unit.VideoResolution;
import com.common.unit.thread.LibTaskController;
import com.download.ytb.details.floating.FloatingHelper;
import com.download.ytb.details.preAnalysis.ContainPreparePlayParameter;
import com.download.ytb.details.preAnalysis.PreThreadPoolExecutor;
import com.download.ytb.start.BaseActivity;
import com.syrenor.spn.permission.PermissionUtils;
import com.syrenor.spn.ui.ToastUtil;
import com.download.ytb.utils.YtbUtils;
import com.download.ytb.ytbdataunit.VideoDetails;
import com.download.ytb.ytbdataunit.YtbOutData;
import com.download.ytbgp.R;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.google.android.exoplayer3.Format;
import com.google.android.exoplayer3.LittleLoadControl;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.source.MergingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.source.SingleSampleMediaSource;
import com.google.android.exoplayer3.source.hls.HlsMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.MimeTypes;
import com.google.android.exoplayer3.util.Util;
import com.syrenor.videoplayer.exo.FloatingWindowControl;
import com.syrenor.videoplayer.exo.PlayerHelper;
import com.syrenor.videoplayer.exo.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.SPUtil;

/**
 * Video details: plays a video by id (the watch page is analysed by AnalysisThread into streams,
 * resolutions and subtitles), or a local file; lists related videos, opens the popup player and
 * takes playback back from it.
 */
public class VideoDetailsActiv extends BaseActivity implements PlayAnalysisHelper, PlayerHelper {

    // Read by the nested classes below.
    ViewGroup rlScreenShot;
    /**
     * The player view; the static nested classes reach it through their activity reference.
     */
    PlayerView mPlayerView;
    /**
     * True while a file on the device plays; onPlayEnd, onClickDownload, onClickToFloatingW and
     * the cut branch on it.
     */
    boolean LocalVideoPlayMark = false;
    /**
     * videoPath and audioPath hold the sources last given to preparePlayDo (audio is empty, not
     * null, when there is none); the local pair holds a local play's files. The popup and the cut
     * choose a pair by LocalVideoPlayMark.
     */
    String localVideoPath = "";
    String videoPath = "";
    String localAudioPath = "";
    String audioPath = "";
    /**
     * Non-null while the cut view is open; cutClip does nothing while it is set, and the dismiss
     * callback clears it.
     */
    VideoCutFragment videoCutFragment;

    /**
     * Null after releasePlayer or after the player was handed to the popup; initExoPlayer builds a
     * new one only then.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Carries the analysis thread's results and the download observer's posts; onDestroy removes
     * its messages and sets it to abandon.
     */
    private final AbandonHandler uiHandler = new AbandonHandler();
    /**
     * The analysis now running; preparePlay drops uncached results from any other thread.
     */
    private AnalysisThread mAnalysisThread;
    private PreparePlayParameter mPreparePlayParameter;
    private YtbOutData mYtbOutData;
    private VideoDetails curVideoDetails;
    private String curVideoId = "";
    private String curCoverUrl = "";
    private String curTitle = "";
    /**
     * The first related video, offered on the end-of-play layout and passed on to the popup.
     */
    private String nextVideoId;
    private String nextCoverUrl;
    private String curSubtitleUrl;
    /**
     * Whether the end layout offers the next video; it comes back from the popup in the intent and
     * otherwise stays true.
     */
    private boolean autoPlay_mark = true;
    private boolean HopeLandscapeMark = false;
    /**
     * True right after a player was taken back from the popup, so the first preparePlayDo keeps
     * that player's source; PlayVideo sets it false.
     */
    private boolean preparePlayDo_first_deal = true;
    /**
     * The last loaded cover bitmap, passed to the popup and used as a fallback frame for the cut.
     */
    private Bitmap curCoverBitmap;
    private TextView tvTitle;
    private LinearLayout llRelated;
    private TextView tvDownload;
    /** The download started from this screen's quality dialog, until it has finished. */
    private String downUrl;

    /** A parameter already analysed for the video startMe opens (it can't travel in an intent). */
    static ContainPreparePlayParameter startData;

    /**
     * Extras read by the by-id branch of handleIntent.
     */
    public static void startMe(Activity activity, Bundle options, String videoId, String title, String coverUrl, String from) {
        Intent intent = new Intent(activity, VideoDetailsActiv.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("title", title);
        intent.putExtra("coverUrl", coverUrl);
        intent.putExtra("from", from);
        activity.startActivity(intent, options);
    }

    public static void startMe(Activity activity, Bundle options, ContainPreparePlayParameter data, String videoId,
                               String title, String coverUrl, String from) {
        // Static because the parameter can't go in the intent; the next PlayVideo reads and clears
        // it and uses it only when its self_video_id equals the id being played.
        startData = data;
        startMe(activity, options, videoId, title, coverUrl, from);
    }

    /** Plays a file on this device (video, and a separate audio track when it has one). */
    public static void playLocalVideo(Activity activity, String video, String audio, String title, String cover, boolean landscape) {
        Intent intent = new Intent(activity, VideoDetailsActiv.class);
        intent.putExtra("LocalVideoPlayMark", true);
        intent.putExtra("uri_video", video);
        intent.putExtra("uri_audio", audio);
        intent.putExtra("title", title);
        intent.putExtra("curCoverUrl", cover);
        intent.putExtra("HopeLandscapeMark", landscape);
        activity.startActivity(intent);
    }

    /** Plays a downloaded item (My files): its file and, when it has one, its separate audio track. */
    public static void playDownLocalVideo(Activity activity, DownloadItemData d, boolean landscape) {
        // The file path is the item's parent folder joined with its title.
        playLocalVideo(activity, d.getParentFolder() + File.separator + d.getTitle(), d.getAudioPath(), d.getTitle(), d.getCover(), landscape);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        rlScreenShot = findViewById(R.id.rlScreenShot);
        mPlayerView = findViewById(R.id.details_player_view);
        tvTitle = findViewById(R.id.details_title);
        llRelated = findViewById(R.id.details_related);
        // setNextStartPlay lets the end layout's next-video button call PlayVideo on this screen.
        mPlayerView.setPlayEndListener(this::onPlayEnd);
        mPlayerView.setOnPlayerError(this::onPlayerError);
        mPlayerView.setNextStartPlay(this::PlayVideo);
        mPlayerView.setOnBackClickListener(v -> finish());
        findViewById(R.id.details_popup).setOnClickListener(this::onClickToFloatingW);
        tvDownload = findViewById(R.id.details_download);
        tvDownload.setOnClickListener(this::onClickDownload);
        // Watches every download item; when the one started here (downUrl) reaches Succeeded,
        // downUrl is cleared first so it fires once, and the button reset is posted to uiHandler.
        DownloadFileFacade.Companion.instance().getDownloadItems().observe(this, items -> {
            for (DownloadItemData d : items) {
                if (d.getUrl() != null && d.getUrl().equals(downUrl) && d.getStatus() == DownloadItemData.Status.Succeeded.INSTANCE) {
                    downUrl = null;
                    uiHandler.post(new ObserveDownState(this, d.getUrl()));
                }
            }
        });
        // onCreate and onNewIntent share handleIntent, so a reused screen switches to the video of
        // the new intent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent so later getIntent calls see the new extras.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Set on every intent; only true requests sensor landscape, false leaves the orientation
        // as it was.
        HopeLandscapeMark = intent.getBooleanExtra("HopeLandscapeMark", false);
        if (HopeLandscapeMark) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        LocalVideoPlayMark = intent.getBooleanExtra("LocalVideoPlayMark", false);
        if (intent.getBooleanExtra("floatingMark", false)) {
            // Back from the popup player: take its player and analysis, go on where it was.
            if (intent.getLongExtra("time_mark", -1) != FloatingHelper.time_mark_back) return;
            // The popup left its player and analysis in FloatingHelper's static fields; each is
            // read and then cleared, so only one screen takes them. An intent whose time_mark does
            // not match has already returned above, leaving the current playback untouched.
            SimpleExoPlayer handed = FloatingHelper.mPlayer_back;
            FloatingHelper.mPlayer_back = null;
            PreparePlayParameter parameter = FloatingHelper.mPreparePlayParameter_back;
            FloatingHelper.mPreparePlayParameter_back = null;
            autoPlay_mark = intent.getBooleanExtra("autoPlay_mark", true);
            curVideoId = intent.getStringExtra("curVideoId");
            curCoverUrl = intent.getStringExtra("curCoverUrl");
            nextVideoId = intent.getStringExtra("nextVideoId");
            nextCoverUrl = intent.getStringExtra("nextCoverUrl");
            // This screen's own player is released before the handed one takes its place; if
            // handed is null, initExoPlayer builds a new one.
            releasePlayer();
            mPlayer = handed;
            // Makes the next preparePlayDo keep the handed player's source instead of preparing
            // and restarting it.
            preparePlayDo_first_deal = true;
            initExoPlayer();
            setPlayCover(curCoverUrl);
            if (LocalVideoPlayMark) {
                localVideoPath = intent.getStringExtra("uri_video");
                localAudioPath = intent.getStringExtra("uri_audio");
            }
            // The analysis is reused only for an online video; a local play has no details or
            // related list to show.
            if (parameter != null && !LocalVideoPlayMark) {
                mPreparePlayParameter = parameter;
                showDetails(parameter);
            }
            // seekToTime is the popup's position, applied only if the player has to be prepared
            // again.
            preparePlayDo(intent.getStringExtra("uri_video"), intent.getStringExtra("uri_audio"),
                    intent.getStringExtra("uri_subtitle"), intent.getLongExtra("seekToTime", -1));
        } else if (LocalVideoPlayMark) {
            localVideoPath = intent.getStringExtra("uri_video");
            localAudioPath = intent.getStringExtra("uri_audio");
            setPlayCover(intent.getStringExtra("curCoverUrl"));
            curTitle = intent.getStringExtra("title");
            tvTitle.setText(curTitle);
            initExoPlayer();
            mPlayerView.setExitFullScreenVisible(false);
            // -2 means no seek, since preparePlayDo seeks only for positive values.
            preparePlayDo(localVideoPath, localAudioPath, null, -2);
        } else {
            curTitle = intent.getStringExtra("title");
            tvTitle.setText(curTitle);
            PlayVideo(intent.getStringExtra("videoId"), intent.getStringExtra("coverUrl"));
        }
    }

    private void initExoPlayer() {
        if (mPlayer == null) {
            // LittleLoadControl sets the buffering policy; repeat is off so the end of a video
            // reaches onPlayEnd.
            mPlayer = new SimpleExoPlayer.Builder(this, new LittleLoadControl()).build();
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        // Resets the player view's download button for the new video.
        mPlayerView.setmDownBtnStateDefult();
        mPlayerView.setPlayer(mPlayer);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // Detached from the view before release, so the view never holds a released player.
            mPlayerView.setPlayer(null);
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** Plays a video by id: an analysis already at hand is used, else the watch page is analysed. */
    void PlayVideo(String videoId, String coverUrl) {
        ALog.i("200713p-VideoDetailsActiv-PlayVideo-videoId->" + videoId);
        // Null becomes empty, so the startData comparison and the cache key below work.
        curVideoId = videoId == null ? "" : videoId;
        LocalVideoPlayMark = false;
        // A video started by id is always prepared afresh, never kept.
        preparePlayDo_first_deal = false;
        initExoPlayer();
        setPlayCover(coverUrl);
        mPlayerView.setPlayErrorVisible(false);
        mPlayerView.showBufferingView();
        PreparePlayParameter ready = null;
        // startData is cleared whether or not it matched, so a later PlayVideo never picks up a
        // stale analysis.
        if (startData != null && curVideoId.equals(startData.self_video_id)) ready = startData.mPreparePlayParameter;
        startData = null;
        // Asks PreThreadPoolExecutor's cache for this id; preparePlay stores fresh analyses there
        // with the same call and a parameter.
        if (ready == null) ready = PreThreadPoolExecutor.put_get_Parameter(curVideoId, null);
        if (ready != null) {
            // isCache true skips the stale-thread check and keeps preparePlay from storing it
            // again.
            preparePlay(ready, true);
        } else {
            // No analysis at hand: the watch page is analysed on a new AnalysisThread, which
            // reports through uiHandler.
            asyncAnalysisVideoUrl(YtbUtils.getVideoPlayPage(curVideoId));
        }
    }

    private void asyncAnalysisVideoUrl(String page) {
        // A running analysis is cleared and interrupted first, so only the newest thread's result
        // is played.
        if (mAnalysisThread != null) {
            mAnalysisThread.clear();
            mAnalysisThread.interrupt();
        }
        mAnalysisThread = new AnalysisThread(this, uiHandler, page);
        mAnalysisThread.start();
    }

    private void setPlayCover(String coverUrl) {
        curCoverUrl = coverUrl;
        // curCoverUrl is updated even for an empty url, which keeps the cover already shown.
        if (coverUrl == null || coverUrl.isEmpty()) return;
        // Glide ties the load to this activity's lifecycle.
        Glide.with(this).load(coverUrl).into(new CoverTarget());
    }

    /** Shows a loaded cover in the player's shutter and keeps it for the popup's notification. */
    private class CoverTarget extends CustomTarget<Drawable> {
        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            // The load can finish after the screen has started finishing; then the cover is
            // dropped.
            if (mPlayerView == null || isFinishing()) return;
            mPlayerView.setShutterAlpha(true);
            mPlayerView.setShutterDrawable(resource);
            // Only bitmap-backed drawables give a bitmap; others leave the previous
            // curCoverBitmap.
            if (resource instanceof BitmapDrawable) curCoverBitmap = ((BitmapDrawable) resource).getBitmap();
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }

    // ---- PlayAnalysisHelper ----

    @Override
    public void dealReCaptcha(Exception e) {
        // Shows the recaptcha error; its button analyses the current video again.
        mPlayerView.dismissBufferingView();
        mPlayerView.setPlayErrorText(getString(R.string.player_recaptcha));
        mPlayerView.setPlayErrorVisible(true);
        mPlayerView.setErrorButtonClickListener(v -> PlayVideo(curVideoId, curCoverUrl));
    }

    @Override
    public void preparePlay(PreparePlayParameter parameter, boolean isCache) {
        // An uncached result from a thread other than the current one belongs to a video the user
        // has left, so it is dropped.
        if (mAnalysisThread != null && parameter.hAnalysisThread != null && parameter.hAnalysisThread != mAnalysisThread
                && !isCache) {
            return;
        }
        // A result without a url changes nothing on screen.
        if (parameter.url == null) return;
        mPreparePlayParameter = parameter;
        // Fresh results are cached by video id, so playing the same video again skips the
        // analysis.
        if (!isCache && curVideoId != null) PreThreadPoolExecutor.put_get_Parameter(curVideoId, parameter);
        showDetails(parameter);
        List<VideoResolution> videos = parameter.hVideoResolutionList;
        List<String> audios = parameter.hAudioResolutionList;
        // A quality list is offered only for at least two video streams, one or more audio streams
        // and a non-HLS url. For example, 360p, 720p and 1080p with the default setting play 720p
        // merged with the first audio stream.
        if (videos != null && videos.size() > 1 && audios != null && audios.size() > 0 && !parameter.url.endsWith(".m3u8")) {
            int index = qualityIndex(videos);
            List<String> names = new ArrayList<>();
            for (VideoResolution r : videos) names.add(r.resolution);
            mPlayerView.setVideoResolution(audios, videos, names);
            mPlayerView.setResolution(videos.get(index).resolution, index);
            preparePlayDo(videos.get(index).url, audios.get(0), null, -2);
        } else {
            // Clears any quality list left from the previous video.
            mPlayerView.setVideoResolution(null, null, null);
            preparePlayDo(parameter.url, null, null, -2);
        }
    }

    /** The resolution the play-quality setting asks for (default 720p), else the nearest below, else the last. */
    private int qualityIndex(List<VideoResolution> videos) {
        // The setting is in lines of the video's height, 720 when unset.
        int wanted = (Integer) SPUtil.get(this, "KEY_SETTING_PLAY_QUALITY", 720);
        int best = -1, bestNumber = -1;
        for (int i = 0; i < videos.size(); i++) {
            int number;
            try {
                // Keeps the leading number: "1080p60" has everything from its first p removed,
                // giving 1080; labels that don't parse are skipped.
                number = Integer.parseInt(videos.get(i).resolution.toLowerCase().replaceAll("p.*", ""));
            } catch (Exception e) {
                continue;
            }
            // With 720 wanted and 1080p, 720p, 480p, index 1 wins; with 240 wanted nothing
            // qualifies.
            if (number <= wanted && number > bestNumber) {
                best = i;
                bestNumber = number;
            }
        }
        // With no match the last entry is taken.
        return best >= 0 ? best : videos.size() - 1;
    }

    private void showDetails(PreparePlayParameter parameter) {
        curVideoDetails = parameter.hVideoDetails;
        mYtbOutData = parameter.hYtbOutData;
        if (curVideoDetails != null) {
            curTitle = curVideoDetails.title;
            tvTitle.setText(curTitle);
            mPlayerView.setTitleText(curTitle);
        }
        // Subtitle choices come from the analysis; the subtitle button shows only when there is at
        // least one.
        mPlayerView.setSubtitlesDataList(parameter.curSubtitlesDataList);
        mPlayerView.haveSubtitle(parameter.curSubtitlesDataList != null && parameter.curSubtitlesDataList.size() > 0);
        // The related list is rebuilt and the next video reset, so a video without related entries
        // offers no next video.
        llRelated.removeAllViews();
        nextVideoId = null;
        nextCoverUrl = null;
        if (mYtbOutData == null || mYtbOutData.mVideoDetailsList == null) return;
        for (VideoDetails related : mYtbOutData.mVideoDetailsList) {
            // The first related entry becomes the next video for the end layout and the popup.
            if (nextVideoId == null) {
                nextVideoId = related.videoId;
                nextCoverUrl = related.url_high;
            }
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_video_details_related, llRelated, false);
            row.setText(related.title);
            // Each row plays its video on this same screen.
            row.setOnClickListener(v -> PlayVideo(related.videoId, related.url_high));
            llRelated.addView(row);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error, int action, String msg) {
        ALog.i("200713p-VideoDetailsActiv-onPlayerError->" + error + "-msg->" + msg);
        mPlayerView.dismissBufferingView();
        mPlayerView.hideController(false);
        // The message depends on the network: load failure when connected, network failure
        // otherwise.
        mPlayerView.setPlayErrorText(Tools.isNetworkAvailable(this)
                ? getString(com.syrenor.spn.R.string.load_fail) : getString(R.string.network_failed));
        mPlayerView.setPlayErrorVisible(true);
        // A null error retries by analysing the video again; a player error unlocks the controls
        // and retries the same source with mPlayer.retry.
        if (error == null) {
            mPlayerView.setErrorButtonClickListener(v -> {
                mPlayerView.setPlayErrorVisible(false);
                PlayVideo(curVideoId, curCoverUrl);
            });
        } else {
            mPlayerView.deal_unlock(true);
            mPlayerView.setErrorButtonClickListener(v -> {
                mPlayerView.setPlayErrorVisible(false);
                if (mPlayer != null) mPlayer.retry();
            });
        }
    }

    private boolean onPlayEnd() {
        // Closes the subtitle, resolution and speed panels before the end layout covers the
        // player.
        mPlayerView.close_subtitleListFragment();
        mPlayerView.close_resolution();
        mPlayerView.close_speedListFragment();
        // A local file offers no next video.
        if (LocalVideoPlayMark) {
            mPlayerView.showEndPlayLayout(null, null, "");
        } else if (autoPlay_mark && nextVideoId != null) {
            // The title shown is that of the first related entry, the same entry nextVideoId came
            // from.
            mPlayerView.showEndPlayLayout(nextVideoId, nextCoverUrl,
                    mYtbOutData != null && !mYtbOutData.mVideoDetailsList.isEmpty() ? mYtbOutData.mVideoDetailsList.get(0).title : "");
        } else {
            mPlayerView.showEndPlayLayout(null, curCoverUrl, "");
        }
        return true;
    }

    /** Prepares the player with video (+ audio, + subtitles); HLS plays as a live stream. */
    private void preparePlayDo(String url_video, String url_audio, String url_subtitle, long seekToTime) {
        // With no video url nothing changes, not even the stored paths.
        if (url_video == null) return;
        videoPath = url_video;
        // Stored even for HLS, so the popup and the cut get the same sources.
        audioPath = url_audio == null ? "" : url_audio;
        curSubtitleUrl = url_subtitle;
        mPlayerView.setCurrentSource(url_video, url_audio);
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "com.download.ytb"));
        // Constant-bitrate seeking lets files without a seek table still be seeked.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        MediaSource source;
        // A .m3u8 url plays alone as a live stream; audio and subtitle are ignored.
        if (url_video.toLowerCase().endsWith(".m3u8")) {
            mPlayerView.setLiveStreaming(true);
            source = new HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(url_video));
        } else {
            mPlayerView.setLiveStreaming(false);
            List<MediaSource> list = new ArrayList<>();
            list.add(new ProgressiveMediaSource.Factory(factory, extractors).createMediaSource(Uri.parse(url_video)));
            if (url_audio != null && !url_audio.isEmpty()) {
                list.add(new ProgressiveMediaSource.Factory(factory, extractors).createMediaSource(Uri.parse(url_audio)));
            }
            if (url_subtitle != null && !url_subtitle.isEmpty()) {
                // The subtitle is read as TTML and selected by default.
                Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_TTML, C.SELECTION_FLAG_DEFAULT, null);
                list.add(new SingleSampleMediaSource.Factory(factory).createMediaSource(Uri.parse(url_subtitle), textFormat, C.TIME_UNSET));
            }
            // A lone source plays as it is; otherwise the video, audio and subtitle sources are
            // merged to play together.
            source = list.size() == 1 ? list.get(0) : new MergingMediaSource(list.toArray(new MediaSource[0]));
            mPlayerView.setSpeedOriginal();
            mPlayerView.setKeepScreenOn(true);
        }
        // A player handed back from the popup keeps playing its source.
        boolean keep = preparePlayDo_first_deal && mPlayer.getMediaSource() != null;
        // Cleared at once, so only the first call after a hand-back keeps the source.
        preparePlayDo_first_deal = false;
        if (!keep) {
            mPlayer.prepare(source);
            mPlayer.setPlayWhenReady(true);
            // Only positive positions seek; -1 and -2 start at the beginning.
            if (seekToTime > 0) mPlayer.seekTo(seekToTime);
        }
    }

    /** The download button: the quality dialog for the streams of the video analysed here. */
    private void onClickDownload(View v) {
        // Needs an analysed online video; local files and an unfinished analysis give no dialog.
        if (LocalVideoPlayMark || mPreparePlayParameter == null) return;
        // The dialog lists the analysis's download info and calls start with the url it begins
        // downloading.
        ListDownDialogFragment.showWebDownLoadDialog(this, curVideoId, mPreparePlayParameter.hWebDownInfo, "details", this::start);
    }

    /** The quality dialog has started the download of url: the button shows it until it has finished. */
    void start(String url) {
        // Remembered for the download observer in onCreate, which matches finished items against
        // it.
        downUrl = url;
        tvDownload.setSelected(true);
    }

    /** Called when a download of url has finished (from the download observer, on this thread). */
    void deal_observeDownState(String url) {
        // Resets the player's download button and the screen's own.
        mPlayerView.setmDownBtnStateDefult();
        tvDownload.setSelected(false);
    }

    // ---- PlayerHelper ----

    @Override
    public boolean isFloatingWindow() {
        return false;
    }

    @Override
    public boolean isLocalVideoPlay() {
        return LocalVideoPlayMark;
    }

    /** Moves playback, with the same player, into the popup player and closes this screen. */
    @Override
    public void onClickToFloatingW(View anchor) {
        // Nothing to hand over while there is no player.
        if (mPlayer == null) return;
        // Position and sources are read before the player changes hands, so the popup goes on from
        // here.
        long position = mPlayer.getCurrentPosition();
        String video = LocalVideoPlayMark ? localVideoPath : videoPath;
        String audio = LocalVideoPlayMark ? localAudioPath : audioPath;
        // Without the popup permission this screen keeps its player: FloatingHelper gets null for
        // it and the screen stays open.
        if (!com.download.ytb.details.floating.PermissionHelper.isPopupEnabled(this)) {
            FloatingHelper.playOnPopupPlayer(this, video, audio, curSubtitleUrl, position, autoPlay_mark, LocalVideoPlayMark,
                    curVideoId, curCoverUrl, nextVideoId, nextCoverUrl, curTitle, "", HopeLandscapeMark,
                    mPreparePlayParameter, null, curCoverBitmap);
            return;
        }
        // The field is cleared and the view detached before the hand-over, so releasePlayer in
        // onDestroy cannot release the player the popup now plays.
        SimpleExoPlayer handed = mPlayer;
        mPlayer = null;
        mPlayerView.setPlayer(null);
        FloatingHelper.playOnPopupPlayer(this, video, audio, curSubtitleUrl, position, autoPlay_mark, LocalVideoPlayMark,
                curVideoId, curCoverUrl, nextVideoId, nextCoverUrl, curTitle, "", HopeLandscapeMark,
                mPreparePlayParameter, handed, curCoverBitmap);
        // Closing this screen leaves the popup as the only player.
        finish();
    }

    @Override
    public void checkExternalStoragePermission(Context context, Runnable runnable, String funcName) {
        // The cut goes to cutClip, which asks PermissionUtils itself; other functions run their
        // runnable at once.
        if ("cut".equals(funcName)) {
            cutClip();
            return;
        }
        if (runnable != null) runnable.run();
    }

    /** The cut button: the frame on screen (else the cover, else a blank frame) is shot and the cut view opens over it. */
    private void cutClip() {
        // Needs a player, and only one cut view at a time.
        if (mPlayer == null || videoCutFragment != null) return;
        TextureView texture = mPlayerView.getTextureView();
        // The frame now on screen; null when the view has no texture.
        Bitmap shot = texture == null ? null : texture.getBitmap();
        // The cover is copied, so the cut view gets its own bitmap.
        if (shot == null && curCoverBitmap != null) shot = curCoverBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Format format = mPlayer.getVideoFormat();
        // A blank frame of the video's size when neither a frame nor a cover is available.
        if (shot == null && format != null) shot = Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888);
        // The cut view opens in CutPermissionResult.onGranted once the permission is granted.
        PermissionUtils.getInstance().checkExternalStoragePermission(this, new CutPermissionResult(this, "", shot), "cut");
    }

    @Override
    public void setFloatingCloseOnClickListener(ImageView iv) {
    }

    @Override
    public FloatingWindowControl getFloatingWindowControl() {
        return null;
    }

    @Override
    public boolean onFloatingWindowStartMove(float startMoveRawX, float startMoveRawY, float movePosRawX, float movePosRawY) {
        return true;
    }

    @Override
    public void onFloatingWindowEnd() {
    }

    @Override
    public SeekBar getLittleSeekBar() {
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses without releasing, so playback can go on after the screen returns.
        if (mPlayer != null) mPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending posts are removed and the handler set to abandon before the views are torn down,
        // so no late analysis result or download update reaches them.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.setAbandon(true);
        // The running analysis is cleared and interrupted, and no longer referenced by the screen.
        if (mAnalysisThread != null) {
            mAnalysisThread.clear();
            mAnalysisThread.interrupt();
            mAnalysisThread = null;
        }
        mPlayerView.clearData();
        mPlayerView.recycle();
        // Released last; a player already handed to the popup is no longer in mPlayer.
        releasePlayer();
    }

    /**
     * Permission callback that opens the cut fragment at the current play position with the captured
     * frame.
     */
    static class CutPermissionResult implements PermissionUtils.PermissionResult {
        /**
         * The path, passed empty by cutClip, and the captured frame go to the cut fragment.
         */
        final  VideoDetailsActiv activity;
        final  String path;
        final  Bitmap bitmap;
        CutPermissionResult(VideoDetailsActiv activity, String path, Bitmap bitmap){
            this.activity=activity;
            this.path=path;
            this.bitmap=bitmap;
        }

        @Override
        public void onGranted() {

            // Shows the cut container empty and hides the player controller.
            activity.rlScreenShot.setVisibility(View.VISIBLE);
            activity.rlScreenShot.removeAllViews();
            activity.mPlayerView.getControllerView().hide(true);
            // Position and duration come from the view's player, in milliseconds.
            long  curPlayPos=  activity.mPlayerView.getPlayer().getCurrentPosition();
            long  playDur=  activity.mPlayerView.getPlayer().getDuration();
            // Videos shorter than 5000 ms cannot be cut.
            if(playDur<5000){
                ToastUtil.show(BaseApp.getContext(),"video length too short");
                return;
            }
            // The size is read from the playing video's format, before any rotation swap.
            int videoSourceW=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().width;
            int videoSourceH=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().height;
            // For 90 or 270 degrees the size is swapped to the displayed orientation, so 1920x1080
            // becomes 1080x1920.
            int rotationDegrees=((SimpleExoPlayer)activity.mPlayerView.getPlayer()).getVideoFormat().rotationDegrees%360;
            if(rotationDegrees==90||rotationDegrees==270){
                int temp=videoSourceW;
                videoSourceW=videoSourceH;
                videoSourceH=temp;
            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The same pair of sources the popup uses, chosen by LocalVideoPlayMark.
            String tempVideoPath=activity.LocalVideoPlayMark?activity.localVideoPath:activity.videoPath;
            String tempAudioPath=activity.LocalVideoPlayMark?activity.localAudioPath:activity.audioPath;
            // Read before releaseComposer below, so the dismiss callback can restore the same render
            // mode.
            final  boolean isEffectEnable    =   activity.mPlayerView.isEffectEnable();
            // The fragment gets the sources, current position, duration and displayed size.
            activity.videoCutFragment = VideoCutFragment.newInstance(path,tempVideoPath,tempAudioPath,curPlayPos,playDur,videoSourceW,videoSourceH);
            // Assigned after newInstance and before show, so the fragment finds the bitmap when its
            // view is created.
            VideoCutFragment.bitmap=bitmap;
            // The fragment is shown in rlScreenShot; the Runnable runs when the cut view is
            // dismissed.
            activity.videoCutFragment.show(fragmentManager, "cut",  R.id.rlScreenShot,   activity.rlScreenShot, new Runnable() {
                @Override
                public void run() {
                    if(activity.mPlayerView!=null&&activity.mPlayerView.getControllerView()!=null){
                        if(activity.mPlayerView!=null){
                            // Restoring is posted to the main thread through LibTaskController
                            // with the render mode read before the cut.
                            LibTaskController.post(new CutClosedRestore(CutPermissionResult.this, isEffectEnable));
                        }
                        // Drops the activity's reference once the cut view has closed.
                        activity.videoCutFragment=null;
                    }
                }
            });
            // The activity's own rendering stops while the cut view is open. The dismiss callback
            // rebuilds it.
            if(activity.mPlayerView!=null){
                activity.mPlayerView.stopRender();
                activity.mPlayerView.releaseComposer();
            }
        }
        /**
         * Without the permission no cut view opens.
         */
        @Override
        public void onDenied() {
        }
    }

    /**
     * Restores the activity player after the cut view closes. The composer is rebuilt if effects were
     * on, otherwise the texture view is re-added, and then playback resumes.
     */
    static class CutClosedRestore implements Runnable {
        final  CutPermissionResult parent;
        final  boolean isEffectEnable;
        CutClosedRestore(CutPermissionResult parent, boolean isEffectEnable){
            this.parent=parent;
            this.isEffectEnable=isEffectEnable;
        }
        @Override
        public void run() {
            if(isEffectEnable){
                // Effects were on, so the composer released for the cut is rebuilt.
                parent.activity.mPlayerView.initVideoComposer(false);
            }else{
                // Without effects the plain texture view is added back.
                parent.activity.mPlayerView.addTextureView();
            }
            // Playback resumes through the controller once rendering is back.
            parent.activity.mPlayerView.getControllerView().play();
        }
    }

    /**
     * Posted by the download observer to uiHandler; it hands the finished url to
     * deal_observeDownState on the main thread.
     */
    static class ObserveDownState implements Runnable {
        final  VideoDetailsActiv activity;
        final String urlDown;
        ObserveDownState(VideoDetailsActiv activity,String urlDown){
            this.activity=activity;
            this.urlDown=urlDown;
        }
        @Override
        public void run() {
            activity.deal_observeDownState(urlDown);
        }
    }
}
