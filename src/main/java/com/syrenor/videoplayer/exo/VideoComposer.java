/*
 * Builds a filter chain around a SimpleExoPlayer and uses it to preview filtered video, export a
 * time range to an MP4 file, and extract thumbnails. init must run first: it creates the effect
 * processor and the offline compose surface, which setPlayerParam, setSurface, compose, stopRender
 * and resumRender use without null checks. setPlayerParam routes the player's video into the
 * offline surface. compose and getPics each create their own renderer, sharing the same processor,
 * player and handler. The preview Surface is owned by this class: it is swapped when a new
 * SurfaceTexture arrives and released on texture destruction or in release.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.R;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.google.android.exoplayer3.composite.encoder.ComposeCallback;
import com.google.android.exoplayer3.composite.encoder.ThumbnailCallback;
import com.google.android.exoplayer3.composite.render.effect.EdgeEnhanceFilter;
import com.google.android.exoplayer3.composite.render.effect.ImageQualityFilter;
import com.google.android.exoplayer3.composite.render.effect.OverlayFilter;
import com.google.android.exoplayer3.composite.render.executor.ComposeOfflineSurface;
import com.google.android.exoplayer3.composite.render.executor.ComposeRenderer;
import com.google.android.exoplayer3.composite.render.executor.ThumbnailRender;
import com.google.android.exoplayer3.composite.render.executor.VideoEffectRenderProcessor;
import com.google.android.exoplayer3.util.Log;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoComposer {
    private Context context;
    private SimpleExoPlayer player;
    /**
     * Fixed once per init from the current time, so every compose after the same init writes to
     * this one path.
     */
    private String outFilePath; // 合成视频输出路径
    private ComposeOfflineSurface videoProcessingOfflineView; // 合成输出的画布
    private ThumbnailRender thumber; // 获取帧
    private ComposeRenderer composer; // 合成渲染器
    private OverlayFilter overlayFilter;// 水印Logo
    private VideoEffectRenderProcessor videoEffectRenderProcessor;// 视频渲染
    /**
     * Owned here; attachPreviewSurface replaces it, and the texture-destroyed callback and release
     * free it.
     */
    private Surface previewSurface;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs VideoComposer, and
     * both renderers receive it.
     */
    private android.os.Handler handler = new android.os.Handler() {
    };
    private boolean isLottieRunnig = false;

    public void init(Context context, SimpleExoPlayer player, int surfaceWidth, int surfaceHeight, int vw, int vh) {
        this.context = context;
        this.player = player;
        // Names the file after the current epoch milliseconds, inside the app's external "video"
        // directory.
        outFilePath = new File(context.getExternalFilesDir("video"), System.currentTimeMillis() + ".mp4").getPath();
        //创建视频渲染
        videoEffectRenderProcessor = new VideoEffectRenderProcessor(context, VideoEffectRenderProcessor.ViewType.OFFLINE_VIEW);
        if (videoEffectRenderProcessor != null) {
            videoEffectRenderProcessor.setData(surfaceWidth, surfaceHeight, null);
        }
        //创建画布
        videoProcessingOfflineView = new ComposeOfflineSurface(context, false, videoEffectRenderProcessor);
        // The offline canvas shares the processor created above, so filters added to the processor
        // apply to the composed output.
        videoProcessingOfflineView.setVideoFormatSize(vw, vh);
    }

    public void setEffectsEnable(boolean enable) {
        if (videoEffectRenderProcessor == null) return;

        videoEffectRenderProcessor.setEffectEnable(enable);
    }

    public void setAnimationRatio(float ratio) {
        if (videoEffectRenderProcessor == null) return;

        videoEffectRenderProcessor.setAnimationRatio(ratio);
    }


    /**
     * Each call builds two new filters with fixed brightness, contrast, saturation and
     * edge-intensity values and hands both to the processor.
     */
    public void addEffect() {
        if (videoEffectRenderProcessor == null) {
            return;
        }
        ImageQualityFilter imageQualityFilter = new ImageQualityFilter(context);
        imageQualityFilter.setBrightness(1.22f);
        imageQualityFilter.setContrast(1.18f);
        imageQualityFilter.setSaturation(1.02f);
        videoEffectRenderProcessor.addEffect(imageQualityFilter);

        EdgeEnhanceFilter edgeEnhanceFilter = new EdgeEnhanceFilter(context);
        edgeEnhanceFilter.setIntensity(1.15f);
        videoEffectRenderProcessor.addEffect(edgeEnhanceFilter);
    }

    public int getEffectLength() {
        // Returns -1 before init, so callers can tell a missing processor from an empty chain.
        if (videoEffectRenderProcessor == null) return -1;

        return videoEffectRenderProcessor.getEffectLength();
    }

    public boolean showHDRLottie(LottieAnimationView animView, View hdr_mask, int index, boolean open, LottieAnimOverInf tag1) {
        setAnimationRatio(1);
        return false;
    }

    public void setPlayerParam() {
        // Needs init and a non-null player; as a video listener the offline surface receives the
        // player's video events.
        videoProcessingOfflineView.setVideoComponent(player.getVideoComponent());
        player.addVideoListener(videoProcessingOfflineView);
    }

    public void stopGetPic() {
        if (videoEffectRenderProcessor != null) {
            videoEffectRenderProcessor.stopGetPic();
        }
    }


    /**
     * Ignored unless 0 <= startTime < endTime. While a composer exists, later calls still replace
     * the overlay but start no new compose; call releaseCompose first.
     */
    public void compose(long startTime, long endTime, ComposeCallback callback) {
        // Examples: compose(0, 0, cb) and compose(-5, 100, cb) both return without doing anything.
        if (endTime <= startTime || startTime < 0) return;

        //水印Logo
        if (overlayFilter != null) {
            // Removing the previous overlay first keeps repeated compose calls from stacking
            // watermark filters in the chain.
            videoEffectRenderProcessor.removeEffect(overlayFilter);
        }
        overlayFilter = new OverlayFilter(context);
        if (overlayFilter != null) {
            // The watermark bitmap is decoded again on every call.
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.mark);
            // The overlay enters the chain disabled, in the top-right layout.
            overlayFilter.setEnable(false);
            overlayFilter.setOverlayFile(bmp, 7.0f);
            overlayFilter.setOverlayLayout(OverlayFilter.OverlayLayout.RIGHT_TOP);
            videoEffectRenderProcessor.addEffect(overlayFilter);
        }

        // When a composer already exists, the new callback is not installed and no output is
        // started.
        if (composer == null) {
            //创建合成器
            composer = new ComposeRenderer(videoEffectRenderProcessor, player, startTime, endTime, handler, context);
            if (composer != null) {
                // The offline surface forwards frames to the composer, which writes them to
                // outFilePath.
                videoProcessingOfflineView.setComposeVideoProcessorListener(composer);
                composer.setCallback(callback);
                composer.startCompose(outFilePath);
            }
        }
    }

    /**
     * Removes only the watermark; the image-quality and edge filters from addEffect stay in the
     * chain.
     */
    public void deleteEffects() {
        if (videoEffectRenderProcessor == null) return;

        if (overlayFilter != null) {
            videoEffectRenderProcessor.removeEffect(overlayFilter);
        }
    }

    public void releaseCompose() {
        if (videoProcessingOfflineView == null) return;

        // Detaches the listener before releasing, so the surface stops feeding a renderer that is
        // being torn down. Nulling composer allows the next compose to start.
        videoProcessingOfflineView.setComposeVideoProcessorListener(null);
        if (composer != null) {
            composer.release();
            composer = null;
        }
    }

    public void setSurface(boolean needViewPlay, TextureView previewTextureView, int w, int h) {
        // With a ready texture, the preview attaches at once with the given w and h. Otherwise a
        // listener attaches later using the callback's size. When needViewPlay is false, nothing
        // attaches, but the destroy handling is still installed.
        if (previewTextureView != null) {
            if (previewTextureView.getSurfaceTexture() != null) {
                if (needViewPlay) {
                    attachPreviewSurface(previewTextureView.getSurfaceTexture());
                    videoEffectRenderProcessor.setOutputSurfaceSize(w, h);
                    Log.d("mtest", "setSurface-0  w: " + previewTextureView.getWidth() + "   h: " + previewTextureView.getHeight() +
                            " width: " + w + "  height: " + h);
                }

            } else {
                // A TextureView holds one listener, so this replaces any listener set before.
                previewTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        if (needViewPlay) {
                            attachPreviewSurface(previewTextureView.getSurfaceTexture());
                            videoEffectRenderProcessor.setOutputSurfaceSize(width, height);
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    // Returning true lets TextureView release the SurfaceTexture itself.
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // The processor drops the surface before it is released, so it never draws
                        // into a freed Surface.
                        videoEffectRenderProcessor.setSurface(null);
                        if (previewSurface != null) {
                            previewSurface.release();
                            previewSurface = null;
                        }
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        }

    }


    private void attachPreviewSurface(SurfaceTexture texture) {
        Surface old = previewSurface;
        previewSurface = new Surface(texture);
        // The new surface is set before the old one is released, so the processor never holds a
        // released surface.
        videoEffectRenderProcessor.setSurface(previewSurface);
        if (old != null) {
            old.release();
        }
    }

    /**
     * Empty type used only as showHDRLottie's last parameter.
     */
    public interface LottieAnimOverInf {
    }


    public void getPics(int nums, long videoLength, long startTime, ThumbnailCallback thumbnailCallback) {
        // Nothing happens for a count of zero or less, or for a videoLength of 5000 or less.
        if (nums <= 0) return;

        if (videoLength <= 5000) return;

        //  获取原视频图集
        if (thumber == null) {
            thumber = new ThumbnailRender(videoEffectRenderProcessor, player, handler, context);
            thumber.setThumbnailCallback(new ThumbnailCallback() {
                @Override
                public void onThumbnailGet(Bitmap thumbnailBitmap, long picPts) {
                    if (thumbnailCallback != null) {
                        thumbnailCallback.onThumbnailGet(thumbnailBitmap, picPts);
                    }
                }
            });
            if (thumber != null) {
                thumber.start();
                // Example: nums 4, videoLength 10000, startTime 0 gives space 2500 and queues 0,
                // 2500, 5000 and 7490. With nums 1 the nums-2 branch never matches, and only
                // startTime is queued.
                long space = videoLength / nums;
                long posTime = startTime + 0;
                LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue();
                for (int i = 0; i < nums; i++) {
                    Log.d("mtest", "getPics :" + posTime);
                    // Positions are narrowed to int for the queue.
                    queue.offer((int) (posTime));
                    posTime += space;
                    if (i == nums - 2) {// 最后一帧的位置往前挪10
                        posTime -= 10;
                        if (posTime < 0) {
                            posTime = 0;
                        }
                    }
                }
                thumber.requestThumnails(queue);
            }
        }

    }

    /**
     * Needs init: videoProcessingOfflineView is dereferenced without a check.
     */
    public void stopRender() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }

        videoProcessingOfflineView.setIsEnableRendering(false);
    }


    public void resumRender() {
        videoProcessingOfflineView.setIsEnableRendering(true);
        player.setPlayWhenReady(true);

        // A still-running thumbnail pass requests its next frame, so extraction continues after
        // the pause.
        if (thumber != null && thumber.isRunning()) {
            thumber.requestThumnail();
        }
    }


    public void release() {
        // Renderers are released before the offline surface and processor they draw through.
        if (thumber != null) {
            thumber.release();
        }
        if (composer != null) {
            composer.release();
        }
        if (videoProcessingOfflineView != null) {
            if (player != null) {
                player.removeVideoListener(videoProcessingOfflineView);
            }
            videoProcessingOfflineView.setVideoComponent(null);
            videoProcessingOfflineView.release();
        }
        if (videoEffectRenderProcessor != null) {
            // The processor drops the preview surface before previewSurface is released last.
            videoEffectRenderProcessor.setSurface(null);
            videoEffectRenderProcessor.release();
        }
        if (previewSurface != null) {
            previewSurface.release();
        }
    }

    public boolean isComposing() {
        // False when no composer exists, including after releaseCompose.
        return composer != null && composer.isComposing();
    }


}
