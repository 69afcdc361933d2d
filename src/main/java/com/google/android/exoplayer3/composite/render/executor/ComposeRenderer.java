/*
 * Composites a segment of the player's timeline into an encoded file. The constructor pauses and
 * mutes the player and puts the video processor in compose mode. startCompose builds an encoder
 * config from the player's current video and audio formats and starts a TextureMovieEncoder. Once
 * the encoder reports its input surface, composing begins and the player seeks to the start time
 * and plays. Decoded audio buffers then go into a shared rolling buffer, and render frames are
 * checked for the end. A stop can come from the processor, the encoder or cancel, and the
 * encoder's finish callback either deletes the output after a cancel or reports it. mComposing
 * gates both audio intake and stopping, so the stop work runs once per session.
 */
package com.google.android.exoplayer3.composite.render.executor;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer3.C;
import com.google.android.exoplayer3.Format;
import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.composite.WorkMode;
import com.google.android.exoplayer3.composite.encoder.ComposeAudioProcessListerer;
import com.google.android.exoplayer3.composite.encoder.ComposeCallback;
import com.google.android.exoplayer3.composite.encoder.ComposeException;
import com.google.android.exoplayer3.composite.encoder.ComposeVideoProcessor;
import com.google.android.exoplayer3.composite.encoder.ComposeVideoProcessorListener;
import com.google.android.exoplayer3.composite.encoder.EncoderConfig;
import com.google.android.exoplayer3.composite.encoder.RollingBufferManage;
import com.google.android.exoplayer3.composite.encoder.TextureMovieEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Description: ComposeRenderer   视频合成
 */

public class ComposeRenderer implements ComposeAudioProcessListerer, ComposeVideoProcessorListener, TextureMovieEncoder.EncoderCallback{

    protected final String TAG = getClass().getSimpleName();

    private ComposeVideoProcessor mComposeVideoProcessor = null;
    private EncoderConfig mConfig;

    private ComposeCallback mCallback = null;
    private TextureMovieEncoder textureMovieEncoder = null;

    private String mOutputMediaFile = "/data/data/com.google.android.exoplayer2.gldemo/compose_test.mp4";
    /**
     * True from onSurfaceCreated until the first stop; audio is accepted and notifyStopCompose
     * does its work only while it is set.
     */
    private boolean mComposing = false;
    /**
     * Set by cancel or by an encoder error with a nonzero code; it makes onFinishEncoder delete
     * the output instead of reporting it, and makes release deliver onCancelCompleted.
     */
    private boolean mCancel = false;
    /**
     * Set once onCancelCompleted has been delivered, so it is delivered only once.
     */
    private boolean mCancelNotified = false;
    /**
     * Segment bounds in milliseconds; their difference is the target length used for the encoder
     * limit, for progress and for the audio cutoff.
     */
    private long mComposeStartTime;
    private long mComposeEndTime;

    private Player mPlayer = null;

    /**
     * -1 means no frame seen yet; both are reset on each start, and the first accepted audio
     * timestamp becomes the zero point for later audio timestamps.
     */
    private long mFirstVideoFrameTimestampUs = -1;
    private long mFirstAudioFrameTimestampUs = -1;

    /**
     * Debug switch: when true, raw audio buffers are also written to audio.pcm under the app's
     * external "video" files directory.
     */
    private boolean saveAudio = false;
    private File audioFile = null;
    private FileOutputStream fos = null;

    private Handler mainHandler;
    private Context context;

    /**
     * @param composeStartTime   影片合成 开始时间点 ms
     * @param composeEndTime   影片合成 结束时间点 ms
     */
    public ComposeRenderer(ComposeVideoProcessor composeVideoProcessor, Player player, long composeStartTime, long composeEndTime, Handler handler, Context context){
        mComposeVideoProcessor = composeVideoProcessor;
        mPlayer = player;
        // Paused at construction so nothing plays until the encoder surface exists and
        // onSurfaceCreated starts playback.
        if(mPlayer != null)
            mPlayer.setPlayWhenReady(false);
        mainHandler = handler;
        this.context = context;
        mComposeStartTime = composeStartTime;
        mComposeEndTime = composeEndTime;
        init();
    }

    public void setCallback(ComposeCallback callback){
        mCallback = callback;
    }

    public void startCompose(String fileName){
        mOutputMediaFile = fileName;
        notifyStartCompose();
    }

    public boolean isComposing(){
        return mComposing;
    }

    public void doFinish(long presentationTimeUs){
        // Ignored unless a session is active, so repeated finish requests stop the encoder only
        // once.
        if(!mComposing) return;
        notifyStopCompose();
    }

