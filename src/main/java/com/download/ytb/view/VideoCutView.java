/*
 * Draws a horizontal range picker: a dark mask with a clear window between two nine-patch drag
 * handles, plus a yellow playback line inside the window. setData stores the time range and calls
 * init, and onMeasure supplies the width and also calls init, so setup finishes on whichever of
 * the two runs last with both a positive width and valid times. Touch events move the left handle,
 * the right handle or the whole window, clamped to the view and to min/max widths, and report
 * pixel positions through DragInf. setPlayPos animates the playback line between progress reports
 * at a speed derived from the background time span, staying a little ahead and wrapping at the
 * right edge.
 */
package com.download.ytb.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.common.unit.util.MLogUtil;
import com.common.unit.util.ScreenUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

import java.util.ArrayList;

public class VideoCutView extends View {
    private NinePatch npSelbm;
    private Rect bgRect;
    private Paint darkPaint, linePaint, dragPaint;
    private int width;
    //拖动控制手柄加上误差的宽度
    private int dragErrorWidth;
    private int height;
    //一个拖动控制手柄宽度
    private int dragHandleWidth;
    //拖动控制手柄的宽度的一半
    private int dragHandleWidthHalf;
    /**
     * Pixel x of the selection edges; -1 until init maps the default times onto the width.
     */
    private int drawLeft = -1;
    private int drawRight = -1;
    private Rect dragRect;
    private float clickX;
    private float moveX;
    private boolean isDragingHandleLeft = false;
    private boolean isDragingHandleRight = false;
    private boolean isDragEnable = false;
    private boolean isMoved = false;
    //最小帧长度
    private int minSelectWidth;
    //最大选择宽度
    private int maxSelectWidth;
    //最小帧长s
    private float minTime;
    //总展示的的时间数（s）
    private float totalTime;
    //最大帧长度(s)
    private float maxTime;
    //加上手柄到View的上下顶部之间的距离
    private int dragHandleTopBottomLineHeight = 8;
    private boolean hasGetSize = false;
    /**
     * Pixel x of the playback line; -1 hides it.
     */
    private int drawLinePos = -1;
    private boolean hasInit = false;
    //背景视频裁剪开始的时间点
    private long bgBeginT = -1;
    //背景视频裁剪结束的时间点
    private long bgEndT = -1;
    private int bgHeight;
    //下次拖动起使位置的默认时间点
    private long dragLeftTimeDefault;
    //下次拖动结束位置的默认时间点
    private long dragRightTimeDefault;
    private ValueAnimator animator;
    /**
     * Width divided by the background time span, used as pixels per millisecond: durations are
     * computed as distance divided by this value.
     */
    private float refreshPosSpeedMsPerPx;
    private ArrayList<Long> timeList = new ArrayList<>();
    private boolean isDeltaGreaterCalculated = false;
    private float visualPos;
    /**
     * How far, in pixels, the drawn line runs ahead of the reported position; init seeds it with
     * 1000 ms worth of pixels, and setProgressTime may replace it once with a measured value.
     */
    private float deltaGreater = 0;
    private float percentLast = -1f;
    private float curPos = -1f;
    private boolean isAnimating = false;
    private DragInf dragInf;

    public VideoCutView(Context context) {
        this(context, null);
    }

