/*
 * Lets the user drag the whole layout to the right to dismiss a screen, then animates it either
 * off to the right or back into place. onInterceptTouchEvent watches each gesture from its down
 * event and claims it once the finger moves right past the touch slop without a matching vertical
 * move. onTouchEvent then scrolls the content with the finger, clamped between 0 and -width. On
 * release, smoothToBalance picks the end point and the Scroller animates toward it through
 * computeScroll. scrollFinished fires once the content reaches -width, while onScrollChanged fades
 * a dark background as the content slides away.
 */
package com.syrenor.spn.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.Scroller
import com.syrenor.base.util.DensityUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * description: 智能滑动的Activity或者Fragment
 */
@SuppressLint("ClickableViewAccessibility")
open class SlidingFrameLayout(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private var mDownMotionX = 0f
    private var mDownMotionY = 0f
    /**
     * REST ignores the gesture. DOWN marks a candidate that is waiting for enough movement.
     * SCROLLING means this view owns the gesture and onTouchEvent moves the content.
     */
    private var mTouchState = TOUCH_STATE_REST
    /**
     * Starts at 3000, but init replaces it with the system's maximum fling velocity. It caps the
     * measured release velocity, and a tenth of it is the fling threshold in smoothToBalance.
     */
    private var mMaxVelocityX = 3000
    private var mActivePointerId = -1
    private var mVelocityTracker: VelocityTracker? = null
    private var isScrollEnable = true
    /**
     * Set when the finishing animation starts, so repeated calls do not restart that animation.
     */
    private var isScrollFinishing = false
    /**
     * Ensures that scrollFinished is posted at most once.
     */
    private var isScrollFinished = false
    private var mScroller: Scroller? = null
    private var mTouchSlop = 0
    private var mLastMotionX = 0f
    private var mLastMotionY = 0f
    /**
     * Width in pixels of the left edge strip, 15dp, inside which a gesture must start when
     * scrollEdgeEnable is true.
     */
    private var edgeSize = 0
    fun setScrollChanged(value: ((l: Int, t: Int) -> Unit)?) {
        scrollChanged = value
    }

    /**
     * The property setter gets a different JVM name so that it does not clash with the explicit
     * setScrollChanged function, which has the same JVM signature.
     */
    @set:JvmName("setScrollChangedValue")
    var scrollChanged: ((l: Int, t: Int) -> Unit)? = null
    var scrollEdgeEnable = false
    /**
     * Invoked through post, so it runs after the current computeScroll returns, once the content
     * has scrolled to -width or beyond.
     */
    var scrollFinished: (() -> Unit)? = null

    init {
        mScroller = Scroller(context, DecelerateInterpolator())
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        mMaxVelocityX = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        edgeSize = DensityUtil.dip2px(context, 15f)
    }

    fun setScrollEnable(scrollEnable: Boolean) {
        isScrollEnable = scrollEnable
    }

    open fun scrollToFinish() {
        if (isScrollFinishing) {
            return
        }
        isScrollFinishing = true
        // Distance from the current position to -width. For example, width 1080 and scrollX -300
        // give dx -780.
        val dx = -width - scrollX
        // Scales with the fraction of the width still to travel, kept between 150 and 250 ms (0.6
        // and 1 times MAX_SETTLE_DURATION). For example, 780/1080 × 250 gives 180 ms, while a 50
        // px remainder still gets 150 ms.
        val duration =
            min(MAX_SETTLE_DURATION, max((MAX_SETTLE_DURATION * 0.6).toInt(), (Math.abs(dx).toFloat() / width.toFloat() * MAX_SETTLE_DURATION).toInt()))
        mScroller!!.startScroll(scrollX, scrollY, dx, 0, duration)
        postInvalidate()
    }

    private fun updateBgDrawable() {
        // Fraction of the width already scrolled. Background opacity falls linearly from 255 at
        // scrollX 0 to 0 at -width, so -540 out of 1080 gives 127.
        val alpha = min(
            1f, abs(scrollX).toFloat() / width
        )
        if (background != null) {
            background.alpha = ((1 - alpha) * 255).toInt()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isScrollEnable) {
            return super.onInterceptTouchEvent(ev)
        }
        val action = ev.actionMasked
        // While an animation runs, every event is intercepted, so children receive nothing until
        // it ends.
        if (!mScroller!!.isFinished) {
            return true
        }
        initOrResetVelocityTracker()
        val x = ev.x
        val y = ev.y
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                mDownMotionX = x
                mDownMotionY = y
                //只有手指按住屏幕唯一的边缘区域才会出发智能滑动。
                if (scrollEdgeEnable && mDownMotionX > edgeSize) {
                    mTouchState = TOUCH_STATE_REST
                    return mTouchState == TOUCH_STATE_SCROLLING
                }

                //对actionDown进行精细化控制，只有满足一定条件才允许智能滑动
                initOrResetVelocityTracker()
                mTouchState = TOUCH_STATE_DOWN
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                //将按下事件加入到Velocity监测之中
                mVelocityTracker!!.addMovement(ev)
                mLastMotionX = x
                mLastMotionY = y
                if (!mScroller!!.isFinished) {
                    mScroller!!.abortAnimation()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val xDiff = x - mDownMotionX
                when (mTouchState) {
                    // Only rightward movement, a positive xDiff, beyond the slop counts. If the
                    // finger has also moved vertically beyond the slop, the state falls to REST,
                    // and nothing leaves REST again until the next down.
                    TOUCH_STATE_DOWN -> if (xDiff > mTouchSlop) {
                        val yDiff = Math.abs((mDownMotionY - y).toInt())
                        if (yDiff > mTouchSlop) {
                            mTouchState = TOUCH_STATE_REST
                        } else {
                            mVelocityTracker!!.addMovement(ev)
                            mTouchState = TOUCH_STATE_SCROLLING
                        }
                    }
                }
                mLastMotionX = x
                mLastMotionY = y
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                mActivePointerId = -1
                recycleVelocityTracker()
                mTouchState = TOUCH_STATE_REST
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex =
                    ev.actionIndex
                val pointerId =
                    ev.getPointerId(pointerIndex)
                if (pointerId == mActivePointerId) {
                    //如果抬起的Pointer的Id是滚动过程中用到Pointer的Id，则将mLastXMotion设为剩下的Pointer中的第一个Pointer
                    val newPointerIndex =
                        if (pointerIndex == ev.pointerCount - 1) ev.pointerCount - 2 else ev.pointerCount - 1
                    mLastMotionX = ev.getX(newPointerIndex)
                    mActivePointerId = ev.getPointerId(newPointerIndex)
                }
            }
        }
        // Returning true on the move that enters SCROLLING takes the rest of the gesture away from
        // the children and routes it to onTouchEvent.
        return mTouchState == TOUCH_STATE_SCROLLING
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // 正在自动滚动动画中，则触摸事件被本控件处理掉，不再下发
        if (!mScroller!!.isFinished) {
            return true
        }
        // Without a claimed gesture, or with scrolling disabled, the default FrameLayout handling
        // applies.
        if (mTouchState == TOUCH_STATE_REST || !isScrollEnable) {
            return super.onTouchEvent(ev)
        }
        initVelocityTrackerIfNotExists()
        mVelocityTracker!!.addMovement(ev)
        val action = ev.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mLastMotionX = ev.getX(ev.actionIndex)
                if (!mScroller!!.isFinished) {
                    mScroller!!.abortAnimation()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX: Float = if (ev.findPointerIndex(mActivePointerId) < 0) {
                    ev.x
                } else {
                    ev.getX(ev.findPointerIndex(mActivePointerId))
                }
                // Positive when the finger moves left. A negative scrollX means the content is
                // shifted right.
                val deltaX = (mLastMotionX - moveX).toInt()
                // Keeps the scroll position within [-width, 0]. For example, with width 1080,
                // scrollX -1000 and deltaX -120, the result would be -1120, so the view scrolls by
                // -80 and stops at -1080. Moving past 0 snaps back to 0.
                when {
                    scrollX + deltaX > 0 -> {
                        scrollBy(-scrollX, 0)
                    }
                    scrollX + deltaX < -width -> {
                        scrollBy(-width - scrollX, 0)
                    }
                    else -> {
                        scrollBy(deltaX, 0)
                    }
                }
                mLastMotionX = moveX
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = ev.actionIndex
                val pointerId = ev.getPointerId(pointerIndex)
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex =
                        if (pointerIndex == ev.pointerCount - 1) ev.pointerCount - 2 else ev.pointerCount - 1
                    mLastMotionX = ev.getX(newPointerIndex)
                    mActivePointerId = ev.getPointerId(newPointerIndex)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mLastMotionX = ev.getX(ev.actionIndex)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                mActivePointerId = -1
                // Velocity is measured in pixels per second and read before the tracker is
                // recycled.
                mVelocityTracker!!.computeCurrentVelocity(1000, mMaxVelocityX.toFloat())
                var velocityX = mVelocityTracker!!.xVelocity.toInt()
                if (velocityX > mMaxVelocityX) {
                    velocityX = mMaxVelocityX
                }
                if (velocityX < -mMaxVelocityX) velocityX = -mMaxVelocityX
                smoothToBalance(velocityX)
                recycleVelocityTracker()
                mTouchState = TOUCH_STATE_REST
            }
        }
        return true
    }

    private fun initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        } else {
            mVelocityTracker!!.clear()
        }
    }

    private fun initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
    }

    private fun recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker!!.recycle()
            mVelocityTracker = null
        }
    }

    /**
     * Called while drawing. Each call advances the Scroller, moves the content and requests
     * another frame until the animation ends.
     */
    override fun computeScroll() {
        if (mScroller!!.computeScrollOffset()) {
            scrollTo(mScroller!!.currX, mScroller!!.currY)
            postInvalidate()
        }

        // Checked on every call, so the callback is posted the first time drawing finds the
        // content at or beyond -width.
        if (scrollX <= -width && scrollFinished != null && !isScrollFinished) {
            isScrollFinished = true
            post { scrollFinished?.invoke() }
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollChanged?.invoke(l, t)
        // A negative l means the content has moved right, so a translucent black background is
        // installed if none exists and its alpha is updated. At 0 or beyond, the background is
        // removed.
        if (l < 0) {
            if (background == null) {
                setBackgroundColor(Color.parseColor("#9a000000"))
            }
            updateBgDrawable()
        } else {
            background = null
        }
    }

    /**
     * 自动滚动到平衡位置（要么为0，要么为屏幕宽度）
     */
    private fun smoothToBalance(velocityX: Int) {
        // 根据速度和position决定curscreen的位置还是原来位置
        if (Math.abs(velocityX) > mMaxVelocityX / 10
            && velocityX > 0 || Math.abs(scrollX) > width / 2
        ) {
            // Because && binds tighter than ||, the screen finishes on a rightward release faster
            // than a tenth of the maximum velocity, or whenever more than half the width is
            // already scrolled. For example, with width 1080, scrollX -600 finishes, while -300
            // with a slow release returns to 0.
            scrollToFinish()
        } else {
            // Animates back to 0 using the same 150–250 ms duration rule as scrollToFinish.
            val dx = -scrollX
            val duration =
                min(MAX_SETTLE_DURATION, max((MAX_SETTLE_DURATION * 0.6).toInt(), (Math.abs(dx).toFloat() / width.toFloat() * MAX_SETTLE_DURATION).toInt()))
            mScroller!!.startScroll(scrollX, scrollY, dx, 0, duration)
            postInvalidate()
        }
    }

    companion object {
        private const val TOUCH_STATE_REST = 0
        private var TOUCH_STATE_DOWN = 1
        private var TOUCH_STATE_SCROLLING = 2
        private val sInterpolator = Interpolator { t ->
            val t1 = t - 1.0f
            t1 * t1 * t1 * t1 * t1 + 1.0f
        }
        /**
         * Upper bound, in milliseconds, for the settle animations; 60% of it is the lower bound.
         */
        private var MAX_SETTLE_DURATION = 250
    }
}
