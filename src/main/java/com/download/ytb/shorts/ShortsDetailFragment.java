/*
 * Shows a vertical, page-by-page feed of short videos in a RecyclerView and plays the selected
 * page with one shared ExoPlayer, whose view is moved into each page's container as that page
 * becomes current. The list comes from ShortsVideoDataManager and is refreshed or extended through
 * VideoModel, whose callbacks change the adapter on the UI thread. PreloadManager and Glide warm
 * up the videos and covers of the next pages. Page selection from ViewPagerLayoutManager drives
 * playCurVideo, which sets mCurPlayPos before autoPlayVideo and cacheVideo use it. Downloads run
 * through the static DownloadHandler, which chains messages from enqueue, through polling of the
 * system DownloadManager, to a progress dialog, and removes the download and its file on cancel or
 * failure.
 */
package com.download.ytb.shorts;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrenor.spn.permission.PermissionUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.common.unit.Tools;
import com.common.unit.util.EventbusUtils;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.shorts.adapter.VideoAdapter;
import com.download.ytb.shorts.cache.PreloadManager;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.listener.OnViewPagerListener;
import com.download.ytb.shorts.manager.ViewPagerLayoutManager;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytb.shorts.model.VideoModel;
import com.download.ytb.shorts.utils.ShareUtils;
import com.download.ytb.shorts.view.ScalePlayView;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.NetWorkUtil;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.source.LoopingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer3.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer3.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.ThreadPool;

/**
 * The fragment is VideoModel's data callback and is the click listener of the network-off layer
 * only; it owns the player, the preload manager reference and the download handler for its whole
 * life.
 */
public class ShortsDetailFragment extends Fragment implements View.OnClickListener, VideoModel.OnLoadDataCallback {
    private static final String TAG = ShortsDetailFragment.class.getSimpleName();
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mRefreshLayout;
    protected View mRootView;
    private ProgressBar mPbListLoading;

    private LinearLayout mLlGuide;
    private ImageView mIvFinger;
    private LinearLayout mLlNetworkOff;
    /**
     * True when the tab name equals the random-tab string, ignoring case; it is passed along to
     * each list, load, play-URL and preload call made here.
     */
    private boolean mIsRandom;
    private VideoAdapter.OnItemClickListener listener;
    private ViewPagerLayoutManager mViewPagerLayoutManager;
    private SimpleExoPlayer mExoPlayer;
    /**
     * Cover image of the page now playing, stored once that cover has been hidden; onPageRelease
     * makes it visible again so the released page shows its cover.
     */
    private ImageView mIvCurCover;
    private VideoAdapter mVideoAdapter;
    private ScalePlayView mPlayerView;
    private VideoModel mVideoModel;

    /**
     * Created in init and handed this fragment, which it holds only weakly.
     */
    private DownloadHandler mDownloadHandler;
    /**
     * Page to scroll to and play first, taken from the init_position argument; it defaults to 0.
     */
    private int mInitPos;
    private int mCurPlayPos = -1; //当前播放的位置
    /**
     * Last position for which video_play_success was reported; it starts at -1 so the first
     * discontinuity after any play reports.
     */
    private int mLastAnalyticPos = -1;
    /**
     * Set while the storage permission request is open, so an onPause caused by that request
     * leaves the player view in place.
     */
    private boolean isRequestingPermission;
    /**
     * Dialog reused across progress updates; onPause also checks it and skips hiding the player
     * while it is showing.
     */
    private AlertDialog mDownloadDialog;
    /**
     * True between onResume and onPause; it gates autoplay in autoPlayVideo, preloading in
     * cacheVideo and the delayed hide in onPause.
     */
    private boolean isUserVisible = false;
    /**
     * Direction of the last page change, set in onPageRelease from isNext; PreloadManager receives
     * it whenever preloading pauses or resumes.
     */
    private boolean mIsReverseScroll = false;
    private AnimatorSet mAnimatorGuide;
    /**
     * Re-read from MMKV on every resume, default true, and cleared when the guide overlay is
     * touched; it is checked when playback becomes ready.
     */
    private boolean mIsNeedShowGuide;
    private String mTabName;
    private PreloadManager mPreloadManager;

