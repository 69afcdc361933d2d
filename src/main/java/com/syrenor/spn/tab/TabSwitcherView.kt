/*
 * Draws a stack of tab preview cards and lets the user scroll them vertically, swipe or tap to
 * delete them, tap to open them, and animate between the stack and a full-screen page. Every
 * card's vertical place comes from its curveY, a normalised position that an accelerating curve
 * maps to pixels. setTabCurveY fixes one card and moves the others by their stored intervals, and
 * updateTabViewPort turns each curveY into a viewport rectangle and a bitmap source rectangle.
 * onTouchEvent changes those positions directly or through an OverScroller, and onDraw advances
 * that scroller on each frame. Size-dependent fields are only valid after onSizeChanged, and the
 * animations set animRunning, which blocks touch and most public calls until they finish.
 */
package com.syrenor.spn.tab

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R

import kotlin.math.roundToInt

/**
 * The scroll bounds depend on both the view size and the tab count, so onSizeChanged and every
 * change to the tab list run updateOverY before any layout happens.
 */
class TabSwitcherView : View {

    /**
     * Chosen once per gesture, after the finger passes the touch slop, and cleared on up or
     * cancel.
     */
    private enum class DragOrientation {
        horizontal,vertical
    }

    /**
     * Holds one card's layout state (curveY, interval, viewport, offsetX) together with the
     * bitmaps that are drawn for it.
     */
    class TabItem {
        var isHome = true

        /**
         * Alias of isHome; the setter gets its own JVM name because both properties would
         * otherwise compile to the same setter.
         */
        var home: Boolean
            get() = isHome
            @JvmName("setHomeValue") set(value) { isHome = value }

        /**
         * The card's on-screen rectangle, without the horizontal swipe offset; it is rewritten by
         * setFullViewPort, setHalfViewPort and the enter/open animation.
         */
        var viewport = RectF()
            private set
        /**
         * The part of bitmap that is drawn into the viewport, in bitmap pixels, kept at the
         * viewport's aspect ratio.
         */
        var bitmapPort = Rect()
            private set
        /**
         * Its setter copies the values into the existing Rect instead of replacing the reference,
         * in the same way as setBitmapRange.
         */
        var bitmapRange = Rect()
            @JvmName("setBitmapRangeValue") set(value) { field.set(value) }
        var bitmap: Bitmap? = null
        var webBitmap: Bitmap? = null
        /**
         * Set only through setDefBitmap; while true, the bitmap-replacing methods do not recycle
         * the current bitmap.
         */
        var isDefBitmap = false
            private set
        /**
         * Makes onDraw request drawDefBitmap only once for each call to setDefBitmap.
         */
        var hasDefDraw = false
        var tabTitle: String = ""
        var tabKey: String = ""
        var selectTab = false

        /**
         * Runs from 0 (full-screen page) to 1 (card in the stack). It controls the title bar's
         * opacity and the inset of the page bitmap.
         */
        var transAlpha = 0f
        fun getCurveY(): Float = curveY

        /**
         * Normalised vertical position of the card's top edge; getCurveInterpolatorY maps it to a
         * fraction of the content height.
         */
        @get:JvmName("curveYValue")
        var curveY = 0f
        /**
         * The gap in curveY to the next card. setTabCurveY places the next card's curveY at this
         * card's curveY plus this value.
         */
        var interval = 0f
        /**
         * Distance that startAdjustTabAnim moves the card from originalCurveY; cards with 0 are
         * skipped.
         */
        var curveYOffset = 0f
        var originalCurveY = 0f

        /**
         * Horizontal swipe displacement that onDraw adds to the viewport; a delete animation
         * drives it towards ±mWidth.
         */
        var offsetX = 0f

        /**
         * The getter returns the current bitmap, and the setter rejects null with !! and passes
         * the value to setDefBitmap.
         */
        @get:JvmName("defBitmapValue")
        @set:JvmName("setDefBitmapValue")
        var defBitmap: Bitmap?
            get() = bitmap
            set(value) { setDefBitmap(value!!) }

        /**
         * Clearing hasDefDraw makes the next onDraw ask the listener to render into this bitmap
         * again.
         */
        fun setDefBitmap(bitmap: Bitmap){
            this.bitmap = bitmap
            isDefBitmap = true
            hasDefDraw = false
        }

        fun setBitmapRange(bitmapRange: Rect){
            this.bitmapRange.set(bitmapRange)
        }
    }

    /**
     * Callbacks for the host. The transition callbacks come from the enter/open animation, the
     * click callback is posted after a tap, and drawDefBitmap comes from onDraw.
     */
    interface ITabAction{
        fun transUpdate(alpha: Float)
        fun transAnimStart(enter: Boolean)
        fun transAnimEnd(enter: Boolean)
        fun onTabClick(index: Int)
        fun onTabDeleteAll()
        fun onTabDelete(index: Int)
        /**
         * Receives TabSwitcherRoot.HOME_BITMAP_CACHE_KEY for home tabs and tabKey for the others,
         * together with the card's list index.
         */
        fun drawDefBitmap(tabKey: String, index: Int)
    }

    /**
     * Every call through this listener checks for null first, so the view works without one.
     */
    internal var mITabAction: ITabAction? = null
    fun setTabActionListener(tabAction: ITabAction) {
        mITabAction = tabAction
    }

    private val lineBgColor: Int
        get() = Color.parseColor("#1a000000")

    private lateinit var drawViewport: RectF
    private lateinit var mViewportInterpolator: AccelerateInterpolator
    private lateinit var mReverseViewportInterpolator: AccelerateInterpolator
    private lateinit var mWidthScaleInterpolator: AccelerateDecelerateInterpolator

    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var mMarginTop: Int = 0
    private var mContentHeight: Int = 0

    /**
     * The width-to-height ratio of the page area above the bottom menu bar; it limits how tall a
     * card's bitmap slice can be.
     */
    private var mBitmapWHScale: Float = 0.toFloat()
    //横向间距
    private var hMarginMin: Int = 0
    private var hMarginIncrease: Int = 0
    /**
     * Drawing order follows list order, so later cards are painted over earlier ones.
     */
    internal var mTabItems: MutableList<TabItem> = ArrayList()

    //draw overScrollY topMargin
    private var mOverMarginTopDown: Float = 0.toFloat()
    private var mOverMarginTopUp: Float = 0.toFloat()
    //over edge, where to astrict curveY
    private var mEdgeDown: Float = 0.toFloat()
    /**
     * Viewport-top pixel limits: the first card may be pulled below mEdgeDown and the last card
     * pushed above mEdgeUp only against the rubber-band resistance.
     */
    private var mEdgeUp: Float = 0.toFloat()

    private var mTabTitleBgHeight: Int = 0

    private var mTabWebIconDrawable: Drawable? = null
    private var mTabDeleteDrawable: Drawable? = null
    private var mTabPageShadowDrawable: Drawable? = null
    private var mTabTitleBgDrawable: GradientDrawable? = null
    private var lineMargin: Int = 0
    private var mRadius: Int = 0

