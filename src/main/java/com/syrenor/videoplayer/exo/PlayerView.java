/*
 * Builds a video view from the exo_player_view layout and drives it from a Player's state changes.
 * Buffering shows the wheel; ready hides the end and error layouts and clears the shutter; ended
 * goes to a PlayEndListener or shows the end layout; errors go to OnPlayerError or the error line.
 * Frames are drawn into a TextureView whose Surface is handed to the player once available and
 * withdrawn by setPlayer, stopRender or the texture's destruction. Resolution and subtitle choices
 * rebuild the media source from stored urls and resume at the same position, while speed only
 * changes playback parameters. When the context is a PlayerHelper in floating-window mode, touches
 * drag the window or toggle its own controls instead of the controller.
 */
package com.syrenor.videoplayer.exo;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.common.unit.VideoResolution;
import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.google.android.exoplayer3.Format;
import com.google.android.exoplayer3.PlaybackParameters;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.source.MergingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.source.SingleSampleMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.MimeTypes;
import com.google.android.exoplayer3.util.Util;
import com.syrenor.videoplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's video view: the picture (a TextureView in an AspectRatioFrameLayout), a shutter with
 * the cover, the buffering wheel, the error line with its retry button, the end-of-play layout
 * (replay, next video) and the controls (PlayerControlView). Its choosers switch resolution,
 * subtitles and speed. In the floating window (the context is a PlayerHelper that says so) it
 * shows the window's own controls and drags the window.
 */
public class PlayerView extends FrameLayout {

    /**
     * Consulted when playback reaches STATE_ENDED; with no listener, or when it returns false, the
     * view shows its own end layout with replay only and an empty title.
     */
    public interface PlayEndListener {
        /** True when the end was handled (the end layout is then left to the listener). */
        boolean onEnd();
    }

    /**
     * When set, it receives every player error and the built-in error line stays hidden; errorWhat
     * is the exception's type and errorExtra its message.
     */
    public interface OnPlayerError {
        void onPlayerError(ExoPlaybackException error, int errorWhat, String errorExtra);
    }

    /**
     * Called by the end layout's next button with the id and cover stored by showEndPlayLayout,
     * and only when that id is not null.
     */
    public interface NextStartPlay {
        void start(String videoId, String coverUrl);
    }

    /**
     * SPEEDS and SPEED_VALUES are parallel arrays picked by the same speedIndex, so they must keep
     * the same length and order; index 2 gives "1.0x" and 1f, the default.
     */
    private static final String[] SPEEDS = {"0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x"};
    private static final float[] SPEED_VALUES = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    /**
     * The context cast to PlayerHelper, or null; each use either checks for null or runs only when
     * floatingControl is set, which happens only with a helper.
     */
    private final PlayerHelper helper;
    private final AspectRatioFrameLayout contentFrame;
    private final ImageView shutter;
    private final View buffering;
    private final View errorLayout;
    private final TextView errorText;
    private final TextView errorButton;
    private final View endLayout;
    private final View rePlay;
    private final View nextPlay;
    private final TextView endTitle;
    private final PlayerControlView controller;
    /**
     * Set only in floating-window mode; its being non-null is what switches touch handling from
     * toggling the controller to moving the window.
     */
    private FloatingWindowControl floatingControl;
    private TextureView textureView;
    /**
     * Wraps the TextureView's SurfaceTexture; non-null only between onSurfaceTextureAvailable and
     * its destruction or stopRender, and setPlayer hands it to a newly set player.
     */
    private Surface surface;

    private Player player;
    private PlayEndListener playEndListener;
    private OnPlayerError onPlayerError;
    private NextStartPlay nextStartPlay;
    /**
     * A tap toggles the controller only while both useController and controllerVisible are true
     * and the view is not locked.
     */
    private boolean useController = true;
    private boolean controllerVisible = true;
    /**
     * While true, taps do not toggle the controller; deal_unlock clears it.
     */
    private boolean locked;
    /**
     * Read through isEffectEnable; initVideoComposer sets it and releaseComposer clears it.
     */
    private boolean effectEnable;
    /**
     * Kept by showEndPlayLayout so the next button can start that video later.
     */
    private String nextVideoId, nextCoverUrl;

