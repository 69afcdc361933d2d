/*
 * Full-screen player screen that builds a FrameLayout in code, adds an ExoPlayer-backed PlayerView
 * to it, and starts one fixed stream that loops. In onCreate the player is created before the view
 * so the view can be bound to it, and then preparePlay builds and starts the media source.
 * onDestroy releases the player and drops both references.
 */
package com.download.ytb.play;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.Tools;
import com.download.ytb.start.BaseActivity;
import com.google.android.exoplayer3.PlaybackParameters;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.BaseMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.source.hls.HlsMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.Util;

public class PlayActivity extends BaseActivity {

    //播放器
    SimpleExoPlayer mPlayer;
    //播放View
    PlayerView mPlayerView;

    /**
     * Address played on start. preparePlay uses only whether it ends in ".m3u8" to pick the source
     * type.
     */
    String url = "http://gslb.miaopai.com/stream/oxX3t3Vm5XPHKUeTS-zbXA__.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        // Converts 300 dp to pixels as bottom padding, so the video area stops 300 dp above the
        // bottom of the screen.
        frameLayout.setPadding(0,0,0,Tools.dip2px(this,300.0F));
        // 创建播放器实例
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(this).build();
            // REPEAT_MODE_ALL restarts the single source from its beginning each time it ends.
            mPlayer.setRepeatMode(SimpleExoPlayer.REPEAT_MODE_ALL);
        }

        // 创建PlayerView
        if (mPlayerView == null) {
            mPlayerView = new PlayerView(this);
            // Binding the view before preparePlay runs lets the first frames render into it.
            mPlayerView.setPlayer(mPlayer);
        }

        frameLayout.addView(mPlayerView);

        preparePlay(url);
    }

    /**
     * Returns without effect on null. Otherwise it builds a data source factory carrying a user
     * agent, wraps the URI in an HLS or progressive source, prepares the player, sets speed 1, and
     * starts as soon as ready. It needs mPlayer and mPlayerView to exist already.
     */
    private void preparePlay(String url) {
        if (url == null){
            return;
        }
        //通过 DefaultDataSourceFactory 创建 DataSource 实例
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "exoPlayerSample"));
        // Constant-bitrate seeking lets progressive files that lack a seek index still be seeked,
        // by estimating byte offsets from the bitrate.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

        Uri uri = Uri.parse(url);

        //创建 MediaSource 实例
        BaseMediaSource mediaSource;

        // Only an exact lowercase ".m3u8" ending selects HLS. Any other address, including one
        // with text after that suffix, is played as a single progressive file.
        if (url.endsWith(".m3u8")) {
            //HLS 视频格式
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(uri);
        }



        // 准备播放
        mPlayer.prepare(mediaSource);
        // 设置参数
        mPlayer.setPlaybackParameters(new PlaybackParameters(1f));
        // 设置自动播放
        mPlayer.setPlayWhenReady(true);
        //手机防止休眠
        mPlayerView.setKeepScreenOn(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //关闭页面的时候释放
        if (mPlayer != null) {
            // 释放播放器
            mPlayer.release();
            // Both fields are cleared after release so the released player cannot be reached
            // through them.
            mPlayer = null;
            mPlayerView = null;
        }
    }

}
