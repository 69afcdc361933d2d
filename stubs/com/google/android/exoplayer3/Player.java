// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the player interface, its states, repeat modes and listeners.
package com.google.android.exoplayer3;

import android.view.Surface;

import com.google.android.exoplayer3.composite.encoder.ComposeAudioProcessListerer;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.video.VideoListener;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int DISCONTINUITY_REASON_PERIOD_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    interface EventListener {
        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }
    }

    interface AudioComponent {
        void setVolume(float volume);

        float getVolume();

        /** The fork's hook: decoded audio is handed to this listener (never, here: nothing is decoded). */
        void setComposeAudioProcessorListener(ComposeAudioProcessListerer listener);
    }

    interface VideoComponent {
        void setVideoSurface(Surface surface);

        void addVideoListener(VideoListener listener);

        void removeVideoListener(VideoListener listener);
    }

    /** Loads the media and makes ready to play it (buffering, then ready, or an error). */
    void prepare(MediaSource mediaSource);

    AudioComponent getAudioComponent();

    VideoComponent getVideoComponent();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void retry();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void seekTo(long positionMs);

    void seekTo(int windowIndex, long positionMs);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    void stop();

    void release();

    int getCurrentWindowIndex();

    long getDuration();

    long getCurrentPosition();
}
