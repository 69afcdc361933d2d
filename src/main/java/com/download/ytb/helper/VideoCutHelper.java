/*
 * Drives a video cut screen. setPlayerData stores paths, position, duration and sizes, then init
 * builds a player, picks a strip window and a first selection, fills a thumbnail strip and wires
 * the VideoCutView drag callbacks. The drag callbacks and the loopPreview runnable share cutLeft
 * and cutRight, which compose later hands to VideoComposer. Results of thumbnail and compose work
 * are posted to a main-looper handler before they touch views, and releaseVideo stops the loop and
 * frees composer and player.
 */
package com.download.ytb.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.unit.util.ToastUtil;
import com.download.ytb.view.VideoCutView;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.composite.encoder.ComposeCallback;
import com.google.android.exoplayer3.composite.encoder.ComposeException;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.source.MergingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.Util;
import com.syrenor.videoplayer.exo.PlayerView;
import com.syrenor.videoplayer.exo.VideoComposer;
import com.syrenor.videoplayer.utils.TimeUtils;

/**
 * The cut screen's engine: a player of its own over the same video (and audio), starting at the
 * position the details screen was at; a strip of thumbnails of up to a minute around it with a
 * selection of 5 to 30 s (VideoCutView) that the preview loops through; composing the selection
 * into an .mp4 through VideoComposer.
 */
public class VideoCutHelper {

    public interface ComposeOverInf {
        void composeOver(String path);
    }

    public static final long MIN_CUT_MS = 5000;
    public static final long MAX_CUT_MS = 30000;
    /**
     * Length in ms of the thumbnail strip, or the whole video if it is shorter.
     */
    private static final long STRIP_MS = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerView playerView;
    private PlayerView playerViewCompose;
    private String videoPath;
    private String audioPath;
    private long curPlayPos;
    private long playDur;
    private int videoW, videoH, videoSourceW, videoSourceH;
    private SimpleExoPlayer player;
    private VideoComposer composer;
    private VideoCutView videoCutView;
    private TextView tvDur;
    private ProgressBar progressBar;
    private Context context;
    /**
     * All four are positions in ms within the video.
     */
    private long stripBegin, stripEnd, cutLeft, cutRight;
    private int picsWanted, picsGot;
    private boolean requestingPics;
    /**
     * Kept as one Runnable instance so releaseVideo can remove it with removeCallbacks.
     */
    private final Runnable loop = this::loopPreview;

    /**
     * Must run before init, which reads the duration, position and paths stored here.
     */
    public void setPlayerData(PlayerView playerView, PlayerView playerViewCompose, FrameLayout outer, String videoPath,
                              String audioPath, long curPlayPos, long playDur, int videoW, int videoH,
                              int videoSourceW, int videoSourceH) {
        this.playerView = playerView;
        this.playerViewCompose = playerViewCompose;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.curPlayPos = curPlayPos;
        this.playDur = playDur;
        this.videoW = videoW;
        this.videoH = videoH;
        this.videoSourceW = videoSourceW;
        this.videoSourceH = videoSourceH;
    }

