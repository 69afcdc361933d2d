/*
 * Turns a mostly horizontal drag over the container into a back or forward navigation and shows an
 * edge icon that follows the finger. The host passes its touch events in. onInterceptTouchEvent
 * picks a direction on the first move past the paging slop, and it claims the gesture only if
 * canBack or canForward allows that direction. onTouchEvent then drags the icon. On up or cancel
 * it slides the icon back out and calls goBack or goForward if the icon was pulled far enough.
 * Both handlers share the pointer, position and direction fields. Each icon is created once and
 * reused. The predicates and actions are lambdas, which are read again on every event.
 */
package com.syrenor.spn.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R

/**
 * 浏览器当前页面 左右滑动返回或前进辅助类
 **/
class WebFlipHelper(private val container: FrameLayout) {

    // 是否能划动
    fun setFlipEnable(value: () -> Boolean) {
        isFlipEnable = value
    }

    /**
     * The JvmName rename is needed because the property's generated setter would have the same JVM
     * name and signature as setFlipEnable. The same holds for the other renamed setters below. The
     * lambda is called on every move, so the host can change the answer mid-session.
     */
    @set:JvmName("setFlipEnableValue")
    var isFlipEnable: () -> Boolean = { true }

    // 是否能返回
    fun setCanBack(value: () -> Boolean) {
        canBack = value
    }

    @set:JvmName("setCanBackValue")
    var canBack: () -> Boolean = { false }

    // 是否能前进
    fun setCanForward(value: () -> Boolean) {
        canForward = value
    }

    @set:JvmName("setCanForwardValue")
    var canForward: () -> Boolean = { false }

    // 是否允许从正常响应模式转为拖拽
    private val enableInterrupt: () -> Boolean = { true }

    // 前进或返回动作
    fun setGoBack(value: (() -> Unit)?) {
        goBack = value
    }

    @set:JvmName("setGoBackValue")
    var goBack: (() -> Unit)? = null
    fun setGoForward(value: (() -> Unit)?) {
        goForward = value
    }

    @set:JvmName("setGoForwardValue")
    var goForward: (() -> Unit)? = null

    /**
     * A null mFlipType means no direction has been picked for the current gesture. Invalid means a
     * direction was picked but not allowed, so later moves don't pick again and interception stays
     * off until the next down.
     */
    private sealed class FlipType {
        object Back : FlipType()
        object Forward : FlipType()
        object Invalid : FlipType()
    }

    /**
     * The down point anchors the slop and direction test, while the last touch point gives the
     * per-move delta that drags the icon; -1 marks no active pointer.
     */
    private var mDownX = -1f
    private var mDownY = -1f
    private var mLastTouchX = -1f
    private var mLastTouchY = -1f
    private var mActivePointerId = -1
    private val mTouchSlop = ViewConfiguration.get(container.context).scaledPagingTouchSlop
    /**
     * The icon width is also its full travel: the back icon's translationX runs from -mFlipWidth
     * (hidden) to 0 (fully shown).
     */
    private val mFlipWidth = DensityUtil.dip2px(container.context, 34f)
    private val mFlipHeight = DensityUtil.dip2px(container.context, 70f)
    private var mFlipBackIcon: ImageView? = null
    private var mFlipForwardIcon: ImageView? = null
    private var mFlipType: FlipType? = null
    private var mFlipBackAnim: ViewPropertyAnimator? = null
    private var mFlipForwardAnim: ViewPropertyAnimator? = null
    /**
     * This duration in milliseconds applies when the icon is fully shown; a partly pulled icon
     * returns in proportionally less time.
     */
    private val mAnimDuration = 200

