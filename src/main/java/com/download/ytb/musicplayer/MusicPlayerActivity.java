/*
 * Runs a full-screen audio player that reads the track from the launching intent and builds a
 * playlist: the shared list from MusicCtrlHelper, or a single AudioBean. Every entry plays through
 * one static ExoPlayer fed by a ConcatenatingMediaSource. The player's ComponentListener drives
 * the screen: it moves currentState between playing (1), paused (2) and failed (3), and enables or
 * disables the controls. While playing, it also runs an 800 ms timer that refreshes the progress
 * and keeps the playlist selection in step with the player's window index. The player, seek bar,
 * time label and playlist UI are static, so the static MusicReceiver and playOrStop can control
 * playback from outside the activity. onCreate must fill musicData and call initView before
 * updateInfo and openMusicNotification, because those touch views and initPlayer reads the
 * playlist.
 */
package com.download.ytb.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.exo.PlayerControlView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.FlurryUtil;
import com.common.unit.util.ScreenUtils;
import com.download.ytb.scan.AudioBean;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.NetWorkUtil;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.widget.BlurTransFormation;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.ConcatenatingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.text.Cue;
import com.google.android.exoplayer3.text.TextOutput;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.Util;
import com.google.android.exoplayer3.video.VideoListener;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;
import us.zaltemex.common.utils.ThreadPool;

/**
 * Serves as its own click listener and seek bar listener. Static members are shared by every
 * instance and outlive a single screen until onDestroy clears them.
 */
