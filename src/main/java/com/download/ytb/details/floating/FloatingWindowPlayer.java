/*
 * Plays video in a draggable overlay window run as an Android service, kept in the foreground by a
 * notification. onStartCommand accepts only an intent whose "time_mark" extra equals
 * FloatingHelper.time_mark. It takes over any player, cover bitmap or prepared parameters left in
 * FloatingHelper and builds the two overlay windows. It then either plays the given URLs through
 * preparePlayDo or starts an AnalysisThread whose result comes back through preparePlay, which
 * picks a default resolution before calling preparePlayDo. isPopupClosing is set only in onDestroy
 * and makes the Glide callbacks, preparePlay and later start commands return early.
 */
package com.download.ytb.details.floating;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.syrenor.videoplayer.exo.FloatingWindowControl;
import com.syrenor.videoplayer.exo.PlayerHelper;
import com.syrenor.videoplayer.exo.PlayerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.ALog;
import com.common.unit.AbandonHandler;
import com.common.unit.Tools;
import com.common.unit.VideoResolution;
import com.download.ytb.details.AnalysisThread;
import com.download.ytb.details.PlayAnalysisHelper;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.YtbUtils;
import com.download.ytb.ytbdataunit.VideoDetails;
import com.download.ytb.ytbdataunit.YtbOutData;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.google.android.exoplayer3.Format;
import com.google.android.exoplayer3.LittleLoadControl;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer3.source.MediaSource;
import com.google.android.exoplayer3.source.MergingMediaSource;
import com.google.android.exoplayer3.source.ProgressiveMediaSource;
import com.google.android.exoplayer3.source.SingleSampleMediaSource;
import com.google.android.exoplayer3.source.hls.HlsMediaSource;
import com.google.android.exoplayer3.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer3.util.MimeTypes;
import com.google.android.exoplayer3.util.Util;
import com.syravel.down.webdata.bean.WebDownInfo;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindowPlayer extends Service implements PlayerHelper, PlayAnalysisHelper {
	/**
	 * Handed to each AnalysisThread together with this service.
	 */
	private AbandonHandler uiHandler=new AbandonHandler();
	private WindowManager windowManager;
	private WindowManager.LayoutParams popupLayoutParams;
	private NotificationManager notificationManager;
	private IBinder mBinder;
	private PlayerView mPlayerView;
	private SimpleExoPlayer mPlayer;
	private Drawable dr_close_f;
	FrameLayout rootFrameLayout;
	FrameLayout matchFrameLayout;
	WindowManager.LayoutParams matchLayoutParams;
	private AnalysisThread mAnalysisThread;
	private SharedPreferences mSharePreference;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Width-to-height ratio of the popup: height is width divided by this, so 480 px wide gives
	 * 288 px high.
	 */
	private final float wh_per=1.6666666f;
	/**
	 * Fraction of the short screen side used as popup width for size type 2; on a 1080 px side
	 * that is 810 px.
	 */
	private final float w_per_mid=0.75f;
	/**
	 * Fraction of the short screen side used for the small size (any type other than 2 or 3); on a
	 * 1080 px side that is 480 px.
	 */
	private final float w_per_little=0.444444444444444f;
	private Bitmap curCoverBitmap;
	private String curCoverUrl;
	private String curVideoDetails_title;
	private String curVideoDetails_author;
	/**
	 * Abandoned, cleared of callbacks and set to null in onDestroy.
	 */
	AbandonHandler mHandler=new AbandonHandler();
	public static String ChannelId="FloatingWindow_channelId";
	public static String ChannelName="FloatingWindow";
	/**
	 * False until the first notification() call, which uses startForeground; every later call
	 * updates the same notification with notify.
	 */
	boolean notification_init=false;
	private FloatingWindowControl mFloatingWindowControl;
	private Runnable checkPopupPermissionRunable=new Runnable() {
		@Override
		public void run() {
			try {
				if (mHandler.isAbandon() || isPopupClosing) {
					return;
				}
				if (PermissionHelper.checkPopupEnabled(FloatingWindowPlayer.this)) {
					ALog.i("200819f-FloatingWindowPlayer-checkPopupPermissionRunable-yes");
					checkPopupPermission();
				} else {
					ALog.i("200819f-FloatingWindowPlayer-checkPopupPermissionRunable-no");
					stopSelf(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public boolean isFloatingWindow() {
		return true;
	}

	@Override
	public void onClickToFloatingW(View anchor) {}
	
	/**
	 * Only the first start command is processed; later ones return START_NOT_STICKY without
	 * changing playback.
	 */
	private boolean first_init=true;
	private String cur_url_video;
	private String cur_url_audio;
	private String cur_url_subtitle;
	private String nextVideoId;
	private String nextCoverUrl;
	private String curVideoId="";
	private boolean autoPlay_mark=true;
	private boolean LocalVideoPlayMark=true;
	private boolean HopeLandscapeMark=true;
	
	@Override
	public void onCreate() {
		// This preferences file stores the popup position (floating_x, floating_y) and the mute
		// state (sound_mute).
		mSharePreference=getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);
		windowManager=(WindowManager)FloatingWindowPlayer.this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Swaps the two values so that screenWidth is always the shorter side, whatever the
		// orientation is when the service is created.
		if(screenWidth>screenHeight) {
			int temp_value=screenWidth;
			screenWidth=screenHeight;
			screenHeight=temp_value;
		}
		dr_close_f = Tools.getDrawableBgCompat(this,R.drawable.svg_icon_close_b);
	}
	
	private String curVideoPlayPage="";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(first_init&&!isPopupClosing) {
			first_init=false;
			// The intent is read without a null check. A start whose time mark does not match the
			// one FloatingHelper holds stops the service at once.
			if(intent.getLongExtra("time_mark", -1)==FloatingHelper.time_mark) {
				boolean direct_play_mark=false;
				// The order matters: initExoPlayer creates the player view and control that
				// initPopup adds. initPopupCloseOverlay must run before initPopup because
				// deal_big_small reads matchFrameLayout's size.
				initExoPlayer();
				initPopupCloseOverlay();
				initPopup();
				checkPopupPermission();
				String uri_videoValue=intent.getStringExtra("uri_video");
				String uri_audioValue=intent.getStringExtra("uri_audio");
				String uri_subtitleValue=intent.getStringExtra("uri_subtitle");
				long seekToTimeValue=intent.getLongExtra("seekToTime", -1);
				autoPlay_mark=intent.getBooleanExtra("autoPlay_mark",false);
				LocalVideoPlayMark=intent.getBooleanExtra("LocalVideoPlayMark",false);
				nextVideoId=intent.getStringExtra("nextVideoId");
				nextCoverUrl=intent.getStringExtra("nextCoverUrl");
				curVideoId=intent.getStringExtra("curVideoId");
				curCoverUrl=intent.getStringExtra("curCoverUrl");
				curVideoDetails_title=intent.getStringExtra("title");
				curVideoDetails_author=intent.getStringExtra("author");
				HopeLandscapeMark=intent.getBooleanExtra("HopeLandscapeMark",true);
				ALog.i("200819f-FloatingWindowPlayer-onStartCommand-uri_video->"+uri_videoValue+"\n"
						+ "-uri_audio->"+uri_audioValue+"\n"
						+ "-uri_subtitle->"+uri_subtitleValue+"\n"
						+ "-seekToTime->"+seekToTimeValue+"-autoPlay_mark->"+autoPlay_mark+"-LocalVideoPlayMark->"+LocalVideoPlayMark+"-curVideoId->"+curVideoId+"-curCoverUrl->"+curCoverUrl+"\n"
						+ "-nextVideoId->"+nextVideoId+"-nextCoverUrl->"+nextCoverUrl+"\n"
								+ "-HopeLandscapeMark->"+HopeLandscapeMark
						+ "-title->"+curVideoDetails_title+"-author->"+curVideoDetails_author);
				// For local playback, the cover is read from the storage path in curCoverUrl and
				// any cached cover bitmap in FloatingHelper is dropped.
				if(LocalVideoPlayMark) {
					FloatingHelper.mCoverBitmap=null;
					curCoverBitmap=Tools.getBitmapFrom_sd(curCoverUrl);
					preparePlayDo(uri_videoValue,uri_audioValue,uri_subtitleValue,seekToTimeValue);
				}
				else {
					// Each static hand-off is cleared after it is taken, so a later service
					// instance cannot pick it up again.
					if(FloatingHelper.mCoverBitmap!=null) {
						curCoverBitmap=FloatingHelper.mCoverBitmap;
						FloatingHelper.mCoverBitmap=null;
					}
					if(FloatingHelper.mPreparePlayParameter!=null) {
						mPreparePlayParameter=FloatingHelper.mPreparePlayParameter;
						FloatingHelper.mPreparePlayParameter=null;
					}
					// With no video URL, the prepared parameters are reused if present; otherwise
					// PlayVideo starts a new analysis of the video page.
					if(uri_videoValue==null||uri_videoValue.equals("")) {
						if(mPreparePlayParameter!=null) {
							preparePlay(mPreparePlayParameter, true);
						}else {
							direct_play_mark=true;
							PlayVideo(curVideoId, curCoverUrl);
						}
					}else {
						preparePlayDo(uri_videoValue,uri_audioValue,uri_subtitleValue,seekToTimeValue);
					}
				}
				// Skipped after PlayVideo, because its setPlayCover already loads the cover and
				// refreshes the notification.
				if(curCoverBitmap==null&&!direct_play_mark) {setNotifyBitmap(curCoverUrl);}
				// The first call here puts the service in the foreground.
				notification();
			}else {
				stopSelf(-1);
				return START_NOT_STICKY;
			}
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Shows the cover and the buffering view, then starts an analysis of the video's play page.
	 * Local playback starts no analysis and only hides the exit-fullscreen control.
	 */
	private void PlayVideo(final String videoId, String cover_url) {
		ALog.i("200819f-VideoDetailsActiv-PlayVideo-videoId->"+videoId+"-cover_url->"+cover_url);
		curVideoId=videoId;
		curCoverUrl=cover_url;
		// Repeated calls reuse the existing player and view; this only rebinds them.
		initExoPlayer();
		setPlayCover(cover_url);
		mPlayerView.showBufferingView();
		curVideoPlayPage=YtbUtils.getVideoPlayPage(videoId);
		if(LocalVideoPlayMark) {
			mPlayerView.setExitFullScreenVisible(false);
		}else {
			asyncAnalysisVideoUrl(curVideoPlayPage);
		}
		
	}

	/**
	 * Loads the cover with Glide only to refresh the notification image. The result is ignored
	 * once the view is gone or the popup is closing. A drawable that is not a BitmapDrawable
	 * throws in the cast; that exception is caught and the previous bitmap is kept.
	 */
	private void setNotifyBitmap(final String cover_url) {
		SimpleTarget viewTarget=new SimpleTarget<Drawable>() {
			@Override
			public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
				ALog.d("GlideActiv-SimpleTarget-onResourceReady-01");
				try {
					if(mPlayerView==null||isPopupClosing) {
						return;
					}
					curCoverBitmap=((BitmapDrawable)resource.getCurrent()).getBitmap();
					notification();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart() {
				super.onStart();
				ALog.d("GlideActiv-SimpleTarget-onStart-01");
			}
		};
		try {
			Glide.with(this).load(cover_url).into(viewTarget);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like setNotifyBitmap, but also shows the loaded cover as the player view's shutter image.
	 * The URL is recorded first so that a retry or a hand-back uses the same cover.
	 */
	private void setPlayCover(final String cover_url) {
		curCoverUrl=cover_url;
		SimpleTarget viewTarget=new SimpleTarget<Drawable>() {
			@Override
			public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
				ALog.d("GlideActiv-SimpleTarget-onResourceReady-01");
				try {
					if(mPlayerView==null||isPopupClosing) {
						return;
					}
					mPlayerView.setShutterAlpha(true);
					mPlayerView.setShutterDrawable(resource.getCurrent());
					curCoverBitmap=((BitmapDrawable)resource.getCurrent()).getBitmap();
					notification();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart() {
				super.onStart();
				ALog.d("GlideActiv-SimpleTarget-onStart-01");
			}
		};
		try {
			Glide.with(this).load(cover_url).into(viewTarget);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called many times: the control and view are created once, and listeners are attached
	 * once. The player is taken from FloatingHelper when one was handed over; otherwise a new one
	 * is built only when mPlayer is null, as after deal_full_back.
	 */
	private void initExoPlayer() {
		if(mFloatingWindowControl==null) {
			mFloatingWindowControl=new FloatingWindowControl(this, mSharePreference);
			mFloatingWindowControl.getClose_f().setOnClickListener(mOnClickListener);
			mFloatingWindowControl.getBig_small_f().setOnClickListener(mOnClickListener);
			mFloatingWindowControl.getFull_back_f().setOnClickListener(mOnClickListener);
			mFloatingWindowControl.getSound_f().setOnClickListener(mOnClickListener);
		}
		if(FloatingHelper.mPlayer!=null) {
			mPlayer=FloatingHelper.mPlayer;
			FloatingHelper.mPlayer=null;
		}
		if(mPlayer==null) {
			mPlayer = new SimpleExoPlayer.Builder(YtbApplication.getContext(),new LittleLoadControl()).build();
			mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
		}
		if(mPlayerView==null) {
			mPlayerView=new PlayerView(this);
			mPlayerView.setPlayEndListener(mPlayEndListener);
			mPlayerView.setOnPlayerError(mOnPlayerError);
			mPlayerView.setNextStartPlay(mNextStartPlay);
			// The first deal_sound call only reads the saved mute state and applies it; it does
			// not toggle it.
			deal_sound();
		}
		// Runs on every call, so the view is always bound to the current mPlayer with its
		// controller hidden.
		mPlayerView.setmDownBtnStateDefult();
		mPlayerView.setPlayer(mPlayer);
		mPlayerView.setControllerVisible(false);
	}
	
	/**
	 * Fired when the next video is chosen from the end screen. The old title and author are
	 * cleared so the notification does not show them for the new video until preparePlay sets a
	 * new title.
	 */
	private PlayerView.NextStartPlay mNextStartPlay=new PlayerView.NextStartPlay() {
		
		@Override
		public void start(String videoId, String coverUrl) {
			curVideoDetails_title=null;
			curVideoDetails_author=null;
			PlayVideo(videoId,coverUrl);
		}
	};
	
	/**
	 * On playback end, closes any open subtitle, resolution or speed panels and shows the end
	 * layout. Local videos get no next item. Without a related list, the next video comes from the
	 * intent's nextVideoId. Otherwise the first related entry is used, with its cover falling back
	 * from high to medium to default. Autoplay off passes a null id. Returns true on every path.
	 */
	private PlayerView.PlayEndListener mPlayEndListener=new PlayerView.PlayEndListener() {
		
		@Override
		public boolean onEnd() {
			ALog.i("200819f-VideoDetailsActiv-PlayEndListener-autoPlay_mark->");
			
			try {
				mPlayerView.close_subtitleListFragment();
				mPlayerView.close_resolution();
				mPlayerView.close_speedListFragment();
				if(LocalVideoPlayMark) {
					mPlayerView.showEndPlayLayout(null,null,"");
					return true;
				}else {
					if(mYtbOutData==null||mYtbOutData.mVideoDetailsList==null||mYtbOutData.mVideoDetailsList.isEmpty()) {
						if(autoPlay_mark) {
							mPlayerView.showEndPlayLayout(nextVideoId,nextCoverUrl,"");
						}else {
							mPlayerView.showEndPlayLayout(null,curCoverUrl,"");
						}
						return true;
					}
					VideoDetails ytbOutData_videoDetails=mYtbOutData.mVideoDetailsList.get(0);
					String cover_url=ytbOutData_videoDetails.url_high;
					if(cover_url==null||cover_url.equals("")) {
						cover_url=ytbOutData_videoDetails.url_medium;
					}
					if(cover_url==null||cover_url.equals("")) {
						cover_url=ytbOutData_videoDetails.url_default;
					}
					if(autoPlay_mark) {
						mPlayerView.showEndPlayLayout(ytbOutData_videoDetails.videoId, cover_url, ytbOutData_videoDetails.title);
					}else {
						mPlayerView.showEndPlayLayout(null, cover_url, "");
					}
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
	};
	
	/**
	 * Shows a load-failure or no-network message, depending on connectivity. A null error (the
	 * logging above catches the exception it causes) sets up a retry button that repeats the full
	 * PlayVideo analysis. A real playback error logs its type and calls retry on the same player
	 * instead.
	 */
	private PlayerView.OnPlayerError mOnPlayerError=new PlayerView.OnPlayerError() {
		
		@Override
		public void onPlayerError(final ExoPlaybackException error,int errorWhat,String errorExtra) {
			try {
				ALog.i("200819f-VideoDetailsActiv-resolutionClickListener-01"
						+ "-error.toString->"+error.toString()
						+ "-error.type->"+error.type);
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(mPlayerView==null) {
				return;
				}
			mPlayerView.dismissBufferingView();
			mPlayerView.hideController(false);
			if(Tools.isNetworkAvailable(mPlayerView.getContext())) {
				mPlayerView.setPlayErrorText(mPlayerView.getResources().getText(com.syrenor.spn.R.string.load_fail)+"");
			}else {
				mPlayerView.setPlayErrorText(mPlayerView.getResources().getText(R.string.network_failed)+"");
			}
			mPlayerView.setPlayErrorVisible(true);
			if(error==null) {
				mPlayerView.setErrorButtonClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						try {
							mPlayerView.setPlayErrorVisible(false);
							PlayVideo(curVideoId, curCoverUrl);
						}catch (Exception e) {
							e.printStackTrace();
							}
						}
					});
			}else {
				mPlayerView.deal_unlock(true);
					mPlayerView.setErrorButtonClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(error.type== ExoPlaybackException.TYPE_SOURCE) {
									ALog.i("200713p-VideoDetailsActiv-onPlayerError-TYPE_SOURCE");
								}else if(error.type== ExoPlaybackException.TYPE_RENDERER) {
									ALog.i("200713p-VideoDetailsActiv-onPlayerError-TYPE_RENDERER");
								}else if(error.type== ExoPlaybackException.TYPE_UNEXPECTED) {
									ALog.i("200713p-VideoDetailsActiv-onPlayerError-TYPE_UNEXPECTED");
								}else if(error.type== ExoPlaybackException.TYPE_REMOTE) {
									ALog.i("200713p-VideoDetailsActiv-onPlayerError-TYPE_REMOTE");
								}else if(error.type== ExoPlaybackException.TYPE_OUT_OF_MEMORY) {
									ALog.i("200713p-VideoDetailsActiv-onPlayerError-TYPE_OUT_OF_MEMORY");
								}
								mPlayerView.setPlayErrorVisible(false);
								mPlayer.retry();
							}
						});
			}
		}
	};
	
	/** Stops a running analysis, so its result is never delivered. */
	private void stopAnalysis() {
		if(mAnalysisThread!=null){
			try {
				mAnalysisThread.clear();
				mAnalysisThread.interrupt();
				mAnalysisThread=null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops any running analysis before starting a new one, so only the newest thread is current
	 * when preparePlay compares threads.
	 */
	private void asyncAnalysisVideoUrl(String data_page) {
		ALog.i("200819f-VideoDetailsActiv-asyncAnalysisVideoUrl-01-time->"+System.currentTimeMillis());

		stopAnalysis();
		mAnalysisThread=new AnalysisThread(this,uiHandler, data_page);
		mAnalysisThread.start();
	}
	
	/**
	 * Routes errors reported through the PlayerHelper interface to the same handler that the
	 * player view uses.
	 */
	@Override
	public void onPlayerError(ExoPlaybackException error,int errorWhat,String errorExtra) {
		mOnPlayerError.onPlayerError(error,errorWhat,errorExtra);
	}
	
	private PreparePlayParameter mPreparePlayParameter;
	/**
	 * The parameters are kept so that deal_full_back can pass them on. The notification is rebuilt
	 * because preparePlay may have set a new title.
	 */
	@Override
	public void preparePlay(PreparePlayParameter mPreparePlayParameter,boolean fromOut) {
		if(isPopupClosing) {
			return;
		}
		this.mPreparePlayParameter=mPreparePlayParameter;
		preparePlay(mPreparePlayParameter.hAnalysisThread,mPreparePlayParameter.url,mPreparePlayParameter.hYtbOutData, mPreparePlayParameter.hVideoDetails,mPreparePlayParameter.hAudioResolutionList, mPreparePlayParameter.hVideoResolutionList,mPreparePlayParameter.curSubtitlesDataList,mPreparePlayParameter.hWebDownInfo,fromOut);
		notification();
	}
	
	private List<String> curAudioResolutionList;
	private List<VideoResolution> curVideoResolutionList;
	private void preparePlay(AnalysisThread hAnalysisThread,String url,YtbOutData hYtbOutData,VideoDetails hVideoDetails,List<String> hAudioResolutionList,List<VideoResolution> hVideoResolutionList,List<VideoResolution> curSubtitlesDataList,WebDownInfo webDownInfo,boolean fromOut) {
		try {
			ALog.i("200713p-FloatingWindowPlayer-preparePlay-url->"+url+"-hYtbOutData->"+hYtbOutData+"\n"
					+"-hVideoDetails->"+hVideoDetails+"\n"
					+"-hAudioResolutionList->"+hAudioResolutionList+"\n"
					+"-hVideoResolutionList->"+hVideoResolutionList+"\n"
					+"-curSubtitlesDataList_->"+curSubtitlesDataList+"\n"
					+"-hWebDownInfo_->"+webDownInfo+"\n"
					+"-fromOut->"+fromOut);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Drops a result from an analysis thread other than the current one. A null thread, as
		// with parameters taken from FloatingHelper, is always accepted.
		if(mAnalysisThread!=null&&hAnalysisThread!=null&&mAnalysisThread!=hAnalysisThread) {
			ALog.e("200819f-VideoDetailsActiv-preparePlay-(mAnalysisThread != hAnalysisThread)->");
			return;
		}
		if(url==null) {
			return;
		}
		ALog.i("200819f-VideoDetailsActiv-preparePlay-01-time->"+System.currentTimeMillis());
		// Cleared before being refilled below, so labels from the previous video never remain.
		resolutionListStr.clear();
		curAudioResolutionList=hAudioResolutionList;
		curVideoResolutionList=hVideoResolutionList;
		cur_play_url=url;
		ALog.i("200819f-VideoDetailsActiv-preparePlay-url->"+url);
		mYtbOutData=hYtbOutData;
		curVideoDetails=hVideoDetails;
		if(hVideoDetails!=null&&hVideoDetails.title!=null) {
			curVideoDetails_title=hVideoDetails.title;
		}
		mPlayerView.setSubtitlesDataList(curSubtitlesDataList);
		if(curSubtitlesDataList!=null&&curSubtitlesDataList.size()>0) {
			mPlayerView.haveSubtitle(true);
		}else {
			mPlayerView.haveSubtitle(false);
		}
		ALog.i("200819f-VideoDetailsActiv-preparePlay-21-time->"+System.currentTimeMillis());
		// A default resolution is chosen only when there are at least two video resolutions, at
		// least one audio URL and the URL is not an HLS playlist.
		if(hVideoResolutionList!=null&&hVideoResolutionList.size()>1&&
				hAudioResolutionList!=null&&hAudioResolutionList.size()>0&&
				!url.endsWith(".m3u8")) {
			VideoResolution de_resolution=null;
			int de_resolution_index=0;
			String de_resolution_url="";
			try {
				// First pass: the first label containing "360p"; de_resolution_index stays at that
				// entry's position.
				for(VideoResolution mVideoResolution:hVideoResolutionList){
					if(mVideoResolution.resolution.toLowerCase().contains("360p")) {
						de_resolution=mVideoResolution;
						de_resolution_url= mVideoResolution.url;
						break;
					}
					de_resolution_index++;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			ALog.i("200819f-VideoDetailsActiv-preparePlay-32-time->"+System.currentTimeMillis());
			try {
				int following_number=0;
				if(de_resolution_url==null||de_resolution_url.equals("")) {
					// Second pass, run only when there is no 360p entry: the first entry at or
					// below 360 after removing "p". For ["1080p","720p","240p"] this picks "240p"
					// at index 2. A label that is not a number throws, which ends this pass.
					for(VideoResolution mVideoResolution:hVideoResolutionList){
						int resolution_number=Integer.parseInt(mVideoResolution.resolution.toLowerCase().replace("p", ""));
						if(resolution_number<=360) {
							de_resolution=mVideoResolution;
							de_resolution_index=following_number;
							de_resolution_url= mVideoResolution.url;
							break;
						}
						following_number++;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Last resort: the final entry in the list.
				if(de_resolution_url==null||de_resolution_url.equals("")) {
					de_resolution_index=hVideoResolutionList.size()-1;
					de_resolution_url= hVideoResolutionList.get(de_resolution_index).url;
					de_resolution=hVideoResolutionList.get(de_resolution_index);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			ALog.i("200819f-VideoDetailsActiv-preparePlay-41-time->"+System.currentTimeMillis());
			if(de_resolution_url==null||de_resolution_url.equals("")) {
				VideoResolutionMark=false;
				mPlayerView.setVideoResolution(null, null, null);
				preparePlayDo(url,null);
			}
			else {
				VideoResolutionMark=true;
				for(VideoResolution mVideoResolution:this.curVideoResolutionList) {
					resolutionListStr.add(mVideoResolution.resolution);
				}
				mPlayerView.setVideoResolution(hAudioResolutionList,hVideoResolutionList,resolutionListStr);
				mPlayerView.setResolution(de_resolution.resolution,de_resolution_index);
				// The chosen video stream is paired with the first audio URL.
				preparePlayDo(de_resolution_url,hAudioResolutionList.get(0));
			}
		}else {
			VideoResolutionMark=false;
			mPlayerView.setVideoResolution(null, null, null);
			if(LocalVideoPlayMark) {
				// localAudioPath is empty here, and preparePlayDo treats an empty audio path as no
				// separate audio.
				preparePlayDo(url,localAudioPath);
			}else {
				preparePlayDo(url,null);
			}
		}
		ALog.i("200819f-VideoDetailsActiv-preparePlay-99-time->"+System.currentTimeMillis());
	}
	
	private String localAudioPath="";
	private boolean VideoResolutionMark=false;
	private List<String> resolutionListStr= new ArrayList<String>();
	private String cur_play_url="";
	private String videoPath="";
	private String audioPath="";
	private YtbOutData mYtbOutData;
	private VideoDetails curVideoDetails;
	
	/**
	 * Passes -2 as the seek time, so no seek happens (only positive values seek).
	 */
	private void preparePlayDo(String url_video,String url_audio){
		preparePlayDo(url_video,url_audio,null,-2);
	}
	/**
	 * On the first preparation, a player handed over from elsewhere that already has a media
	 * source keeps playing it rather than being re-prepared. Every later call prepares the new
	 * source.
	 */
	private boolean preparePlayDo_first_deal=true;
	private void preparePlayDo(String url_video,String url_audio,String url_subtitle,long seekToTime){
		ALog.i("200819f-VideoDetailsActiv-preparePlayDo-url_video->"+url_video+"\n"
				+ "-url_audio->"+url_audio+"\n"
				+ "-url_subtitle->"+url_subtitle);
    	if(url_video==null) {
    		return;
    	}
    	cur_url_video=url_video;
    	cur_url_audio=url_audio;
    	cur_url_subtitle=url_subtitle;
    	videoPath=cur_url_video;
    	audioPath=cur_url_audio;
        MediaSource videoSource;
        Uri mp4VideoUri1 =Uri.parse(url_video);
        DefaultDataSourceFactory videoSourceFactory =new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "com.download.ytb"));
        DefaultExtractorsFactory extractorsFactory=new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
		// An HLS playlist is recognised only by its ".m3u8" suffix; separate audio and subtitle
		// URLs are ignored for it.
		if (url_video.toLowerCase().endsWith(".m3u8")){
            setLiveStreaming(true);
            videoSource = new HlsMediaSource.Factory(videoSourceFactory).createMediaSource(mp4VideoUri1);
        } else{
        	setLiveStreaming(false);
        	// A separate audio URL is merged with the video, plus a TTML subtitle when one is
        	// given, so that they play as one source.
        	if(url_audio!=null&&!url_audio.equals("")) {
       			MediaSource[] mediaSourceArray;
        		ArrayList<MediaSource> mArrayList=new ArrayList<MediaSource>();
        		mArrayList.add(new ProgressiveMediaSource.Factory(videoSourceFactory,extractorsFactory).createMediaSource(mp4VideoUri1));
        		mArrayList.add(new ProgressiveMediaSource.Factory(videoSourceFactory, extractorsFactory).createMediaSource(Uri.parse(url_audio)));
        		if(url_subtitle!=null&&!url_subtitle.equals("")) {
            		Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_TTML, C.SELECTION_FLAG_DEFAULT, null);
            		MediaSource subtitleSource = new SingleSampleMediaSource.Factory(videoSourceFactory).createMediaSource(Uri.parse(url_subtitle),textFormat,C.TIME_UNSET);
            		mArrayList.add(subtitleSource);
            	}
        		mediaSourceArray=mArrayList.toArray(new MediaSource[0]);
            	videoSource =new MergingMediaSource(mediaSourceArray);
            }else {
            	// Without separate audio, the progressive video is merged only when a subtitle is
            	// present; otherwise it is used alone.
            	ArrayList<MediaSource> mArrayList=new ArrayList<MediaSource>();
            	videoSource = new ProgressiveMediaSource.Factory(videoSourceFactory,extractorsFactory).createMediaSource(mp4VideoUri1);
            	mArrayList.add(videoSource);
            	if(url_subtitle!=null&&!url_subtitle.equals("")) {
            		Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_TTML, C.SELECTION_FLAG_DEFAULT, null);
            		MediaSource subtitleSource = new SingleSampleMediaSource.Factory(videoSourceFactory).createMediaSource(Uri.parse(url_subtitle),textFormat,C.TIME_UNSET);
            		mArrayList.add(subtitleSource);
            		MediaSource[] mediaSourceArray=mArrayList.toArray(new MediaSource[0]);
            		videoSource=new MergingMediaSource(mediaSourceArray);
            	}
            }
        	// Resets speed and keeps the screen on for progressive sources only.
        	mPlayerView.setSpeedOriginal();
        	mPlayerView.setKeepScreenOn(true);
        }
		boolean setPlayer=false;
		if(preparePlayDo_first_deal) {
			preparePlayDo_first_deal=false;
			if(mPlayer.getMediaSource()==null) {
				setPlayer=true;
			}
		}else {
			setPlayer=true;
		}
		if(setPlayer) {
			mPlayer.prepare(videoSource);
			mPlayer.setPlayWhenReady(true);
			// Only a positive position seeks; the intent default -1, the -2 from the two-argument
			// overload and 0 all start from the beginning.
			if(seekToTime>0) {mPlayer.seekTo(seekToTime);}
		}
        ALog.e("200819f-VideoDetailsActiv-preparePlayDo-99");
    }
	
	/**
	 * Passes the flag to the player view, which is chosen by whether the URL is HLS.
	 */
	public void setLiveStreaming(boolean mark) {
		getResources().getString(R.string.network_invalid);
		ALog.i("VideoDetailsActiv-setLiveStreaming-mark->"+mark);
		mPlayerView.setLiveStreaming(mark);
	}
	
	private boolean isPopupClosing=false;
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==mFloatingWindowControl.getClose_f()) {
				deal_close();
			}else if(v==mFloatingWindowControl.getBig_small_f()) {
				// The control switches to its next size type first, then the size for that type is
				// computed, applied to the window and reflected in the control's look.
				mFloatingWindowControl.deal_Big_small_type();
				deal_big_small(false);
				updateViewLayout();
				mFloatingWindowControl.deal_Big_small_ui();
			}else if(v==mFloatingWindowControl.getFull_back_f()) {
				deal_full_back();
			}else if(v==mFloatingWindowControl.getSound_f()) {
				deal_sound();
			}
		}
	};
	
	/**
	 * Builds the black root frame holding the player view and adds it as an overlay window. It
	 * uses TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below that. The window does not
	 * take key focus and keeps the screen on.
	 */
	private void initPopup() {
		rootFrameLayout=new FrameLayout(this);
		rootFrameLayout.setBackgroundColor(Color.argb((int) (255), 0, 0, 0));
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);  
	    param.gravity=Gravity.TOP|Gravity.LEFT;
		mPlayerView.setLayoutParams(param);
		rootFrameLayout.addView(mPlayerView);
		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		}
		
		// Placeholder size; deal_big_small replaces it before the window is added.
		int default_width=720;
		int default_height=720;
		popupLayoutParams = new WindowManager.LayoutParams(default_width,default_height,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		popupLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		popupLayoutParams.softInputMode= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		popupLayoutParams.x = 0;
		popupLayoutParams.y = 0;
		//获取一个缓存的默认值，然后根据默认值们进行初始化布局
		popupLayoutParams.x = mSharePreference.getInt("floating_x", -100);
		popupLayoutParams.y = mSharePreference.getInt("floating_y", -100);
		deal_big_small(true);
		windowManager.addView(rootFrameLayout, popupLayoutParams);
	}
	
	/**
	 * Adds a full-screen overlay that ignores touches and focus. It serves only to measure the
	 * usable screen area that the popup is kept inside. A second call does nothing.
	 */
	private void initPopupCloseOverlay() {
		if(matchFrameLayout!=null) {
			return;
		}
		matchFrameLayout=new FrameLayout(this);
		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		}
		
		matchLayoutParams = new WindowManager.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		matchLayoutParams.gravity=Gravity.TOP|Gravity.LEFT;
		matchLayoutParams.x = 0;
		matchLayoutParams.y = 0;
		matchLayoutParams.softInputMode= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		windowManager.addView(matchFrameLayout, matchLayoutParams);
	}
	
	private float startMove_default=-10000000;
	private float startMoveX=startMove_default;
	private float startMoveY=startMove_default;
	/**
	 * Moves the popup by the pointer's raw movement, then keeps it inside the measured overlay.
	 * With an overlay 1080 px wide and a popup 480 px wide, an x of 700 becomes 600. Returns true
	 * only when the popup does not exist yet.
	 */
	@Override
	public boolean onFloatingWindowStartMove(float startMoveRawX, float startMoveRawY,
			float movePosRawX, float movePosRawY) {
		if(popupLayoutParams==null) {return true;}
		popupLayoutParams.x += (movePosRawX - startMoveRawX);
		popupLayoutParams.y += (movePosRawY - startMoveRawY);
		
		int [] location=new int [2];
		matchFrameLayout.getLocationOnScreen(location);
		int lefti=location[0];
		int top=location[1];
		int right=lefti+matchFrameLayout.getWidth();
		int bottom=top+matchFrameLayout.getHeight();
		if(popupLayoutParams.x<0) {popupLayoutParams.x=0;}
		if(popupLayoutParams.x+rootFrameLayout.getWidth()>right) {
			popupLayoutParams.x=right-rootFrameLayout.getWidth();
		}
		
		if(popupLayoutParams.y<0) {popupLayoutParams.y=0;}
		// y is compared with the overlay height rather than its bottom, since the popup's y is
		// measured within that area.
		if(popupLayoutParams.y+rootFrameLayout.getHeight()>bottom-top) {
			popupLayoutParams.y=bottom-top-rootFrameLayout.getHeight();
		}
		
		updateViewLayout();
		
		rootFrameLayout.getLocationOnScreen(location);
		
		return false;
	}
	
	@Override
	public void onFloatingWindowEnd() {
		SharedPreferences.Editor editor = mSharePreference.edit();
		editor.putInt("floating_x", popupLayoutParams.x);
		editor.putInt("floating_y", popupLayoutParams.y);
		editor.apply();
	}
	
	@Override
	public void onDestroy() {
		ALog.i("200819f-FloatingWindowPlayer-onDestroy-01");
		// Cleanup runs at most once.
		if(isPopupClosing) {
			return;
		}
		isPopupClosing=true;
		// The analysis is stopped before the player is released, so no late result prepares a
		// released player.
		stopAnalysis();
        if(mHandler!=null) {
        	mHandler.removeCallbacksAndMessages(null);
        	mHandler.setAbandon(true);
            mHandler=null;
        }
        // The view is stopped and recycled before the player it shows is released.
        if(mPlayerView!=null) {
        	mPlayerView.stop();
        	mPlayerView.clearData();
        	mPlayerView.recycle();
        	mPlayerView=null;
        }
        if(mPlayer!=null) {
        	mPlayer.release();
        	mPlayer=null;
        }
        if(windowManager!=null) {
        	if(rootFrameLayout!=null) {
        		try {
        			windowManager.removeViewImmediate(rootFrameLayout);
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        	}
        }
        
        // Checks matchLayoutParams because it is only set when the close overlay was added.
        if(windowManager!=null&&matchLayoutParams!=null) {
        	try {
        		windowManager.removeViewImmediate(matchFrameLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        try {
            if(notificationManager!=null) {
                // Id 100 is the one used by startForeground and notify in notification().
                notificationManager.cancel(100);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(AudioServiceLeakFix.preventLeakOf(newBase));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	@Override
	public void checkExternalStoragePermission(Context activContext, Runnable mRunnable, String func_name) {
	}
	
	@Override
	public void dealReCaptcha(Exception e) {
	}
	
	@Override
	public SeekBar getLittleSeekBar() {
		return null;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	@Override
	public boolean isLocalVideoPlay() {
		return LocalVideoPlayMark;
	}
	
	/**
	 * Hands playback back to the details screen. The current position is read, and the current
	 * player is detached as oldPlayer before initExoPlayer gives the view a fresh one. This way
	 * the onDestroy that stopSelf triggers releases the fresh player and not the one passed to
	 * startRelateViewDetails.
	 */
	private void deal_full_back() {
		long seekToTime=0;
		if(mPlayer!=null) {
			seekToTime=mPlayer.getCurrentPosition();
		}
		SimpleExoPlayer oldPlayer=mPlayer;
		mPlayer=null;
		initExoPlayer();
		if(mPlayerView!=null) {
			mPlayerView.setPlayer(mPlayer);
		}
		FloatingHelper.startRelateViewDetails(this,cur_url_video,cur_url_audio,cur_url_subtitle,seekToTime,autoPlay_mark,LocalVideoPlayMark,curVideoId,curCoverUrl,nextVideoId,nextCoverUrl,HopeLandscapeMark,mPreparePlayParameter,oldPlayer);
		stopSelf(-1);
	}
	
	private Boolean sound_mute=null;
	/**
	 * The first call loads the saved mute state; each later call toggles it and saves it. The
	 * state is applied to both the player view and the control's icon.
	 */
	private void deal_sound() {
		if(sound_mute==null) {
			sound_mute=mSharePreference.getBoolean("sound_mute", false);
		}else {
			sound_mute=!sound_mute;
			SharedPreferences.Editor editor = mSharePreference.edit();
			editor.putBoolean("sound_mute", sound_mute);
			editor.apply();
		}
		if(sound_mute) {
			mPlayerView.set_mute();
		}else {
			mPlayerView.set_mute_recover();
		}
		mFloatingWindowControl.deal_sound(sound_mute);
	}

	@Override
	public void setFloatingCloseOnClickListener(ImageView iv) {
		if(iv!=null) {
			iv.setOnClickListener(closeOnClickListener);
		}
	}
	
	/**
	 * Stopping the service runs onDestroy, which removes both windows and releases the player.
	 */
	private View.OnClickListener closeOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopSelf(-1);
		}
	};
	
	private  void deal_close() {
		stopSelf(-1);
	}
	
	/**
	 * Sets the popup size from the control's type: 2 is the middle size, 3 is the full short
	 * screen side and any other type is the small size. Height comes from the 5:3 ratio. The popup
	 * is then pulled back inside the overlay.
	 */
	private void deal_big_small(boolean auto_deal) {
		int de_width=0;
		float curP=wh_per;
		if(mFloatingWindowControl.get_big_small_type()==2) {
			de_width=(int) (screenWidth*w_per_mid);
		}else if(mFloatingWindowControl.get_big_small_type()==3){
			de_width=screenWidth;
		}else {
			de_width=(int) (screenWidth*w_per_little);
		}
		
		// Caps the width to the overlay only once it has been measured; 10 px is the threshold for
		// "measured".
		if(de_width>matchFrameLayout.getWidth()&&matchFrameLayout.getWidth()>10) {
			de_width=matchFrameLayout.getWidth();
		}
			
		int de_height=(int) (de_width/curP) ;
		int [] location=new int [2];
		matchFrameLayout.getLocationOnScreen(location);
		int lefti=location[0];
		int top=location[1];
		int right=lefti+matchFrameLayout.getWidth();
		int bottom=top+matchFrameLayout.getHeight();
		
		// Before the overlay is laid out its width is about 0, so the screen size is used as the
		// bounds instead.
		if(matchFrameLayout.getWidth()<10) {
			right=screenWidth;
			bottom=screenHeight;
			top=0;
		}
		
		if(popupLayoutParams.x+de_width>right) {
			popupLayoutParams.x=right-de_width;
		}
		if(popupLayoutParams.y+de_height>bottom-top) {
			popupLayoutParams.y=bottom-top-de_height;
		}
		// After a user resize, negative coordinates are clamped to 0. On the first layout the -100
		// "never saved" marker is kept for the check below.
		if(!auto_deal) {
			if(popupLayoutParams.x<0) {popupLayoutParams.x=0;}
			if(popupLayoutParams.y<0) {popupLayoutParams.y=0;}
		}
		popupLayoutParams.width=de_width;
		popupLayoutParams.height = de_height;
		// First layout with no saved position: bottom-right corner. On a 1080x1920 screen with the
		// small size (480x288), that is x=600, y=1632.
		if(auto_deal&&popupLayoutParams.x<0) {
			popupLayoutParams.x=screenWidth-de_width;
			popupLayoutParams.y=screenHeight-de_height;
			if(popupLayoutParams.x<0) {popupLayoutParams.x=0;}
			if(popupLayoutParams.y<0) {popupLayoutParams.y=0;}
		}
	}
	
	private void updateViewLayout() {
		windowManager.updateViewLayout(rootFrameLayout, popupLayoutParams);
	}
	
	private void checkPopupPermission() {
		
	}
	
	@Override
	public FloatingWindowControl getFloatingWindowControl() {
		return mFloatingWindowControl;
	}
	
	/**
	 * Builds the notification that opens LoadingActivity. When a cover bitmap is known, it uses a
	 * big-picture style with the cover. Null title or author become empty text. The channel is
	 * created on API 26 and above, where the builder needs it.
	 */
	private void notification() {
		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent=new Intent();
		notificationIntent.setComponent(new ComponentName(getPackageName(),
                "com.download.ytb.start.LoadingActivity"));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent=PendingIntent.getActivity(this,0,notificationIntent,0);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(this, ChannelId);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationChannel channel=new NotificationChannel(ChannelId, ChannelName,NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
			builder.setChannelId(ChannelId);
		}
		
		String title=curVideoDetails_title;
		String author=curVideoDetails_author;
		if(title==null){title="";};
		if(author==null){author="";};
		if(notification_init&&Tools.isMyPhone()) {
			title="22"+title;
			author="22"+author;
		}
		if(curCoverBitmap==null) {
			ALog.i("FloatingWindowPlayer-notification-（cover_here == null）->");
			builder.setAutoCancel(true).setDefaults(-1).
			setWhen(System.currentTimeMillis()).
			setSmallIcon(R.mipmap.app_logo).
			setContentTitle(title).
			setContentText(author).
			setContentIntent(pendingIntent);
		}else {
			ALog.i("FloatingWindowPlayer-notification-（cover_here != null）->");
			builder.setAutoCancel(true).//设置点击后消失
			setWhen(System.currentTimeMillis()). //设置显示时间
			setSmallIcon(R.mipmap.app_logo).//设置小图标
			setLargeIcon(curCoverBitmap).
			setContentTitle(title).
			setContentText(author).
			setStyle(new NotificationCompat.BigPictureStyle().
					setSummaryText(author).//setSummaryText() 提供了对通知的描述内容和样式
					bigPicture(curCoverBitmap).
					bigLargeIcon(null)).
			setContentIntent(pendingIntent);
		}
		if(notification_init) {
			notificationManager.notify(100,builder.build());
		}else {
			notification_init=true;
			startForeground(100,builder.build());
		}
		ALog.i("FloatingWindowPlayer-notification-99->");
	}
	
}