    /**
     * 判断是否拖拽
     **/
    fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mDownX = ev.getX(ev.actionIndex)
                mDownY = ev.getY(ev.actionIndex)
                mLastTouchX = mDownX
                mLastTouchY = mDownY
                // Clearing the direction on each new gesture lets it be chosen again.
                mFlipType = null
            }
            // A second finger becomes the active pointer and re-anchors the down point, so dx is
            // measured from where it landed; the chosen direction is kept.
            MotionEvent.ACTION_POINTER_DOWN -> {
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mDownX = ev.getX(ev.actionIndex)
                mDownY = ev.getY(ev.actionIndex)
                mLastTouchX = mDownX
                mLastTouchY = mDownY
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.getPointerId(ev.actionIndex) == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newIndex = if (ev.actionIndex == ev.pointerCount - 2) ev.pointerCount - 1 else ev.pointerCount - 2
                    // newIndex is one of the last two pointer indices other than the lifted one.
                    // With 3 pointers, lifting index 1 picks 2, and lifting index 0 or 2 picks 1.
                    // Only the last-touch point moves; the down anchor stays.
                    mLastTouchX = ev.getX(newIndex)
                    mLastTouchY = ev.getY(newIndex)
                    mActivePointerId = ev.getPointerId(newIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val activePointerIndex = ev.findPointerIndex(mActivePointerId)
                // If the active pointer is no longer in the event, the first pointer's coordinates
                // are used instead.
                val x = if (activePointerIndex < 0) ev.x else ev.getX(ev.findPointerIndex(mActivePointerId))
                val y = if (activePointerIndex < 0) ev.y else ev.getY(ev.findPointerIndex(mActivePointerId))
                val dy = y - mDownY
                val dx = x - mDownX
                // The drag must be more horizontal than vertical and at least the slop long. For
                // example, dx = -30 and dy = 10 with a smaller slop picks Forward (a leftward
                // drag), and dx = 30 picks Back.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= mTouchSlop && enableInterrupt() && isFlipEnable()) {
                    if (mFlipType == null) {
                        when {
                            dx < 0 -> {
                                mFlipType = FlipType.Forward
                                // Creating the icon here adds it to the container still hidden off
                                // the edge, before any drag events reach onTouchEvent.
                                getAndAddFlipIcon(false)
                            }
                            else -> {
                                mFlipType = FlipType.Back
                                getAndAddFlipIcon(true)
                            }
                        }
                    }
                }
                mLastTouchX = x
                mLastTouchY = y
            }
            MotionEvent.ACTION_CANCEL -> {
                mActivePointerId = -1
                mFlipType = null
            }
            MotionEvent.ACTION_UP -> {
                mActivePointerId = -1
                mFlipType = null
            }
        }
        // Returning true only for an allowed direction steals the stream from the children. A
        // disallowed one becomes Invalid, and its already added icon stays hidden.
        return when (mFlipType) {
            is FlipType.Back -> {
                if (canBack()) {
                    true
                } else {
                    mFlipType = FlipType.Invalid
                    false
                }
            }
            is FlipType.Forward -> {
                if (canForward()) {
                    true
                } else {
                    mFlipType = FlipType.Invalid
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * 处理拖拽事件
     **/
    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Unlike the intercept path, DOWN here leaves mFlipType as it is.
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mDownX = ev.getX(ev.actionIndex)
                mDownY = ev.getY(ev.actionIndex)
                mLastTouchX = mDownX
                mLastTouchY = mDownY
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mDownX = ev.getX(ev.actionIndex)
                mDownY = ev.getY(ev.actionIndex)
                mLastTouchX = mDownX
                mLastTouchY = mDownY
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.getPointerId(ev.actionIndex) == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newIndex = if (ev.actionIndex == ev.pointerCount - 2) ev.pointerCount - 1 else ev.pointerCount - 2
                    mLastTouchX = ev.getX(newIndex)
                    mLastTouchY = ev.getY(newIndex)
                    mActivePointerId = ev.getPointerId(newIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val activePointerIndex = ev.findPointerIndex(mActivePointerId)
                val x = if (activePointerIndex < 0) ev.x else ev.getX(ev.findPointerIndex(mActivePointerId))
                val y = if (activePointerIndex < 0) ev.y else ev.getY(ev.findPointerIndex(mActivePointerId))
                val dy = y - mDownY
                val dx = x - mDownX
                // This is the same direction test as the intercept path, but it leaves out
                // enableInterrupt.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= mTouchSlop && isFlipEnable()) {
                    if (mFlipType == null) {
                        when {
                            dx < 0 -> {
                                mFlipType = FlipType.Forward
                                getAndAddFlipIcon(false)
                            }
                            else -> {
                                mFlipType = FlipType.Back
                                getAndAddFlipIcon(true)
                            }
                        }
                    }
                }
                // The icon moves by the delta since the last move, clamped to its travel range.
                // With mFlipWidth = 100 px, an icon at -100 moved +30 goes to -70, and further
                // rightward moves stop at 0. Any running return animation is cancelled first so
                // the finger takes over.
                if (mFlipType == FlipType.Back) {
                    val moveX = x - mLastTouchX
                    val flipBackIcon = getAndAddFlipIcon(true)
                    mFlipBackAnim?.cancel()
                    mFlipBackAnim = null
                    flipBackIcon.translationX = Math.max(-mFlipWidth.toFloat(), Math.min(0f, flipBackIcon.translationX + moveX))
                } else if (mFlipType == FlipType.Forward) {
                    val moveX = x - mLastTouchX
                    val flipForwardIcon = getAndAddFlipIcon(false)
                    mFlipForwardAnim?.cancel()
                    mFlipForwardAnim = null
                    // The forward icon mirrors the back icon: its range is 0 (shown) to mFlipWidth
                    // (hidden), so a leftward move, a negative moveX, pulls it in.
                    flipForwardIcon.translationX = Math.max(0f, Math.min(mFlipWidth.toFloat(), flipForwardIcon.translationX + moveX))
                }
                mLastTouchX = x
                mLastTouchY = y
            }
            MotionEvent.ACTION_CANCEL -> {
                mActivePointerId = -1
                // resetFlipIcon reads mFlipType, so it has to run before the direction is cleared.
                resetFlipIcon()
                mFlipType = null
            }
            MotionEvent.ACTION_UP -> {
                mActivePointerId = -1
                resetFlipIcon()
                mFlipType = null
            }
        }
        // Every branch returns true, so the helper consumes all events handed to this method.
        return when (mFlipType) {
            is FlipType.Back -> {
                true
            }
            is FlipType.Forward -> {
                true
            }
            else -> {
                true
            }
        }
    }

    /**
     * The icon for the given side is built on first use, placed centred vertically against its
     * edge, shifted fully off-screen by its own width, and added to the container. Later calls
     * return the same instance.
     */
    private fun getAndAddFlipIcon(isBack: Boolean): ImageView {
        if (isBack) {
            var icon = mFlipBackIcon
            if (icon == null) {
                icon = ImageView(container.context)
                mFlipBackIcon = icon
                icon.setBackgroundResource(R.drawable.web_slid_back_icon_bg)
                icon.setImageResource(R.drawable.abc_slide_back)
                icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                icon.layoutParams = FrameLayout.LayoutParams(mFlipWidth, mFlipHeight).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }
                icon.translationX = -mFlipWidth.toFloat()
                container.addView(icon)
            }
            return icon
        } else {
            var icon = mFlipForwardIcon
            if (icon == null) {
                icon = ImageView(container.context)
                mFlipForwardIcon = icon
                icon.setBackgroundResource(R.drawable.web_slid_forward_icon_bg)
                icon.setImageResource(R.drawable.abc_slide_forward)
                icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                icon.layoutParams = FrameLayout.LayoutParams(mFlipWidth, mFlipHeight).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                }
                icon.translationX = mFlipWidth.toFloat()
                container.addView(icon)
            }
            return icon
        }
    }

    /**
     * pulled = (mFlipWidth - |translationX|) / mFlipWidth, clamped to 0..1. With mFlipWidth = 100,
     * a translation of -10 gives 0.9, so the icon returns in 180 ms and goBack runs. A translation
     * of -50 gives 0.5, a 100 ms return, and no navigation. The method returns early while a
     * return animation is still referenced or before the icon exists.
     */
    private fun resetFlipIcon() {
        when (mFlipType) {
            is FlipType.Back -> {
                if (mFlipBackAnim != null) return
                val flipBackIcon = mFlipBackIcon ?: return
                val dx = flipBackIcon.translationX
                val alp = (mFlipWidth - Math.abs(dx)) / mFlipWidth
                val insAlp = Math.min(1f, Math.max(0f, alp))
                val animDu = mAnimDuration * insAlp
                mFlipBackAnim = flipBackIcon.animate().translationX(-mFlipWidth.toFloat()).setDuration(animDu.toLong()).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Clearing the reference here lets the next release start a new return
                        // animation.
                        mFlipBackAnim = null
                    }
                })
                mFlipBackAnim?.start()
                // The navigation action runs right away, while the return animation is still
                // running, not when it ends.
                if (insAlp > 0.8f) {
                    goBack?.invoke()
                }
            }
            is FlipType.Forward -> {
                // The forward branch follows the same rules as the back branch, but slides the
                // icon back to +mFlipWidth and calls goForward.
                if (mFlipForwardAnim != null) return
                val flipForwardIcon = mFlipForwardIcon ?: return
                val dx = flipForwardIcon.translationX
                val alp = (mFlipWidth - Math.abs(dx)) / mFlipWidth
                val insAlp = Math.min(1f, Math.max(0f, alp))
                val animDu = mAnimDuration * insAlp
                mFlipForwardAnim = flipForwardIcon.animate().translationX(mFlipWidth.toFloat()).setDuration(animDu.toLong()).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mFlipForwardAnim = null
                    }
                })
                mFlipForwardAnim?.start()
                if (insAlp > 0.8f) {
                    goForward?.invoke()
                }
            }
            else -> {}
        }
    }
}