public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView btn_play_pause, bt_repeat_model, music_thumb;
    private ImageView last_15s, next_15s, bt_play_previous, bt_play_next;
    /**
     * Static so that the static seek helpers can update it. onDestroy sets it to null.
     */
    private static TextView current_time;
    private TextView total_time;
    /**
     * Its max is set to the track duration in milliseconds when playback starts, so its progress
     * is a position in milliseconds. A null value tells playOrStop that no player screen is live.
     */
    private static SeekBar progress;
    private ProgressBar progress_loading;
    /**
     * The single player is created lazily by initPlayer and released and nulled in onDestroy.
     * Every static method checks it for null before use.
     */
    private static SimpleExoPlayer mPlayer;
    /**
     * Created by initPlayList and destroyed in onStop. The timer syncs the playlist selection only
     * while this is non-null.
     */
    private static MusicPlaylistUI playListHelper;
    private TextView music_title, loading_state_tv;
    private ImageView music_bg;

    private LinearLayout load_fail_layout;
    private FrameLayout container_player;
    private FrameLayout music_thumb_layout;
    private RelativeLayout container_play_controls;
    /**
     * Read in onCreate before initView, which uses them to scale layouts.
     */
    private int screenWidth, screenHeight;

    /**
     * A new timer and task are made each time playback starts. stopTimerTask cancels both and
     * clears the fields.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private RotateAnimation mRotateAnimation;

    private NotificationPermissionDialogUtil notificationPermissionDialogUtil;

    /**
     * Start position in milliseconds from the intent, applied after the source is prepared.
     * handleUnSupportFormatAudio resets it to 0.
     */
    private long seekTime;
    private String title;
    private String author;
    private String audioUrl;
    private String coverUrl;
    /**
     * Source tag from the intent. The value "musicList" selects the shared playlist and is also
     * logged to analytics.
     */
    private String from;
    /**
     * Extension of a local file, or "" for remote audio. It is only attached to analytics events.
     */
    private String format = "";
    /**
     * Starts as the non-empty "NULL" so the first call without a cover still loads the blurred
     * default background. After that it is set to "", so later calls without a cover skip the
     * reload.
     */
    private String lastCover = "NULL";
    /**
     * isLocal picks which load-failure message is shown. isLoading is true only while the player
     * buffers after the first play.
     */
    private boolean isLocal, isLoading;

    /**
     * 0 before anything happens, 1 playing, 2 paused, 3 load failed. The play/pause button
     * branches on this value.
     */
    private int currentState;
    /**
     * The list order defines the player's window indices, because initPlayer adds one media source
     * per entry in this order.
     */
    private ArrayList<AudioBean> musicData = new ArrayList<>();
    /**
     * Runs on the main looper so its messages can touch views. It returns false, so the Handler's
     * own handleMessage still runs afterwards.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 3 shows the failure layout and re-enables the controls, so the user can
            // retry through the play button, which reloads while currentState is 3.
            if (msg.what == 3) {
                currentState = 3;

                load_fail_layout.setVisibility(View.VISIBLE);
                progress_loading.setVisibility(View.GONE);

                btn_play_pause.setVisibility(View.VISIBLE);
                btn_play_pause.setImageResource(com.syrenor.spn.R.drawable.svg_icon_play_arrow);

                btn_play_pause.setEnabled(true);
                last_15s.setEnabled(true);
                next_15s.setEnabled(true);
                bt_play_previous.setEnabled(true);
                bt_repeat_model.setEnabled(true);
                bt_playlist.setEnabled(true);
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras describe the track to open. seekTime defaults to 0 and isLocal defaults to
        // false.
        if (getIntent() != null) {
            seekTime = getIntent().getLongExtra("DATA_MUSIC_PLAY_SEEKTIME", 0);
            title = getIntent().getStringExtra("DATA_MUSIC_PLAY_TITLE");
            author = getIntent().getStringExtra("DATA_MUSIC_PLAY_AUTHOR");
            audioUrl = getIntent().getStringExtra("DATA_MUSIC_PLAY_AUDIOURL");
            coverUrl = getIntent().getStringExtra("DATA_MUSIC_PLAY_COVERURL");
            isLocal = getIntent().getBooleanExtra("DATA_MUSIC_ISLOCAL", false);
            from = getIntent().getStringExtra("DATA_MUSIC_FROM");

            // Builds the single-track fallback entry, marked selected with state 1. Its uri stays
            // null when no URL was passed.
            audioBean.setTitle(title);
            audioBean.setState(1);
            audioBean.setContentUri(audioUrl != null ? Uri.parse(audioUrl) : null);

            //add playlist
            musicData.clear();
            // The shared list is used when the caller came from the music list or the shared list
            // already holds tracks. Otherwise only the fallback entry is played.
            if ("musicList".equals(from) || MusicCtrlHelper.INSTANCE.getPlayAudios().size() > 0) {
                musicData.addAll(MusicCtrlHelper.INSTANCE.getPlayAudios());
            } else {
                musicData.add(audioBean);
            }
        }

        //do format
        if (isLocal) {
            try {
                // Takes the text after the last dot, e.g. "/music/a.b.mp3" gives "mp3". With no
                // dot it gives the whole string. A null audioUrl throws, the exception is caught,
                // and format stays "".
                format = audioUrl.split("\\.")[audioUrl.split("\\.").length - 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The layout must be inflated before initView looks up the views.
        setContentView(R.layout.activity_music_player);
        screenHeight = ScreenUtils.getScreenHeight(this);
        screenWidth = ScreenUtils.getScreenWidth(this);
        initView();

        // The order matters. updateInfo shows the title and cover, openMusicNotification creates
        // and prepares the player from musicData, and initPlayList then builds the list UI over
        // the same data.
        updateInfo();
        openMusicNotification();
        initPlayList();
        // When offline, a toast appears and message 3 shows the failure layout. The player is
        // still prepared first, so the user can retry later with the play button.
        if (!NetWorkUtil.checkEnable(this)) {
            ToastHelper.INSTANCE.showLongToast(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.loading_failed), R.drawable.icon_perm_scan_wifi);
            handler.sendEmptyMessage(3);
        }
        if (from != null && !from.isEmpty()) {
            FlurryUtil.logEvent("dl_music_player_enter", "from", from);
        }
        if (format != null && !format.isEmpty()) {
            FlurryUtil.logEvent("dl_music_player_format", "format", format);
        }

        // Called with true here and with false in onDestroy, so the two calls pair up over the
        // activity's lifetime.
        AudioFocusUtils.getInstance().adjustAudioManagerListener(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * initPlayList rebuilds the helper when onStop has destroyed it, before the helper is shown.
     */
    private void showPlayList() {
        initPlayList();
        playListHelper.show();
    }

    /**
     * 初始化播放列表
     */
    private void initPlayList() {
        // Creates the helper only when none exists. A click seeks to the bean's window index,
        // which initPlayer assigned, at position 0. A selection copies the bean's title and cover
        // and refreshes the header.
        if (playListHelper == null) {
            playListHelper = new MusicPlaylistUI(this, musicData);
            playListHelper.setMusicClickedListener((int index, AudioBean bean) -> {
                if (mPlayer != null) {
                    mPlayer.seekTo(bean.getIndex(), 0);
                }
            });
            playListHelper.setMusicSelectedListener((int index, AudioBean bean) -> {
                title = bean.getTitle();
                coverUrl = bean.getCover();

                updateInfo();
            });
            // Called once, right after the helper and its listeners are created.
            MusicCtrlHelper.INSTANCE.updateSelectAudio(false);
        }
    }

    /**
     * Runs in onStop, so the static helper is dropped whenever the screen leaves the foreground.
     * showPlayList recreates it.
     */
    private void destoryPlayList() {
        if (playListHelper != null) {
            playListHelper.destory();
            playListHelper = null;
        }
    }

    /**
     * Static so MusicReceiver can call it. It passes whether repeat is off, and returns early
     * without a player.
     */
    private static void playNext() {
        if (mPlayer == null) return;
        MusicCtrlHelper.INSTANCE.chooseNextAudio(mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF);
    }

    @Override
    protected void onStop() {
        super.onStop();
        destoryPlayList();
    }

    /**
     * Static for MusicReceiver. It only asks MusicCtrlHelper for the previous entry and does not
     * touch the player here.
     */
    private static void playPrevious() {
        MusicCtrlHelper.INSTANCE.choosePreviousAudio();
    }

    /**
     * Cycles ALL to ONE to OFF and back to ALL, e.g. ONE becomes OFF. The new mode is saved under
     * "music_player_repeat_model", which initPlayer restores, then the icon is updated.
     */
    private void changeRepeatModel() {
        if (mPlayer != null) {
            if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL) {
                mPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE) {
                mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF) {
                mPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            MMKVUtils.putInt("music_player_repeat_model", mPlayer.getRepeatMode());
            updateRepeatModelIcon();
        }
    }

    /**
     * Needs a non-null mPlayer. REPEAT_MODE_OFF is shown with the shuffle icon.
     */
    private void updateRepeatModelIcon() {
        if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF) {
            bt_repeat_model.setImageResource(R.drawable.playmode_shuffle_white);
        } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            bt_repeat_model.setImageResource(R.drawable.playmodel_repeat_one_white);
        } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL) {
            bt_repeat_model.setImageResource(R.drawable.playmode_repeat_white);
        }
    }

    /**
     * Shows a short toast for the mode that is now set. Needs a non-null mPlayer.
     */
    private void updateRepeatModelHint() {
        if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF) {
            ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.player_repeat_shuffle, R.drawable.playmode_shuffle);
        } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.player_repeat_one, R.drawable.playmodel_repeat_one);
        } else if (mPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL) {
            ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.player_repeat_all, R.drawable.playmode_repeat);
        }
    }

    /**
     * Without a URL, only the failure UI is shown and no player is built. Otherwise the player is
     * prepared at seekTime, and the notification opens if notifications are enabled.
     */
    private void openMusicNotification() {
        if (audioUrl == null || audioUrl.isEmpty()) {
            handler.sendEmptyMessage(3);
            return;
        }
        initPlayer((int) seekTime);
        if (!MusicNotificationUtils.getInstance().checkNotificationOpen()) {
            // The permission dialog appears only while this preference still reads its default of
            // true.
            boolean isFirstQuest = (boolean) SPUtil.get(this, "KEY_ASKFOR_NOTIFICATION_NEW", true);
            if (isFirstQuest) {
                showCheckDialog();
            }
        } else {
            MusicNotificationUtils.getInstance().openNotification(this, coverUrl, title, author);
        }
    }

    /**
     * Finds the views and wires the controls. Playback buttons start disabled and are enabled by
     * the player's loading and playing callbacks.
     */
    private void initView() {
        music_bg = (ImageView) this.findViewById(R.id.music_bg);
        music_title = (TextView) findViewById(R.id.music_title);

        findViewById(R.id.iv_back).setOnClickListener(this);
        music_thumb = (ImageView) this.findViewById(R.id.music_thumb);
        // Shows the default cover until updateInfo loads the real one.
        Glide.with(this)
                .load(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover))
                .into(music_thumb);

        container_player = (FrameLayout) findViewById(R.id.container_player);
        progress_loading = (ProgressBar) this.findViewById(R.id.progress_loading);
        last_15s = (ImageView) findViewById(R.id.last_15s);
        last_15s.setOnClickListener(this);
        last_15s.setEnabled(false);
        btn_play_pause = (ImageView) this.findViewById(R.id.btn_play_pause);
        btn_play_pause.setOnClickListener(this);
        btn_play_pause.setEnabled(false);
        next_15s = (ImageView) this.findViewById(R.id.next_15s);
        next_15s.setOnClickListener(this);
        next_15s.setEnabled(false);
        bt_repeat_model = (ImageView) this.findViewById(R.id.bt_repeat_model);
        // throttleFirst passes only the first tap in each 800 ms window, so fast repeated taps
        // change the mode once.
        RxView.clicks(bt_repeat_model).throttleFirst(800, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) throws Throwable {
                        changeRepeatModel();
                        updateRepeatModelHint();
                    }
                });
        bt_repeat_model.setEnabled(false);
        bt_playlist = (ImageView) this.findViewById(R.id.bt_playlist);
        bt_playlist.setOnClickListener(this);
        bt_play_previous = (ImageView) this.findViewById(R.id.bt_play_previous);
        // A tap selects the previous entry, then rePlay resumes playback or reloads after a
        // failure. Taps within 500 ms of a passed tap are dropped.
        RxView.clicks(bt_play_previous).throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) throws Throwable {
                        playPrevious();
                        rePlay();
                    }
                });
        bt_play_previous.setEnabled(false);
        bt_play_next = (ImageView) this.findViewById(R.id.bt_play_next);
        // Same as previous, but with the next entry. playNext passes whether repeat is off.
        RxView.clicks(bt_play_next).throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) throws Throwable {
                        playNext();
                        rePlay();
                    }
                });
        bt_play_next.setEnabled(false);

        container_play_controls = (RelativeLayout) findViewById(R.id.container_play_controls);
        // Must run after the control views above are found and the screen size is read.
        initPlayParams();

        music_thumb_layout = (FrameLayout) findViewById(R.id.music_thumb_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) music_thumb_layout.getLayoutParams();
        // Scales from a 360x740 design. For a 1080x2220 screen the thumb is 1080*288/360 = 864 px
        // square, placed 2220*122/740 = 366 px from the top.
        layoutParams.topMargin = screenHeight * 122 / 740;
        layoutParams.width = screenWidth * 288 / 360;
        layoutParams.height = layoutParams.width;
        music_thumb_layout.setLayoutParams(layoutParams);


        // Registers the view with ToastHelper, so toasts from this screen render in it. onDestroy
        // calls resetToast.
        toastView = (ToastView) findViewById(R.id.toastview_loading_state_tv);
        ToastHelper.INSTANCE.setToastView(toastView);

        loading_state_tv = (TextView) findViewById(R.id.loading_state_tv);

        load_fail_layout = (LinearLayout) findViewById(R.id.load_fail_layout);

        progress = (SeekBar) findViewById(R.id.progress);
        progress.setOnSeekBarChangeListener(this);
        current_time = (TextView) findViewById(R.id.current_time);
        total_time = (TextView) findViewById(R.id.total_time);

        initLottie();
    }

    private LottieAnimationView music_anim_in, music_anim_out, music_anim_lizi1, music_anim_lizi2;

    /**
     * Sizes all four animation views to full width at a 1300:1080 aspect ratio, e.g. 1080 px wide
     * gives 1300 px tall, placed 133/740 of the screen height down. Only the in and out animations
     * are loaded here. startInAnim loads the particle ones.
     */
    private void initLottie() {
        music_anim_in = (LottieAnimationView) findViewById(R.id.music_anim_in);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) music_anim_in.getLayoutParams();
        layoutParams.topMargin = screenHeight * 133 / 740;
        layoutParams.width = screenWidth;
        layoutParams.height = layoutParams.width * 1300 / 1080;
        music_anim_in.setLayoutParams(layoutParams);

        music_anim_out = (LottieAnimationView) findViewById(R.id.music_anim_out);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) music_anim_out.getLayoutParams();
        layoutParams2.topMargin = screenHeight * 133 / 740;
        layoutParams2.width = screenWidth;
        layoutParams2.height = layoutParams2.width * 1300 / 1080;
        music_anim_out.setLayoutParams(layoutParams2);

        music_anim_lizi1 = (LottieAnimationView) findViewById(R.id.music_anim_lizi1);
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) music_anim_lizi1.getLayoutParams();
        layoutParams3.topMargin = screenHeight * 133 / 740;
        layoutParams3.width = screenWidth;
        layoutParams3.height = layoutParams3.width * 1300 / 1080;
        music_anim_lizi1.setLayoutParams(layoutParams3);

        music_anim_lizi2 = (LottieAnimationView) findViewById(R.id.music_anim_lizi2);
        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) music_anim_lizi2.getLayoutParams();
        layoutParams4.topMargin = screenHeight * 133 / 740;
        layoutParams4.width = screenWidth;
        layoutParams4.height = layoutParams4.width * 1300 / 1080;
        music_anim_lizi2.setLayoutParams(layoutParams4);

        music_anim_in.setAnimation("music_anim_in.json");
        music_anim_in.setImageAssetsFolder("images/");
        music_anim_out.setAnimation("music_anim_out.json");
        music_anim_out.setImageAssetsFolder("images/");
    }

    /**
     * Refreshes the title and cover. Each is updated only when non-empty, and the total time is
     * updated only when a player exists.
     */
    private void updateInfo() {
        if (title != null && !title.isEmpty()) {
            music_title.setText(title);
        }
        if (coverUrl != null && !coverUrl.isEmpty()) {
            lastCover = coverUrl;
            // The background is made from the same cover image, blurred on a pool thread.
            SimpleTarget target = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // Only BitmapDrawable results are blurred. Any other drawable type leaves the
                    // background unchanged.
                    if (resource instanceof BitmapDrawable) {
                        ThreadPool.execute(() -> {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            if (bitmap != null) {
                                // Six passes, each blurring the previous pass's output with radius
                                // 20, which gives a stronger blur than a single pass.
                                for (int i = 0; i < 6; i++) {
                                    if (bitmap != null) {
                                        bitmap = MusicUtils.fastBlur(bitmap, 20);
                                    }
                                }

                                Bitmap finalBitmap = bitmap;
                                if (music_bg != null) {
                                    // The blur runs on a pool thread, so the result is posted back
                                    // to the view's thread before it is set.
                                    music_bg.post(() -> {
                                        music_bg.setImageBitmap(finalBitmap);
                                    });
                                }
                            }
                        });
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }
            };
            // The background request is bound to the application context, while the thumb request
            // below is bound to the activity.
            Glide.with(YtbApplication.getContext()).load(coverUrl).into(target);
            Glide.with(this).load(coverUrl).into(music_thumb);
        } else {
            // An empty lastCover means the default background is already shown, so it is not
            // loaded again.
            if (TextUtils.isEmpty(lastCover)) {
                return;
            }
            lastCover = "";
            Glide.with(this)
                    .load(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover))
                    .transform(new BlurTransFormation(this, 25))
                    .into(music_bg);
        }


        if (mPlayer != null) {
            total_time.setText(MusicUtils.dateFormat((int) mPlayer.getDuration()));
        }
    }

    /**
     * Makes each of the four controls a square with side (screenWidth - 114 dp in px) / 3. For a
     * 1080 px screen where 114 dp is 342 px, that is (1080-342)/3 = 246 px.
     */
    private void initPlayParams() {
        int dip = ScreenUtils.dipConvertPx(YtbApplication.getContext(), 114.0f);
        last_15s.getLayoutParams().width = (screenWidth - dip) / 3;
        last_15s.getLayoutParams().height = (screenWidth - dip) / 3;

        next_15s.getLayoutParams().width = (screenWidth - dip) / 3;
        next_15s.getLayoutParams().height = (screenWidth - dip) / 3;

        btn_play_pause.getLayoutParams().width = (screenWidth - dip) / 3;
        btn_play_pause.getLayoutParams().height = (screenWidth - dip) / 3;

        container_player.getLayoutParams().width = (screenWidth - dip) / 3;
        container_player.getLayoutParams().height = (screenWidth - dip) / 3;

        container_play_controls.getLayoutParams().height = (screenWidth - dip) / 3;
    }

    /**
     * For play/pause: the failure layout forces state 3. In states 1 and 2, play() toggles
     * playback. In state 3 the loading spinner is shown and the source is rebuilt. In state 0 the
     * tap does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.last_15s) {
            last15s();
        } else if (v.getId() == R.id.next_15s) {
            next15s();
        } else if (v.getId() == R.id.btn_play_pause) {
            if (load_fail_layout.getVisibility() == View.VISIBLE) {
                currentState = 3;
            }
            if (currentState == 2) {
                play();
            } else if (currentState == 1) {
                play();
            } else if (currentState == 3) {
                loading_state_tv.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.now_loading));
                load_fail_layout.setVisibility(View.INVISIBLE);
                btn_play_pause.setVisibility(View.INVISIBLE);
                progress_loading.setVisibility(View.VISIBLE);
                // A reload resumes from the seek bar position in milliseconds when it is non-zero,
                // and otherwise from the intent's seekTime.
                if (progress.getProgress() != 0) {
                    initPlayer(progress.getProgress());
                } else {
                    initPlayer((int) seekTime);
                }
            }
        } else if (v.getId() == R.id.bt_repeat_model) {
            changeRepeatModel();
            updateRepeatModelHint();
        } else if (v.getId() == R.id.bt_playlist) {
            showPlayList();
        }
    }

    /**
     * Runs after a previous/next selection or a skipped unsupported track. Only the paused and
     * failed states act: paused resumes through play(), and failed reloads as in onClick. While
     * playing, nothing more is done here.
     */
    private void rePlay() {
        MusicCtrlHelper.INSTANCE.currentError();
        if (load_fail_layout.getVisibility() == View.VISIBLE) {
            currentState = 3;
        }
        if (currentState == 2) {
            play();
        } else if (currentState == 3) {
            loading_state_tv.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.now_loading));
            load_fail_layout.setVisibility(View.INVISIBLE);
            btn_play_pause.setVisibility(View.INVISIBLE);
            progress_loading.setVisibility(View.VISIBLE);
            if (progress.getProgress() != 0) {
                initPlayer(progress.getProgress());
            } else {
                initPlayer((int) seekTime);
            }
        }
    }

    /**
     * Spins the thumb around its centre, one turn every 6967 ms, repeating without end. The
     * animation is created once and reused.
     */
    private void musicAnimStart() {
        if (mRotateAnimation == null) {
            mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRotateAnimation.setInterpolator(new LinearInterpolator());
            mRotateAnimation.setDuration(6967);
            mRotateAnimation.setRepeatCount(-1);
            mRotateAnimation.setRepeatMode(Animation.RESTART);
        }
        music_thumb.startAnimation(mRotateAnimation);
    }

    /**
     * Clears the animation only if one was ever created.
     */
    private void musicAnimStop() {
        if (mRotateAnimation != null) {
            music_thumb.clearAnimation();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Seeks once when the drag ends, not during the drag. Progress is in milliseconds because the
     * max is the duration.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        current_time.setText(MusicUtils.dateFormat(seekBar.getProgress()));
        seekPlayer(seekBar.getProgress());
    }


    /**
     * Releases and nulls the static player, so the next screen builds a fresh one. It also removes
     * pending handler posts, including the delayed particle starts, and nulls the static views, so
     * playOrStop and the static helpers stop touching this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        MusicNotificationUtils.getInstance().closeNotification();
        stopTimerTask();
        handler.removeCallbacksAndMessages(null);
        AudioFocusUtils.getInstance().adjustAudioManagerListener(false);
        current_time = null;
        progress = null;
        ToastHelper.INSTANCE.resetToast();
    }

    /**
     * The back key is handled on key-up and closes the screen directly.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * Seeks within the current window. seekTime here is a position in milliseconds, not the field
     * of the same name.
     */
    private void seekPlayer(int seekTime) {
        if (mPlayer != null) {
            mPlayer.seekTo(seekTime);
        }
    }

    /**
     * Clamps at 0, e.g. from 10 s it goes to 0 s. The UI is updated from the player's position
     * after the seek.
     */
    private static void last15s() {
        if (mPlayer != null) {
            mPlayer.seekTo(Math.max(mPlayer.getCurrentPosition() - 15000, 0));
            progress.setProgress((int) mPlayer.getCurrentPosition());
            current_time.setText(MusicUtils.dateFormat((int) mPlayer.getCurrentPosition()));
        }
        FlurryUtil.logEvent("dl_music_player_15s", "type", "backward");
    }

    /**
     * Clamps at the duration, e.g. 3:50 into a 4:00 track goes to 4:00.
     */
    private static void next15s() {
        if (mPlayer != null) {
            mPlayer.seekTo(Math.min(mPlayer.getCurrentPosition() + 15000, mPlayer.getDuration()));
            progress.setProgress((int) mPlayer.getCurrentPosition());
            current_time.setText(MusicUtils.dateFormat((int) mPlayer.getCurrentPosition()));
        }
        FlurryUtil.logEvent("dl_music_player_15s", "type", "forward");
    }

    /**
     * Needs the static progress to be non-null, which playOrStop checks. When the bar sits at max,
     * as set on STATE_ENDED, it rewinds to 0 first. Then it flips playWhenReady.
     */
    private static void play() {
        if (mPlayer != null && progress.getProgress() == progress.getMax()) {
            mPlayer.seekTo(0);
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.setPlayWhenReady(false);
            } else {
                mPlayer.setPlayWhenReady(true);
                AudioFocusUtils.getInstance().adjustAudioManagerListener(true);
            }
        }
    }

    /**
     * Maps the "notification" extra to actions: 2 previous, 3 next, 4 play/pause. Any other value,
     * including the default 0, is ignored. It acts only through the static fields.
     */
    public static class MusicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int type = intent.getIntExtra("notification", 0);
                switch (type) {
                    case 2:
                        playPrevious();
                        break;
                    case 3:
                        playNext();
                        break;
                    case 4:
                        play();
                        break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Entry point for outside callers. It does nothing once onDestroy has nulled progress.
     */
    public static void playOrStop() {
        if (progress != null) {
            play();
        }
    }

    /**
     * Runs every 800 ms from now on the timer thread, and posts each tick to the main handler,
     * because it updates views.
     */
    private void initTimerTask() {
        mTimer = new Timer("music_player");
        mTimerTask = new TimerTask() {
            // For the next 5 ticks (about 4 s) after playback starts or the track changes, the
            // total time and title are refreshed as well. A successful selection change resets the
            // count to 5.
            volatile int updateMusic = 5;

            @Override
            public void run() {
                handler.post(() -> {
                    if (mPlayer != null) {
                        if (updateMusic-- > 0 && total_time != null) {
                            total_time.setText(MusicUtils.dateFormat((int) mPlayer.getDuration()));
                            music_title.setText(MusicCtrlHelper.curAudio.getTitle());
                        }
                        progress.setProgress((int) mPlayer.getCurrentPosition());
                        current_time.setText(MusicUtils.dateFormat((int) mPlayer.getCurrentPosition()));

                        /** 同步策略 start **/
                        if (playListHelper != null) {
                            // At the end of the list with repeat off, and within 1 s of the
                            // track's end, the next audio is chosen. Otherwise the selection
                            // follows the player's current window index.
                            if (MusicCtrlHelper.INSTANCE.isEnd() && mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF && (mPlayer.getCurrentPosition() + 1000) >= mPlayer.getDuration()) {
                                if (MusicCtrlHelper.INSTANCE.chooseNextAudio(mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF))
                                    updateMusic = 5;
                            } else if (MusicCtrlHelper.INSTANCE.chooseAudio(mPlayer.getCurrentWindowIndex(), false)) {
                                updateMusic = 5;
                            }
                        }
                        /** 同步策略 end **/
                    }
                });
            }
        };
        mTimer.schedule(mTimerTask, 0, 800);
    }

    /**
     * Cancels the task, then cancels and purges the timer, and clears both fields, so a later
     * initTimerTask starts clean.
     */
    private void stopTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Builds the player on first use, restoring the saved repeat mode (default ALL) and setting
     * playWhenReady, so it starts once prepared. It then rebuilds the concatenated source from
     * musicData and starts at the entry whose title matches.
     */
    private void initPlayer(int... seek) {
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(BaseApp.getContext()).build();
            //apply repeat model
            int repeatModel = MMKVUtils.getInt("music_player_repeat_model", Player.REPEAT_MODE_ALL);
            mPlayer.setRepeatMode(repeatModel);
            updateRepeatModelIcon();
            mPlayer.setPlayWhenReady(true);
            ComponentListener componentListener = new ComponentListener();
            mPlayer.addListener(componentListener);
        }
        if (audioUrl != null && !audioUrl.isEmpty()) {
            /** 添加 start **/
            concatenatedSource.clear();
            int startIndex = 0;
            int index = 0;
            for (AudioBean bean : musicData) {
                // Indices follow list order and are used as window indices by the playlist click
                // listener.
                bean.setIndex(index++);
                if (bean.getContentUri() == null) {
                    // An entry without a uri falls back to one parsed from its file name.
                    bean.setContentUri(Uri.parse(bean.getFileAbsName()));
                }

                ProgressiveMediaSource pMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(bean.getContentUri());
                concatenatedSource.addMediaSource(pMediaSource);
                // The entry whose title equals the current title becomes the start window and
                // curAudio, and every other entry is set to 0. With duplicate titles the last
                // match wins, e.g. titles A,B,B with title B give startIndex 2.
                if (TextUtils.equals(bean.getTitle(), title)) {
                    startIndex = bean.getIndex();
                    bean.setState(1);
                    MusicCtrlHelper.curAudio = bean;
                } else {
                    bean.setState(0);
                }
            }

            mPlayer.prepare(concatenatedSource);

            mPlayer.seekTo(startIndex, 0);
            /** 添加 end **/
        }
        // Applied after the window seek, so seek[0] is a millisecond offset inside the start
        // window.
        if (seek != null && seek.length > 0 && mPlayer != null) {
            mPlayer.seekTo(seek[0]);
        }
    }

    /**
     * Resets the position so the next track starts at 0, then marks the current entry as failed.
     * If a playable format remains and a next entry is chosen, rePlay runs after 1 s and true is
     * returned.
     */
    private boolean handleUnSupportFormatAudio() {
        //重置
        if (progress != null) {
            progress.setProgress(0);
            seekTime = 0l;
        }
        MusicCtrlHelper.INSTANCE.markCurrentError();
        if (MusicCtrlHelper.INSTANCE.hasValidateFormat()) {
            if (MusicCtrlHelper.INSTANCE.chooseNextAudio(mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF)) {
                handler.postDelayed(() -> {
                    rePlay();
                }, 1000);
                return true;
            }
        }
        return false;
    }

    /**
     * firstLoading, firstPlay and startLoadingTime together log the time from the first load to
     * the first play, once per screen.
     */
    private boolean firstLoading = true;
    private boolean firstPlay = true;
    private long startLoadingTime = 0;

    /**
     * true shows the in-animation and starts the two looping particle layers after 533 ms and 2200
     * ms. false shows the out-animation and stops the particle loops after their current cycle.
     */
    private void startInAnim(boolean startInAnim) {
        if (startInAnim) {
            music_anim_in.setVisibility(View.VISIBLE);
            music_anim_out.setVisibility(View.INVISIBLE);
            music_anim_in.playAnimation();
            handler.postDelayed(() -> {
                // A stop that arrived before this delayed start set the flag. The flag is consumed
                // and the start is skipped.
                if (finishlizi1) {
                    finishlizi1 = false;
                    return;
                }
                music_anim_lizi1.setAnimation("music_anim_lizi.json");
                music_anim_lizi1.setImageAssetsFolder("images/lizi/");
                music_anim_lizi1.setVisibility(View.VISIBLE);
                music_anim_lizi1.setRepeatCount(-1);
                music_anim_lizi1.playAnimation();
            }, 533);
            handler.postDelayed(() -> {
                if (finishlizi2) {
                    finishlizi2 = false;
                    return;
                }
                music_anim_lizi2.setAnimation("music_anim_lizi.json");
                music_anim_lizi2.setImageAssetsFolder("images/lizi/");
                music_anim_lizi2.setVisibility(View.VISIBLE);
                music_anim_lizi2.setRepeatCount(-1);
                music_anim_lizi2.playAnimation();
            }, 200 + 2000);
        } else {
            music_anim_in.setVisibility(View.INVISIBLE);
            music_anim_out.setVisibility(View.VISIBLE);
            music_anim_out.playAnimation();
            handler.post(() -> {
                // A layer not yet animating still has its delayed start pending, so it is flagged
                // to be skipped.
                if (!music_anim_lizi1.isAnimating()) {
                    finishlizi1 = true;
                }
                // A repeat count of 0 lets a running loop finish its current cycle instead of
                // repeating.
                music_anim_lizi1.setRepeatCount(0);
            });
            handler.post(() -> {
                if (!music_anim_lizi2.isAnimating()) {
                    finishlizi2 = true;
                }
                music_anim_lizi2.setRepeatCount(0);
            });
        }
    }

    /**
     * Each flag is set by a stop and cleared by the delayed start it cancels.
     */
    private boolean finishlizi1 = false, finishlizi2 = false;

    /**
     * One instance is registered when the player is built. Only the loading, error, playing and
     * state callbacks do anything.
     */
    private final class ComponentListener implements
            PlayerControlView.VisibilityListener, Player.EventListener, TextOutput, VideoListener {
        // Player.EventListener implementation.
        @Override
        public void onLoadingChanged(boolean isLoading) {
            // While loading, every control is disabled so taps cannot hit a half-prepared player.
            // The first load records the start time for the duration event.
            if (isLoading) {
                if (firstLoading) {
                    firstLoading = false;
                    startLoadingTime = System.currentTimeMillis();
                }
                loading_state_tv.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.now_loading));
                loading_state_tv.setVisibility(View.VISIBLE);
                btn_play_pause.setEnabled(false);
                last_15s.setEnabled(false);
                next_15s.setEnabled(false);
                bt_play_next.setEnabled(false);
                bt_play_previous.setEnabled(false);
                bt_repeat_model.setEnabled(false);
                bt_playlist.setEnabled(false);
            } else {
                loading_state_tv.setVisibility(View.INVISIBLE);
                progress_loading.setVisibility(View.GONE);
                btn_play_pause.setEnabled(true);
                last_15s.setEnabled(true);
                next_15s.setEnabled(true);
                bt_play_next.setEnabled(true);
                bt_play_previous.setEnabled(true);
                bt_repeat_model.setEnabled(true);
                bt_playlist.setEnabled(true);
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
            // Implementation not required.
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Do nothing.
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // Do nothing.
        }

        @Override
        public void onRenderedFirstFrame() {
            // Do nothing.
        }


        /**
         * Source errors split by isLocal: local files get a format message and a skip to the next
         * playable entry, and remote files get a network message. Error type value 4 is logged
         * with reason "storage". Every path ends by showing the failure UI and telling the
         * notification state 3.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                if (isLocal) {
                    ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.music_load_fail_message2, R.drawable.icon_report_problem);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("reason", "format");
                    if (format != null && !format.isEmpty()) {
                        params.put("format", format);
                    }
                    FlurryUtil.logEvent("dl_music_player_play_fail", params);

                    handleUnSupportFormatAudio();
                } else {
                    ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.music_load_fail_message1, R.drawable.icon_report_problem);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("reason", "internet");
                    if (format != null && !format.isEmpty()) {
                        params.put("format", format);
                    }
                    FlurryUtil.logEvent("dl_music_player_play_fail", params);
                }
            } else if (error.type == 4) {
                ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.music_load_fail_message3, R.drawable.icon_report_problem);
                HashMap<String, String> params = new HashMap<>();
                params.put("reason", "storage");
                if (format != null && !format.isEmpty()) {
                    params.put("format", format);
                }
                FlurryUtil.logEvent("dl_music_player_play_fail", params);
            } else {
                ToastHelper.INSTANCE.showShortToast(com.syrenor.spn.R.string.music_load_fail_message4, R.drawable.icon_report_problem);
                HashMap<String, String> params = new HashMap<>();
                params.put("reason", "other");
                if (format != null && !format.isEmpty()) {
                    params.put("format", format);
                }
                FlurryUtil.logEvent("dl_music_player_play_fail", params);
            }
            handler.sendEmptyMessage(3);
            MusicNotificationUtils.getInstance().updateCurrentState(3, coverUrl);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The first play logs success and the load time in whole seconds, e.g. 2500 ms gives
            // "2". It then starts the timer and animations and sets the bar max to the duration in
            // milliseconds.
            if (isPlaying) {
                if (firstPlay) {
                    firstPlay = false;
                    FlurryUtil.logEvent("dl_music_player_play_suc");
                    FlurryUtil.logEvent("dl_music_player_loading_duration", "duration", "" + (System.currentTimeMillis() - startLoadingTime) / 1000);
                }
                initTimerTask();
                musicAnimStart();
                startInAnim(true);
                progress_loading.setVisibility(View.GONE);
                loading_state_tv.setVisibility(View.INVISIBLE);
                load_fail_layout.setVisibility(View.INVISIBLE);
                btn_play_pause.setVisibility(View.VISIBLE);
                btn_play_pause.setImageResource(com.syrenor.spn.R.drawable.svg_icon_pause);

                total_time.setText(MusicUtils.dateFormat((int) mPlayer.getDuration()));
                progress.setMax((int) mPlayer.getDuration());

                btn_play_pause.setEnabled(true);
                last_15s.setEnabled(true);
                last_15s.setAlpha(1.0f);
                next_15s.setEnabled(true);
                next_15s.setAlpha(1.0f);
                bt_play_next.setEnabled(true);
                bt_play_previous.setEnabled(true);
                bt_repeat_model.setEnabled(true);
                bt_playlist.setEnabled(true);

                MusicNotificationUtils.getInstance().updateCurrentState(1, coverUrl);

                currentState = 1;
            } else {
                // On pause or stop, the timer and animations stop. The spinner replaces the button
                // only when playback was running and the player is buffering.
                stopTimerTask();
                musicAnimStop();
                startInAnim(false);
                if (currentState == 1 && isLoading) {
                    progress_loading.setVisibility(View.VISIBLE);
                    btn_play_pause.setVisibility(View.GONE);
                } else {
                    progress_loading.setVisibility(View.GONE);
                    btn_play_pause.setVisibility(View.VISIBLE);
                }

                btn_play_pause.setImageResource(com.syrenor.spn.R.drawable.svg_icon_play_arrow);
                btn_play_pause.setEnabled(true);
                last_15s.setEnabled(true);
                next_15s.setEnabled(true);
                bt_play_next.setEnabled(true);
                bt_play_previous.setEnabled(true);
                bt_repeat_model.setEnabled(true);
                bt_playlist.setEnabled(true);

                MusicNotificationUtils.getInstance().updateCurrentState(2, coverUrl);

                currentState = 2;
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // isLoading is recomputed on every state change: true only for buffering after the
            // first play.
            isLoading = false;

            if (playbackState == Player.STATE_ENDED) {
                // Filling the bar on end makes the next play() rewind to 0.
                progress.setProgress(progress.getMax());
            } else if (!firstPlay && playbackState == Player.STATE_BUFFERING) {
                isLoading = true;
            }
        }

        @Override
        public void onVisibilityChange(int visibility) {
            // Do nothing.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x111 is the request code for both settings screens. On return, notification access is
        // checked again.
        if (requestCode == 0x111) {
            if (!MusicNotificationUtils.getInstance().checkNotificationOpen()) {
                boolean isFirstQuest = (boolean) SPUtil.get(this, "KEY_ASKFOR_NOTIFICATION_NEW", true);
                if (isFirstQuest) {
                    showCheckDialog();
                }
            } else {
                MusicNotificationUtils.getInstance().openNotification(this, coverUrl, title, author);
                MusicNotificationUtils.getInstance().updateNotifyPlayImg();
            }
        }
    }

    /**
     * The dialog is created once and reused. Its confirm button opens the app's notification
     * settings, using extras that depend on the Android version. If launching that screen throws,
     * it opens the app details screen instead.
     */
    public void showCheckDialog() {
        if (null == notificationPermissionDialogUtil) {
            notificationPermissionDialogUtil = new NotificationPermissionDialogUtil(this);
            notificationPermissionDialogUtil.setSureClickListener((View view) -> {
                try {
                    notificationPermissionDialogUtil.dismissDialog();
                    Intent localIntent = new Intent();
                    // 直接跳转到应用通知设置的代码：
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        localIntent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        localIntent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                    }

                    // Lollipop through N_MR1 read the app_package and app_uid extras.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)) {
                        localIntent.putExtra("app_package", getPackageName());
                        localIntent.putExtra("app_uid", getApplicationInfo().uid);
                    }

                    startActivityForResult(localIntent, 0x111);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 出现异常则跳转到应用设置界面
                    Intent intent = new Intent();

                    //下面这种方案是直接跳转到当前应用的设置界面。
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 0x111);
                }
            });
        }
        notificationPermissionDialogUtil.showDialog();
    }

    ToastView toastView;
    private ImageView bt_playlist;
    /**
     * Shared by every media source that initPlayer builds.
     */
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(BaseApp.getContext(), Util.getUserAgent(BaseApp.getContext(), "com.download.ytb"));
    /**
     * Constant-bitrate seeking lets the player seek in files that carry no seek index.
     */
    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
    /**
     * Reused across reloads. initPlayer clears and refills it, so window i is musicData entry i.
     */
    ConcatenatingMediaSource concatenatedSource = new ConcatenatingMediaSource();

    /**
     * Single-track fallback, filled in onCreate from the intent.
     */
    private AudioBean audioBean = new AudioBean();
}
