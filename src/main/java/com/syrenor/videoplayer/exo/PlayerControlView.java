/*
 * Binds the inflated control layout to a Player: it listens to player events, keeps play/pause and
 * the seek bar in step, and schedules its own hiding. updateProgress refreshes the time texts and
 * seek bar, and reposts itself every 500 ms while the player plays and the view is attached.
 * scheduleHide posts hideAction 3 s ahead only while playWhenReady is set. A seek bar drag stops
 * updateProgress from overwriting the bar and cancels the pending hide; release seeks and
 * schedules the hide again.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.Player;

/**
 * The player's controls: play/pause, 15 s back and forward, the seek bar with position and
 * duration, and the top row (title, resolution, subtitles, speed, popup, cut). It hides itself
 * 3 s after it is shown while playing, and tells its VisibilityListener.
 */
public class PlayerControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Step for the rewind and fast-forward buttons, in milliseconds.
     */
    public static final long JUMP_MS = 15000;
    private static final long HIDE_MS = 3000;

    private Player player;
    private VisibilityListener visibilityListener;
    final TextView play, pause, rew, ffwd, position, duration, title, resolution, subtitle, speed, popup, cut,
            fullscreen, orientation, back, download;
    final SeekBar progress;
    private boolean dragging;
    /**
     * Kept as fields so removeCallbacks gets the same instance that was posted; a new method
     * reference each time would not match.
     */
    private final Runnable updateProgress = this::updateProgress;
    private final Runnable hideAction = () -> hide(true);
    /**
     * Registered only on the current player, by setPlayer.
     */
    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateAll();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateAll();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateProgress();
        }
    };

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exo_player_control_view, this, true);
        play = findViewById(R.id.exo_play);
        pause = findViewById(R.id.exo_pause);
        rew = findViewById(R.id.exo_rew);
        ffwd = findViewById(R.id.exo_ffwd);
        position = findViewById(R.id.exo_position);
        duration = findViewById(R.id.exo_duration);
        progress = findViewById(R.id.exo_progress);
        title = findViewById(R.id.exo_title);
        resolution = findViewById(R.id.exo_resolution);
        subtitle = findViewById(R.id.exo_subtitle);
        speed = findViewById(R.id.exo_speed);
        popup = findViewById(R.id.exo_popup);
        cut = findViewById(R.id.exo_cut);
        fullscreen = findViewById(R.id.exo_fullscreen);
        orientation = findViewById(R.id.exo_orientation);
        back = findViewById(R.id.exo_back);
        download = findViewById(R.id.exo_download);
        play.setOnClickListener(v -> play());
        pause.setOnClickListener(v -> pause());
        rew.setOnClickListener(v -> seekBy(-JUMP_MS));
        ffwd.setOnClickListener(v -> seekBy(JUMP_MS));
        // The bar runs from 0 to 1000, so a value is a per-mille fraction of the duration.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser && player != null && player.getDuration() != C.TIME_UNSET) {
                    // During a drag this shows the time under the thumb: duration 200000 at value
                    // 250 gives 50000.
                    position.setText(TimeUtils.transforSecond((int) (player.getDuration() * value / 1000)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Keeps the controls up for the whole drag.
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (player != null && player.getDuration() != C.TIME_UNSET) {
                    // Seeks once on release rather than on every move, using the same per-mille
                    // mapping.
                    player.seekTo(player.getDuration() * seekBar.getProgress() / 1000);
                }
                scheduleHide();
            }
        });
    }

    public void setPlayer(Player player) {
        // Passing the same player again does nothing, so the listener is never added twice.
        if (this.player == player) return;
        // Detaches from the old player first so its events no longer update this view.
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        updateAll();
    }

    public Player getPlayer() {
        return player;
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        // The listener hears only real visibility changes, while the refresh and hide timer run on
        // every call.
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(VISIBLE);
        }
        updateAll();
        scheduleHide();
    }

    /** Hides the controls; immediately also drops a pending auto-hide. */
    public void hide(boolean immediately) {
        // hideAction passes true, which also drops any other pending hide.
        if (immediately) removeCallbacks(hideAction);
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(GONE);
        }
    }

    public void play() {
        if (player == null) return;
        // After the end, play restarts from 0 instead of staying at the end.
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        player.setPlayWhenReady(true);
        updateAll();
    }

    public void pause() {
        if (player == null) return;
        player.setPlayWhenReady(false);
        updateAll();
    }

    /** Moves the position by deltaMs, kept within 0 and the duration. */
    public void seekBy(long deltaMs) {
        if (player == null) return;
        // Clamped below at 0: position 10000 with -15000 gives 0, and position 190000 plus 15000
        // with duration 200000 gives 200000.
        long target = Math.max(0, player.getCurrentPosition() + deltaMs);
        long dur = player.getDuration();
        // An unknown duration leaves the upper side unclamped.
        if (dur != C.TIME_UNSET && target > dur) target = dur;
        player.seekTo(target);
        updateProgress();
        scheduleHide();
    }

    private void scheduleHide() {
        removeCallbacks(hideAction);
        // While paused, no hide is posted, so the controls stay until hidden by a call; nothing is
        // posted while detached either.
        if (player != null && player.getPlayWhenReady() && isAttachedToWindow()) postDelayed(hideAction, HIDE_MS);
    }

    void updateAll() {
        // Ended counts as not playing even with playWhenReady still set, so the play button shows
        // to restart.
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        play.setVisibility(playing ? GONE : VISIBLE);
        pause.setVisibility(playing ? VISIBLE : GONE);
        updateProgress();
    }

    private void updateProgress() {
        // Drops a pending refresh so repeated calls from events keep a single 500 ms loop.
        removeCallbacks(updateProgress);
        if (player == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        if (!dragging) {
            position.setText(TimeUtils.transforSecond((int) (pos)));
            // A duration of 0 or below gives 0 and avoids dividing by zero.
            progress.setProgress(dur > 0 ? (int) (pos * 1000 / dur) : 0);
        }
        duration.setText(dur == C.TIME_UNSET ? "--:--" : TimeUtils.transforSecond((int) (dur)));
        // Reposts only while the player is actually playing; other states wait for the next player
        // event.
        if (player.isPlaying() && isAttachedToWindow()) postDelayed(updateProgress, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Catches up on changes missed while detached, when no refresh loop ran.
        updateAll();
        scheduleHide();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes posted runnables so none fire against a detached view.
        removeCallbacks(updateProgress);
        removeCallbacks(hideAction);
    }
}
