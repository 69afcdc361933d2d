// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the player. It decodes and renders nothing; it
// keeps a player's state as time passes: prepare (buffering, then ready, or a source error for media that can't be
// opened), play/pause, position and duration, seeking, windows of a playlist, repeat modes, looping, the end of the
// media, speed, volume, and tells its listeners on the thread that made it. The fork's members: Builder(context,
// loadControl), getMediaSource(), and the audio component's compose-audio listener.
package com.google.android.exoplayer3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer3.composite.encoder.ComposeAudioProcessListerer;
import com.google.android.exoplayer3.source.BaseMediaSource;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer3.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer3.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player, Player.AudioComponent, Player.VideoComponent {

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable loadDone = this::onLoaded;
    private final Runnable reachEnd = this::onReachEnd;

    private BaseMediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean playing;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private float volume = 1f;
    private Surface surface;
    private ComposeAudioProcessListerer composeAudioProcessorListener;
    private int windowIndex;
    private long durationMs = C.TIME_UNSET;
    private Format videoFormat;
    private Format audioFormat;
    /** The position at baseRealtime; it moves on with the clock while playing. */
    private long basePositionMs;
    private long baseRealtimeMs;

    private SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, LoadControl loadControl) {
            this.context = context;
        }

        /**
         * The bandwidth meter is dropped here, whereas ExoPlayer's builder hands it to the player
         * it builds.
         */
        public Builder setBandwidthMeter(DefaultBandwidthMeter bandwidthMeter) {
            return this;
        }

        /**
         * The track selector is dropped here too; in ExoPlayer it chooses the tracks the renderers
         * play.
         */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    // ---- preparing ----

    @Override
    public void prepare(MediaSource source) {
        handler.removeCallbacks(loadDone);
        handler.removeCallbacks(reachEnd);
        mediaSource = (BaseMediaSource) source;
        windowIndex = 0;
        basePositionMs = 0;
        baseRealtimeMs = now();
        startLoading();
    }

    /** The source the player was last prepared with (null before, or after stop/release). */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public void retry() {
        if (state == STATE_IDLE && mediaSource != null) {
            startLoading();
        }
    }

    private void startLoading() {
        durationMs = C.TIME_UNSET;
        videoFormat = null;
        audioFormat = null;
        setLoading(true);
        setState(STATE_BUFFERING);
        handler.post(loadDone);
    }

    private void onLoaded() {
        if (mediaSource == null) return;
        if (windowIndex >= mediaSource.getWindowCount()) {
            setLoading(false);
            setState(STATE_ENDED);
            return;
        }
        try {
            // The window is opened synchronously on the player's own thread here, so a slow source
            // blocks that thread, whereas ExoPlayer loads media on a separate playback thread and
            // only reports back to this one.
            mediaSource.prepareWindow(context, windowIndex);
        } catch (IOException e) {
            fail(ExoPlaybackException.createForSource(e));
            return;
        }
        durationMs = mediaSource.getWindowDurationMs(windowIndex);
        videoFormat = mediaSource.getWindowVideoFormat(windowIndex);
        audioFormat = mediaSource.getWindowAudioFormat(windowIndex);
        if (durationMs != C.TIME_UNSET && basePositionMs > durationMs) basePositionMs = durationMs;
        baseRealtimeMs = now();
        setLoading(false);
        setState(STATE_READY);
        if (videoFormat != null) {
            for (VideoListener l : videoListeners) {
                // The pixel aspect ratio is always reported as 1 here, where ExoPlayer passes the
                // ratio taken from the video format.
                l.onVideoSizeChanged(videoFormat.width, videoFormat.height, videoFormat.rotationDegrees, 1f);
            }
        }
    }

    private void fail(ExoPlaybackException error) {
        setLoading(false);
        setState(STATE_IDLE);
        for (EventListener l : listeners) l.onPlayerError(error);
    }

    // ---- time ----

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (playing) position += (long) ((now() - baseRealtimeMs) * playbackParameters.speed);
        if (durationMs != C.TIME_UNSET && position > durationMs) position = durationMs;
        return position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /** Freezes the moving position into basePositionMs before the rate of time changes. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = now();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(reachEnd);
        if (playing && durationMs != C.TIME_UNSET) {
            long left = (long) ((durationMs - getCurrentPosition()) / playbackParameters.speed);
            handler.postDelayed(reachEnd, Math.max(0, left));
        }
    }

    private void onReachEnd() {
        if (!playing) return;
        int count = mediaSource.getWindowCount();
        if (mediaSource.isWindowLooping(windowIndex) || repeatMode == REPEAT_MODE_ONE) {
            moveTo(windowIndex, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        } else if (windowIndex + 1 < count) {
            moveTo(windowIndex + 1, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        } else if (repeatMode == REPEAT_MODE_ALL) {
            moveTo(0, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        } else {
            basePositionMs = durationMs;
            baseRealtimeMs = now();
            setState(STATE_ENDED);
        }
    }

    /** Starts a window from its beginning; a new window is opened first. */
    private void moveTo(int window, int reason) {
        boolean sameWindow = window == windowIndex;
        windowIndex = window;
        basePositionMs = 0;
        baseRealtimeMs = now();
        for (EventListener l : listeners) l.onPositionDiscontinuity(reason);
        if (sameWindow) {
            scheduleEnd();
        } else {
            startLoading();
        }
    }

    // ---- controls ----

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    @Override
    public void seekTo(int window, long positionMs) {
        boolean newWindow = window != windowIndex;
        // Any window index is taken here without a bounds check, whereas ExoPlayer throws
        // IllegalSeekPositionException for an index outside a non-empty timeline.
        windowIndex = window;
        basePositionMs = Math.max(0, positionMs);
        if (!newWindow && durationMs != C.TIME_UNSET && basePositionMs > durationMs) basePositionMs = durationMs;
        baseRealtimeMs = now();
        for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        if (mediaSource == null || state == STATE_IDLE) return;
        if (newWindow || state == STATE_ENDED) {
            handler.removeCallbacks(loadDone);
            startLoading();
        } else {
            scheduleEnd();
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        rebase();
        this.playWhenReady = playWhenReady;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
        updatePlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        for (EventListener l : listeners) l.onRepeatModeChanged(repeatMode);
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        rebase();
        this.playbackParameters = playbackParameters == null ? new PlaybackParameters(1f) : playbackParameters;
        scheduleEnd();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void stop() {
        rebase();
        handler.removeCallbacks(loadDone);
        mediaSource = null;
        setLoading(false);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        handler.removeCallbacks(loadDone);
        handler.removeCallbacks(reachEnd);
        mediaSource = null;
        state = STATE_IDLE;
        playing = false;
        listeners.clear();
        videoListeners.clear();
        surface = null;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    private void setState(int newState) {
        rebase();
        if (state != newState) {
            state = newState;
            for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, newState);
        }
        updatePlaying();
    }

    private void setLoading(boolean newLoading) {
        if (loading == newLoading) return;
        loading = newLoading;
        for (EventListener l : listeners) l.onLoadingChanged(newLoading);
    }

    private void updatePlaying() {
        boolean nowPlaying = playWhenReady && state == STATE_READY;
        if (nowPlaying != playing) {
            rebase();
            playing = nowPlaying;
            for (EventListener l : listeners) l.onIsPlayingChanged(nowPlaying);
        }
        scheduleEnd();
    }

    // ---- tracks ----

    /** The video track's format (size, rotation) as read from the media, or null. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    public Format getAudioFormat() {
        return audioFormat;
    }

    // ---- audio ----

    @Override
    public AudioComponent getAudioComponent() {
        return this;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setComposeAudioProcessorListener(ComposeAudioProcessListerer listener) {
        this.composeAudioProcessorListener = listener;
    }

    // ---- video ----

    @Override
    public VideoComponent getVideoComponent() {
        return this;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    @Override
    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }
}