    /**
     * Subtitle entries; position i in this list is subtitleIndex i + 1, because index 0 means off.
     */
    private List<VideoResolution> subtitlesDataList;
    /**
     * Only its first entry is used, as the audio track paired with any chosen video resolution.
     */
    private List<String> audioResolutionList;
    /**
     * Each entry gives the url and fallback label for the resolution at that index.
     */
    private List<VideoResolution> videoResolutionList;
    private List<String> resolutionNames;
    /**
     * -1 until a resolution is set, and again when setVideoResolution gets null names.
     */
    private int resolutionIndex = -1;
    private int subtitleIndex = 0;
    private int speedIndex = 2;
    /**
     * The urls reprepare builds sources from; while curVideoUrl is null, reprepare does nothing.
     */
    private String curVideoUrl, curAudioUrl;
    /**
     * Kept so the close methods can dismiss the chooser that is open.
     */
    private LandscapeVideoListFragment resolutionFragment, subtitleFragment, speedFragment;

    /**
     * Registered on whichever player setPlayer holds and removed when that player is replaced.
     */
    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // The wheel is visible only in STATE_BUFFERING and hidden for idle, ready and ended.
            if (state == Player.STATE_BUFFERING) {
                showBufferingView();
            } else {
                dismissBufferingView();
            }
            if (state == Player.STATE_READY) {
                endLayout.setVisibility(GONE);
                setPlayErrorVisible(false);
                // The shutter becomes transparent once frames can be drawn, but only when a
                // TextureView exists to show them.
                if (textureView != null) setShutterAlpha(false);
            } else if (state == Player.STATE_ENDED) {
                // A listener returning true keeps the view's end layout hidden; otherwise replay
                // is offered with no next video.
                if (playEndListener == null || !playEndListener.onEnd()) showEndPlayLayout(null, null, "");
            }
            // Runs on every state change because reaching STATE_ENDED switches the window's button
            // from pause to play.
            syncFloatingPlay();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            dismissBufferingView();
            if (onPlayerError != null) {
                onPlayerError.onPlayerError(error, error.type, error.getMessage());
            } else {
                setPlayErrorVisible(true);
            }
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = context instanceof PlayerHelper ? (PlayerHelper) context : null;
        // attachToRoot is true, so the layout's views become children of this view and the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.exo_player_view, this, true);
        contentFrame = findViewById(R.id.exo_content_frame);
        shutter = findViewById(R.id.exo_shutter);
        buffering = findViewById(R.id.exo_buffering);
        errorLayout = findViewById(R.id.exo_error_layout);
        errorText = findViewById(R.id.exo_error_text);
        errorButton = findViewById(R.id.exo_error_button);
        endLayout = findViewById(R.id.exo_end_layout);
        rePlay = findViewById(R.id.exo_rePlay);
        nextPlay = findViewById(R.id.exo_nextPlay_out);
        endTitle = findViewById(R.id.exo_end_title);
        controller = findViewById(R.id.exo_controller);
        // Replay hides the end layout before handing play to the controller.
        rePlay.setOnClickListener(v -> {
            endLayout.setVisibility(GONE);
            controller.play();
        });
        nextPlay.setOnClickListener(v -> {
            endLayout.setVisibility(GONE);
            // Without a NextStartPlay or a stored id, the button only closes the layout.
            if (nextStartPlay != null && nextVideoId != null) nextStartPlay.start(nextVideoId, nextCoverUrl);
        });
        controller.resolution.setOnClickListener(v -> showResolutionChooser());
        controller.subtitle.setOnClickListener(v -> showSubtitleChooser());
        controller.speed.setOnClickListener(v -> showSpeedChooser());
        controller.popup.setOnClickListener(v -> {
            if (helper != null) helper.onClickToFloatingW(v);
        });
        controller.cut.setOnClickListener(v -> {
            if (helper != null) helper.checkExternalStoragePermission(getContext(), null, "cut");
        });
        // These stay hidden until setVideoResolution or haveSubtitle reveals them.
        controller.resolution.setVisibility(GONE);
        controller.subtitle.setVisibility(GONE);
        // Popup and cut are offered only with a helper that is not already the floating window.
        controller.popup.setVisibility(helper != null && !helper.isFloatingWindow() ? VISIBLE : GONE);
        controller.cut.setVisibility(helper != null && !helper.isFloatingWindow() ? VISIBLE : GONE);
        // In floating mode the window's own overlay replaces the controller.
        if (helper != null && helper.isFloatingWindow() && helper.getFloatingWindowControl() != null) {
            initFloatingControl(helper.getFloatingWindowControl());
        }
        // The surface reaches the player once the new TextureView reports it available.
        addTextureView();
    }

    /**
     * Moves the window's view into this one, detaching it from any earlier parent first, because
     * addView throws when a view already has a parent. The controller is hidden and
     * controllerVisible set false so taps never bring it back; the window's buttons drive the same
     * controller instead.
     */
    private void initFloatingControl(FloatingWindowControl control) {
        floatingControl = control;
        View view = control.getFloatingWindowView();
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.setVisibility(GONE);
        controllerVisible = false;
        control.getPlay_f().setOnClickListener(v -> controller.play());
        control.getPause_f().setOnClickListener(v -> controller.pause());
        control.getPre_15_f().setOnClickListener(v -> controller.seekBy(-PlayerControlView.JUMP_MS));
        control.getFast_15_f().setOnClickListener(v -> controller.seekBy(PlayerControlView.JUMP_MS));
        // The end layout's close button is given to the helper and shown only in floating mode.
        helper.setFloatingCloseOnClickListener(findViewById(R.id.exo_end_close));
        findViewById(R.id.exo_end_close).setVisibility(VISIBLE);
    }

    /**
     * Shows one of the window's play and pause buttons: pause while the player wants to play and
     * has not ended, play otherwise, including when there is no player.
     */
    private void syncFloatingPlay() {
        if (floatingControl == null) return;
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        floatingControl.getPlay_f().setVisibility(playing ? GONE : VISIBLE);
        floatingControl.getPause_f().setVisibility(playing ? VISIBLE : GONE);
    }

    // ---- touch: the controls in place, the window in the floating player ----

    private float downX, downY, lastX, lastY;
    /**
     * True once the current gesture has passed the touch slop; each ACTION_DOWN resets it.
     */
    private boolean moved;

    /**
     * In floating mode a move past the slop is taken from the children so it drags the window,
     * while taps still reach the window's buttons; otherwise children keep every touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return floatingControl != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE && moved(ev);
    }

    /**
     * Compares the raw screen distance from the down point with the system slop on each axis; with
     * a slop of 24 px, a finger 30 px to the right counts as moved.
     */
    private boolean moved(MotionEvent ev) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return Math.abs(ev.getRawX() - downX) > slop || Math.abs(ev.getRawY() - downY) > slop;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The down point is recorded here, before children see the event, because a child that
        // consumes ACTION_DOWN keeps it from onTouchEvent, yet interception still needs downX and
        // downY.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getRawX();
            downY = lastY = ev.getRawY();
            moved = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event sends the rest of the gesture to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once moved, every further move is passed on with the previous and current raw
                // points, and lastX/lastY then advance so each call covers only the latest step.
                if (floatingControl != null && (moved || moved(ev))) {
                    moved = true;
                    helper.onFloatingWindowStartMove(lastX, lastY, ev.getRawX(), ev.getRawY());
                    lastX = ev.getRawX();
                    lastY = ev.getRawY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (floatingControl != null) {
                    // Lifting after a drag ends the window move; lifting after a tap shows or
                    // hides the window's controls.
                    if (moved) helper.onFloatingWindowEnd();
                    else floatingControl.dealShowOrHide();
                } else if (!moved && useController && controllerVisible && !locked) {
                    if (controller.isVisible()) controller.hide(true);
                    else controller.show();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    // ---- the player ----

    public void setPlayer(Player player) {
        // Setting the same player again returns early so the listener is not added twice.
        if (this.player == player) return;
        if (this.player != null) {
            this.player.removeListener(listener);
            // The old player loses the surface so it stops drawing into one this view may release.
            if (this.player.getVideoComponent() != null) this.player.getVideoComponent().setVideoSurface(null);
        }
        this.player = player;
        controller.setPlayer(player);
        if (player != null) {
            player.addListener(listener);
            // If the texture is already available the new player gets the surface now; otherwise
            // onSurfaceTextureAvailable attaches it later.
            if (surface != null) player.getVideoComponent().setVideoSurface(surface);
        }
        syncFloatingPlay();
    }

    public Player getPlayer() {
        return player;
    }

    public PlayerControlView getControllerView() {
        return controller;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        // Disabling hides the controller at once so it does not stay on screen.
        if (!useController) controller.hide(true);
    }

    public void setControllerVisible(boolean visible) {
        controllerVisible = visible;
        // Once false, taps can no longer show the controller until this is set true again.
        if (!visible) controller.hide(true);
    }

    public void hideController(boolean immediately) {
        controller.hide(immediately);
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    public void setPlayEndListener(PlayEndListener playEndListener) {
        this.playEndListener = playEndListener;
    }

    public void setOnPlayerError(OnPlayerError onPlayerError) {
        this.onPlayerError = onPlayerError;
    }

    public void setNextStartPlay(NextStartPlay nextStartPlay) {
        this.nextStartPlay = nextStartPlay;
    }

    public void setmDownBtnStateDefult() {
        // Puts the download button back to not selected and enabled.
        controller.download.setSelected(false);
        controller.download.setEnabled(true);
    }

    public void showBufferingView() {
        buffering.setVisibility(VISIBLE);
    }

    public void dismissBufferingView() {
        buffering.setVisibility(GONE);
    }

    public boolean isBufferingShown() {
        return buffering.getVisibility() == VISIBLE;
    }

    public void setPlayErrorText(String text) {
        errorText.setText(text);
    }

    public void setPlayErrorVisible(boolean visible) {
        errorLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isPlayErrorVisible() {
        return errorLayout.getVisibility() == VISIBLE;
    }

    public void setErrorButtonClickListener(OnClickListener l) {
        errorButton.setOnClickListener(l);
    }

    /** Lifts the screen lock (unlock true) so the error line and controls take touches again. */
    public void deal_unlock(boolean unlock) {
        // Only a true argument changes anything; false leaves the lock as it is.
        if (unlock) locked = false;
    }

    public void setShutterAlpha(boolean show) {
        // Alpha 1 covers the picture with the shutter image and 0 reveals it; the listener sets 0
        // on STATE_READY.
        shutter.setAlpha(show ? 1f : 0f);
    }

    public void setShutterDrawable(Drawable drawable) {
        shutter.setImageDrawable(drawable);
    }

    public void setTitleText(String title) {
        controller.title.setText(title);
    }

    public void setLiveStreaming(boolean live) {
        // INVISIBLE rather than GONE keeps the space of the progress bar and duration in the
        // layout.
        controller.progress.setVisibility(live ? INVISIBLE : VISIBLE);
        controller.duration.setVisibility(live ? INVISIBLE : VISIBLE);
    }

    public void setExitFullScreenVisible(boolean visible) {
        controller.fullscreen.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setFsSelected(boolean selected, boolean orientationVisible) {
        controller.fullscreen.setSelected(selected);
        controller.orientation.setVisibility(orientationVisible ? VISIBLE : GONE);
    }

    public void setOnFsClickListener(OnClickListener l) {
        controller.fullscreen.setOnClickListener(l);
    }

    public void setOnOrientationClickListener(OnClickListener l) {
        controller.orientation.setOnClickListener(l);
    }

    public void setOnBackClickListener(OnClickListener l) {
        controller.back.setOnClickListener(l);
    }

    /** The window's brightness, or the system's when the window follows it (0..1). */
    public float getCurBrightnessValue() {
        // A window follows the system setting when its screenBrightness is negative, so only
        // values of 0 or more are returned here.
        if (getContext() instanceof Activity) {
            float b = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
            if (b >= 0) return b;
        }
        // The system setting runs 0..255 and is scaled to 0..1; the fallback of 128 gives 128 /
        // 255 ≈ 0.502.
        int sys = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        return sys / 255f;
    }

    public void set_mute() {
        // Mute sets the volume to 0 and recover sets it to 1, full volume, rather than to any
        // earlier level.
        if (player != null) player.getAudioComponent().setVolume(0f);
    }

    public void set_mute_recover() {
        if (player != null) player.getAudioComponent().setVolume(1f);
    }

    // ---- end of play ----

    /** Shows replay, and "next" when a next video id is given. */
    public void showEndPlayLayout(String nextVideoId, String nextCoverUrl, String title) {
        this.nextVideoId = nextVideoId;
        this.nextCoverUrl = nextCoverUrl;
        // A null id hides the next button; the values stay stored for its click.
        nextPlay.setVisibility(nextVideoId == null ? GONE : VISIBLE);
        endTitle.setText(title == null ? "" : title);
        // The controller is hidden at once so it does not cover the end layout.
        controller.hide(true);
        endLayout.setVisibility(VISIBLE);
    }

    public boolean isEndPlayLayoutShown() {
        return endLayout.getVisibility() == VISIBLE;
    }

    // ---- resolution, subtitles, speed ----

    /** Where the player's current video (and audio) come from, for the choosers to rebuild it. */
    public void setCurrentSource(String videoUrl, String audioUrl) {
        // setResolution overwrites both when it picks a listed resolution.
        curVideoUrl = videoUrl;
        curAudioUrl = audioUrl;
    }

    public void setVideoResolution(List<String> audioResolutionList, List<VideoResolution> videoResolutionList, List<String> names) {
        this.audioResolutionList = audioResolutionList;
        this.videoResolutionList = videoResolutionList;
        // The names are copied, so later changes to the caller's list do not change the chooser;
        // the button shows only for a non-empty list.
        this.resolutionNames = names == null ? null : new ArrayList<>(names);
        if (names == null) resolutionIndex = -1;
        controller.resolution.setVisibility(names == null || names.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The label always changes, but the urls switch only for an index inside videoResolutionList,
     * with the first audio entry or null as audio. Playback is not rebuilt here; selectResolution
     * does that.
     */
    public void setResolution(String name, int index) {
        resolutionIndex = index;
        controller.resolution.setText(name);
        if (videoResolutionList != null && index >= 0 && index < videoResolutionList.size()) {
            curVideoUrl = videoResolutionList.get(index).url;
            curAudioUrl = audioResolutionList == null || audioResolutionList.isEmpty() ? null : audioResolutionList.get(0);
        }
    }

    public int getResolutionIndex() {
        return resolutionIndex;
    }

    public void setSubtitlesDataList(List<VideoResolution> list) {
        subtitlesDataList = list;
        // A new list resets the choice to off.
        subtitleIndex = 0;
    }

    public void haveSubtitle(boolean have) {
        controller.subtitle.setVisibility(have ? VISIBLE : GONE);
    }

    public void setSpeedOriginal() {
        speedIndex = 2;
        controller.speed.setText(SPEEDS[speedIndex]);
        // 1f is the same value as SPEED_VALUES[2].
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(1f));
    }

    /** Plays the chosen resolution from the same position. */
    public void selectResolution(int index) {
        // Indexes outside the list are ignored. The label comes from resolutionNames when it has
        // that index, otherwise from the entry's own resolution field.
        if (videoResolutionList == null || index < 0 || index >= videoResolutionList.size()) return;
        setResolution(resolutionNames != null && index < resolutionNames.size() ? resolutionNames.get(index)
                : videoResolutionList.get(index).resolution, index);
        reprepare();
    }

    /** 0 is "off"; i > 0 is subtitles entry i - 1. */
    public void selectSubtitle(int index) {
        // No range check here; reprepare adds no subtitle source when the index is outside the
        // list.
        subtitleIndex = index;
        reprepare();
    }

    public void selectSpeed(int index) {
        speedIndex = index;
        // index must be 0..5, or the array lookup throws ArrayIndexOutOfBoundsException.
        controller.speed.setText(SPEEDS[index]);
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(SPEED_VALUES[index]));
    }

    /**
     * Works only for a SimpleExoPlayer with a video url. Position and playWhenReady are read
     * first, because preparing a new source starts it from the beginning, and they are restored
     * afterwards. For example, with an audio url and subtitleIndex 2, three sources are merged to
     * play together: video, audio and subtitlesDataList[1] as TTML.
     */
    private void reprepare() {
        if (!(player instanceof SimpleExoPlayer) || curVideoUrl == null) return;
        long pos = player.getCurrentPosition();
        boolean play = player.getPlayWhenReady();
        DefaultDataSourceFactory f = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "com.download.ytb"));
        // Constant-bitrate seeking lets seekTo work in progressive streams that carry no seek
        // index.
        DefaultExtractorsFactory ex = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        List<MediaSource> sources = new ArrayList<>();
        sources.add(new ProgressiveMediaSource.Factory(f, ex).createMediaSource(Uri.parse(curVideoUrl)));
        if (curAudioUrl != null && !curAudioUrl.isEmpty()) {
            sources.add(new ProgressiveMediaSource.Factory(f, ex).createMediaSource(Uri.parse(curAudioUrl)));
        }
        if (subtitleIndex > 0 && subtitlesDataList != null && subtitleIndex <= subtitlesDataList.size()) {
            // C.TIME_UNSET leaves the subtitle's duration unknown.
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_TTML, C.SELECTION_FLAG_DEFAULT, null);
            sources.add(new SingleSampleMediaSource.Factory(f).createMediaSource(
                    Uri.parse(subtitlesDataList.get(subtitleIndex - 1).url), textFormat, C.TIME_UNSET));
        }
        ((SimpleExoPlayer) player).prepare(sources.size() == 1 ? sources.get(0) : new MergingMediaSource(sources.toArray(new MediaSource[0])));
        player.seekTo(pos);
        player.setPlayWhenReady(play);
    }

    /**
     * Returns null and shows nothing when the context is not a FragmentActivity or the list is
     * null or empty; a pick calls select with its index.
     */
    private LandscapeVideoListFragment showChooser(List<String> names, int selected, LandscapeVideoListFragment.SelectItem select, String tag) {
        if (!(getContext() instanceof FragmentActivity) || names == null || names.isEmpty()) return null;
        LandscapeVideoListFragment fragment = new LandscapeVideoListFragment();
        fragment.setDataList(names, selected);
        fragment.setSelectItem(select);
        fragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), tag);
        return fragment;
    }

    public void showResolutionChooser() {
        // With no names, nothing is shown and resolutionFragment becomes null.
        resolutionFragment = showChooser(resolutionNames, resolutionIndex, this::selectResolution, "resolution");
    }

    /**
     * The off label is put first so each list position equals its subtitleIndex.
     */
    public void showSubtitleChooser() {
        if (subtitlesDataList == null) return;
        List<String> names = new ArrayList<>();
        names.add(getResources().getString(R.string.player_subtitle_off));
        for (VideoResolution s : subtitlesDataList) names.add(s.resolution);
        subtitleFragment = showChooser(names, subtitleIndex, this::selectSubtitle, "subtitle");
    }

    public void showSpeedChooser() {
        List<String> names = new ArrayList<>();
        for (String s : SPEEDS) names.add(s);
        speedFragment = showChooser(names, speedIndex, this::selectSpeed, "speed");
    }

    /**
     * Only an added fragment is dismissed; dismissAllowingStateLoss also works after the activity
     * has saved its state.
     */
    private static void close(LandscapeVideoListFragment fragment) {
        if (fragment != null && fragment.isAdded()) fragment.dismissAllowingStateLoss();
    }

    public void close_subtitleListFragment() {
        close(subtitleFragment);
    }

    public void close_resolution() {
        close(resolutionFragment);
    }

    public void close_speedListFragment() {
        close(speedFragment);
    }

    // ---- rendering ----

    /** Puts a fresh TextureView into the content frame; the player draws into its surface. */
    public void addTextureView() {
        // The old surface is released and the old view removed before a new one is made.
        stopRender();
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // The player draws only once this surface exists, so a player set earlier is
                // attached here.
                surface = new Surface(st);
                if (player != null) player.getVideoComponent().setVideoSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // The player is detached before the surface is released so it stops drawing into
                // it; returning true lets the TextureView release its SurfaceTexture.
                if (player != null) player.getVideoComponent().setVideoSurface(null);
                if (surface != null) surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
        // Index 0 puts the picture behind the frame's other children.
        contentFrame.addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /** Stops drawing: the player loses its surface and the TextureView leaves the frame. */
    public void stopRender() {
        // The order matters: the player lets go of the surface before it is released, and surface
        // becomes null so the texture callback does not release it again.
        if (player != null) player.getVideoComponent().setVideoSurface(null);
        if (surface != null) surface.release();
        surface = null;
        if (textureView != null) contentFrame.removeView(textureView);
        textureView = null;
    }

    public boolean isEffectEnable() {
        return effectEnable;
    }

    /** Draws through the effect path again (the flag the cut screen reads and restores). */
    public void initVideoComposer(boolean reset) {
        // Sets the flag and swaps in a fresh TextureView.
        effectEnable = true;
        addTextureView();
    }

    public void releaseComposer() {
        effectEnable = false;
    }

    // ---- teardown ----

    public void stop() {
        if (player != null) player.stop();
        // The wheel is hidden here directly as well as by the listener.
        dismissBufferingView();
    }

    /**
     * With the urls cleared, reprepare does nothing until new ones are set; any chooser still open
     * is closed.
     */
    public void clearData() {
        subtitlesDataList = null;
        videoResolutionList = null;
        audioResolutionList = null;
        resolutionNames = null;
        curVideoUrl = curAudioUrl = null;
        close_resolution();
        close_subtitleListFragment();
        close_speedListFragment();
    }

    public void recycle() {
        // Rendering stops while the player is still held, so it is detached from the surface
        // before setPlayer(null) removes the listener.
        stopRender();
        setPlayer(null);
        playEndListener = null;
        onPlayerError = null;
        nextStartPlay = null;
    }
}
