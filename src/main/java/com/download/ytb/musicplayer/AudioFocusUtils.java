package com.download.ytb.musicplayer;

import android.content.Context;
import android.media.AudioManager;

import us.zaltemex.common.app.BaseApp;

/**
 * Holds the audio focus for the music player: asked for while it plays, given up when it ends.
 * When another app takes the focus, playing music is paused and the focus given up; playing
 * again asks for it anew.
 */
public class AudioFocusUtils {

    private static AudioFocusUtils instance;

    private final AudioManager.OnAudioFocusChangeListener listener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (MusicNotificationUtils.getInstance().currentState == 1) {
                MusicPlayerActivity.playOrStop();
            }
            adjustAudioManagerListener(false);
        }
    };

    public static synchronized AudioFocusUtils getInstance() {
        if (instance == null) {
            instance = new AudioFocusUtils();
        }
        return instance;
    }

    public void adjustAudioManagerListener(boolean register) {
        AudioManager audioManager = (AudioManager) BaseApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (register) {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
