package com.google.android.exoplayer3.composite.render.executor;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.google.android.exoplayer3.Player;
import com.google.android.exoplayer3.composite.encoder.ComposeVideoProcessorListener;
import com.google.android.exoplayer3.composite.render.gles.EglCore;
import com.google.android.exoplayer3.util.Log;
import com.google.android.exoplayer3.video.VideoListener;

/**
 * The canvas the player decodes into when nothing is on screen: on its own GL thread it makes an
 * external texture and a Surface for the player's video output; each frame that arrives is drawn
 * by the processor (while rendering is enabled) and reported to the compose listener.
 */
public class ComposeOfflineSurface implements VideoListener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "ComposeOfflineSurface";

    private final boolean debugLog;
    private final VideoEffectRenderProcessor processor;
    private final HandlerThread thread = new HandlerThread("ComposeOfflineSurface");
    private final Handler handler;
    private final float[] texMatrix = new float[16];
    private EglCore eglCore;
    private EGLSurface eglSurface;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Player.VideoComponent videoComponent;
    private volatile ComposeVideoProcessorListener composeListener;
    private volatile boolean enableRendering = true;

    public ComposeOfflineSurface(Context context, boolean debugLog, VideoEffectRenderProcessor processor) {
        this.debugLog = debugLog;
        this.processor = processor;
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::initGl);
    }

    private void initGl() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this, handler);
        surface = new Surface(surfaceTexture);
        if (videoComponent != null) videoComponent.setVideoSurface(surface);
        ComposeVideoProcessorListener listener = composeListener;
        if (listener != null) listener.onContextChanged(eglCore.getContext());
    }

    /** The video's size: the processor draws at it. */
    public void setVideoFormatSize(int width, int height) {
        handler.post(() -> processor.setSurfaceSize(width, height));
    }

    /** The player whose video output comes here (null detaches it). */
    public void setVideoComponent(Player.VideoComponent component) {
        handler.post(() -> {
            if (videoComponent != null && component == null) videoComponent.setVideoSurface(null);
            videoComponent = component;
            if (component != null && surface != null) component.setVideoSurface(surface);
        });
    }

    public void setComposeVideoProcessorListener(ComposeVideoProcessorListener listener) {
        composeListener = listener;
        if (listener != null) {
            handler.post(() -> {
                if (eglCore != null) listener.onContextChanged(eglCore.getContext());
            });
        }
    }

    public void setIsEnableRendering(boolean enable) {
        enableRendering = enable;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (debugLog) Log.d(TAG, "video size " + width + "x" + height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        eglCore.makeCurrent(eglSurface);
        st.updateTexImage();
        long timestampUs = st.getTimestamp() / 1000;
        if (!enableRendering) {
            processor.dealUnReadyFrame(timestampUs);
            return;
        }
        st.getTransformMatrix(texMatrix);
        processor.draw(textureId, timestampUs, texMatrix);
        ComposeVideoProcessorListener listener = composeListener;
        if (listener != null) listener.onProcessRenderFrame(timestampUs);
        if (debugLog) Log.d(TAG, "frame " + timestampUs);
    }

    public void release() {
        handler.post(() -> {
            if (videoComponent != null) videoComponent.setVideoSurface(null);
            if (surface != null) surface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            processor.release();
            if (eglCore != null) {
                eglCore.releaseSurface(eglSurface);
                eglCore.release();
            }
            thread.quitSafely();
        });
    }
}