    public VideoCutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoCutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only the first positive width is applied; later changes in measured width do not re-map
        // drawLeft and drawRight.
        if (widthSize > 0 && !hasGetSize) {
            refresh(widthSize);
            hasGetSize = true;
        }
        // height stays 0 until init sets it, which is why init calls requestLayout to measure
        // again.
        setMeasuredDimension(widthSize, height);
    }

    private void init() {
        MLogUtil.d("mtest", "videoCutView init   width: " + width + " ");
        if (width <= 0) {
            return;
        }

        // Both default times must lie inside the background range and the range must be set
        // (non-negative); otherwise nothing is set up, hasInit stays false and onDraw draws
        // nothing.
        if (dragLeftTimeDefault >= bgBeginT && dragRightTimeDefault <= bgEndT && bgBeginT >= 0 && bgEndT >= 0) {
            // For example, width 1000, minTime 3 and totalTime 30 give minSelectWidth 100.
            minSelectWidth = (int) (width * minTime / totalTime);
            maxSelectWidth = (int) (width * maxTime / totalTime);
            MLogUtil.d("mtest", " minSelectWidth :" + minSelectWidth);

            // Maps a time onto the width proportionally: begin 0, end 60000, left default 15000
            // and width 1000 give drawLeft 250.
            drawLeft = (int) ((dragLeftTimeDefault - bgBeginT) * 1.0f / (bgEndT - bgBeginT) * width);
            drawRight = (int) ((dragRightTimeDefault - bgBeginT) * 1.0f / (bgEndT - bgBeginT) * width);

            bgHeight = ScreenUtils.dipConvertPx(YtbApplication.getContext(), 48);
            height = bgHeight + dragHandleTopBottomLineHeight * 2;
            // With width 1000 over a 60000 span this is about 0.0167, so deltaGreater starts near
            // 16.7 px.
            refreshPosSpeedMsPerPx = width * 1.0f / (bgEndT - bgBeginT);
            deltaGreater = refreshPosSpeedMsPerPx * 1000;
            MLogUtil.d("mtest", "refresh drawLeft: " + drawLeft + "  drawRight: " + drawRight + "  width: " + width + "  height: " + height + "  refreshPosSpeedMsPerPx: " + refreshPosSpeedMsPerPx + "  deltaGreater: " + deltaGreater);
            dragErrorWidth = ScreenUtils.dipConvertPx(YtbApplication.getContext(), 10);
            Bitmap bgSelBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.video_cut_drag);
            if (bgSelBmp != null && bgSelBmp.getNinePatchChunk() != null) {
                npSelbm = new NinePatch(bgSelBmp, bgSelBmp.getNinePatchChunk(), null);
                // The nine-patch image holds both handles side by side, so one handle is half its
                // width; if the image has no nine-patch chunk the handles are not drawn and their
                // width stays 0.
                dragHandleWidth = bgSelBmp.getWidth() / 2;
                dragHandleWidthHalf = dragHandleWidth / 2;
                Log.d("mtest", npSelbm + "   dragHandleWidth: " + dragHandleWidth + "  bgSelBmp.height: " + bgSelBmp.getHeight());
            }

            darkPaint = new Paint();
            darkPaint.setColor(Color.parseColor("#991A1A1A"));
            darkPaint.setStyle(Paint.Style.FILL);
            darkPaint.setAntiAlias(true);

            dragPaint = new Paint();
            dragPaint.setStyle(Paint.Style.FILL);
            // CLEAR erases whatever is already drawn in the layer, which onDraw uses to cut the
            // selection window out of the mask.
            dragPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            dragPaint.setAntiAlias(true);

            linePaint = new Paint();
            linePaint.setColor(Color.parseColor("#ffff00"));
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setStrokeWidth(ScreenUtils.dipConvertPx(YtbApplication.getContext(), 2));
            linePaint.setAntiAlias(true);

            bgRect = new Rect(0, dragHandleTopBottomLineHeight, width, height - dragHandleTopBottomLineHeight);
            dragRect = new Rect(drawLeft, 0, drawRight, height);
            hasInit = true;
            requestLayout();
            Log.d("mtest", "init over");
        }
    }

    private void refresh(int widthSize) {
        width = widthSize;
        Log.d("mtest", "refresh  widthSize: " + widthSize + "  hasInit: " + hasInit);
        if (!hasInit) {
            init();
            return;
        }
    }

    /**
     * Maps percent straight to a line position inside the selection with no animation; a repeated
     * percent is ignored.
     */
    public void setPlayPosOld(float percent) {
        if (percent < 0 || percent > 1) {
            drawLinePos = -1;
            return;
        } else if (percent == percentLast) {
            return;
        }

        percentLast = percent;
        drawLinePos = (int) (drawLeft + (drawRight - drawLeft) * percent);
        invalidate();
    }

    /**
     * Turns a playback fraction of the selection into an animated line position; values outside
     * 0..1 hide the line.
     */
    public void setPlayPos(float percent) {
        MLogUtil.d("mtest", " setPlayPos percent: " + percent + " percentLast: " + percentLast);
        if (percent < 0 || percent > 1) {
            drawLinePos = -1;
            return;
        } else if (percent == percentLast) {
            return;
        }

        percentLast = percent;
        setProgressTime();
        curPos = (int) (drawLeft + (drawRight - drawLeft) * percent);
        // The target runs ahead of the reported position by deltaGreater and wraps inside the
        // selection: left 250, right 750, percent 0.9 gives curPos 700, plus 100 is 800, which
        // wraps to 800 - 750 + 250 = 300.
        visualPos = curPos + deltaGreater;
        if (visualPos > drawRight) {
            visualPos = (visualPos - drawRight + drawLeft);
        }
        MLogUtil.d("mtest", " setPlayPos percent: " + percent + " drawLeft: " + drawLeft + "  drawRight: " + drawRight + "  curPos: " + curPos + "  drawLinePos: " + drawLinePos + "  visualPos: " + visualPos + "  isAnimating: " + isAnimating);
        // A hidden line while an animation is flagged means the animation was abandoned, so the
        // flag is cleared to let a new one start.
        if (drawLinePos == -1 && isAnimating) {
            isAnimating = false;
        }

        // A running animation reads the visualPos field when it reaches its end, so updating the
        // field here is enough to redirect it.
        if (isAnimating) {
            return;
        }

        if (drawLinePos < drawLeft) {
            drawLinePos = drawLeft;
        }

        if (percent == 0) {
            drawLinePos = drawLeft;
            invalidate();
            return;
        }

        // If the line is already at or past the target it restarts from the left edge, since
        // animationPlayProgress only moves forward.
        if (drawLinePos >= visualPos) {
            drawLinePos = drawLeft;
        }

        animationPlayProgress(drawLinePos, visualPos);
    }

    /**
     * Records wall-clock times of setPlayPos calls until six are held, then derives deltaGreater
     * from their average gap. A gap over 5000 ms or a clock going backwards clears the list, and a
     * repeated timestamp is dropped. Once six are held no more are added; the calculation repeats
     * on each call until calculateDeltaDistance accepts a result.
     */
    private void setProgressTime() {
        if (isDeltaGreaterCalculated) {
            return;
        }

        if (timeList == null) {
            timeList = new ArrayList<>();
        }
        long t = System.currentTimeMillis();
        if (timeList.size() > 0) {
            long curD = t - timeList.get(timeList.size() - 1);
            if (curD > 5000 || curD < 0) {
                timeList.clear();
            } else if (curD == 0) {
                return;
            }

            if (timeList.size() >= 6) {
                float avgDelta = calculateDeltaTime();
                calculateDeltaDistance(avgDelta, refreshPosSpeedMsPerPx);
                return;
            }
        }

        timeList.add(t);
    }

    /**
     * Averages gaps between consecutive timestamps, restarting the sum after any gap over 5000 ms
     * or below zero. Times 0, 200, 400, 600, 800, 1000 give 1000 / 5 = 200 ms; fewer than two
     * counted gaps gives -1.
     */
    private float calculateDeltaTime() {
        if (timeList == null || timeList.size() < 6) {
            return -1f;
        }

        long temp = -1;
        int totalDelta = 0;
        int count = 0;
        for (int i = 0; i < timeList.size(); i++) {
            if (temp == -1) {
                temp = timeList.get(i);
            } else {
                long curD = timeList.get(i) - temp;
                if (curD > 5000 || curD < 0) {
                    temp = timeList.get(i);
                    totalDelta = 0;
                    count = 0;
                } else {
                    totalDelta += curD;
                    count++;
                }
            }
        }

        return (totalDelta > 0 && count >= 2) ? totalDelta * 1.0f / count : -1f;
    }

    /**
     * Converts the average report interval into pixels: 200 ms at 0.0167 px/ms is about 3.3 px.
     * Results that are not positive or exceed 1000 px are rejected and the flag stays false.
     */
    private void calculateDeltaDistance(float t, float speed) {
        float delta = t * speed;
        if (delta <= 0 || delta > 1000) {
            return;
        }

        deltaGreater = delta;
        MLogUtil.d("mtest", "calculateDeltaDistance  deltaGreater: " + deltaGreater);
        isDeltaGreaterCalculated = true;
    }

    /**
     * Animates the line linearly from startPos to endPos at the background playback speed, then
     * chains further segments until it reaches the latest visualPos.
     */
    private void animationPlayProgress(float startPos, float endPos) {
        final float dis = endPos - startPos;
        if (dis <= 0) {
            return;
        }
        // Duration is distance over speed: 50 px at 0.0167 px/ms takes about 3000 ms; anything
        // under 1 ms is not animated.
        final float durMs = dis / refreshPosSpeedMsPerPx;
        long dur = (long) durMs;
        if (dur <= 0) {
            MLogUtil.d("mtest", " animationPlayProgress---  durMs: " + durMs + "  endPos: " + endPos + " startPos: " + startPos + "  refreshPosSpeedMsPerPx: " + refreshPosSpeedMsPerPx);
            return;
        }
        isAnimating = true;
        // Only one animator runs at a time; starting a new segment cancels the previous one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        animator = ValueAnimator.ofFloat(startPos, endPos);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        animator.addUpdateListener((ValueAnimator animation) -> {
            final float val = (Float) animation.getAnimatedValue();
            MLogUtil.d("mtest", " animationPlayProgress  val: " + val + "  drawLinePos: " + drawLinePos + "  startPos: " + startPos + "  endPos: " + endPos + "  visualPos: " + visualPos + "  curPos: " + curPos + "  dur: " + durMs);
            // Redraws only when the value has moved more than a pixel past the drawn line, which
            // limits invalidate calls.
            if ((val - drawLinePos) > 1) {
                drawLinePos = (int) val;
                invalidate();
            }

            if (val >= endPos) {
                // The target moved further right during this segment, so the line keeps going
                // towards it.
                if (val < visualPos) {
                    animator.cancel();
                    animator = null;
                    animationPlayProgress(val, visualPos);
                } else if (val > visualPos) {
                    animator.cancel();
                    animator = null;
                    if (val == drawRight) {
                        //到达右边界后从左边界继续
                        drawLinePos = drawLeft;
                        if (drawLinePos == visualPos) {
                            isAnimating = false;
                        } else {
                            animationPlayProgress(drawLinePos, visualPos);
                        }
                    } else {
                        animationPlayProgress(val, drawRight);
                    }
                } else {
                    // Reached the target exactly, so the animation chain ends.
                    animator.cancel();
                    animator = null;
                    isAnimating = false;
                    MLogUtil.d("mtest", " animationPlayProgress   isAnimating = false");
                }
            }
        });
        animator.setDuration(dur);
        animator.start();
    }

    /**
     * Ends any playback animation; dragging calls this so the line does not move while the
     * selection changes.
     */
    public void stopPosAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            isAnimating = false;
            MLogUtil.d("mtest", " stopPosAnim   isAnimating = false");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasInit) {
            return;
        }

        // A separate layer keeps the CLEAR paint from erasing what lies beneath the view; it only
        // removes the mask drawn inside this layer.
        int count = canvas.saveLayer(0, 0, width, height, null);

        //画背景
        canvas.drawRect(bgRect, darkPaint);
        //擦除手柄区域的暗色蒙版
        dragRect.set(drawLeft + dragHandleWidthHalf, 0, drawRight - dragHandleWidthHalf, height);
        canvas.drawRect(dragRect, dragPaint);

        // The line is drawn only strictly inside the cleared window.
        if (drawLinePos > 0 && drawLinePos > (drawLeft + dragHandleWidthHalf) && drawLinePos < (drawRight - dragHandleWidthHalf)) {
            //画当前进度线
            canvas.drawLine(drawLinePos, 0, drawLinePos, height, linePaint);
        }

        //画划选拖动手柄
        if (npSelbm == null) {
            return;
        }

        dragRect.set(drawLeft, 0, drawRight, height);
        npSelbm.draw(canvas, dragRect);

        canvas.restoreToCount(count);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps this view receiving the whole gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                resetDragingHandle();
                clickX = event.getX();
                // Decides from the press position whether the gesture drags the left handle, the
                // right handle, the whole window or nothing.
                checkClickDownPos(clickX);

                if (dragInf != null && isDragEnable) {
                    dragInf.onStartTrackingTouch();
                }
                break;
            // clickX is reset after each applied move, so moveX is the step since the last event,
            // not since the press.
            case MotionEvent.ACTION_MOVE:
                if (isDragEnable) {
                    if (event.getX() - clickX < 0) {
                        moveX = event.getX() - clickX;

                        if (isDragingHandleLeft) {
                            // Exceeding maxSelectWidth only notifies the listener; the left edge
                            // still moves.
                            if (maxSelectWidth > 0 && drawRight - (drawLeft + moveX) > maxSelectWidth) {
                                if (dragInf != null) {
                                    dragInf.onDragMoreThanMaxTListener();
                                }
                            }

                            // The window cannot go past x = 0; a step that would is shortened to
                            // reach 0 exactly.
                            if (drawLeft == 0) {
                                return true;
                            } else if (drawLeft + moveX < 0f) {
                                moveX = -drawLeft;
                            }

                            if (moveX == 0f) {
                                return true;
                            }

                            drawLeft = (int) (drawLeft + moveX);
                        } else if (isDragingHandleRight) {
                            // With a minimum width, a step that would make the window narrower
                            // than it is refused and reported; without one, the window keeps at
                            // least two handle widths.
                            if (minSelectWidth > 0) {
                                if (drawRight + moveX - drawLeft < minSelectWidth) {
                                    if (dragInf != null) {
                                        dragInf.onDragLessThanMinTListener();
                                    }
                                } else {
                                    drawRight = (int) (drawRight + moveX);
                                }
                            } else {
                                if (drawRight + moveX - drawLeft < dragHandleWidth * 2) {
                                    moveX = dragHandleWidth * 2 + drawLeft - drawRight;
                                }

                                if (moveX == 0f) {
                                    return true;
                                }

                                drawRight = (int) (drawRight + moveX);
                            }

                        } else {
                            // Moving the whole window left: both edges shift by the same clamped
                            // step so the width is kept.
                            if (drawLeft == 0) {
                                return true;
                            } else if (drawLeft + moveX < 0f) {
                                moveX = -drawLeft;
                            }

                            if (moveX == 0f) {
                                return true;
                            }

                            drawLeft = (int) (drawLeft + moveX);
                            drawRight = (int) (drawRight + moveX);
                        }
                    } else {
                        // Moving right mirrors the cases above, with the right edge clamped to
                        // width.
                        moveX = event.getX() - clickX;

                        if (isDragingHandleLeft) {
                            if (minSelectWidth > 0) {
                                if (drawRight - (drawLeft + moveX) < minSelectWidth) {
                                    if (dragInf != null) {
                                        dragInf.onDragLessThanMinTListener();
                                    }
                                } else {
                                    drawLeft = (int) (drawLeft + moveX);
                                }
                            } else {
                                if (drawRight - (drawLeft + moveX) < dragHandleWidth * 2) {
                                    moveX = drawRight - dragHandleWidth * 2 - drawLeft;
                                }

                                if (moveX == 0f) {
                                    return true;
                                }

                                drawLeft = (int) (drawLeft + moveX);
                            }

                        } else if (isDragingHandleRight) {
                            if (maxSelectWidth > 0 && drawRight + moveX - drawLeft > maxSelectWidth) {
                                if (dragInf != null) {
                                    dragInf.onDragMoreThanMaxTListener();
                                }
                            }

                            if (drawRight == width) {
                                return true;
                            } else if (drawRight + moveX > width) {
                                moveX = width - drawRight;
                            }

                            if (moveX == 0f) {
                                return true;
                            }

                            drawRight = (int) (drawRight + moveX);
                        } else {
                            if (drawRight == width) {
                                return true;
                            } else if (drawRight + moveX > width) {
                                moveX = width - drawRight;
                            }

                            if (moveX == 0f) {
                                return true;
                            }

                            drawLeft = (int) (drawLeft + moveX);
                            drawRight = (int) (drawRight + moveX);
                        }
                    }
                    // Any applied move hides the playback line until setPlayPos draws it again.
                    drawLinePos = -1;
                    invalidate();
                    clickX = event.getX();

                    if (dragInf != null) {
                        DragEnum de;
                        if (isDragingHandleLeft) {
                            de = DragEnum.DRAG_LEFT;
                        } else if (isDragingHandleRight) {
                            de = DragEnum.DRAG_RIGHT;
                        } else {
                            de = DragEnum.MOVE;
                        }
                        dragInf.onDragChangeListener(width, drawLeft, drawRight, de);
                    }
                    isMoved = true;

                    stopPosAnim();
                }
                break;
            case MotionEvent.ACTION_UP:
                // onStopTrackingTouch is sent only if some move was applied, so a plain tap that
                // started tracking does not produce it.
                if (dragInf != null && isDragEnable && isMoved) {
                    dragInf.onStopTrackingTouch();
                }
                resetDragingHandle();
                break;
        }
        return true;
    }

    //判断落点属于什么区域
    private void checkClickDownPos(float x) {
        // The left handle zone is tested first, so where zones overlap on a narrow window the left
        // handle wins; each zone is widened by dragErrorWidth on both sides.
        if (x > drawLeft - dragErrorWidth && x < drawLeft + dragHandleWidth + dragErrorWidth) {
            isDragingHandleLeft = true;
            isDragEnable = true;
        } else if (x > (drawRight - dragHandleWidth) - dragErrorWidth && x < drawRight + dragErrorWidth) {
            isDragingHandleRight = true;
            isDragEnable = true;
        } else if (x > drawLeft - dragErrorWidth && x < drawRight + dragErrorWidth) {
            isDragEnable = true;
        } else {
            isDragEnable = false;
        }
    }

    private void resetDragingHandle() {
        isDragingHandleLeft = false;
        isDragingHandleRight = false;
        isDragEnable = false;
        isMoved = false;
        moveX = 0;
    }

    /**
     * Times are in one shared unit; totalTime, minT and maxT are in another and only their ratios
     * matter. Invalid totals or a minimum above the total are ignored. init runs at once but
     * completes only if a width has already been measured.
     */
    public void setData(long rawBeginT, long rawEndT, long lastLeftT, long lastRightT, float totalTime, float minT, float maxT, DragInf dragInf) {
        if (totalTime <= 0 || minT <= 0 || minT > totalTime) {
            return;
        }

        this.totalTime = totalTime;
        this.minTime = minT;
        this.maxTime = maxT;
        this.dragInf = dragInf;
        bgBeginT = rawBeginT;
        bgEndT = rawEndT;
        dragLeftTimeDefault = lastLeftT;
        dragRightTimeDefault = lastRightT;
        Log.d("mtest", "videoCutView setData   ");
        init();
    }

    /**
     * Positions are in pixels of the view width, returned as floats for the listener arithmetic.
     */
    public float getTotalWidth() {
        return width;
    }

    public float getDragLeftPos() {
        return drawLeft;
    }

    public float getDragRightPos() {
        return drawRight;
    }

    /**
     * Receives pixel positions and limit warnings during drags, plus gesture start and end.
     */
    public interface DragInf {
        void onDragChangeListener(float totalWidth, float dragLeftPos, float dragRightPos, DragEnum dragEnum);

        void onDragMoreThanMaxTListener();

        void onDragLessThanMinTListener();

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }

    public enum DragEnum {
        MOVE(1, "整体移动"), DRAG_LEFT(2, "左把手移动"), DRAG_RIGHT(3, "右把手移动");
        private int id;
        private String name;

        DragEnum(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
