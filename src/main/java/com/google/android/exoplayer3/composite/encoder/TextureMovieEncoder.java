/*
 * Runs a dedicated looper thread that redraws each incoming rendered texture onto the video
 * encoder's input surface, then drives the audio and video encoder cores and their shared muxer.
 * startRecording spawns the thread and waits on a fence until its handler exists, then posts the
 * start message; every later call from other threads becomes a message handled in order on that
 * thread. For each frame, frameAvailable posts the texture id and the timestamp. The encoder
 * thread then queues a drain and draws a textured quad in an EGL context shared with the renderer,
 * stamping presentation times relative to the first frame and capped at the total duration. A
 * state check re-posts itself until the muxer has started, and stopRecording posts stop then quit,
 * which drains with end of stream, releases everything and reports finish or error.
 */
package com.google.android.exoplayer3.composite.encoder;

import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer3.composite.RenderUtil;
import com.google.android.exoplayer3.composite.StringUtils;
import com.google.android.exoplayer3.composite.render.executor.VideoRenderExecutor;
import com.google.android.exoplayer3.composite.render.gles.EglCore;
import com.google.android.exoplayer3.composite.render.gles.WindowSurface;
import com.google.android.exoplayer3.util.Assertions;
import com.google.android.exoplayer3.util.GlUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 编码器实现类
 *
 */
public class TextureMovieEncoder implements MediaEncoderCore.MediaEncoderCoreCallback, VideoRenderExecutor, Runnable {

    private static final String TAG = "TextureMovieEncoder";

    /**
     * Guards the handoff of mReady and mHandler between the calling thread and the encoder thread;
     * startRecording waits on it until run() has published the handler.
     */
    private Object mReadyFence = new Object();
    /**
     * Null before the thread is ready and again after its looper exits, so callers copy it to a
     * local and check that copy before sending.
     */
    private volatile TextureMovieEncoderHandle mHandler;
    private volatile boolean mReady = false;
    private volatile boolean mRunning = false;

    /**
     * Set once a frame reaches the total duration or timestamps go backwards; after that, draw
     * only lets through frames still within the duration.
     */
    private boolean reachEnd = false;
    private boolean mInterrupt = false;
    private int mError = 0;
    private String mErrorMsg = "";
    /**
     * -1 means no frame has been drawn yet; the first frame's timestamp becomes time zero for all
     * presentation times.
     */
    private long mFirstFrameTimeUs = -1;
    /**
     * Raw (not relative) timestamp of the last drawn frame, compared with each new frame to detect
     * time running backwards.
     */
    private long mLastFrameUs = -1;
    /**
     * Maximum recording length in microseconds; it caps presentation times and is reported as the
     * final progress.
     */
    private long mTotalRecordUs = 0;

    private int mFrameNum;

    private final int STATE_IDLE = 0;
    private final int STATE_READY = 1;
    private final int STATE_RECORDER = 2;

    private int mCurrState = STATE_IDLE;

    private boolean mRecordAudio;//是否录制音频
    private boolean mRecordVideo;//是否录制视频

    private VideoEncoderCore mVideoEncoder = null;
    private AudioEncoderCore mAudioEncoder = null;

    private EncoderCallback mEncoderCallback = null;

    private EncoderConfig mConfig;
    /**
     * Texture set by the latest MSG_SET_TEXTURE; onDraw samples it.
     */
    private int mTextureId = 0;

    private int mTestTtextureId = 0;
    private int mFboId = 0;
    private EglCore mEglCore = null;
    private WindowSurface mInputWindowSurface = null;
    private int program = 0;

    private GlUtil.Attribute[] attributes;
    private GlUtil.Uniform[] uniforms;

    /**
     * Frames drawn since startRecording; used to decide when to report that the video track is
     * still not ready.
     */
    private long drawFrames = 0;

    /**
     * Only copies the audio/video flags; no thread, encoder or GL state is created until
     * startRecording.
     */
    public TextureMovieEncoder(EncoderConfig config) {
        mConfig = config;
        mRecordAudio = config.getHaveA();
        mRecordVideo = config.getHaveV();
    }