    private void init(){
        mConfig = new EncoderConfig();
        // Assumes both tracks until prepareData replaces this with what the player actually
        // exposes.
        mConfig.setHaveAV(true, true);
        if(mPlayer != null){

            // Compose mode and the audio listener are set up only when a player exists; the player
            // is muted so the segment is not heard while it plays for encoding.
            mComposeVideoProcessor.setMode(WorkMode.COMPOSE);
            // listen compose audio data
            mPlayer.getAudioComponent().setComposeAudioProcessorListener(this);

            // close play
            mPlayer.getAudioComponent().setVolume(0f);
        }

    }

    private void prepareData(){
        // Requires the player to be a SimpleExoPlayer; any other Player implementation throws
        // ClassCastException here.
        SimpleExoPlayer exoPlayer = (SimpleExoPlayer) mPlayer;

        boolean haveV = false;
        boolean haveA = false;

        Format videoFormat = exoPlayer.getVideoFormat();
        if(videoFormat != null){
            int videoWidth = mComposeVideoProcessor.getVideoWidth();
            int videoHeight = mComposeVideoProcessor.getVideoHeight();

            // Heights above 1080 are scaled to 1080, keeping the aspect ratio, and the width is
            // trimmed to an even value. Example: a 1200x1920 source gives round(1080*0.625)=675,
            // which is trimmed to 674, so the output is 674x1080.
            if (videoHeight > 1080) {
                int tempVideoWidth = Math.round(1080 * (videoWidth*1.0f / videoHeight));
                tempVideoWidth = tempVideoWidth - tempVideoWidth % 2;
                mConfig.setVideoWidth(tempVideoWidth);
                mConfig.setVideoHeight(1080);
            } else {
                mConfig.setVideoWidth(videoWidth);
                mConfig.setVideoHeight(videoHeight);
            }
            // Zero or negative values in the Format, including unset ones, fall back to 30 fps and
            // 3 Mbps for video, and to 2 channels, 500 kbps and 44100 Hz for audio.
            mConfig.setVideoFrameRate(videoFormat.frameRate > 0 ? (int)videoFormat.frameRate : 30);
            mConfig.setVideoBitrate(videoFormat.bitrate > 0 ? videoFormat.bitrate : 3000000);
            // I frame is one second
            mConfig.setVideoIFrame(1);
            haveV = true;
        }

        Format audioFormat = exoPlayer.getAudioFormat();
        if(audioFormat != null){
            mConfig.setAudioChannelsNum(audioFormat.channelCount > 0 ? audioFormat.channelCount : 2);
            mConfig.setAudioBitrate(audioFormat.bitrate > 0 ? audioFormat.bitrate : 500000);
            mConfig.setAudioSampleRate(audioFormat.sampleRate > 0 ? audioFormat.sampleRate : 44100);
            haveA = true;
        }

        mConfig.setOutputFile(mOutputMediaFile);
        // Records which tracks the player really has, passed audio first and then video, so the
        // config only declares those.
        mConfig.setHaveAV(haveA, haveV);
        mConfig.setSupportCBR(false);

        // Highest-profile entry of the first AVC encoder; if none is found, the config keeps its
        // own profile and level.
        MediaCodecInfo.CodecProfileLevel profile = selectProfile();
        if(profile != null){
            mConfig.setProfile(profile.profile);
            mConfig.setLevel(profile.level);
        }

        // Created only on the first start and reused by later starts; release drops the reference,
        // so the next start builds a new encoder.
        if(textureMovieEncoder == null){
            textureMovieEncoder = new TextureMovieEncoder(mConfig);
            textureMovieEncoder.setEncoderCallback(this);
        }

        if(mComposeVideoProcessor != null)
            mComposeVideoProcessor.setVideoRenderExecutor(textureMovieEncoder);

    }

    private void notifyStartCompose(){
        // When already composing, only the log line below runs.
        if(!mComposing) {
            mFirstAudioFrameTimestampUs = -1;
            mFirstVideoFrameTimestampUs = -1;

            prepareData();
            if(textureMovieEncoder != null) {
                // The first-video timestamp was just reset, so the encoder receives -1. The limit
                // is the segment length in microseconds; for example, 2000 to 12000 ms gives
                // 10,000,000 µs.
                textureMovieEncoder.startRecording(mFirstVideoFrameTimestampUs, (mComposeEndTime - mComposeStartTime) * 1000);
            }
        }
        SimpleExoPlayer exoPlayer = (SimpleExoPlayer) mPlayer;
        Log.d(TAG, String.format("COMPOSE-DEBUG notifyStartCompose begin:%d, end:%d, total:%d", mComposeStartTime, mComposeEndTime, exoPlayer.getDuration()));
    }

