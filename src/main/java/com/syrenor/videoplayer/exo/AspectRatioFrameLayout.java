package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.common.unit.util.MLogUtil;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Listener to be notified about changes of the aspect ratios of this view.
     */
    public interface AspectRatioListener {

        /**
         * Called when either the target aspect ratio or view aspect ratio is updated.
         *
         * @param targetAspectRatio the new aspect ratio of the {@link AspectRatioFrameLayout}.
         * @param naturalAspectRatio the new aspect ratio of this view before any modifications applied in
         *     {@link AspectRatioFrameLayout#onMeasure(int, int)}
         * @param aspectRatioMismatch whether the target aspect ratio and natural aspect ratio differ
         *     more than a threshold that makes applying the resize mode necessary.
         */
        void onAspectRatioUpdated(
                float targetAspectRatio, float naturalAspectRatio, boolean aspectRatioMismatch);
    }

    /**
     * Either the width or the height is decreased to match the target aspect ratio.
     */
    private static final int RESIZE_MODE_FIT = 0;
    /**
     * The width of the view is kept fixed and the height is adjusted to match the target aspect
     * ratio.
     */
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /**
     * The height of the view is kept fixed and the width is adjusted to match the target aspect
     * ratio.
     */
    private static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /**
     * The specified aspect ratio is ignored.
     */
    private static final int RESIZE_MODE_FILL = 3;
    /**
     * The height is kept when the target aspect ratio is wider than the view, otherwise the width
     * is kept; the other dimension is adjusted to match the target aspect ratio.
     */
    private static final int RESIZE_MODE_FIXED_HEIGHT_OR_WIDTH = 4;

    /**
     * Relative difference of aspect ratios up to which no resizing is applied.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_PERCENT = 0.01f;

    /**
     * Coalesces listener callbacks from repeated measure passes into one posted call.
     */
    private final AspectRatioUpdateDispatcher aspectRatioUpdateDispatcher;

    private AspectRatioListener aspectRatioListener;

    private float videoAspectRatio;

    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        aspectRatioUpdateDispatcher = new AspectRatioUpdateDispatcher();
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should attempt to maintain.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // An exact float compare; relayout happens only when the ratio really changes.
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * Sets the listener to be notified about aspect ratio updates.
     */
    public void setAspectRatioListener(AspectRatioListener aspectRatioListener) {
        this.aspectRatioListener = aspectRatioListener;
    }

    /**
     * Returns the mode which this {@link AspectRatioFrameLayout} uses to resize its child.
     *
     * @return either of {@link #RESIZE_MODE_FILL}, {@link #RESIZE_MODE_FIT},
     * {@link #RESIZE_MODE_FIXED_WIDTH}, {@link #RESIZE_MODE_FIXED_HEIGHT} or
     * {@link #RESIZE_MODE_FIXED_HEIGHT_OR_WIDTH}.
     */
    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Specify how this {@link AspectRatioFrameLayout} should resize its child
     *
     * @param resizeMode either of {@link #RESIZE_MODE_FILL}, {@link #RESIZE_MODE_FIT},
     *                   {@link #RESIZE_MODE_FIXED_WIDTH}, {@link #RESIZE_MODE_FIXED_HEIGHT} or
     *                   {@link #RESIZE_MODE_FIXED_HEIGHT_OR_WIDTH}.
     */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The default 0, or any negative ratio, leaves the normal FrameLayout measurement
        // untouched.
        if (videoAspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float aspectRatio = (float) width / height;
        // Positive means the target is wider than the view. Example: a 16:9 target (1.778) in a
        // 1080x1080 view gives 1.778 / 1.0 - 1 = 0.778.
        float aspectDeformation = videoAspectRatio / aspectRatio - 1;
        // A 1% tolerance. For example, 1.778 against 1.770 gives about 0.0045, so the size is
        // kept.
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
            aspectRatioUpdateDispatcher.scheduleUpdate(videoAspectRatio, aspectRatio, false);
            // We're within the allowed tolerance.
            return;
        }

        // FILL and unknown modes keep the measured size but still re-measure with EXACTLY and
        // report a mismatch.
        switch (resizeMode) {
            case RESIZE_MODE_FILL:
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * videoAspectRatio);
                break;
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / videoAspectRatio);
                break;
            case RESIZE_MODE_FIT:
                // A wider target shrinks the height, so the 1080x1080 example becomes 1080x607. A
                // narrower target shrinks the width instead.
                if (aspectDeformation > 0) {
                    height = (int) (width / videoAspectRatio);
                } else {
                    width = (int) (height * videoAspectRatio);
                }
                break;
            case RESIZE_MODE_FIXED_HEIGHT_OR_WIDTH:
                // This mode grows the other dimension rather than shrinking one, so the result can
                // exceed the size the parent offered.
                boolean keepHeight = aspectDeformation > 0;
                if (keepHeight) {
                    width = (int) (height * videoAspectRatio);
                } else {
                    height = (int) (width / videoAspectRatio);
                }
                break;
            default:
                break;
        }
        aspectRatioUpdateDispatcher.scheduleUpdate(videoAspectRatio, aspectRatio, true);
        // The second pass with EXACTLY specs makes the children measure against the adjusted size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MLogUtil.d("mtest","onSizeChanged w: " + w + "  h: " + h);
        if (onSizeChangedInf != null){
            onSizeChangedInf.onSizeChanged(w, h);
        }
    }

    /**
     * Only one post is pending at a time. Later calls overwrite the values, so the listener sees
     * only the latest pass, on the UI thread.
     */
    private final class AspectRatioUpdateDispatcher implements Runnable {

        private boolean isScheduled;
        private float targetAspectRatio;
        private float naturalAspectRatio;
        private boolean aspectRatioMismatch;

        public void scheduleUpdate(float targetAspectRatio, float naturalAspectRatio,
                                   boolean aspectRatioMismatch) {
            this.targetAspectRatio = targetAspectRatio;
            this.naturalAspectRatio = naturalAspectRatio;
            this.aspectRatioMismatch = aspectRatioMismatch;
            if (!isScheduled) {
                isScheduled = true;
                AspectRatioFrameLayout.this.post(this);
            }
        }

        @Override
        public void run() {
            // The flag is cleared before the callback so that a listener triggering layout can
            // schedule another update.
            isScheduled = false;
            if (aspectRatioListener == null) {
                return;
            }
            aspectRatioListener.onAspectRatioUpdated(targetAspectRatio, naturalAspectRatio,
                    aspectRatioMismatch);
        }
    }

    private OnSizeChangedInf onSizeChangedInf;

    public void setOnSizeChangedInf(OnSizeChangedInf onSizeChangedInf) {
        this.onSizeChangedInf = onSizeChangedInf;
    }

    public interface OnSizeChangedInf{
        void onSizeChanged(int w, int h);
    }
}