    private var mTabPageShadowMarginTopBottom: Int = 0
    private var mTabPageShadowMarginLeftRight: Int = 0

    private var mTabTitleTextMarginLeft: Int = 0
    private var mTabTitleTextMarginRight: Int = 0
    private var mBottomHeight: Int = 0
    private var deleteIndex = -1
    private var mRect: Rect = Rect()
    private lateinit var mRectF: RectF
    private var mRectF2: RectF = RectF()
    private var mPath: Path? = null
    private val mTabTitleTextPaint = Paint()

    /**
     * Default curveY gap between neighbouring cards; updateOverY also uses it to compute
     * minCurveY.
     */
    internal var mInterval: Float = 0.toFloat()
    private var mCurveYCoefficient: Float = 0.toFloat()
    /**
     * maxCurveY and minCurveY bound the first card's curveY; checkCurveYAstrict and fling compare
     * against them.
     */
    internal var maxCurveY: Float = 0.toFloat()
    internal var minCurveY: Float = 0.toFloat()

    /**
     * The extra curveY that a fling may overshoot past a bound, scaled by fling speed in fling.
     */
    private var overCurveDown: Float = 0.toFloat()
    private var overCurveUp: Float = 0.toFloat()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init()
    }

    private var mScroller: OverScroller? = null
    private var mTouchSlop: Int = 0
    /**
     * Both values start as placeholders and are replaced in init with the device's scaled fling
     * velocities.
     */
    private var mMinVelocity = 3000
    private var mMaxVelocity = 3000

    private var mDownMotionX: Float = 0.toFloat()
    private var mDownMotionY: Float = 0.toFloat()
    private var mLastMotionY: Float = 0.toFloat()
    private var mLastMotionX: Float = 0.toFloat()
    private var mVelocityTracker: VelocityTracker? = null

    private var mActivePointerId = -1
    /**
     * Updated during onDraw to the last drawn card whose curveY lies in (0, 0.5]; vertical drags
     * move this card and the others follow it.
     */
    private var mReferTabItem: TabItem? = null

    /**
     * Set by the animator listeners; while true, touch events are refused and the public mutators
     * return early.
     */
    internal var animRunning = false
    /**
     * Converts curveY into the integer units that OverScroller uses. For example, at density 3 one
     * unit of curveY is 4500 scroller units.
     */
    private var mScaleCurve = 5000.0f

    private var mDecelerateInterpolator: DecelerateInterpolator? = null
    private var mAccelerateInterpolator: AccelerateInterpolator? = null

    private var mDragOrientation: DragOrientation? = null

    /**
     * Loads the resources and fixed dimensions. Every size-dependent value is left for
     * onSizeChanged.
     */
    private fun init() {

        isClickable = true
        isLongClickable = true

        mScroller = OverScroller(context)

        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop

        val configuration1 = ViewConfiguration.get(context)
        mMaxVelocity = configuration1.scaledMaximumFlingVelocity

        val configuration2 = ViewConfiguration.get(context)
        mMinVelocity = configuration2.scaledMinimumFlingVelocity

        mPath = Path()

        mTabTitleBgHeight = resources.getDimensionPixelSize(R.dimen.url_bar_height)
        mTabWebIconDrawable = resources.getDrawable(R.drawable.abc_lable_default_d)
        mTabDeleteDrawable = resources.getDrawable(R.drawable.abc_lable_close_d)
        mTabPageShadowDrawable = resources.getDrawable(R.drawable.abc_label_shadow_d)
        mTabTitleBgDrawable = GradientDrawable()
        lineMargin = DensityUtil.dip2px(context, 4f)
        mRadius = DensityUtil.dip2px(context, 4f)
        // Only the first two corner pairs are non-zero, so the title background is rounded at the
        // top-left and top-right corners only.
        mTabTitleBgDrawable!!.cornerRadii =
            floatArrayOf(mRadius.toFloat(), mRadius.toFloat(), mRadius.toFloat(), mRadius.toFloat(), 0f, 0f, 0f, 0f
            )

        mTabPageShadowMarginTopBottom = DensityUtil.dip2px(context, 10f)
        mTabPageShadowMarginLeftRight = DensityUtil.dip2px(context, 10f)

        mTabTitleTextMarginLeft = DensityUtil.dip2px(context, 43f)
        mTabTitleTextMarginRight = DensityUtil.dip2px(context, 44f)

        mBottomHeight = resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)

        mScaleCurve = 1500 * DensityUtil.getScreenDensity(context)

        drawViewport = RectF()
        mRectF = RectF()
        mRect = Rect()
        mRectF2 = RectF()

        mTabTitleTextPaint.isAntiAlias = true
        mTabTitleTextPaint.textSize = DensityUtil.dip2px(context, 15f).toFloat()
        mTabTitleTextPaint.textAlign = Paint.Align.LEFT

        mInterval = 0.26f
        mCurveYCoefficient = 1.6f
        // With factor 1.6 the forward curve is t^3.2, and the reverse factor 0.25/1.6 gives
        // t^0.3125, which is its exact inverse on [0,1]. For example, curveY 0.5 maps to about
        // 0.109 of the content height and back to 0.5.
        mViewportInterpolator = AccelerateInterpolator(mCurveYCoefficient)
        mReverseViewportInterpolator = AccelerateInterpolator(0.25f / mCurveYCoefficient)
        mWidthScaleInterpolator = AccelerateDecelerateInterpolator()

        mDecelerateInterpolator = DecelerateInterpolator()
        mAccelerateInterpolator = AccelerateInterpolator()

        mTabItems = ArrayList()

        setBackgroundColor(resources.getColor(R.color.white))
        mTabTitleBgDrawable!!.setColor(Color.parseColor("#ffffff"))
    }

    /**
     * Recomputes the overscroll margins, edge pixels and curveY bounds. It returns early and keeps
     * the old values before the first layout or when there are no tabs.
     */
    internal fun updateOverY() {
        if (mMarginTop == 0 || mTabItems.size == 0) {
            return
        }
        // With a single card both bounds are 0.32, so a fling can only overshoot and spring back.
        // The edge then lies about 2.6% of the content height below the top margin.
        if (mTabItems.size == 1) {
            mOverMarginTopDown = mMarginTop * 1f / 4f
            mOverMarginTopUp = mMarginTop * 1f / 4f
            maxCurveY = 0.32f
            minCurveY = 0.32f

            mEdgeDown = mMarginTop + mContentHeight * getCurveInterpolatorY(maxCurveY)
            mEdgeUp = mEdgeDown
            overCurveDown = 0.14f
            overCurveUp = 0.14f
        } else {
            // Example with height 1600: the margin is 100 and the content height 1500. mEdgeDown
            // 250 gives ratio 0.1, so maxCurveY is about 0.487, and mEdgeUp 140 gives a curveY of
            // about 0.322.
            mOverMarginTopDown = mMarginTop * 1.5f
            mOverMarginTopUp = mMarginTop * 1f / 4f
            mEdgeDown = 2.5f * mMarginTop
            mEdgeUp = 1.4f * mMarginTop

            //超出边界时，根据边界立马求得界外最小值/界外最大值
            maxCurveY = mReverseViewportInterpolator.getInterpolation(astrictValue((mEdgeDown - mMarginTop) / mContentHeight))
            val minCurveY0 = mReverseViewportInterpolator.getInterpolation(astrictValue((mEdgeUp - mMarginTop) / mContentHeight))
            // The last card sits (size−1) intervals below the first. With three tabs this bound is
            // about 0.322 − 0.52 = −0.198, which keeps the last card's top near mEdgeUp.
            minCurveY = minCurveY0 - mInterval * (mTabItems.size - 1)
            overCurveDown = 0.25f
            overCurveUp = 0.14f
        }
    }

    /**
     * Reuses the scratch rects mRect, mRectF and mRectF2 for each card. The shadow must be drawn
     * before mRect is loaded with bitmapPort, and drawTitle overwrites both of them afterwards.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val n = mTabItems.size
        for (i in 0 until n) {
            val item = mTabItems[i]
            // A card that has not been laid out yet has a zero-height viewport and is skipped, and
            // so is a card whose top is at or below the view's bottom.
            if (item.viewport.height() == 0f) {
                continue
            }

            if (item.viewport.top >= mHeight) {
                continue
            }

            //draw refer tab
            if (item.curveY > 0 && item.curveY <= 0.5f) {
                // The loop runs forward, so the last qualifying card wins and becomes the anchor
                // for the next vertical drag.
                mReferTabItem = item
            }

            //draw page bg
            mRectF.set(item.viewport)
            // The swipe offset moves only the drawn rectangle; hit-testing uses the unshifted
            // viewport.
            mRectF.left += item.offsetX
            mRectF.right += item.offsetX
            drawPageShadow(canvas, mRectF)

            //draw page bitmap
            mRectF2.set(mRectF)
            // The bitmap is inset by lineMargin on each side in the stack, and the inset shrinks
            // to zero as transAlpha falls to 0 at full screen.
            mRect.set(item.bitmapPort)
            mRectF2.left = mRectF2.left + lineMargin * item.transAlpha
            mRectF2.right = mRectF2.right - lineMargin * item.transAlpha

            if (item.isDefBitmap && !item.hasDefDraw) {
                if(mITabAction!=null) {
                    item.hasDefDraw = true
                    mITabAction!!.drawDefBitmap(
                        (if (item.isHome) TabSwitcherRoot.HOME_BITMAP_CACHE_KEY else item.tabKey),
                        i
                    )
                }
            }
            canvas.drawBitmap(item.bitmap!!, mRect, mRectF2, null)

            //keep the border below the title bar
            if (item.transAlpha == 1f) {
                // The title height is scaled by the card's width ratio in the same way as in
                // drawTitle. The result is capped at the bottom so the border rectangle cannot
                // invert.
                mRectF2.top += mRectF.width() / mWidth * mTabTitleBgHeight
                mRectF2.top = Math.min(mRectF2.bottom, mRectF2.top)
            }

            mTabTitleTextPaint.color = lineBgColor
            mTabTitleTextPaint.style = Paint.Style.STROKE
            mTabTitleTextPaint.strokeWidth = 1f

            canvas.drawRect(mRectF2, mTabTitleTextPaint)

            drawViewport.set(mRectF)
            drawTitle(canvas, drawViewport, item)

        }

        // Fling progress is applied here instead of in computeScroll: each frame moves the first
        // card to the scroller's position and schedules another frame until the scroller finishes.
        if (mScroller!!.computeScrollOffset()) {
            setTabCurveY(0, mScroller!!.currY / mScaleCurve)
            postInvalidate()
        }
    }

    /**
     * The shadow extends past the card by the shadow margins on every side, plus lineMargin more
     * at the bottom.
     */
    private fun drawPageShadow(canvas: Canvas, bounds: RectF) {
        val shadowMarginLeftRight = mTabPageShadowMarginLeftRight.toFloat()
        val shadowMarginTopBottom = mTabPageShadowMarginTopBottom.toFloat()

        mRect.set(
            (bounds.left - shadowMarginLeftRight).roundToInt(),
            (bounds.top - shadowMarginTopBottom).roundToInt(),
            (bounds.right + shadowMarginLeftRight).roundToInt(),
            (bounds.bottom + shadowMarginTopBottom + lineMargin).roundToInt()
        )
        mTabPageShadowDrawable!!.bounds = mRect
        mTabPageShadowDrawable!!.draw(canvas)
    }

    private fun drawTitle(canvas: Canvas, bounds: RectF, item: TabItem) {
        mRectF2.set(bounds)
        // The title bar height is scaled by the card's width ratio, so sx and sy below are equal
        // and the bar keeps its proportions.
        mRectF2.bottom = bounds.top + bounds.width() / mWidth * mTabTitleBgHeight
        mRectF.set(0f, 0f, mWidth.toFloat(), mTabTitleBgHeight.toFloat())
        canvas.save()

        canvas.translate(mRectF2.left, mRectF2.top)
        // The title is laid out in full-width coordinates (mWidth × title height) and the canvas
        // scale shrinks it. For example, a card at 90% width draws every title element at 90%.
        val sx = mRectF2.width() / mRectF.width()
        val sy = mRectF2.height() / mRectF.height()
        canvas.scale(sx, sy)
        //set bounds  value is int
        mRect.left = Math.round(mRectF.left)
        mRect.top = Math.round(mRectF.top)
        mRect.right = Math.round(mRectF.right)
        mRect.bottom = Math.round(mRectF.bottom)
        mTabTitleBgDrawable!!.bounds = mRect
        // The background, icon, delete button and text all fade with transAlpha, so in the
        // full-page state (0) no title is drawn.
        mTabTitleBgDrawable!!.alpha = Math.round(255 * item.transAlpha)
        mTabTitleBgDrawable!!.draw(canvas)
        //set draw webIcon
        var webIconBitmap = (mTabWebIconDrawable as BitmapDrawable).bitmap
        val webBitmap = item.webBitmap
        if (webBitmap != null && !webBitmap.isRecycled) {
            webIconBitmap = webBitmap
        }

        // Places a 17 dp icon 13 dp from the left edge, centred vertically in the bar.
        val webIconBaseSize = DensityUtil.dip2px(context, 17f)
        mRect.left = Math.round(mRectF.left + DensityUtil.dip2px(context, 13f))
        mRect.top = Math.round(mRectF.top + (mRectF.height() - webIconBaseSize) / 2)
        mRect.right = mRect.left + webIconBaseSize
        mRect.bottom = mRect.top + webIconBaseSize

        val paint = Paint()
        paint.alpha = Math.round(255 * item.transAlpha)
        canvas.drawBitmap(webIconBitmap!!, null, mRect, paint)

        //draw title delete
        val deleteMargin = 8
        val deleteWidth = DensityUtil.dip2px(context, 26f)

        // A 26 dp square, 8 dp in from the right edge and centred vertically.
        mRect.top = (mRectF.top + (mRectF.height() - deleteWidth) / 2).roundToInt()
        mRect.right = (mRectF.right - DensityUtil.dip2px(context, deleteMargin.toFloat())).roundToInt()
        mRect.left = mRect.right - deleteWidth
        mRect.bottom = mRect.top + deleteWidth

        mTabDeleteDrawable!!.bounds = mRect
        mTabDeleteDrawable!!.alpha = (255 * item.transAlpha).roundToInt()
        mTabDeleteDrawable!!.draw(canvas)
        // The alpha stays set on the drawable object, so it is put back to fully opaque after
        // drawing.
        mTabDeleteDrawable!!.alpha = 255

        //draw title text
        mTabTitleTextPaint.color = getTabIconColor(item.selectTab)
        mTabTitleTextPaint.alpha = Math.round(255f * item.transAlpha)
        mTabTitleTextPaint.style = Paint.Style.FILL
        var tabTitle = item.tabTitle
        val length = mTabTitleTextPaint.measureText(item.tabTitle)
        val maxTextWidth = mRectF.width() - mTabTitleTextMarginLeft - mTabTitleTextMarginRight
        if (length > maxTextWidth) {
            // breakText returns how many characters fit in the text area between the left and
            // right margins.
            val breakLength = mTabTitleTextPaint.breakText(
                item.tabTitle,
                0,
                item.tabTitle.length,
                true,
                maxTextWidth,
                null
            )
            //截取并加上省略号
            if (breakLength > 3) {
                // Three characters are dropped to make room for the ellipsis. If three or fewer
                // characters fit, the full title is drawn unclipped.
                tabTitle = item.tabTitle.substring(0, breakLength - 3) + "..."
            }
        }
        val ys = mTabTitleTextPaint.fontMetrics
        // Moving the baseline by minus half of (top + bottom) centres the font's full height on
        // the bar's centre line.
        val dy = -(ys.top + ys.bottom) / 2f
        canvas.drawText(
            tabTitle, mTabTitleTextMarginLeft + mRectF.left,
            mRectF.centerY() + dy, mTabTitleTextPaint
        )
        canvas.restore()
    }

    /**
     * Returns super.onTouchEvent after handling, so the click and long-click state of the View
     * still runs.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (animRunning) {
            return false
        }
        if (mTabItems.size == 0) {
            return false
        }

        // Every event is added to the tracker, including ACTION_DOWN, which is added again after
        // the reset below.
        initVelocityTrackerIfNotExists()
        mVelocityTracker!!.addMovement(event)

        val action = event.actionMasked

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture starts a fresh velocity sample, and any running fling is stopped
                // so the cards stay under the finger.
                initOrResetVelocityTracker()
                mActivePointerId = event.getPointerId(event.actionIndex)
                mLastMotionY = event.getY(event.actionIndex)
                mLastMotionX = event.getX(event.actionIndex)
                mDownMotionX = mLastMotionX
                mDownMotionY = mLastMotionY

                stopScroller()

            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // The newest pointer becomes the active one, and its position becomes the new
                // reference for the drag.
                mActivePointerId = event.getPointerId(event.actionIndex)
                mLastMotionY = event.getY(event.actionIndex)
                mLastMotionX = event.getX(event.actionIndex)
                mDownMotionX = mLastMotionX
                mDownMotionY = mLastMotionY

            }

            MotionEvent.ACTION_MOVE -> {
                val y: Float
                val x: Float
                // If the active pointer is missing from this event, the primary pointer's
                // coordinates are used.
                if (event.findPointerIndex(mActivePointerId) < 0) {
                    y = event.y
                    x = event.x
                } else {
                    y = event.getY(event.findPointerIndex(mActivePointerId))
                    x = event.getX(event.findPointerIndex(mActivePointerId))
                }

                // Vertical movement is checked first, so a diagonal move that exceeds the slop on
                // both axes becomes a vertical scroll.
                if (mDragOrientation == null) {
                    val ydiff = (mDownMotionY - y).toInt()
                    val xdiff = (mDownMotionX - x).toInt()
                    if (Math.abs(ydiff) > mTouchSlop) {
                        mDragOrientation = DragOrientation.vertical
                    }else if(Math.abs(xdiff) > mTouchSlop && checkCurveYAstrict()==0){
                        // A horizontal swipe starts only when the stack is within its bounds and
                        // the finger is on a card; otherwise the gesture stays undecided.
                        deleteIndex = getTouchItemIndex(x,y)
                        if(deleteIndex>=0) {
                            mDragOrientation = DragOrientation.horizontal
                            val tabItem = mTabItems[deleteIndex]
                            if(tabItem!=null){
                                // The swiped card and the one above it get full viewports, so
                                // their whole page shows while the card moves aside.
                                setFullViewPort(tabItem)
                                tabItem.offsetX = 0f
                            }

                            if(deleteIndex>0) {
                                val tabItem2 = mTabItems[deleteIndex-1]
                                if (tabItem2 != null) {
                                    setFullViewPort(tabItem2)
                                }
                            }
                        }
                    }
                }

                // Positive values mean the finger moved up or left since the last event; the
                // values are truncated to whole pixels.
                var vertical = (mLastMotionY - y).toInt()
                var horizontal = (mLastMotionX-x).toInt()

                if(mDragOrientation==DragOrientation.vertical){
                    if (mReferTabItem != null) {
                        if (mTabItems.indexOf(mReferTabItem!!) == 0){
                            // Rubber band at the top: when the first card is pulled below
                            // mEdgeDown, the downward movement is reduced. For example, half of
                            // mOverMarginTopDown past the edge halves it, and the full margin
                            // stops it.
                            if (mReferTabItem!!.viewport.top > mEdgeDown && vertical < 0){
                                vertical = (vertical * (1 - astrictValue((mReferTabItem!!.viewport.top - mEdgeDown) / mOverMarginTopDown))).toInt()
                            }
                        }
                        val indexOf = mTabItems.indexOf(mReferTabItem!!)
                        if (indexOf == mTabItems.size - 1){
                            // The same resistance applies at the bottom, when the last card is
                            // pushed above mEdgeUp.
                            if(mReferTabItem!!.viewport.top < mEdgeUp && vertical > 0){
                                vertical = (vertical * (1 - astrictValue((mEdgeUp - mReferTabItem!!.viewport.top) / mOverMarginTopUp))).toInt()
                            }

                        }
                        // The movement is scaled by the curve at twice the anchor's curveY. At
                        // curveY 0.25 the factor is about 0.109, and from curveY 0.5 upward it is
                        // 1.
                        val referTopY = mReferTabItem!!.viewport.top - vertical * getCurveInterpolatorY(2 * mReferTabItem!!.curveY) //all tab offset
                        // The new top pixel is converted back to curveY with the inverse curve,
                        // and the whole stack is then re-laid out around the anchor.
                        val referInX = mReverseViewportInterpolator.getInterpolation(astrictValue((referTopY - mMarginTop) / mContentHeight))
                        setTabCurveY(mTabItems.indexOf(mReferTabItem!!), referInX)
                        invalidate()
                    }

                }else if(mDragOrientation==DragOrientation.horizontal){
                    // The card follows the finger horizontally; horizontal is last X minus current
                    // X, so subtracting it adds the finger's movement.
                    val tabItem = mTabItems[deleteIndex]
                    if(tabItem!=null){
                        tabItem.offsetX -= horizontal
                        invalidate()
                    }
                }


                mLastMotionY = y
                mLastMotionX = x

            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {

                // Velocity is measured in pixels per second and capped at the system maximum.
                mVelocityTracker!!.computeCurrentVelocity(1000, mMaxVelocity.toFloat())

                if(mDragOrientation==DragOrientation.vertical) {
                    // A positive velocity (finger moving down) uses the larger downward overshoot
                    // in the multi-tab case.
                    val vertical = mVelocityTracker!!.yVelocity.toInt()
                    fling(vertical, (if (vertical > 0) overCurveDown else overCurveUp))
                }else if(mDragOrientation==DragOrientation.horizontal){
                    val horizontal = mVelocityTracker!!.xVelocity.toInt()
                    val tabItem = mTabItems[deleteIndex]
                    // A swipe is completed only when it is faster than three times the minimum
                    // fling velocity and has moved the card; otherwise the card snaps back.
                    if(tabItem!=null &&  Math.abs(horizontal)>(mMinVelocity*3)&&tabItem.offsetX!=0f){
                        deleteFinishAnim(true)
                    }else{
                        deleteFinishAnim(false)
                    }
                }else if (action == MotionEvent.ACTION_UP) {
                    val x = event.x
                    val y = event.y

                    // Handles a tap, because no drag direction was ever chosen: the delete square
                    // removes the card, and any other part of a card opens it.
                    val selectIndex = getTouchItemIndex(x,y)
                    if(selectIndex>=0) {
                        // Both neighbours are switched to full viewports before the delete
                        // animation, the same as when a swipe starts.
                        if(isTouchDelete(selectIndex,x,y)) {
                            deleteIndex = selectIndex
                            val tabItem = mTabItems[deleteIndex]
                            if (tabItem != null) {
                                setFullViewPort(tabItem)
                                if(deleteIndex>0) {
                                    val tabItem2 = mTabItems[deleteIndex-1]
                                    if (tabItem2 != null) {
                                        setFullViewPort(tabItem2)
                                    }
                                }
                                deleteFinishAnim(true)
                            }
                        }else{
                            // The click callback is posted, so it runs after this event has been
                            // fully handled.
                            post {
                                mITabAction?.onTabClick(selectIndex)
                            }
                        }
                    }
                }

                // Clears the per-gesture state. The delete animation already captured its card, so
                // resetting deleteIndex here does not affect it.
                recycleVelocityTracker()
                mDragOrientation = null
                deleteIndex = -1
            }

            MotionEvent.ACTION_POINTER_UP -> {

                if (event.getPointerId(event.actionIndex) == mActivePointerId) {

                    // When the active pointer lifts, the other one of the first two pointers takes
                    // over, and the drag continues from its position.
                    val newIndex = if (event.actionIndex == 0) 1 else 0
                    mLastMotionY = event.getY(newIndex)
                    mLastMotionX = event.getX(newIndex)
                    mActivePointerId = event.getPointerId(newIndex)
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun stopScroller() {
        if (mScroller != null && !mScroller!!.isFinished) {
            mScroller!!.abortAnimation()
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    /**
     * Sets up a velocity tracker object if necessary.
     */
    private fun initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
    }

    private fun initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        } else {
            mVelocityTracker!!.clear()
        }
    }

    private fun recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker!!.recycle()
            mVelocityTracker = null
        }
    }

    /**
     * Works in scroller units (curveY × mScaleCurve) for the first card, because onDraw feeds the
     * scroller's Y back into setTabCurveY(0, …).
     */
    private fun fling(velocityY: Int, overCurve: Float) {
        val tmpCurveY = Math.round(mTabItems[0].curveY * mScaleCurve)
        val minCurveFY = Math.round(minCurveY * mScaleCurve)
        val maxCurveFY = Math.round(maxCurveY * mScaleCurve)
        // The overshoot grows with speed through a decelerating curve. For example, half the
        // maximum velocity gives 0.75 of overCurve.
        val value = Math.abs(velocityY.toFloat() / mMaxVelocity)
        val interpolation = mDecelerateInterpolator!!.getInterpolation(value)
        val overFY = Math.round(overCurve * interpolation * mScaleCurve)
        mScroller!!.fling(0, tmpCurveY, 0, velocityY, 0, 0, minCurveFY, maxCurveFY, 0, overFY)

        val distance: Int
        // When the first card is already past a bound and the fling would also end beyond it, the
        // fling is replaced with a fixed-time scroll back to that bound: 350 ms at the top and 300
        // ms at the bottom.
        if (mScroller!!.finalY >= Math.round(maxCurveY * mScaleCurve) && checkCurveYAstrict() == 1) {
            distance = Math.round(maxCurveY * mScaleCurve) - Math.round(mTabItems[0].curveY * mScaleCurve)
            mScroller!!.startScroll(
                0,
                Math.round(mTabItems[0].curveY * mScaleCurve),
                0,
                distance,
                350
            )
        } else if (mScroller!!.finalY <= Math.round(minCurveY * mScaleCurve) && checkCurveYAstrict() == -1) {
            distance = Math.round(minCurveY * mScaleCurve) - Math.round(mTabItems[0].curveY * mScaleCurve)
            mScroller!!.startScroll(
                0,
                Math.round(mTabItems[0].curveY * mScaleCurve),
                0,
                distance,
                300
            )
        }

        postInvalidate()
    }

    //检测界限
    internal fun checkCurveYAstrict(): Int {
        // Returns 1 when the first card's curveY is above maxCurveY, −1 when it is below
        // minCurveY, and 0 otherwise. Comparing in rounded scroller units matches the values fling
        // works with.
        var over = 0
        if (Math.round(mTabItems[0].curveY * mScaleCurve) > Math.round(maxCurveY * mScaleCurve)) {
            over = 1
        } else if (Math.round(mTabItems[0].curveY * mScaleCurve) < Math.round(minCurveY * mScaleCurve)) {
            over = -1
        }
        return over
    }

    /**
     * Starts the swipe-delete animation of the card at deleteIndex when the argument is true, or a
     * snap back to offset 0 when it is false. It returns early while another animation runs.
     */
    private fun deleteFinishAnim(deleteAll: Boolean){

        if(deleteIndex<0){
            return
        }
        if(deleteIndex >= mTabItems.size) {
            return
        }

        if(animRunning){
            return
        }

        stopScroller()

        val tabItem = mTabItems[deleteIndex]
        if(tabItem==null){
            return
        }
        if(deleteAll){
            // The card slides the rest of the way to one full width in the direction it was
            // already moving; an offset of 0 slides it right.
            val currentOffsetX = Math.abs(tabItem.offsetX)
            val distance = Math.max(0f,mWidth-currentOffsetX)
            val offset = tabItem.offsetX
            // The duration is proportional to the remaining distance. For example, with width 1000
            // and offset −400 the card travels 600 px in 150 ms.
            val duration = Math.round(250 * distance / mWidth).toLong()
            val animator = ObjectAnimator.ofFloat(0f,1f)
            animator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Float
                    if(offset<0) {
                        tabItem.offsetX = offset - distance * value
                    }else{
                        tabItem.offsetX = offset + distance * value
                    }
                    invalidate()
                }
            })
            // DeleteFinishAnimListener receives both the view and the card captured here.
            animator.addListener(DeleteFinishAnimListener(this, tabItem))
            animator.duration = duration

            animator.start()
        }else {
            // The animated value runs from 1 to 0 through the decelerate curve, so the offset
            // shrinks towards 0 over 300 ms.
            val offset = tabItem.offsetX
            val animator = ObjectAnimator.ofFloat(1f,0f)
            animator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = mDecelerateInterpolator!!.getInterpolation(animation.animatedValue as Float)
                    tabItem.offsetX = offset*value

                    invalidate()
                }
            })
            animator.addListener(object: AnimatorListenerAdapter(){
                override fun onAnimationStart(animation: Animator) {
                    animRunning = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    // Re-lays out the stack from the first card, which returns the neighbours that
                    // were widened for the swipe to their normal viewports.
                    setTabCurveY(0, mTabItems[0].curveY)
                    invalidate()
                    animRunning = false
                }
            })

            animator.duration = 300
            animator.start()
        }

    }

    /**
     * Moves each card with a non-zero curveYOffset from its current curveY to curveY +
     * curveYOffset over 300 ms, and then lays out the stack again.
     */
    internal fun startAdjustTabAnim(){

        if(animRunning){
            return
        }

        // The start positions are saved first, so each frame computes an absolute position instead
        // of adding up changes.
        for(item in mTabItems){
            item.originalCurveY = item.curveY
        }

        val animator = ObjectAnimator.ofFloat(0f,1f)
        animator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = mDecelerateInterpolator!!.getInterpolation(animation.animatedValue as Float)
                val n = mTabItems.size
                for (i in 0..n-1) {
                    val item = mTabItems[i]
                    if(item.curveYOffset==0f){
                        continue
                    }
                    item.curveY = item.originalCurveY + value*item.curveYOffset
                    // A card gets a full viewport when it is last, or when the next card's current
                    // curveY is more than mInterval below it, meaning a gap has opened.
                    if(i==(mTabItems.size-1) || (mTabItems[i+1].curveY > (item.curveY + mInterval))) {
                        setFullViewPort(item)
                    }else{
                        setHalfViewPort(item)
                    }
                }
                invalidate()
            }
        })
        animator.addListener(object: AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                animRunning = true
            }
            override fun onAnimationEnd(animation: Animator) {
                if(mTabItems.size>0) {
                    // After the animation, the stack is laid out again from the first card using
                    // the stored intervals.
                    setTabCurveY(0, mTabItems[0].curveY)
                    invalidate()
                }
                animRunning = false
            }
        })

        animator.duration = 300
        animator.start()


    }

    /**
     * Reports the transition start and end to the listener. After entering the stack, it
     * recomputes every card's viewport so each card returns to the normal full/half layout.
     */
    private inner class EnterOrOpenTabAnimListener(enter: Boolean) :
        AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) {
            if(mITabAction!=null){
                mITabAction!!.transAnimStart(enter = m)
            }
            animRunning = true
        }

        override fun onAnimationEnd(animation: Animator) {
            animRunning = false
            if(m) {
                val n = mTabItems.size
                for (i in 0..n-1) {
                    updateTabViewPort(mTabItems[i])
                }
            }
            if(mITabAction!=null){
                mITabAction!!.transAnimEnd(enter = m)
            }
        }

        /**
         * Declared after the methods but set in the constructor, so it is ready before the
         * animator calls the overrides.
         */
        val m: Boolean = enter
    }

    /**
     * Animates one card between its place in the stack and the full view: enter goes from full
     * screen to the stack and leaves the manager view, and open goes the other way and leaves the
     * page view.
     */
    private fun enterOrOpenTabAnim(selectIndex: Int, enter: Boolean) {

        if ((animRunning || selectIndex < 0) || selectIndex>=mTabItems.size) {
            return
        }

        stopScroller()

        lateinit var animator: ValueAnimator
        /**
         * 进入 ,动画结束后处于管理状态
         * 打开 ,动画结束后处于浏览状态
         * */


        if (enter) {

            // Before entering, the stack is placed so that the selected card lands at curveY 0.32
            // when it is the first of more than two tabs. Otherwise it lands at 0.63 clamped to
            // the bounds, which is about 0.487 in the 1600-height example.
            if(mTabItems.size>2){
                if(selectIndex==0) {
                    setTabCurveY(selectIndex, 0.320000f)
                }else {
                    setTabCurveY(selectIndex, Math.min(maxCurveY, Math.max(minCurveY, 0.63f)))
                }
            }else {
                setTabCurveY(selectIndex, Math.min(maxCurveY, Math.max(minCurveY, 0.63f)))
            }
            animator= ObjectAnimator.ofFloat(0f,1f)
        }else{
            animator= ObjectAnimator.ofFloat(1f,0f)
        }

        // The target rectangle is copied here because the animation overwrites the card's viewport
        // on every frame.
        val tabItem = mTabItems[selectIndex]
        val originalViewport = RectF(tabItem.viewport)
        animator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // An eased value of 1 is the card's stack position and 0 is full screen; enter
                // runs 0→1 and open runs 1→0.
                val value = mDecelerateInterpolator!!.getInterpolation(animation.animatedValue as Float)

                val items: List<TabItem> = mTabItems
                val item = items[selectIndex]
                item.transAlpha = value
                item.viewport.left = originalViewport.left*value
                item.viewport.top = originalViewport.top*value
                item.viewport.right = mWidth - item.viewport.left
                // At 0 the card fills the whole view, left to right and top to bottom; at 1 it is
                // back at its stack rectangle.
                item.viewport.bottom = (mHeight - originalViewport.bottom)*(1f-value) + originalViewport.bottom
                // The bitmap slice keeps the viewport's aspect ratio. When the bitmap range runs
                // out, the viewport is shortened to match instead.
                item.bitmapPort.bottom = Math.round(item.bitmapPort.right * item.viewport.height() / item.viewport.width()) + item.bitmapPort.top
                if(item.bitmapPort.bottom>item.bitmapRange.bottom){
                    item.bitmapPort.bottom= item.bitmapRange.bottom
                    item.viewport.bottom = (item.bitmapPort.height()/item.bitmapPort.width().toFloat())*item.viewport.width() + item.viewport.top
                }

                // The card's own curveY and interval are taken from its current top and bottom, so
                // the neighbour passes below follow it as it grows or shrinks.
                val curveY = mReverseViewportInterpolator.getInterpolation(astrictValue((item.viewport.top - mMarginTop) / mContentHeight))
                val curveY2 = mReverseViewportInterpolator.getInterpolation(astrictValue((item.viewport.bottom - mMarginTop) / mContentHeight))
                item.curveY = curveY
                item.interval = curveY2-curveY
                // While opening, on the frame where the eased value is exactly 1, the card above
                // gets its current gap as its interval, so the backward pass keeps that card at
                // its present position and then carries it along at that gap.
                if(value==1f&&selectIndex-1>=0) {
                    if(!enter) {
                        items[selectIndex - 1].interval = item.curveY - items[selectIndex - 1].curveY
                    }
                }

                for(i in selectIndex+1..items.size-1){
                    val item2 = items[i]
                    item2.curveY = items[i-1].curveY + items[i-1].interval
                    updateTabViewPort(items[i])
                }

                for (i in selectIndex - 1 downTo 0 step 1) {
                    val item2 = items[i]
                    item2.curveY = items[i+1].curveY - items[i].interval
                    updateTabViewPort(items[i])
                }

                invalidate()

                if(mITabAction!=null){
                    mITabAction!!.transUpdate(alpha = value)
                }
            }
        })
        // The listener is given the same direction flag, so it knows whether to re-lay out the
        // cards at the end.
        animator.addListener(EnterOrOpenTabAnimListener(enter = enter))

        animator.duration = 350
        animator.start()
    }

    /**
     * Copies the bitmap range of the first tab whose key matches into the caller's rect and
     * returns that tab's bitmap. It returns null when the rect is null, the key is empty, or no
     * tab matches.
     */
    fun getItemBitmap(tabKey: String,rect: Rect?): Bitmap? {
        if(rect==null ||TextUtils.isEmpty(tabKey)){
            return null
        }
        val n = mTabItems.size
        for (i in 0..n-1) {
            val tabItem = mTabItems[i]
            if (tabKey == tabItem.tabKey) {
                rect.set(tabItem.bitmapRange)
                return tabItem.bitmap
            }
        }

        return null
    }

    /**
     * Appends a card below the stack and animates it open to full screen; it does nothing while an
     * animation runs.
     */
    private fun addNewTab(tabItem: TabItem){

        if(animRunning){
            return
        }

        tabItem.interval = mInterval
        tabItem.transAlpha = 1f
        // curveY 1 puts the card's top at the view's bottom edge, so opening slides it up from
        // below.
        tabItem.curveY = 1f

        var rear: TabItem?=null
        val i = mTabItems.size
        if(i>0){
            rear = mTabItems[i-1]
        }

        mTabItems.add(tabItem)
        // The previous last card's interval is set to the new gap, so setTabCurveY below keeps it
        // in place.
        if(rear!=null){
            rear.interval = tabItem.curveY - rear.curveY
        }



        updateOverY()
        setTabCurveY(mTabItems.indexOf(tabItem),tabItem.curveY)

        // Opening starts from the new card's off-screen position and ends in the full-page state.
        enterOrOpenTabAnim(mTabItems.indexOf(tabItem),false)
    }

    /**
     * Derives every size-dependent value. Example: 1080×1600 gives a top margin of 100, a content
     * height of 1500 and a side margin of 45.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        mHeight = h
        mMarginTop = Math.round(h / 16f)
        mContentHeight = h - mMarginTop

        hMarginMin = Math.round(w / 24f)
        hMarginIncrease = Math.round(w / 7.5f) - hMarginMin
        // Divides the view width by the height above the bottom menu bar, to match the page area
        // captured in the bitmaps.
        mBitmapWHScale = mWidth.toFloat() / (mHeight - mBottomHeight)
        updateOverY()
        // Re-lays out the existing cards for the new size, unless an animation is currently
        // controlling their positions.
        if(mTabItems.size>0 && !animRunning) {
            setTabCurveY(0, mTabItems[0].curveY)
        }

    }

    /**
     * Puts the card at index at curveY and moves every other card so that each keeps its stored
     * interval to its neighbours. Indexes out of range are ignored.
     */
    private fun setTabCurveY(index: Int, curveFY0: Float) {
        if (index >= mTabItems.size || index < 0) {
            return
        }
        var curveFY = curveFY0
        val tabItem = mTabItems[index]
        tabItem.curveY = curveFY

        updateTabViewPort(tabItem)

        val n = mTabItems.size // newSize never change
        // The forward pass places each following card one interval below the one before it.
        for (i in index + 1..n-1) {
            val item = mTabItems[i]
            item.curveY = mTabItems[i-1].curveY + mTabItems[i-1].interval
            updateTabViewPort(mTabItems[i])
        }

        // The backward pass uses each earlier card's own interval, counted back from the card
        // after it.
        for (i in index - 1 downTo 0 step 1) {
            val item = mTabItems[i]
            item.curveY = mTabItems[i+1].curveY - mTabItems[i].interval
            updateTabViewPort(mTabItems[i])
        }

    }

    /**
     * The last card shows its whole page, and every other card is cut off where the next card
     * begins.
     */
    private fun updateTabViewPort(tabItem: TabItem) {
        if (mTabItems.indexOf(tabItem) == (mTabItems.size - 1)) {
            setFullViewPort(tabItem)
        } else {
            setHalfViewPort(tabItem)
        }
    }

    /**
     * The bitmap slice starts at bitmapRange.top and is at most one page-area height tall. The
     * viewport height follows from the slice's aspect ratio at the card's width.
     */
    private fun setFullViewPort(tabItem: TabItem) {

        //计算位图显示范围
        val topS = tabItem.bitmapRange.top
        // Example: a 1080-wide bitmap with a page ratio of about 0.745 gives a slice about 1450
        // tall, unless the bitmap bound is smaller.
        val w = tabItem.bitmap!!.width
        val h0 = topS + Math.round(tabItem.bitmap!!.width / mBitmapWHScale)
        val h = Math.min(tabItem.bitmap!!.height - topS, h0)
        tabItem.bitmapPort.set(0, topS, w, h)

        val left = hMarginMin.toFloat()
        //计算实际可显示范围
        val top = mMarginTop + mContentHeight * getCurveInterpolatorY(tabItem.curveY)
        // The card is centred horizontally with hMarginMin on each side.
        val right = mWidth - left
        val down = tabItem.bitmapPort.height() / tabItem.bitmapPort.width().toFloat() * (right - left) + top
        tabItem.viewport.set(left, top, right, down)
    }

    private fun setHalfViewPort(tabItem: TabItem) {
        val left0 = hMarginMin.toFloat()
        val top0 = mMarginTop + mContentHeight * getCurveInterpolatorY(tabItem.curveY)
        val right0 = mWidth - left0
        // The bottom lies where the next card's top would be (curveY + interval), but never above
        // this card's own top.
        val down0 = mMarginTop + Math.round(mContentHeight * getCurveInterpolatorY(tabItem.curveY + tabItem.interval))
        val down1 = Math.max(down0.toFloat(), top0)
        tabItem.viewport.set(left0, top0, right0, down1)

        //计算位图显示范围
        val topS = tabItem.bitmapRange.top
        val w0 = tabItem.bitmap!!.width
        val w = w0 + 0
        // The slice height is chosen so that the drawn bitmap is not stretched in the half-height
        // viewport.
        val h = Math.round(w * tabItem.viewport.height() / tabItem.viewport.width()) + topS
        tabItem.bitmapPort.set(0, topS, w0, h)

        // The same page-height limit as setFullViewPort. If the gap is taller than the page, the
        // card ends early instead of stretching.
        val range0 = tabItem.bitmap!!.height - topS
        val range1 = Math.round(tabItem.bitmap!!.width / mBitmapWHScale + topS)
        val range = Math.min(range0, range1)
        //下半部分根据宽高比显示的高度 超出了显示范围
        if (tabItem.bitmapPort.bottom > range) {
            tabItem.bitmapPort.bottom = range
            tabItem.viewport.bottom = tabItem.bitmapPort.height() / tabItem.bitmapPort.width().toFloat() * tabItem.viewport.width() + tabItem.viewport.top
        }

    }

    /**
     * Clamps to [0,1] before the curve, so curveY values outside that range, as in overscroll or
     * minCurveY below zero, stop at the top margin or the view bottom.
     */
    private fun getCurveInterpolatorY(y: Float): Float {
        return mViewportInterpolator.getInterpolation(astrictValue(y))
    }

    private fun astrictValue(value: Float): Float {
        return Math.min(1f, Math.max(0f, value))
    }

    /**
     * Returns the first card in list order whose unshifted viewport contains the point, or −1 when
     * no card does.
     */
    private fun getTouchItemIndex(x:Float,y:Float): Int{

        val n = mTabItems.size
        for(i in 0 until n){
            val tabItem: TabItem = mTabItems[i]
            if(tabItem.viewport.contains(x,y)){
                return i
            }
        }
        return -1
    }

    /**
     * The delete area is a square in the card's top-right corner with the scaled title-bar height
     * as its side, cut off at the card's bottom.
     */
    private fun isTouchDelete(index:Int,x:Float,y:Float):Boolean{
        if(index<0||index>=mTabItems.size){
            return false
        }
        // Example: a card at 90% of the view width with a 48 px title bar gives a 43.2 px square.
        val wh = mTabItems[index].viewport.width() / mWidth * mTabTitleBgHeight
        mRectF.set(mTabItems[index].viewport)
        mRectF.left = mRectF.right - wh
        mRectF.bottom = mRectF.top + wh
        mRectF.bottom = Math.min(mRectF.bottom,mTabItems[index].viewport.bottom)
        return mRectF.contains(x,y)
    }

    /**
     * Empties the card list, unless an animation is running.
     */
    fun cleanCache(){
        if(animRunning){
            return
        }
        mTabItems.clear()
    }

    /**
     * Replaces the cards and resets their intervals and stack alpha, but does not lay them out;
     * enterTabManagerView or a size change does that. An empty input leaves the current list as it
     * is.
     */
    fun addAllTabItem(tabItems: List<TabItem>){
        if(tabItems.size==0){
            return
        }
        mTabItems.clear()
        mTabItems.addAll(tabItems)
        val n = mTabItems.size
        for (i in 0..n-1) {
            val item = mTabItems[i]
            item.interval = mInterval
            item.transAlpha = 1f
        }
        updateOverY()
    }

    /**
     * Animates the card at selectIndex from full screen into the stack.
     */
    fun enterTabManagerView(selectIndex: Int){

        enterOrOpenTabAnim(selectIndex,true)
    }

    fun addNewTabItem(tabItem:TabItem){
        tabItem.interval = mInterval
        addNewTab(tabItem)
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    fun getTabItem(index:Int): TabItem?{
        if(index<0||index>=mTabItems.size){
            return null
        }
        return mTabItems[index]
    }

    /**
     * Re-lays out only this card. It does nothing for a card that is not in the list.
     */
    fun updateTabItem(tabItem:TabItem){
        if(!mTabItems.contains(tabItem)){
            return
        }
        updateTabViewPort(tabItem)
    }

    /**
     * Gives every home card the same new bitmap and range and re-lays it out; null, recycled or
     * range-less input is ignored.
     */
    fun updateHomeBitmap(bitmap: Bitmap?, bitmapRange: Rect?){

        if(bitmap==null || bitmap.isRecycled || bitmapRange == null){
            return
        }
        val n = mTabItems.size
        for (i in 0..n-1) {
            var item = mTabItems[i]
            if(item.isHome){
                // The previous bitmap is recycled unless it is a default bitmap or already the new
                // one.
                if(!item.isDefBitmap && item.bitmap != bitmap) {
                    item.bitmap!!.recycle()
                }
                item.bitmap = bitmap
                item.setBitmapRange(bitmapRange)
                updateTabViewPort(item)
            }
        }
        postInvalidate()
    }

    /**
     * Updates only the first tab whose key matches, and returns true when such a tab was found.
     */
    fun updateItemBitmap(tabKey:String,bitmap: Bitmap?,webBitmap: Bitmap?, bitmapRange: Rect?):Boolean{

        if(bitmap==null || bitmap.isRecycled || bitmapRange == null || TextUtils.isEmpty(tabKey)){
            return false
        }
        val n = mTabItems.size
        for (i in 0..n-1) {
            var item = mTabItems[i]
            if(tabKey == item.tabKey){
                if(!item.isHome && !item.isDefBitmap) {
                    // Home and default bitmaps are never recycled here, and a bitmap that is
                    // already recycled is not recycled again.
                    if (item.bitmap != bitmap && !item.bitmap!!.isRecycled) {
                        item.bitmap!!.recycle()
                    }
                }
                item.bitmap = bitmap
                item.webBitmap = webBitmap
                item.setBitmapRange(bitmapRange)
                updateTabViewPort(item)
                postInvalidate()
                return true
            }
        }
        return false
    }

    /**
     * Animates the card at selectIndex from the stack to full screen.
     */
    fun openOneTab(selectIndex: Int){
        enterOrOpenTabAnim(selectIndex,false)
    }

    /**
     * Empties the list and notifies the listener only when the slide-out animation ends, so the
     * cards can still be drawn while they slide.
     */
    private inner class DeleteAllTabListener :
        AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) {
            animRunning = true
        }

        override fun onAnimationEnd(animation: Animator) {
            mTabItems.clear()
            animRunning = false
            if (mITabAction != null) {
                mITabAction!!.onTabDeleteAll()
            }
        }

    }

    /**
     * Slides every card to the right by the full view width over 250 ms. It does nothing when
     * there are no tabs or an animation is running.
     */
    fun deleteAllTab(){
        if(animRunning){
            return
        }
        if(mTabItems.size==0){
            return
        }
        stopScroller()
        val animator = ObjectAnimator.ofFloat(0f,1f)
        animator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                val n = mTabItems.size
                for (i in 0..n-1) {
                    val item = mTabItems[i]
                    // All cards get the same offset, so the stack moves out together.
                    item.offsetX = mWidth*value
                }
                invalidate()
            }
        })

        animator.addListener(DeleteAllTabListener())
        animator.duration = 250
        animator.start()

    }

    /**
     * Picks the title text colour from the tab's selected flag.
     */
    private fun getTabIconColor(selectTab: Boolean):Int{
        return if(selectTab){
            Color.parseColor("#222222")
        }else{
            Color.parseColor("#222222")
        }
    }
}