    public void init(Context context, VideoCutView videoCutView, LinearLayout llBgPics, ImageView iv, TextView tvDur,
                     ProgressBar progressBar, ImageView ivPlay, int picW, int picH, int picNum) {
        this.context = context;
        this.videoCutView = videoCutView;
        this.tvDur = tvDur;
        this.progressBar = progressBar;
        // Centres the window on the play position, then shifts it back inside the video: with
        // playDur 200000 and curPlayPos 198000, begin 168000, end 200000, begin becomes 140000.
        long window = Math.min(playDur, STRIP_MS);
        stripBegin = Math.max(0, curPlayPos - window / 2);
        stripEnd = Math.min(playDur, stripBegin + window);
        stripBegin = Math.max(0, stripEnd - window);
        cutLeft = curPlayPos;
        // The selection starts at the play position and spans up to half the maximum; if the end
        // is clipped below the minimum, the start moves back: cutLeft 198000 gives cutRight
        // 200000, so cutLeft becomes 195000.
        cutRight = Math.min(stripEnd, cutLeft + MAX_CUT_MS / 2);
        if (cutRight - cutLeft < MIN_CUT_MS) cutLeft = Math.max(stripBegin, cutRight - MIN_CUT_MS);

        player = new SimpleExoPlayer.Builder(context).build();
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.download.ytb"));
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        MediaSource video = new ProgressiveMediaSource.Factory(factory, extractors).createMediaSource(Uri.parse(videoPath));
        // An empty or null audio path plays the video source alone; otherwise both sources are
        // merged into one player.
        player.prepare(audioPath == null || audioPath.isEmpty() ? video : new MergingMediaSource(video,
                new ProgressiveMediaSource.Factory(factory, extractors).createMediaSource(Uri.parse(audioPath))));
        player.seekTo(cutLeft);
        playerView.setPlayer(player);
        playerViewCompose.setPlayer(player);

        composer = new VideoComposer();
        composer.init(context, player, videoW, videoH, videoSourceW, videoSourceH);
        composer.setPlayerParam();
        composer.setSurface(true, playerViewCompose.getTextureView(), videoW, videoH);

        picsWanted = picNum;
        requestingPics = true;
        // Asks for picNum frames spread over the strip; each frame is posted to the main looper
        // before an ImageView is added.
        composer.getPics(picNum, stripEnd - stripBegin, stripBegin, (bitmap, pts) -> handler.post(() -> {
            ImageView pic = new ImageView(context);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pic.setImageBitmap(bitmap);
            llBgPics.addView(pic, new LinearLayout.LayoutParams(picW, picH));
            // requestingPics stays true until as many frames as requested have arrived.
            if (++picsGot >= picsWanted) requestingPics = false;
        }));

        videoCutView.setData(stripBegin, stripEnd, cutLeft, cutRight, stripEnd - stripBegin, MIN_CUT_MS, MAX_CUT_MS,
                new VideoCutView.DragInf() {
                    @Override
                    public void onDragChangeListener(float totalWidth, float left, float right, VideoCutView.DragEnum dragEnum) {
                        // Maps pixels to ms: a strip of 140000 to 200000 drawn 600 px wide with
                        // left at 150 gives 140000 + 15000 = 155000.
                        cutLeft = stripBegin + (long) ((stripEnd - stripBegin) * left / totalWidth);
                        cutRight = stripBegin + (long) ((stripEnd - stripBegin) * right / totalWidth);
                        showDuration();
                    }

                    @Override
                    public void onDragMoreThanMaxTListener() {
                    }

                    @Override
                    public void onDragLessThanMinTListener() {
                    }

                    @Override
                    public void onStartTrackingTouch() {
                        // Playback pauses while the handles are dragged and restarts from the new
                        // left edge on release.
                        player.setPlayWhenReady(false);
                    }

                    @Override
                    public void onStopTrackingTouch() {
                        player.seekTo(cutLeft);
                        player.setPlayWhenReady(true);
                    }
                });
        // The play button toggles playWhenReady.
        ivPlay.setOnClickListener(v -> player.setPlayWhenReady(!player.getPlayWhenReady()));
        showDuration();
        player.setPlayWhenReady(true);
        handler.post(loop);
    }

    public long getCutLeft() {
        return cutLeft;
    }

    public long getCutRight() {
        return cutRight;
    }

    private void showDuration() {
        // Passes the selection length in ms, cast to int.
        tvDur.setText(TimeUtils.transforSecond((int) (cutRight - cutLeft)));
    }

    /** The preview plays the selection over and over; the line on the strip follows it. */
    private void loopPreview() {
        // Once releaseVideo clears the player, the loop ends without re-posting.
        if (player == null) return;
        long pos = player.getCurrentPosition();
        // Outside the selection it jumps back to cutLeft; inside, the line is placed by fraction:
        // cutLeft 195000, cutRight 200000, pos 197500 gives 0.5.
        if (pos >= cutRight || pos < cutLeft) player.seekTo(cutLeft);
        else videoCutView.setPlayPos((pos - cutLeft) * 1f / (cutRight - cutLeft));
        // Re-posts itself every 100 ms until its callbacks are removed.
        handler.postDelayed(loop, 100);
    }

    public boolean getIsRequestingPics() {
        return requestingPics;
    }

    /**
     * Does nothing before init or after releaseVideo; progress, the output path and errors are
     * each posted to the main looper.
     */
    public void compose(ComposeOverInf composeOverInf) {
        if (composer == null) return;
        composer.compose(cutLeft, cutRight, new ComposeCallback() {
            @Override
            public void onComposeProgress(int progress) {
                handler.post(() -> progressBar.setProgress(progress));
            }

            @Override
            public void onComposeCompleted(String outputFile) {
                handler.post(() -> composeOverInf.composeOver(outputFile));
            }

            @Override
            public void onComposeError(ComposeException e) {
                // An error is shown only as a toast, and composeOverInf is not called.
                handler.post(() -> ToastUtil.showToastCenter(context, e.getMessage()));
            }

            @Override
            public void onCancelCompleted() {
            }
        });
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    /**
     * Both render calls pass straight through to the composer and are ignored once it is released.
     */
    public void stopRender() {
        if (composer != null) composer.stopRender();
    }

    public void resumRender() {
        if (composer != null) composer.resumRender();
    }

    public void releaseVideo() {
        // The loop is removed first so it does not run against a released player; a second call
        // finds composer and player null and does nothing more.
        handler.removeCallbacks(loop);
        if (composer != null) composer.release();
        composer = null;
        if (player != null) {
            // Both views are detached before the shared player is released.
            playerView.setPlayer(null);
            playerViewCompose.setPlayer(null);
            player.release();
        }
        player = null;
    }
}