    private void notifyStopCompose() {
        if(!mComposing || textureMovieEncoder == null) return;
        // Cleared before the stop calls so any further stop request, from any callback, returns at
        // the guard above.
        mComposing = false;
        if(mComposeVideoProcessor != null){
            mComposeVideoProcessor.stopCompose();
        }

        textureMovieEncoder.stopRecording();

        // Pauses the player without seeking.
        ctrlPlayer(false, false);

    }

    /**
     * Player calls are posted to mainHandler so they run on that handler's thread; with no handler
     * the request is dropped. seekTo uses mComposeStartTime as a millisecond position.
     */
    private void ctrlPlayer(boolean playWhenReady, boolean seekTo){
        if(mainHandler != null){
            mainHandler.post(()->{
                if (mPlayer != null){
                    if(seekTo){
                        mPlayer.seekTo(mComposeStartTime);
                    }
                    mPlayer.setPlayWhenReady(playWhenReady);
                }
            });
        }
    }

    public void cancel(){
        // The flag is set even when idle, so a later release still reports onCancelCompleted and a
        // later finish deletes its output.
        mCancel = true;
        if(mComposing) {
           doFinish(-1);
        }
    }

    public void release() {
        // An active session is cancelled first, which stops the processor and the encoder; release
        // is also reached from onFinishEncoder and onEncoderError.
        if(mComposing){
            cancel();
        }
        if(mComposeVideoProcessor != null)
            mComposeVideoProcessor.stopCompose();
        if(textureMovieEncoder != null){
            // Only the reference is dropped; the next start creates a new encoder.
            textureMovieEncoder = null;
        }
        if(mCallback != null && mCancel && !mCancelNotified){
            mCancelNotified = true;
            mCallback.onCancelCompleted();
        }
        mComposing = false;
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        Log.d(TAG, "COMPOSE-DEBUG onSurfaceCreated.");
        // Composing starts only once the encoder's input surface exists; the processor then
        // renders the segment and the player is seeked to the start and played.
        mComposing = true;
        mComposeVideoProcessor.startCompose(mComposeStartTime, mComposeEndTime);
        // open play
        ctrlPlayer(true, true);
    }

    @Override
    public void onPreparedRecord() {
        Log.d(TAG, "COMPOSE-DEBUG onSurfaceCreated.");
    }

    @Override
    public void onEncoderProcess(long timeStamp) {
        // timeStamp is in microseconds: it is converted to ms and taken as a percentage of the
        // segment length, capped at 100. Example: 5,000,000 µs over a 10,000 ms segment gives 50.
        int progress = Math.round( timeStamp/1000.0f / (mComposeEndTime - mComposeStartTime) * 100 );
        progress = Math.min(progress, 100);
        if(mCallback != null){
            mCallback.onComposeProgress(progress);
        }
        Log.d(TAG, String.format("COMPOSE-DEBUG progress: %d", progress));
    }

    @Override
    public void onFinishEncoder(final String outputFile) {
        // release runs before the outcome check; it does not change mCancel, so the check below
        // still sees a cancel.
        release();
        if (mCancel) {
            File videoFile = new File(outputFile);
            if(videoFile.exists()){
                videoFile.delete();
            }
        } else if(mCallback != null){
            mCallback.onComposeCompleted(outputFile);
        }
    }

    @Override
    public void onEncoderError(int errorCode, String errorMsg) {
        // Stops first. Code 0 is only logged. Any other code marks the session cancelled, so
        // release sends onCancelCompleted, and onComposeError is then delivered as well.
        notifyStopCompose();
        if(errorCode == 0){
            Log.i(TAG, "errorMsg is null");
        }else {
            mCancel = true;
            release();

            Log.e(TAG, "errorMsg=" + errorMsg);
            if(mCallback != null){
                String s = "at onEncoderError:  " + errorMsg;
                mCallback.onComposeError(new ComposeException(errorCode, s));
            }
        }
    }

    @Override
    public void onEncoderWaitReady() {
        Log.d(TAG, "COMPOSE-DEBUG TEST onEncoderWaitReady,");
    }

    @Override
    public void onEncoderReady() {
        Log.d(TAG, "COMPOSE-DEBUG TEST onEncoderReady.");
    }