    /**
     * One listener shared by all pages: detachParentView removes it before the player switches
     * page, and autoPlayVideo adds it back after prepare, so it is registered at most once.
     */
    private Player.EventListener mEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only a ready state with play-when-ready set does work, which is when the new video
            // can show: it is scaled, the cover and loader are hidden, and the guide may appear.
            // Buffering, idle and ended states leave the page as it is.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                case Player.STATE_IDLE:
                    //loading
                    break;
                case Player.STATE_READY:
                    //ready
                    if (playWhenReady) {
                        scaleVideo();//居中裁剪显示
                        updateItemView();
                        if (mIsNeedShowGuide) {
                            showGuide();
                        }
                        reportEvent("video_play_start");
                    }
                    break;
                case Player.STATE_ENDED:
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Reports once per play position: mCurPlayPos changes on each new page, and later
            // discontinuities at the same position match mLastAnalyticPos and are skipped.
            if (mLastAnalyticPos != mCurPlayPos) {
                mLastAnalyticPos = mCurPlayPos;
                reportEvent("video_play_success");
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Any player error replaces the loader of the current page with its retry layer.
            showItemLoadFailed();
            if (error.type != ExoPlaybackException.TYPE_SOURCE) {

            }
        }
    };

    /**
     * The bundle keys tab_name and init_position must match the ones init reads back.
     */
    public static ShortsDetailFragment newInstance(String tabName, int initPos) {
        ShortsDetailFragment listFragment = new ShortsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tab_name", tabName);
        bundle.putInt("init_position", initPos);
        listFragment.setArguments(bundle);
        return listFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_shorts_detail, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads views from mRootView, which onCreateView has set by now.
        init();
    }

    private void initListener() {
        listener = new VideoAdapter.OnItemClickListener() {
            @Override
            public void onShareClick(VideoEntity entity) {
                ShareFragment shareFragment = ShareFragment.newInstance();
                shareFragment.setCurVideoEntity(entity);
                shareFragment.show(getFragmentManager(), TAG);
            }
        };
    }

    /**
     * Builds the screen in an order the later steps rely on: the arguments set the tab and start
     * page, the tab decides mIsRandom, the adapter gets the data manager's current list, and the
     * player exists before setViewPagerLayoutManager registers the page callbacks that play
     * through it.
     */
    protected void init() {
        if (getArguments() != null) {
            mTabName = getArguments().getString("tab_name");
            mInitPos = getArguments().getInt("init_position", 0);
        }
        mDownloadHandler = new DownloadHandler(this);
        // The preload manager is obtained with the application context; onDestroy removes all of
        // its tasks.
        mPreloadManager = PreloadManager.getInstance(YtbApplication.getApp());
        mIsRandom = getString(com.syrenor.spn.R.string.tab_random).equalsIgnoreCase(mTabName);
        mRecyclerView = mRootView.findViewById(R.id.recyclerview);
        mRefreshLayout = mRootView.findViewById(R.id.refreshlayout);
        mPbListLoading = mRootView.findViewById(R.id.pb_list_loading);
        mLlNetworkOff = mRootView.findViewById(R.id.ll_network_off);
        mLlNetworkOff.setOnClickListener(this);
        mVideoModel = new VideoModel(this);
        // The adapter is built on this same list. An empty list triggers a refresh, and one with
        // fewer than 32 items starts a load-more; for example, 20 cached items load more while 40
        // do nothing.
        List<VideoEntity> dataList = ShortsVideoDataManager.getInstance().getCurrentDatas(mIsRandom);
        if (dataList.size() == 0) {
            mVideoModel.refresh(mIsRandom);
        } else if (dataList.size() < 32) {
            mVideoModel.loadMore(mIsRandom);
        }
        initListener();
        mVideoAdapter = new VideoAdapter(getActivity(), dataList);
        mVideoAdapter.setListener(listener);
        mRecyclerView.setAdapter(mVideoAdapter);

        // One player view serves every page; detachParentView moves it into whichever page is
        // current.
        mPlayerView = new ScalePlayView(getActivity());
        mPlayerView.setUseController(false);
        mPlayerView.setKeepScreenOn(true);
        mPlayerView.setResizeMode(4); // zoom
        // The bandwidth meter and adaptive track selector are built once and used by the single
        // player for every page.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getActivity()).build();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getActivity(), trackSelectionFactory);
        mExoPlayer = new SimpleExoPlayer.Builder(getActivity()).setBandwidthMeter(bandwidthMeter).setTrackSelector(trackSelector).build();
        setViewPagerLayoutManager();
        setRefreshEvent();
    }


    @SuppressLint("ClickableViewAccessibility")
    private void showGuide() {
        // Looks the overlay views up on each call and restarts the finger animation. Any touch on
        // the overlay hides it, stops the animation and stores false under key_need_show_guide, so
        // later resumes read false and the guide stays hidden.
        if (mRootView != null) {
            mLlGuide = mRootView.findViewById(R.id.ll_guide);
            mIvFinger = mRootView.findViewById(R.id.iv_finger);
            actionAnim(mIvFinger);
            mLlGuide.setVisibility(View.VISIBLE);
            mLlGuide.setClickable(true);
            mLlGuide.setOnTouchListener((v, event) -> {
                mLlGuide.setVisibility(View.GONE);
                cancelAnim(mIvFinger);
                mIsNeedShowGuide = false;
                MMKVUtils.putBoolean("key_need_show_guide", false);
                // Returning true consumes the touch so it does not reach the page under the
                // overlay.
                return true;
            });
        }
    }

    //动画
    private void actionAnim(View targetView) {
        // The finger moves to a translation of -200 px while fading from full to 0.1 alpha, both
        // repeating without end in 1200 ms cycles; an earlier set is cancelled first so repeated
        // calls do not stack animations.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(targetView, "translationY", -200f);
        translationY.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(targetView, "alpha", 1f, 0.1f);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        if (mAnimatorGuide != null) {
            mAnimatorGuide.cancel();
        }
        mAnimatorGuide = new AnimatorSet();
        mAnimatorGuide.setDuration(1200);
        mAnimatorGuide.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorGuide.playTogether(translationY, alpha);
        mAnimatorGuide.start();
    }

    /**
     * clearAnimation covers view animations, while the AnimatorSet needs cancel and end to stop
     * its endless repeats, and its listeners are dropped. It accepts a null view, as in onDestroy
     * when the guide was never shown.
     */
    private void cancelAnim(View targetView) {
        if (targetView != null) {
            targetView.clearAnimation();
        }
        if (mAnimatorGuide != null) {
            mAnimatorGuide.cancel();
            mAnimatorGuide.end();
            mAnimatorGuide.removeAllListeners();
        }
    }


    @Override
    public void onRefresh(List<VideoEntity> list) {
        // Posts to the root view so the adapter and refresh UI change on the UI thread.
        // mCurPlayPos returns to -1 so the next page selection plays, even on the same position as
        // before; setData gets false here and true in onLoadMore.
        if (mRootView != null) {
            mRootView.post(() -> {
                mRefreshLayout.setRefreshing(false);
                mCurPlayPos = -1;
                mPbListLoading.setVisibility(View.GONE);
                mVideoAdapter.setData(list, false);
            });
        }
    }

    @Override
    public void onLoadMore(List<VideoEntity> list) {
        if (mRootView != null) {
            // Posted to the UI thread like onRefresh; the true flag marks this as a load-more
            // result.
            mRootView.post(() -> mVideoAdapter.setData(list, true));
        }
    }

    @Override
    public void onShowLoading() {
        // Unlike the other callbacks this is not posted; the null check skips it before init has
        // looked up the views.
        if (mPbListLoading != null) {
            mRefreshLayout.setRefreshing(false);
            mPbListLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShowError() {
        if (mRootView != null) {
            mRootView.post(() -> {
                mRefreshLayout.setRefreshing(false);
                mPbListLoading.setVisibility(View.GONE);
                // The network-off layer appears only when nothing is playing, so a failed load
                // does not cover a video that is still running.
                if (mExoPlayer != null && mExoPlayer.isPlaying()) {
                    mLlNetworkOff.setVisibility(View.GONE);
                } else {
                    mLlNetworkOff.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsNeedShowGuide = MMKVUtils.getBoolean("key_need_show_guide", true);
        // Must be set before cacheVideo, which returns early while the fragment is not visible.
        isUserVisible = true;
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(true);
        }
        // Restarts preloading around the current page; it returns at once while mCurPlayPos is
        // still -1.
        cacheVideo(mCurPlayPos);

        if (mPlayerView != null) {
            mPlayerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isUserVisible = false;
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
        }

        // A permission request or the download dialog can pause the fragment; in those cases the
        // player view stays in place so the video is still there when they close.
        if (isRequestingPermission) {
            return;
        }
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            return;
        }

        if (mPlayerView != null) {
            // Hides the player 150 ms later only if no onResume has set isUserVisible back in the
            // meantime, so a quick pause and resume does not make the view disappear.
            mPlayerView.postDelayed(() -> {
                if (mPlayerView != null) {
                    if (!isUserVisible) {
                        mPlayerView.setVisibility(View.GONE);
                    }
                }
            }, 150);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setViewPagerLayoutManager() {
        // Scrolls to mInitPos before the callbacks are registered; onInitComplete then plays that
        // start page.
        mViewPagerLayoutManager = new ViewPagerLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mViewPagerLayoutManager);
        mRecyclerView.scrollToPosition(mInitPos);
        mViewPagerLayoutManager.setOnViewPagerListener(new OnViewPagerListener() {

            @Override
            public void onInitComplete() {
                playCurVideo(mInitPos);
            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
                // isNext false means the user scrolled back; the released page shows its stored
                // cover again.
                mIsReverseScroll = !isNext;
                if (mIvCurCover != null) {
                    mIvCurCover.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                playCurVideo(position);
            }

            @Override
            public void onScrollStateChanged(int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // Preloading runs only while the list is idle and pauses during drags and
                    // flings; the current position and direction tell PreloadManager where to
                    // work.
                    mPreloadManager.resumePreload(mCurPlayPos, mIsReverseScroll, mIsRandom);
                } else {
                    mPreloadManager.pausePreload(mCurPlayPos, mIsReverseScroll, mIsRandom);
                }
            }
        });
    }


    private void setRefreshEvent() {
        mRefreshLayout.setProgressBackgroundColorSchemeResource(com.syrenor.spn.R.color.bg_color);
        mRefreshLayout.setColorSchemeResources(com.syrenor.spn.R.color.colorAccent);
        // Pull to refresh asks the model for a new list; the result arrives through onRefresh or
        // onShowError.
        mRefreshLayout.setOnRefreshListener(() -> mVideoModel.refresh(mIsRandom));
    }

    /**
     * Makes the page at position the playing one: it starts load-more near the end, wires that
     * page's retry, favorite, pause and download controls, moves the player view into the page and
     * starts playback. Selecting the page already playing only hides its cover. It returns early
     * when the page view is not laid out yet or the entry is null.
     */
    private void playCurVideo(final int position) {
        if (position == mCurPlayPos) {
            if (mIvCurCover != null) {
                mIvCurCover.setVisibility(View.GONE);
            }
            return;
        }

        // Asks for more once fewer than 10 items lie past the selected page: with 32 items,
        // positions 23 and above call loadMore.
        if (position > mVideoAdapter.getDatas().size() - 10) {
            mVideoModel.loadMore(mIsRandom);
        }

        View itemView = mViewPagerLayoutManager.findViewByPosition(position);
        // Returns without changing mCurPlayPos, so a later selection of this position still plays.
        if (itemView == null) return;

        VideoEntity videoEntity = mVideoAdapter.getDatas().get(position);
        if (videoEntity == null) return;

        ViewGroup parent = itemView.findViewById(R.id.rl_container);
        ImageView ivPlay = parent.findViewById(R.id.iv_play);
        ImageView ivCover = parent.findViewById(R.id.iv_cover);
        ImageView ivDownload = parent.findViewById(R.id.iv_download);
        ImageView ivFavorite = parent.findViewById(R.id.iv_favorite);
        TextView tvFavorite = parent.findViewById(R.id.tv_favorite);
        ProgressBar pbLoading = parent.findViewById(R.id.pb_loading);
        LinearLayout llLoadFailed = parent.findViewById(R.id.ll_load_failed);
        // Retry resets mCurPlayPos to -1 first, since otherwise the same-position check at the top
        // would only hide the cover.
        llLoadFailed.setOnClickListener(v -> {
            llLoadFailed.setVisibility(View.GONE);
            mCurPlayPos = -1;
            playCurVideo(position);
        });

        // Toggling changes the entity's count and flag locally, then adds it to or removes it from
        // the data manager's favorites and refreshes the icon and the formatted count.
        ivFavorite.setOnClickListener(v -> {
            if (videoEntity.isFavorite()) {
                videoEntity.setFavoriteCount(videoEntity.getFavoriteCount() - 1);
                videoEntity.setFavorite(false);
                ShortsVideoDataManager.getInstance().removeFavorite(videoEntity);
            } else {
                videoEntity.setFavoriteCount(videoEntity.getFavoriteCount() + 1);
                videoEntity.setFavorite(true);
                ShortsVideoDataManager.getInstance().addFavorite(videoEntity);
            }
            ivFavorite.setSelected(videoEntity.isFavorite());
            tvFavorite.setText(ShortsVideoDataManager.getInstance().formatFavoriteCount(videoEntity.getFavoriteCount()));
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("video_id", mVideoAdapter.getDatas().get(mCurPlayPos).getVideoId());
        });

        ivPlay.setVisibility(View.GONE);
        // Tapping the page toggles play and pause on the shared player and shows the play icon
        // while paused.
        parent.setOnClickListener(v -> {
            if (mExoPlayer.isPlaying()) {
                mExoPlayer.setPlayWhenReady(false);
                ivPlay.setVisibility(View.VISIBLE);
            } else {
                mExoPlayer.setPlayWhenReady(true);
                ivPlay.setVisibility(View.GONE);
            }
        });

        // Set before the player moves and starts, since autoPlayVideo receives this value and
        // cacheVideo returns early while it is -1.
        mCurPlayPos = position;
        detachParentView(parent);
        //播放视频
        autoPlayVideo(mCurPlayPos, ivCover, pbLoading, llLoadFailed);
        cacheVideo(mCurPlayPos);
        // The download uses the position captured for this page.
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDownload(position);
            }
        });
    }

    //缓存视频
    private void cacheVideo(int curPlayPos) {
        // Warms up to 8 pages starting at the given one: each cover goes into Glide's cache and
        // each video URL is queued in PreloadManager. The loop stops at the end of the list or at
        // a null entry; from position 5 in a list of 9 it handles 5, 6, 7 and 8. Nothing happens
        // before the first page plays or while the fragment is hidden.
        if (mCurPlayPos == -1 || mVideoAdapter == null || mVideoAdapter.getDatas() == null) {
            return;
        }
        if (!isUserVisible) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            int size = mVideoAdapter.getDatas().size();
            int nextIndex = curPlayPos + i;
            if (nextIndex >= size) {
                return;
            }
            VideoEntity videoEntity = mVideoAdapter.getDatas().get(nextIndex);
            if (videoEntity == null) {
                return;
            }

            // Fetches the cover with no view attached, so the page can show it from the cache once
            // scrolled to.
            Glide.with(YtbApplication.getApp()).load(videoEntity.getCoverUrl()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return true;
                }
            }).preload();
            // The task is keyed by the list index and the feed flag as well as the URL.
            mPreloadManager.addPreloadTask(videoEntity.getVideoUrl(), nextIndex, mIsRandom);
        }
    }


    /**
     * Pauses the player and removes the shared listener so the old page gets no more state
     * callbacks, then moves the player view out of its previous page; a view can have only one
     * parent, so addView would fail without that removal. It goes in at index 0, beneath the
     * cover, loader and controls, filling the container and centred.
     */
    private void detachParentView(ViewGroup parent) {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
            mExoPlayer.removeListener(mEventListener);
        }
        ViewGroup oldParent = (ViewGroup) mPlayerView.getParent();
        if (oldParent != null) {
            oldParent.removeView(mPlayerView);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mPlayerView.setLayoutParams(layoutParams);
        parent.addView(mPlayerView, 0);
    }

    private void showItemLoadFailed() {
        // Acts on the page holding mCurPlayPos; if that page is not laid out, nothing changes.
        View itemView = mViewPagerLayoutManager.findViewByPosition(mCurPlayPos);
        if (itemView == null) return;
        ViewGroup parent = itemView.findViewById(R.id.rl_container);
        ProgressBar pbLoading = parent.findViewById(R.id.pb_loading);
        LinearLayout llLoadFailed = parent.findViewById(R.id.ll_load_failed);
        if (pbLoading.isShown()) {
            pbLoading.setVisibility(View.GONE);
        }
        llLoadFailed.setVisibility(View.VISIBLE);
    }

    private void updateItemView() {
        // Runs when the current page becomes ready: the play icon goes at once, while cover and
        // loader are hidden when a 200 ms timer ends, and the cover is then kept in mIvCurCover so
        // onPageRelease can show it again.
        View itemView = mViewPagerLayoutManager.findViewByPosition(mCurPlayPos);
        if (itemView == null) return;
        ViewGroup parent = itemView.findViewById(R.id.rl_container);
        ImageView ivCover = parent.findViewById(R.id.iv_cover);
        ProgressBar pbLoading = parent.findViewById(R.id.pb_loading);
        ImageView ivPlay = parent.findViewById(R.id.iv_play);
        ivPlay.setVisibility(View.GONE);
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (ivCover != null) {
                    ivCover.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    mIvCurCover = ivCover;
                }
            }
        }.start();
    }


    private void autoPlayVideo(int position, ImageView ivCover, ProgressBar pbLoading, LinearLayout llLoadFailed) {
        // Plays the entry through the URL PreloadManager gives for it. The loader is shown only
        // when that URL is neither on the local host nor a file URI, that is, when playback will
        // not read a local source.
        VideoEntity videoEntity = mVideoAdapter.getDatas().get(position);
        reportEvent("video_view", "video_id", videoEntity.getVideoId());
        String videoUrl = videoEntity.getVideoUrl();
        String proxyUrl = mPreloadManager.getPlayUrl(videoUrl, mIsRandom);
        if (!proxyUrl.contains("127.0.0.1") && !proxyUrl.startsWith("file://")) {
            pbLoading.setVisibility(View.VISIBLE);
        }
        // Clears the zoom scale before the new source loads; the listener sets it again once the
        // new video is ready.
        resetVideo();
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(getActivity(),
                Util.getUserAgent(getActivity(), "exoplayerdemo"));
        Uri uri = Uri.parse(proxyUrl);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(mediaSource);//循环播放
        // Attaches the view, prepares the looping source and registers the listener, then plays
        // only if the fragment is visible, so a page selected while paused waits for onResume.
        mPlayerView.setPlayer(mExoPlayer);
        mExoPlayer.prepare(loopingMediaSource);
        mExoPlayer.addListener(mEventListener);
        mExoPlayer.setPlayWhenReady(isUserVisible);
        videoEntity.setPlayed(true);
    }

    private void scaleVideo() {
        mPlayerView.setScale(true);
    }

    private void resetVideo() {
        mPlayerView.setScale(false);
    }

    @Override
    public void onClick(View v) {
        // Tapping the network-off layer hides it and retries with a refresh; onShowError shows it
        // again if that fails too.
        if (v.getId() == R.id.ll_network_off) {
            mLlNetworkOff.setVisibility(View.GONE);
            mVideoModel.refresh(mIsRandom);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the guide animation, drops all preload tasks, then stops, releases and nulls the
        // player so the null checks elsewhere skip it, and finally posts the last play position as
        // a ShortsVideoEvent on EventBus.
        super.onDestroy();
        cancelAnim(mIvFinger);
        mPreloadManager.removeAllPreloadTask();//移除预加载
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
        EventbusUtils.post(new EventbusEvents.ShortsVideoEvent(mCurPlayPos));
    }

    /**
     * Sets isRequestingPermission before asking so the onPause caused by the prompt keeps the
     * player view; both outcomes clear it. When granted, the entity at position goes to
     * DownloadHandler as a DOWNLOAD_INSERT message.
     */
    private void insertDownload(final int position) {
        isRequestingPermission = true;
        PermissionUtils.getInstance().checkExternalStoragePermission(getActivity(), new PermissionUtils.PermissionResult() {
            @Override
            public void onGranted() {
                isRequestingPermission = false;
                VideoEntity videoEntity = mVideoAdapter.getDatas().get(position);
                Message message = mDownloadHandler.obtainMessage(DownloadHandler.DOWNLOAD_INSERT);
                message.obj = videoEntity;
                mDownloadHandler.sendMessage(message);
            }

            @Override
            public void onDenied() {
                isRequestingPermission = false;
            }
        }, "save file");
    }

    /**
     * Marking the entity cancelled makes showDownloadDialog ignore late progress updates, and
     * dropping pending DOWNLOAD_QUERY messages stops polling; the DOWNLOAD_REMOVE follows one
     * second later.
     */
    private void removeDownload(VideoEntity videoEntity) {
        videoEntity.setCanceled(true);
        mDownloadHandler.removeMessages(DownloadHandler.DOWNLOAD_QUERY);
        Message message = mDownloadHandler.obtainMessage(DownloadHandler.DOWNLOAD_REMOVE);
        message.obj = videoEntity;
        mDownloadHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Called for every progress update: the first call builds the dialog, and later calls reuse it
     * until dismissDownloadDialog clears it. Cancelled entities are ignored, so updates still in
     * flight after a cancel do not reopen it. Its views are looked up after show, and a progress
     * of 100 switches it to the finished layout.
     */
    private void showDownloadDialog(VideoEntity videoEntity) {
        if (videoEntity == null) {
            return;
        }
        if (videoEntity.isCanceled()) {
            return;
        }
        if (mDownloadDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View itemView = LayoutInflater.from(YtbApplication.getApp()).inflate(R.layout.dialog_shorts_download, null);
            itemView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDownloadDialog();
                    // Cancel removes the download of the entity at mCurPlayPos.
                    removeDownload(mVideoAdapter.getDatas().get(mCurPlayPos));
                }
            });
            itemView.findViewById(R.id.ll_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDownloadDialog();
                    ShareUtils.getInstance().shareFile(YtbApplication.getApp(), videoEntity.getFileUri());
                }
            });
            builder.setView(itemView);
            builder.setCancelable(false);//点击外部区域不可消失
            mDownloadDialog = builder.create();
        }
        mDownloadDialog.show();
        int downloadProgress = videoEntity.getDownloadProgress();
        ProgressBar progressBar = mDownloadDialog.findViewById(R.id.pb_download);
        if (progressBar != null) {
            progressBar.setProgress(downloadProgress);
        }
        updateDownloadDialog(downloadProgress == 100, mDownloadDialog.findViewById(R.id.tv_title), mDownloadDialog.findViewById(R.id.tv_cancel), mDownloadDialog.findViewById(R.id.ll_share));
    }

    /**
     * Switches the dialog between its running state (downloading title, cancel button, not
     * cancelable) and its finished state (downloaded title, share row, cancelable); a null view is
     * skipped.
     */
    private void updateDownloadDialog(boolean isFinish, TextView tvTitle, TextView tvCancel, LinearLayout llShare) {
        mDownloadDialog.setCancelable(isFinish);//下载完成后可取消
        if (tvTitle != null) {
            int resId = isFinish ? com.syrenor.spn.R.string.downloaded : com.syrenor.spn.R.string.downloading;
            tvTitle.setText(getString(resId));
        }
        if (tvCancel != null) {
            tvCancel.setVisibility(isFinish ? View.GONE : View.VISIBLE);
        }
        if (llShare != null) {
            llShare.setVisibility(isFinish ? View.VISIBLE : View.GONE);
        }
    }

    private void dismissDownloadDialog() {
        // Nulling the field makes the next showDownloadDialog build a fresh dialog.
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
    }

    /**
     * Runs the download flow as messages on the looper it was created on. INSERT enqueues and
     * starts QUERY polling every 500 ms; each poll posts UPDATE for the dialog; a shown progress
     * of 100 posts PREPARE, which dismisses the dialog 3 seconds later. Failure or lost network
     * posts DIALOG_DISMISS and REMOVE, and REMOVE leads to DELETE of the file.
     */
    private static class DownloadHandler extends Handler {

        public static final int DOWNLOAD_INSERT = 1000;
        public static final int DOWNLOAD_QUERY = 1001;
        public static final int DOWNLOAD_PREPARE = 1002;
        public static final int DOWNLOAD_REMOVE = 1003;
        public static final int DOWNLOAD_UPDATE = 1004;
        public static final int DOWNLOAD_DIALOG_DISMISS = 1005;
        public static final int DOWNLOAD_DELETE = 1006;
        /**
         * Held weakly so delayed messages do not keep a destroyed fragment alive; only the UPDATE
         * and DIALOG_DISMISS messages need it, and they are dropped once it is gone.
         */
        private WeakReference<ShortsDetailFragment> mWeakReference;
        private DownloadManager mDownloadManager;

        public DownloadHandler(ShortsDetailFragment host) {
            mWeakReference = new WeakReference<>(host);
            mDownloadManager = (DownloadManager) YtbApplication.getApp().getSystemService(Context.DOWNLOAD_SERVICE);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // msg.obj is null for the empty PREPARE and DIALOG_DISMISS messages, which do not use
            // it.
            VideoEntity videoEntity = (VideoEntity) msg.obj;
            ShortsDetailFragment fragment = mWeakReference.get();
            switch (msg.what) {
                case DOWNLOAD_PREPARE:
                    sendEmptyMessageDelayed(DOWNLOAD_DIALOG_DISMISS, 3000);
                    break;
                case DOWNLOAD_REMOVE:
                    remove(videoEntity);
                    break;
                case DOWNLOAD_INSERT:
                    download(videoEntity);
                    break;
                case DOWNLOAD_QUERY:
                    query(videoEntity);
                    break;
                case DOWNLOAD_UPDATE:
                    if (fragment == null) {
                        return;
                    }
                    fragment.showDownloadDialog(videoEntity);
                    break;
                case DOWNLOAD_DIALOG_DISMISS:
                    if (fragment == null) {
                        return;
                    }
                    fragment.dismissDownloadDialog();
                    break;
                case DOWNLOAD_DELETE:
                    delete(videoEntity);
                    break;
                default:
                    break;
            }
        }

        /**
         * Stops with a toast when the network is off or space is short. The file goes to DCIM as
         * the video id plus .mp4, the same path delete removes later. Progress, file URI and
         * cancel flag are reset before enqueue so a repeated download of the same entity starts
         * from 0, and the returned id is stored for query and remove.
         */
        private void download(VideoEntity videoEntity) {
            if (videoEntity == null) return;
            if (!NetWorkUtil.checkEnable(YtbApplication.getApp())) {
                Toast.makeText(YtbApplication.getApp(), com.syrenor.spn.R.string.download_try, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Tools.isEnoughSpaceToDownload()) {
                Toast.makeText(YtbApplication.getApp(), com.syrenor.spn.R.string.storage_not_enough, Toast.LENGTH_SHORT).show();
                return;
            }
            String videoUrl = videoEntity.getVideoUrl();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
            request.allowScanningByMediaScanner();//在Mediaproviders中显示下载文件
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//指定可以执行下载的网络类型
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);//不显示状态栏通知，需要在AndroidManifest.xml文件添加android.permission.DOWNLOAD_WITHOUT_NOTIFICATION 权限
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, videoEntity.getVideoId() + ".mp4");
            if (mDownloadManager != null) {
                videoEntity.setDownloadProgress(0);
                videoEntity.setFileUri(null);
                videoEntity.setCanceled(false);
                long downloadId = mDownloadManager.enqueue(request);
                videoEntity.setDownloadId(downloadId);
                // The first poll is sent at once; query spaces the later ones.
                Message message = obtainMessage(DOWNLOAD_QUERY);
                message.obj = videoEntity;
                sendMessage(message);
            }
        }

        /**
         * Removes the request from DownloadManager, stops polling, then has DOWNLOAD_DELETE remove
         * the file and its MediaStore row.
         */
        private void remove(VideoEntity videoEntity) {
            if (mDownloadManager != null) {
                mDownloadManager.remove(videoEntity.getDownloadId());
            }
            removeMessages(DOWNLOAD_QUERY);
            Message message = obtainMessage(DOWNLOAD_DELETE);
            message.obj = videoEntity;
            sendMessage(message);
        }

        /**
         * Rebuilds the same DCIM path download used; any exception is printed and ignored.
         */
        private void delete(VideoEntity videoEntity) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (dir != null) {
                    File file = new File(dir, videoEntity.getVideoId() + ".mp4");
                    if (file.exists() && file.isFile()) {
                        file.delete();
                        deleteFileFromMediaStore(YtbApplication.getApp().getContentResolver(), file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes the MediaStore files row whose DATA column equals the canonical path; if no row
         * matched and the absolute path differs, for example through a symlinked storage
         * directory, it tries the absolute path. The canonical path falls back to the absolute one
         * when resolving it fails.
         */
        private void deleteFileFromMediaStore(final ContentResolver contentResolver, final File file) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  //API 11
                    String canonicalPath;
                    try {
                        canonicalPath = file.getCanonicalPath();
                    } catch (IOException e) {
                        canonicalPath = file.getAbsolutePath();
                    }
                    final Uri uri = MediaStore.Files.getContentUri("external");
                    final int result = contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
                    if (result == 0) {
                        final String absolutePath = file.getAbsolutePath();
                        if (!absolutePath.equals(canonicalPath)) {
                            contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Polls one download. Without network it cancels, dismisses the dialog and removes the
         * download. Otherwise the cursor is read on ThreadPool, and the messages sent from there
         * are handled back on this handler's looper.
         */
        private void query(VideoEntity videoEntity) {
            if (videoEntity == null || mDownloadManager == null) {
                return;
            }
            if (!NetWorkUtil.checkEnable(YtbApplication.getApp())) {
                Toast.makeText(YtbApplication.getApp(), com.syrenor.spn.R.string.download_try, Toast.LENGTH_SHORT).show();
                sendEmptyMessage(DOWNLOAD_DIALOG_DISMISS);
                videoEntity.setCanceled(true);
                Message message = obtainMessage(DOWNLOAD_REMOVE);
                message.obj = videoEntity;
                sendMessage(message);
                return;
            }
            long downloadId = videoEntity.getDownloadId();
            DownloadManager.Query query = new DownloadManager.Query();
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = mDownloadManager.query(query.setFilterById(downloadId));
                    try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int downloadProgress;
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // A failed download is treated like a cancel: the dialog closes, the
                        // request is removed and the file deleted.
                        if (downloadStatus == DownloadManager.STATUS_FAILED) {
                            videoEntity.setCanceled(true);
                            sendEmptyMessage(DOWNLOAD_DIALOG_DISMISS);
                            Message message = obtainMessage(DOWNLOAD_REMOVE);
                            message.obj = videoEntity;
                            sendMessage(message);
                            return;
                        }
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            Uri uri = mDownloadManager.getUriForDownloadedFile(videoEntity.getDownloadId());
                            videoEntity.setFileUri(uri);
                            downloadProgress = 100;
                        } else {
                            // Real percentage from bytes: 3,000,000 of 12,000,000 bytes gives 25,
                            // and a zero or negative total gives 0.
                            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            downloadProgress = totalBytes > 0 ? (int) (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100
                                    / totalBytes) : 0;
                        }
                        cursor.close();
                        // The shown value grows from its previous value, not the real one: with 30
                        // shown and a real 40, the next value is 40 to 49, since the upper bound
                        // 20 is exclusive. From 80 on it follows the real value without going
                        // down.
                        if (downloadProgress < 80) { //低于80时按随机步长递增显示进度
                            downloadProgress = videoEntity.getDownloadProgress() + ThreadLocalRandom.current().nextInt(10, 20);
                        } else {
                            downloadProgress = Math.max(videoEntity.getDownloadProgress(), downloadProgress);
                        }
                        // Capped at 99 until the download succeeds, then 100. A shown value of 100
                        // ends polling and starts the dismiss countdown.
                        downloadProgress = Math.min(downloadProgress, downloadStatus == DownloadManager.STATUS_SUCCESSFUL ? 100 : 99);
                        videoEntity.setDownloadProgress(downloadProgress);
                        Message message = obtainMessage(DOWNLOAD_UPDATE);
                        message.obj = videoEntity;
                        sendMessage(message);
                        // Polling stops at 100; otherwise the next query runs 500 ms later.
                        if (downloadProgress == 100) {
                            sendEmptyMessage(DOWNLOAD_PREPARE);
                        } else {
                            message = obtainMessage(DOWNLOAD_QUERY);
                            message.obj = videoEntity;
                            sendMessageDelayed(message, 500);
                        }
                    }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            });
        }
    }

    private void reportEvent(String event) {
    }

    private void reportEvent(String event, String key, String value) {
    }
}
