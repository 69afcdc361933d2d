/*
 * Plays one video URI from the launching intent in a looping ExoPlayer inside a
 * FullScreenPlayerView. onCreate fixes the orientation from an intent extra, builds the wrapper
 * and PlayerView, then passes the intent data to preparePlay, which picks an HLS or progressive
 * source. getPlayer and getPlayerView create the player and view once on demand; the screen stays
 * on while resumed, playback pauses in onPause, and onDestroy releases the player and drops both
 * references.
 */
package com.syrenor.spn.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View.OnClickListener
import android.net.Uri
import com.syrenor.spn.Global
import com.syrenor.spn.TxActivity
import com.syrenor.videoplayer.exo.PlayerView
import com.google.android.exoplayer3.PlaybackParameters
import com.google.android.exoplayer3.Player
import com.google.android.exoplayer3.SimpleExoPlayer
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer3.source.MediaSource
import com.google.android.exoplayer3.source.ProgressiveMediaSource
import com.google.android.exoplayer3.source.hls.HlsMediaSource
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer3.util.Util

class VideoPlayerActivity : TxActivity() {

    private var mFullScreenWrapper: FullScreenPlayerView? = null
    private var url: String = ""
    private var mPlayer: SimpleExoPlayer? = null
    private var mPlayerView: PlayerView? = null

    /**
     * The full-screen toggle and the back button both close the activity; only the orientation
     * button keeps it open.
     */
    private val fullScreenClickListener = OnClickListener {
        finish()
    }
    private val orientationClickListener = OnClickListener {
        mFullScreenWrapper?.switchOrientation()
    }
    private val backClickListener = OnClickListener {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra means landscape, which may be either landscape direction
        // depending on the sensor and the user's rotation setting.
        val applyOrientationPortrait = intent?.getBooleanExtra(KEY_PORTRAIT_ORIENTATION, false)?:false
        requestedOrientation = if (applyOrientationPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE

        val mContext = this

        mFullScreenWrapper = FullScreenPlayerView(mContext)
        mFullScreenWrapper?.let { wrapper ->
            wrapper.setApplyOrientationPortrait(applyOrientationPortrait)
            setContentView(wrapper)
            getContentRootView()?.fitsSystemWindows = false

            val playerView = getPlayerView(mContext)
            playerView.setFsSelected(true, true)
            wrapper.addView(playerView)
            wrapper.setBrightness(playerView.getCurBrightnessValue())

            val title = intent.getStringExtra(KEY_PLAYER_TITLE)?: ""
            playerView.setTitleText(title)
        }
        // Without a data URI the player view is still shown, but nothing is prepared or played.
        val target = intent.data ?: return
        preparePlay(target.toString(), true)
    }

    /**
     * Builds the view once, binding the shared player and the three click listeners; later calls
     * return the same instance until onDestroy clears it.
     */
    private fun getPlayerView(context: Context): PlayerView {
        if (mPlayerView == null) {
            mPlayerView = PlayerView(context).also { view ->
                view.setPlayer(getPlayer())
                view.setOnOrientationClickListener(orientationClickListener)
                view.setOnFsClickListener(fullScreenClickListener)
                view.setOnBackClickListener(backClickListener)
            }
        }
        return mPlayerView!!
    }

    private fun getPlayer(): SimpleExoPlayer {
        if (mPlayer == null) {
            // Built from the application context and set to repeat all, so a finished video starts
            // again from the beginning.
            mPlayer = SimpleExoPlayer.Builder(Global.getAppContext()).build().also {
                it.repeatMode = Player.REPEAT_MODE_ALL
            }
        }
        return mPlayer!!
    }

    private fun preparePlay(url: String, autoPlay: Boolean) {
        val userAgent = Util.getUserAgent(this, "exoPlayerSample")
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        // Lets the progressive extractor seek in constant-bitrate files that carry no seek index.
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        val uri = Uri.parse(url)
        // Only the last path segment is checked, and it excludes the query, so index.m3u8?t=1 goes
        // to HLS while clip.mp4 goes to progressive.
        val mediaSource: MediaSource = if (uri.lastPathSegment?.endsWith(".m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri)
        }
        getPlayer().prepare(mediaSource)
        // Playback speed is reset to normal on each prepare.
        getPlayer().playbackParameters = PlaybackParameters(1f)
        if (autoPlay) {
            getPlayer().playWhenReady = true
            mPlayerView?.keepScreenOn = true
        }
    }

    override fun onResume() {
        super.onResume()
        mPlayerView?.keepScreenOn = true
    }

    override fun onPause() {
        super.onPause()
        mPlayerView?.keepScreenOn = false
        // onResume only restores keepScreenOn and does not set playWhenReady back, so playback
        // stays paused after returning.
        getPlayer().playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both references are cleared after release so nothing keeps the released player or its
        // view.
        if (mPlayer != null) {
            mPlayer?.release()
            mPlayer = null
            mPlayerView = null
        }
    }

    companion object {
        const val KEY_PORTRAIT_ORIENTATION = "is_portrait_orientation"
        const val KEY_PLAYER_TITLE = "video_title"
    }

}