    @Override
    public void onOutFormatChanged(MediaFormat inputFormat, boolean ready) {
        // Only a format change that the callback marks as ready is forwarded to the client; a
        // false value is ignored.
        if (ready) {
            if (mEncoderCallback != null) {
                mEncoderCallback.onEncoderReady();
            }
        }
    }

    /**
     * Client notifications, all invoked on the encoder thread.
     */
    public interface EncoderCallback {
        void onSurfaceCreated(Surface inputSurface);

        void onEncoderReady();

        void onPreparedRecord();

        void onEncoderWaitReady();

        void onEncoderProcess(long timeStamp);

        void onEncoderError(int code, String errorMsg);

        void onDrawFinish();

        void onFinishEncoder(String outputPath);
    }

    public void setEncoderCallback(EncoderCallback callback) {
        mEncoderCallback = callback;
    }

    public boolean isReachEnd(){
        return reachEnd;
    }

    /**
     * 更新渲染上下文
     *
     * @param sharedContext
     */
    public void updateSharedContext(EGLContext sharedContext) {
        // Local copy so the handler cannot turn null between the check and the send; when the
        // thread is not running the request is silently dropped.
        TextureMovieEncoderHandle handler = mHandler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(TextureMovieEncoderHandle.MSG_UPDATE_TEXTURE_CONTEXT, sharedContext));
    }

    /**
     * render 在每一帧数据处理完，准备进入屏幕时，
     * 每完成一帧的绘制，触发该调用；
     *
     * @param textureId 纹理id
     * @param timestamp 时间戳
     */
    @Override
    public void frameAvailable(int textureId, long timestamp) {
        TextureMovieEncoderHandle handler;
        // mReady and the handler are read together under the fence, so frames arriving before the
        // thread is ready are dropped rather than sent to a null handler.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }
        // The texture id is queued first so handleSetTexture runs before this frame's draw. The
        // timestamp is split into high and low 32 bits because Message args are ints, e.g.
        // 0x100000005 becomes arg1=1, arg2=5.
        handler.sendMessage(handler.obtainMessage(TextureMovieEncoderHandle.MSG_SET_TEXTURE, textureId, 0, null));
        handler.sendMessage(handler.obtainMessage(TextureMovieEncoderHandle.MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, null));
    }


    /**
     * Tells the video recorder to start recording.  (Call from non-encoder thread.)
     * <p>
     * Creates a new thread, which will create an encoder using the provided configuration.
     * <p>
     * Returns after the recorder thread has started and is ready to accept Messages.  The encoder may not yet be fully configured.
     *
     * @param fps            视频帧率
     * @param durationTimeUs 最大录制时间
     */
    public void startRecording(long fps, long durationTimeUs) {
        // A second call while the thread runs only logs and returns. wait() releases the fence, so
        // run() can take it to set mReady.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "TextureMovieEncoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // Loops to survive spurious wakeups; an interrupt is ignored and waiting continues.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    //wait
                }
            }
        }
        // Per-recording state is reset on the calling thread before MSG_START_RECORDING is queued,
        // so the encoder thread starts from these values.
        drawFrames = 0;
        mCurrState = STATE_IDLE;
        mFirstFrameTimeUs = -1;
        mLastFrameUs = -1;

        reachEnd = false;
        mTotalRecordUs = durationTimeUs;
        // mHandler is non-null here because the wait above returned only after run() set it.
        mHandler.sendMessage(mHandler.obtainMessage(TextureMovieEncoderHandle.MSG_START_RECORDING));

    }

    /**
     * 停止录制并退出编码线程的looper
     */
    public void stopRecording() {
        TextureMovieEncoderHandle handler = mHandler;
        if (handler == null) {
            return;
        }
        // STOP is queued ahead of QUIT so the encoders are drained and released before the looper
        // ends; messages queued earlier are handled before both.
        handler.sendMessage(handler.obtainMessage(TextureMovieEncoderHandle.MSG_STOP_RECORDING));
        handler.sendMessage(handler.obtainMessage(TextureMovieEncoderHandle.MSG_QUIT));
    }

    @Override
    public void run() {
        // Must precede creating the handler so the handler binds to this thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new TextureMovieEncoderHandle(this);
            mReady = true;
            // Wakes the thread blocked in startRecording.
            mReadyFence.notify();
        }
        // Blocks until MSG_QUIT quits the looper.
        Looper.loop();

        Log.d(TAG, "COMPOSE-DEBUG VideoRenderExecutor thread exiting");
        // Cleared under the fence so frameAvailable stops posting and a later startRecording can
        // start a fresh thread.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    /**
     * 准备编码器
     */
    public boolean prepareEncoder() {
        // One muxer writing to the configured output file is shared by both encoder cores.
        AndroidMuxer muxer = new AndroidMuxer(mConfig.getOutputFile());
        String exception = "";
        try {
            mVideoEncoder = new VideoEncoderCore(muxer, mConfig, this);
            if (mRecordAudio) {
                //初始化音频编码器
                mAudioEncoder = new AudioEncoderCore(muxer, mConfig, this);
            }

            // Two tracks only when both audio and video are requested, otherwise one.
            if (mRecordVideo && mRecordAudio) {
                muxer.setExpectedNumTracks(2);
            } else {
                muxer.setExpectedNumTracks(1);
            }

        } catch (Exception e) {
            Log.e(TAG, "prepareEncoder error:" + e);
            // The stack trace text becomes the error message reported to the client.
            exception = StringUtils.exception2String(e);
        }
        // Without a callback, neither GL setup nor error reporting happens, and the method returns
        // true.
        if (mEncoderCallback != null) {
            if (exception.isEmpty()) {
                // The EGL context and window surface are built on the encoder's input surface
                // before the client is told about that surface.
                init(mVideoEncoder.getInputSurface());
                mEncoderCallback.onSurfaceCreated(mVideoEncoder.getInputSurface());
            } else {
                // Failures while building the encoders are reported with code 99.
                mEncoderCallback.onEncoderError(99, exception);
                return false;
            }
        }
        return true;
    }

    private void releaseDrawable() {
        // Only the EGL surface is released; the WindowSurface object is kept so
        // handleUpdateSharedContext can recreate it on a new EglCore.
        if (mInputWindowSurface != null) {
            mInputWindowSurface.releaseEglSurface();
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private void init(Surface surface) {
        if (null != surface) {
            // flag 1: recordable context
            mEglCore = new EglCore(mConfig.getSharedContext(), 1);
            if (mEglCore != null) {
                // Drawing while this surface is current renders directly into the video encoder's
                // input.
                mInputWindowSurface = new WindowSurface(mEglCore, surface, true);
                if (mInputWindowSurface != null) {
                    mInputWindowSurface.makeCurrent();
                    // initProgram needs the context made current on the line above.
                    initProgram();
                }
                Log.i(TAG, "CONTEXT sharedContext: " + mConfig.getSharedContext().toString() + " curContext: " + EGL14.eglGetCurrentContext().toString());
            }
        }
    }

    private void initProgram() {
        String vertexShader = "" +
                "attribute vec4 a_position;\n" +
                "attribute vec3 a_texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  gl_Position = a_position;\n" +
                "  v_texcoord = vec2(a_texcoord.x, a_texcoord.y);\n" +
                "}\n";

        String fragmentShader = "" +
                "precision mediump float;\n" +
                "uniform sampler2D tex_sampler_0;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n" +
                "}\n";
        // The program and its attribute/uniform arrays are stored for onDraw and rebuilt whenever
        // the context changes.
        program = GlUtil.compileProgram(vertexShader, fragmentShader);
        GlUtil.checkGlError2("compileProgram");

        GlUtil.Attribute[] attributes = GlUtil.getAttributes(program);
        GlUtil.Uniform[] uniforms = GlUtil.getUniforms(program);
        for (GlUtil.Attribute attribute : attributes) {
            if (attribute.name.equals("a_position")) {
                // Positions use 3 components; a_texcoord is declared vec3 but fed 2, so GL
                // supplies z and the shader uses only x and y.
                attribute.setBuffer(RenderUtil.POSITION, 3);
            } else if (attribute.name.equals("a_texcoord")) {
                attribute.setBuffer(RenderUtil.TEXCOORD, 2);
            }
        }
        this.attributes = attributes;
        this.uniforms = uniforms;
    }

    private void draw(long timestampUs) {
        // A timestamp earlier than the last drawn one is treated as the end: progress is reported
        // as the full duration, draw finish is signalled, and nothing is drawn.
        if (mLastFrameUs > 0 && timestampUs < mLastFrameUs) {
            this.reachEnd = true;
            //进度直接上报为总时长
            mHandler.sendMessage(mHandler.obtainMessage(TextureMovieEncoderHandle.MSG_PROCESS, (int) (mTotalRecordUs >> 32), (int) mTotalRecordUs));
            if (mEncoderCallback != null) {
                mEncoderCallback.onDrawFinish();
            }
            return;
        }

        if (mFirstFrameTimeUs < 0) {
            mFirstFrameTimeUs = timestampUs;
        }
        // Relative time, e.g. first frame 5_000_000 µs and this frame 5_040_000 µs gives 40_000
        // µs.
        long timeStamp = timestampUs - mFirstFrameTimeUs;
        // After the end is reached, a frame is still drawn only within the duration; with a total
        // of 10_000_000, a frame at 9_990_000 is drawn and one at 10_050_000 is skipped.
        boolean mustDraw = (this.reachEnd && timeStamp <= mTotalRecordUs);
        // A frame earlier than the first frame has a negative relative time; it is never drawn and
        // is reported as error -1.
        if (mInputWindowSurface != null && (!reachEnd || mustDraw) && timeStamp >= 0) {
            mInputWindowSurface.makeCurrent();
            onDraw();

            long finalStamp = timeStamp;
            // Clamping, e.g. total 3_000_000 and frame at 3_033_000 gives presentation time
            // 3_000_000 µs and marks the end.
            if (timeStamp >= mTotalRecordUs) {
                reachEnd = true;
                finalStamp = mTotalRecordUs;
            }
            //设置时间戳,函数参数单位为纳秒,所以乘以1000
            mInputWindowSurface.setPresentationTime(Math.max(0, finalStamp * 1000));
            //将frameBuffer数据 通过getInputSurface 输出到视频编码器
            //双缓冲swap交换
            mInputWindowSurface.swapBuffers();
            //告知录制时间戳更新
            mHandler.sendMessage(mHandler.obtainMessage(TextureMovieEncoderHandle.MSG_PROCESS, (int) (finalStamp >> 32), (int) finalStamp));
            // Stores the raw timestamp, matching what the next call compares against.
            mLastFrameUs = timestampUs;
            // Post-increment compares the old count, so from the tenth drawn frame on, each frame
            // reports waiting while the video track index is still negative.
            if (drawFrames++ > 8) {
                if (mVideoEncoder.getTrackIndex() < 0) {
                    if (mEncoderCallback != null) {
                        mEncoderCallback.onEncoderWaitReady();
                    }
                }
            }
        } else if (timeStamp < 0) {
            if (mEncoderCallback != null) {
                mEncoderCallback.onEncoderError(-1, "compose invalid timestamp.");
            }
        }
        // Fires for every frame at or past the duration, whether drawn or skipped, so onDrawFinish
        // can be called more than once.
        if (mInputWindowSurface != null && timeStamp >= mTotalRecordUs) {
            if (mEncoderCallback != null) {
                mEncoderCallback.onDrawFinish();
            }
        }
    }

    private void onDraw() {
        // Throws if initProgram has not run on the current context.
        GlUtil.Uniform[] uniforms = Assertions.checkNotNull(this.uniforms);
        GlUtil.Attribute[] attributes = Assertions.checkNotNull(this.attributes);

        GLES20.glUseProgram(program);
        GlUtil.checkGlError2("glUseProgram");
        // Set the uniforms.
        for (GlUtil.Uniform uniform : uniforms) {
            String programUniformName = uniform.name;
            switch (programUniformName) {
                case "tex_sampler_0":
                    // Binds the current frame's texture to texture unit 0.
                    uniform.setSamplerTexId(mTextureId, 0);
                    break;
                default:
                    break;
            }
        }
        // Bind attributes and uniforms.
        for (GlUtil.Attribute attribute : attributes) {
            attribute.bind();
        }
        for (GlUtil.Uniform uniform : uniforms) {
            uniform.bind();
        }
        // Draw.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError2("glDrawArrays");
    }

    private void releaseEncoder() {
        Log.d(TAG, "COMPOSE-DEBUG releaseEncoder begin.");

        boolean complete = true;

        // Audio is stopped before release; the video core is only released here after the EOS
        // drain in handleStopRecording.
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        // On interrupt or a positive error code the partial output file is deleted and the stored
        // error goes to the client instead of the finish path.
        if (mInterrupt || mError > 0) {
            complete = false;
            //remove file
            File outputPath = new File(mConfig.getOutputFile());
            if (outputPath.exists()) {
                Log.d(TAG, "COMPOSE-DEBUG error occur,remove file.");
                outputPath.delete();
            }
        }
        if (mEncoderCallback != null) {
            if (complete) {
                // A successful run reports progress equal to the full duration before the output
                // path.
                mEncoderCallback.onEncoderProcess(mTotalRecordUs);
                mEncoderCallback.onFinishEncoder(mConfig.getOutputFile());
            } else {
                mEncoderCallback.onEncoderError(mError, mErrorMsg);
            }
        }
        Log.d(TAG, "COMPOSE-DEBUG releaseEncoder end.");
    }

    private void handleSetTexture(int id) {
        this.mTextureId = id;
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        // Drops the old context and program before building a context shared with the new one.
        releaseDrawable();

        mConfig.setSharedContext(sharedContext);

        // flag 1: recordable context
        mEglCore = new EglCore(mConfig.getSharedContext(), 1);
        if (mEglCore != null) {
            // Reuses the existing WindowSurface, reattached to the new EglCore, then rebuilds the
            // program in the new context.
            if (mInputWindowSurface != null) {
                mInputWindowSurface.recreate(mEglCore);
                mInputWindowSurface.makeCurrent();
                initProgram();
            }
        }

    }

    /**
     * Tells the Render to draw.
     * <p>
     * 在render绘制的线程通知，编码线程也进行绘制
     *
     * @param timestamp 纹理的更新时间戳
     */
    private void handleFrameAvailable(long timestamp) {
        Log.d(TAG, "COMPOSE-DEBUG handleFrameAvailable begin.");
        //读取音视频编码器输出
        mHandler.sendMessage(mHandler.obtainMessage(TextureMovieEncoderHandle.MSG_DRAIN));

        draw(timestamp);

        Log.d(TAG, "COMPOSE-DEBUG handleFrameAvailable end.");
    }

    /**
     * Handles a request to start encoding.
     */
    private void handleStartRecording() {
        mFrameNum = 0;
        // handleCheckState runs whatever prepareEncoder returns; it starts polling for the muxer.
        prepareEncoder();
        //初始化完成encoder 传输完form 调起一次编码准备
        handleCheckState();
    }

    /**
     * Handles a request to stop encoding.
     */
    private void handleStopRecording() {
        Log.d(TAG, "COMPOSE-DEBUG handleStopRecording");
        // End of stream is drained, video then audio, before release so the last samples reach the
        // muxer.
        if (mVideoEncoder != null) {
            mVideoEncoder.drainEncoder(true);
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.drainEncoder(true);
        }

        releaseEncoder();

        // GL resources are released last, after the encoders.
        this.releaseDrawable();
    }


    /**
     * 上报编码进度
     *
     * @param timestamp 时间戳
     */
    private void handleProcess(long timestamp) {
        //处理进度
        if (mEncoderCallback != null) {
            mEncoderCallback.onEncoderProcess(timestamp);
        }
    }

    /**
     * 音视频编码器读取数据
     */
    private void handleDrain() {
        // Draining waits until the encoder has a muxer track, i.e. its track index is
        // non-negative.
        if (mRecordVideo && mVideoEncoder != null && mVideoEncoder.getTrackIndex() >= 0) {
            //处理视频
            mVideoEncoder.drainEncoder(false);
        }
        if (mRecordAudio && mAudioEncoder != null && mAudioEncoder.getTrackIndex() >= 0) {
            mAudioEncoder.drainEncoder(false);
        }
    }


    /**
     * 主要是track轨道监测和编码启动
     */
    private void handleCheckState() {
        //只有处于MSG_START_RECORDING准备完毕的状态切进来
        if (mCurrState == STATE_IDLE) {
            // start becomes the AND of isMuxerStarted over each requested encoder that exists; if
            // none qualify it stays true.
            boolean start = true;
            if (mRecordAudio) {
                if (mAudioEncoder != null) {
                    mAudioEncoder.prepareTrack();
                    start &= mAudioEncoder.isMuxerStarted();
                }
            }
            if (mRecordVideo) {
                if (mVideoEncoder != null) {
                    mVideoEncoder.prepareTrack();
                    start &= mVideoEncoder.isMuxerStarted();
                }
            }
            if (start) {
                if (mRecordAudio && mAudioEncoder != null) {
                    // notifyEncode lets the encoders begin; the video core's version just sets its
                    // recording flag.
                    mAudioEncoder.start();
                }
                if (mAudioEncoder != null) {
                    mAudioEncoder.notifyEncode();
                }
                if (mVideoEncoder != null) {
                    mVideoEncoder.notifyEncode();
                }
                if (mEncoderCallback != null) {
                    mEncoderCallback.onPreparedRecord();
                }
                mCurrState = STATE_RECORDER;
            }
        }
        // Re-posts itself through the queue to poll until recording starts, so frame and drain
        // messages are handled between checks.
        if (mCurrState != STATE_RECORDER) {//非录制状态的时候，持续发送消息
            mHandler.sendMessage(mHandler.obtainMessage(TextureMovieEncoderHandle.MSG_CHECK_STATE));
        }
    }

    private static class TextureMovieEncoderHandle extends Handler {

        public static final int MSG_START_RECORDING = 0;
        public static final int MSG_CHECK_STATE = 1;//状态检测
        public static final int MSG_STOP_RECORDING = 2;
        public static final int MSG_FRAME_AVAILABLE = 3;
        public static final int MSG_SET_TEXTURE = 4;
        public static final int MSG_UPDATE_TEXTURE_CONTEXT = 5;
        public static final int MSG_PROCESS = 6;//编码期间触发视频进度回调
        public static final int MSG_DRAIN = 7;//音视频读取编码后的内容
        public static final int MSG_QUIT = 8;

        /**
         * Weak reference so queued messages do not keep the encoder alive; messages for a
         * collected encoder are dropped with a warning.
         */
        private WeakReference<TextureMovieEncoder> mWeakRender;

        public TextureMovieEncoderHandle(TextureMovieEncoder render) {
            mWeakRender = new WeakReference<TextureMovieEncoder>(render);
        }

        // runs on encoder thread
        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            TextureMovieEncoder render = mWeakRender.get();
            if (render == null) {
                Log.w(TAG, "VideoRenderExecutorHandle.handleMessage: render is null.");
                return;
            }
            switch (what) {
                case MSG_START_RECORDING:
                    render.handleStartRecording();
                    break;
                case MSG_STOP_RECORDING:
                    render.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // arg2 is masked to stop sign extension, e.g. arg1=0, arg2=-1 gives 4294967295
                    // rather than -1.
                    long timestamp = ((long) inputMessage.arg1 << 32) |
                            (((long) inputMessage.arg2) & 0xffffffffL);
                    render.handleFrameAvailable(timestamp);
                    break;
                case MSG_SET_TEXTURE:
                    //设置纹理id
                    render.handleSetTexture(inputMessage.arg1);
                    break;
                case MSG_PROCESS:
                    long value = ((long) inputMessage.arg1 << 32) |
                            (((long) inputMessage.arg2) & 0xffffffffL);
                    render.handleProcess(value);
                    break;
                case MSG_DRAIN:
                    render.handleDrain();
                    break;
                case MSG_CHECK_STATE:
                    render.handleCheckState();
                    break;
                case MSG_UPDATE_TEXTURE_CONTEXT:
                    render.handleUpdateSharedContext((EGLContext) inputMessage.obj);
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop() in run(), which then clears the handler and ready flags.
                    Looper.myLooper().quit();
                    break;
                default:
                    // An unknown message code throws on the encoder thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