    @Override
    public void onDrawFinish() {
        // The processor signals it has drawn everything; the guard in notifyStopCompose ignores
        // the call if composing already stopped.
        notifyStopCompose();
    }

    @Override
    public void onProcessRenderFrame(long timestampUs) {
        // The first frame rendered while composing records its timestamp, and each later frame
        // asks the encoder whether it reached the limit and stops if so. If mComposeStartTime is
        // negative, no frame is recorded and every frame goes to the end check.
        if (mComposeStartTime >= 0 &&  mComposing && mFirstVideoFrameTimestampUs < 0){
            Log.d(TAG, String.format("COMPOSE-DEBUG onProcessRenderFrame t", timestampUs ));
            mFirstVideoFrameTimestampUs = timestampUs;
        }else if(mComposing && textureMovieEncoder.isReachEnd()){
            Log.d(TAG, "COMPOSE-DEBUG onProcessRenderFrame call stop.");
            notifyStopCompose();
        }
    }

    @Override
    public void onContextChanged(EGLContext context) {
        // Stored in the config so an encoder created later shares this context, and pushed at once
        // to an encoder that already exists.
        mConfig.setSharedContext(context);
        if(textureMovieEncoder != null){
            textureMovieEncoder.updateSharedContext(context);
        }
    }

    @Override
    public boolean onAudioOutputBuffer(byte[] buffer, int offset, int size, long timestampUs, int trackNum, int channelNum, int sampleByteWidth) {

        if(saveAudio){
            saveAudioToFile(buffer, offset, size, timestampUs);
        }

        long timeInMs = timestampUs/1000;
        // A buffer is accepted only with an audio track, a non-null buffer, an active session, and
        // a distance from the first accepted timestamp within the segment length in ms. Example:
        // with the first buffer at 3,000,000 µs and a 10,000 ms segment, a buffer at 13,500,000 µs
        // is 10,500 ms in and is refused. The return value tells the caller whether the buffer was
        // accepted.
        if(mConfig.getHaveA() && buffer != null && mComposing &&
                (C.usToMs(timestampUs - (mFirstAudioFrameTimestampUs < 0 ? timestampUs : mFirstAudioFrameTimestampUs)) <= mComposeEndTime - mComposeStartTime)){
            if(mFirstAudioFrameTimestampUs < 0){
                mFirstAudioFrameTimestampUs = timestampUs;
            }
            // The rebased timestamp feeds the log line below; the bytes are appended to the
            // rolling buffer without a timestamp.
            timestampUs = timestampUs - mFirstAudioFrameTimestampUs;

            Log.d(TAG, String.format("onAudioOutputBuffer t:%d  begin:%d, end:%d", timestampUs, mComposeStartTime, mComposeEndTime));

            RollingBufferManage.getInstance().appendData2(buffer, offset, size);
            return true;
        }
        return false;
    }

    private void saveAudioToFile(byte[] buffer, int offset, int size, long timestampUs) {
        // Any failure is logged and swallowed, so audio intake continues whatever happens to the
        // debug file.
        try {
            long timeInMs = timestampUs/1000;

            if(audioFile == null){
                audioFile = new File(context.getExternalFilesDir("video") + "/audio.pcm");
                if(!audioFile.exists()){
                    audioFile.createNewFile();
                    fos = new FileOutputStream(audioFile);
                }
            }
            if(fos != null)
                fos.write(buffer, offset, size);
        } catch (Exception e) {
            Log.w(TAG, "save audio file Failed," + e.getMessage());
        }
    }


    /**
     * Returns the profile level with the highest profile of the first AVC encoder, or null if no
     * such encoder or profile level was found.
     */
    private MediaCodecInfo.CodecProfileLevel selectProfile() {
        MediaCodecInfo info = null;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        // Walks the codecs in list order and stops at the first encoder that declares video/avc.
        for(int j = 0; j < mediaCodecInfos.length; j++){
            MediaCodecInfo codecInfo = mediaCodecInfos[j];
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        info = codecInfo;
                        break;
                    }
                }
            }

            if(info != null){
                break;
            }
        }

        if(info == null) return null;
        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(capabilities != null){
            // Sorts a copy by numeric profile value, descending; the level returned is whichever
            // is paired with the top entry. Arrays.sort on objects is stable, so ties keep their
            // list order.
            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels.clone();
            Arrays.sort(profileLevels, (p1, p2) -> {
                // in descending order.
                return p2.profile - p1.profile;
            });

            if(profileLevels.length > 0)
                return profileLevels[0];
        }
        return null;
    }

}
