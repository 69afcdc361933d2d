/*
 * A View draws a filled bar whose width is a fraction of its own width, and it animates that bar
 * by redrawing over and over. The first nonzero setProgress records a start tick and posts message
 * 3, which RefreshHandler turns into invalidate. Each onDraw adds speed times elapsed seconds to
 * the fraction, holds it at 0.95, draws, and posts message 3 again, so the loop runs while
 * mIsStarted is set. A progress of 100 posts message 2, which fills the bar to 1 and schedules
 * message 1 after 150 ms to reset and hide the view.
 */
package com.syrenor.spn.locationbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import com.syrenor.base.BLog
import java.lang.ref.WeakReference

class UrlProgressBar : View {
    /**
     * Last integer progress from callers; isFinished treats both 0 and 100 as finished.
     */
    var currentProgress: Int = 0
        private set
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    /**
     * Fraction of the width that is filled, kept between 0 and 1.
     */
    private var mCurrentProgress: Float = 0.toFloat()
    /**
     * Fraction per second; at 0.16 a 500 ms frame gap adds 0.08.
     */
    private var mSpeed = 0.16f
    private var mStartTick: Long = 0
    private var mIsStarted: Boolean = false
    private var mIsPaused: Boolean = false

    private var mPaint: Paint? = null
    private var mRefreshHandler: RefreshHandler? = null

    val isFinished: Boolean
        get() = this.currentProgress == 100 || this.currentProgress == 0

    constructor(context: Context) : super(context, null) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun onProgressRefresh() {
        invalidate()
    }

    private fun init() {
        mRefreshHandler = RefreshHandler(this)

        mPaint = Paint()
        mPaint!!.color = -0xf74693
        visibility = View.INVISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        // Width changes only under EXACTLY; otherwise the previous width, at first 0, is kept.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            mWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        }
        mHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(mWidth, mHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!mIsStarted) {
            return
        }

        val time = (System.currentTimeMillis() - mStartTick).toFloat()
        if (!mIsPaused) {
            val addition = mSpeed * time / 1000
            val prev = mCurrentProgress

            // A jump of a whole bar or more, or being at 0.95 already, snaps the fraction to 0.95
            // unless onMaxProgress has set it to 1.
            if (addition >= 1 || prev >= 0.95f || prev + addition >= 1) {
                if (mCurrentProgress != 1f) mCurrentProgress = 0.95f
            } else {
                mCurrentProgress += if (mStartTick == 0L) 0f else addition
            }
        }
        // A pause skips the advance of a single frame only, because the flag clears here.
        mIsPaused = false

        // Hold at 95% until the page finishes, never exceed 100%
        mCurrentProgress =
            if (mCurrentProgress >= 0.95f && mCurrentProgress < 1) .95f else mCurrentProgress
        mCurrentProgress = if (mCurrentProgress >= 1) 1f else mCurrentProgress

        mStartTick = System.currentTimeMillis()

        val MP = mCurrentProgress * width
        canvas.drawRect(0f, 0f, MP.toInt().toFloat(), height.toFloat(), mPaint!!)
        // Requests the next frame, which keeps the redraw loop going.
        mRefreshHandler?.sendEmptyMessage(3)
    }

    fun onPause() {
        mIsPaused = true
    }

    fun onResume() {
        mIsPaused = false
    }

    private fun onMaxProgress() {
        mCurrentProgress = 1f
        invalidate()
        // Message 1 hides and resets the bar after 150 ms.
        sendSingleMessage(1, 150)
    }

    private fun onHidden() {
        BLog.d("progress", "onHidden mIsStarted = false")
        resetProgress()
        mRefreshHandler!!.removeMessages(1)
    }

    fun resetProgress() {
        visibility = View.GONE
        currentProgress = 0
        mCurrentProgress = 0f
        mStartTick = 0
        mSpeed = 0.16f
        mIsStarted = false
        BLog.d("progress", "onHidden mIsStarted = false")
    }

    fun setLastProgress(progress: Int) {
        this.currentProgress = progress
    }

    /**
     * Cancels pending finish steps and shows the view, but the bar stays still until setProgress
     * gets a nonzero value.
     */
    fun onPageStart() {
        mRefreshHandler?.removeMessages(1)
        mRefreshHandler?.removeMessages(2)
        mRefreshHandler?.removeMessages(4)
        mCurrentProgress = 0f
        mSpeed = 0.16f
        mIsStarted = false
        visibility = View.VISIBLE
    }

    fun setSpeed(speed: Float) {
        mSpeed = speed
    }

    fun setProgress(progress: Int) {
        // Dropped unless visible, so after resetProgress sets GONE, updates are ignored until
        // onPageStart.
        if (visibility != View.VISIBLE) return
        this.currentProgress = progress
        val isStart = progress != 0
        BLog.d("UrlProgressBar", "progress: " + progress + " mIsStarted: " + mIsStarted)
        if (!isStart) {
            if (visibility != View.INVISIBLE) {
                visibility = View.INVISIBLE
            }
        } else if (progress >= 100) {
            mIsStarted = true
            sendSingleMessage(2, 0)
        } else if (progress > 0) {
            // Only the first nonzero value starts the loop; later values just update
            // currentProgress.
            if (!mIsStarted) {
                mIsStarted = true
                mStartTick = System.currentTimeMillis()
                mRefreshHandler!!.sendEmptyMessage(3)
            }
        }
    }

    fun setDelayFinish(delay: Int) {
        if (visibility != View.VISIBLE) return
        // Raises progress to at least 85, for example 40 becomes 85, and message 4 later calls
        // setProgress(100).
        setProgress(Math.max(this.currentProgress, 85))
        sendSingleMessage(4, delay)
    }

    private class RefreshHandler constructor(pb: UrlProgressBar) : Handler() {
        private val parent: WeakReference<UrlProgressBar> = WeakReference(pb)

        override fun handleMessage(msg: Message) {
            // The weak reference means queued messages do not keep the view alive; they are
            // dropped once it is collected.
            val pb = parent.get() ?: return
            when (msg.what) {
                1 -> pb.onHidden()
                2 -> pb.onMaxProgress()
                3 -> pb.onProgressRefresh()
                4 -> pb.setProgress(100)
            }
        }
    }

    /**
     * Cancels queued messages 1, 2 and 4 so only the newest finish step stays queued; message 3 is
     * left alone.
     */
    private fun sendSingleMessage(what: Int, delay: Int) {
        mRefreshHandler?.removeMessages(1)
        mRefreshHandler?.removeMessages(2)
        mRefreshHandler?.removeMessages(4)
        if (delay > 0) {
            mRefreshHandler?.sendEmptyMessageDelayed(what, delay.toLong())
        } else {
            mRefreshHandler?.sendEmptyMessage(what)
        }
    }

    companion object
}
