/*
 * Draws a browser-style address bar whose look is driven by one of five modes: margins, colours,
 * background drawables and child visibility all come from the current Type. Setting curShowType
 * calls setType, which applies the mode at once; startAnimFrom and startAnimTo instead tween
 * between this bar's mode and another UrlBarLayout's mode with one ValueAnimator. The rounded URL
 * background and its shadow are drawn by hand in dispatchDraw, with bounds recomputed from margins
 * on every size change and animation frame. While mAnim is non-null, mode changes and new
 * animations are refused, so the end listeners receive and finish the state each animation sets
 * up.
 */
package com.syrenor.spn.locationbar

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.spn.R
import com.syrenor.spn.ui.MultiDrawable

/**
 * A horizontal LinearLayout that inflates its own children and paints the URL background behind
 * them; its Type selects every margin and colour used below.
 */
class UrlBarLayout : LinearLayout {
    /**
     * Closed set of display modes; each when over Type, here and in setType, covers all five, so
     * adding one means extending those branches.
     */
    sealed class Type {
        object Home : Type()
        object AppHome : Type()
        object HomeSub: Type()
        object Search : Type()
        object Web : Type()
    }

    /**
     * Plain method form of the setter, routed through the property so the animation and equality
     * guards still apply.
     */
    fun setCurShowType(value: Type) {
        curShowType = value
    }

    /**
     * Renames the generated JVM setter so it does not clash with the explicit setCurShowType(Type)
     * method above, which has the same JVM signature.
     */
    @set:JvmName("setCurShowTypeValue")
    var curShowType: Type = Type.AppHome
        set(value) {
            // Changes are dropped while an animation runs and when the mode is unchanged, so
            // setType never re-runs its text clearing and focus requests for the same mode.
            if (inAnim || value == field) {
                return
            }
            field = value
            setType(value)
        }

    val inLayout: LinearLayout
    val inLeftIconLayout: RelativeLayout
    val inLeftIconIv: ImageView
    val inUrlEt: EditText
    val inRightIcon: ImageView
    val outRightIconLayout: RelativeLayout
    val outRightIconPb: ProgressBar
    /**
     * Rounded field background painted in dispatchDraw rather than as the view background; during
     * animations it is replaced by a MultiDrawable via setMUrlBgDrawable.
     */
    private var mUrlBgDrawable: Drawable =
        context.resources.getDrawable(R.drawable.url_bar_bg_shape)
    private val mUrlBgShadowDrawable: Drawable
    /**
     * Shared 0–255 alpha for the three shadow pieces; at 0 drawShadowDrawable paints nothing.
     */
    private var mUrlBgShadowDrawableAlpha: Int = 255
    private val mUrlBgShadowDrawableLeft: Drawable
    private val mUrlBgShadowDrawableRight: Drawable
    /**
     * Only top (−3dp) and bottom (+5dp) are read, stretching the shadow above and below the URL
     * background.
     */
    private val mUrlBgShadowEdgeDis: Rect = Rect(
        -DensityUtil.dip2px(context, 4F), -DensityUtil.dip2px(context, 3F),
        DensityUtil.dip2px(context, 4F), DensityUtil.dip2px(context, 5F)
    )
    /**
     * Fixed 40dp height of the URL background; getUrlBgMarginRect centres it vertically, e.g. a
     * 56dp bar leaves 8dp above and below.
     */
    private val mUrlBgHeight: Int = DensityUtil.dip2px(context, 40F)
    /**
     * Any new URL background needs bounds before it can draw, so this recomputes them and requests
     * a redraw.
     */
    private fun setMUrlBgDrawable(drawable: Drawable) {
        mUrlBgDrawable = drawable
        updateUrlBgDrawableBound()
        invalidate()
    }
    /**
     * Duration in milliseconds of both the from and to transitions.
     */
    private val animDuration: Long = 300
    val outLeftLayout: RelativeLayout
    val outLeftMenuIv: ImageView
    /**
     * Mode the URL background tweens from; set only when startAnimFrom begins, and read by the
     * no-argument updateUrlBgDrawableBound so a resize mid-animation keeps the interpolated
     * bounds.
     */
    var mFromType: Type? = null
    /**
     * Mode the URL background tweens to, set by startAnimTo for the same purpose as mFromType.
     */
    var mToType: Type? = null
    /**
     * Latest animated fraction in 0..1, used with mFromType and mToType when bounds are recomputed
     * outside the update listener.
     */
    var mAnimPercent: Float = 0F
    /**
     * True whenever mAnim holds an animator; both startAnim methods and the curShowType setter
     * return early while it is true.
     */
    val inAnim: Boolean
        get() = mAnim != null

    internal var mAnim: ValueAnimator? = null

    constructor(context: Context) : this(context, null)
    /**
     * Kotlin runs the property initializers, including onEtTouchListener, before this body, so
     * setType at the end can use them along with the views looked up here.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        // attachToRoot is true, so the inflated children become direct children of this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.url_bar_layout, this, true)
        // Forces full width and 56dp height, replacing any params from the attributes;
        // getUrlBgMarginRect centres the 40dp background within this height.
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 56F))
        layoutParams = lp
        inLayout = findViewById(R.id.url_bar_inside_layout)
        // defaultFocusHighlightEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            inLayout.defaultFocusHighlightEnabled = false
        }
        inLeftIconLayout = findViewById(R.id.url_bar_left_icon_layout)
        inLeftIconIv = findViewById(R.id.url_bar_left_icon)
        inUrlEt = findViewById(R.id.url_bar_edit_text)
        inRightIcon = findViewById(R.id.url_bar_inside_right_icon)

        outRightIconLayout = findViewById(R.id.url_bar_outside_icon_layout)
        outRightIconPb = findViewById(R.id.url_bar_outside_right_icon_sub)
        outLeftLayout = findViewById(R.id.url_bar_outside_left_icon_layout)
        outLeftMenuIv = findViewById(R.id.iv_menu)

        mUrlBgShadowDrawable = context.resources.getDrawable(R.drawable.searchbar)
        mUrlBgShadowDrawableLeft = context.resources.getDrawable(R.drawable.searchbar_left)
        mUrlBgShadowDrawableRight = context.resources.getDrawable(R.drawable.searchbar_right)

        // Applies the initial mode directly because the property setter would skip a value equal
        // to the current one.
        setType(this.curShowType)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Background bounds depend on width and height, so they must follow every size change.
        updateUrlBgDrawableBound()
    }

    /**
     * Paint order is shadow, then URL background, then children, so the field and icons sit on top
     * of the hand-drawn background.
     */
    override fun dispatchDraw(canvas: Canvas) {
        drawShadowDrawable(canvas)
        mUrlBgDrawable.draw(canvas)
        super.dispatchDraw(canvas)
    }

    /**
     * The shared alpha is applied to all three shadow pieces only for this draw and reset to 255
     * afterwards, so it does not persist on the drawables.
     */
    private fun drawShadowDrawable(canvas: Canvas) {
        if (mUrlBgShadowDrawableAlpha > 0) {
            mUrlBgShadowDrawable.alpha = mUrlBgShadowDrawableAlpha
            mUrlBgShadowDrawableLeft.alpha = mUrlBgShadowDrawableAlpha
            mUrlBgShadowDrawableRight.alpha = mUrlBgShadowDrawableAlpha
            mUrlBgShadowDrawable.draw(canvas)
            mUrlBgShadowDrawableLeft.draw(canvas)
            mUrlBgShadowDrawableRight.draw(canvas)
            mUrlBgShadowDrawable.alpha = 255
            mUrlBgShadowDrawableLeft.alpha = 255
            mUrlBgShadowDrawableRight.alpha = 255
        }
    }

    /**
     * Recomputes bounds for the current state: outside animations both types fall back to
     * curShowType, giving plain bounds for that mode.
     */
    private fun updateUrlBgDrawableBound() {
        updateUrlBgDrawableBound(
            mFromType ?: curShowType,
            mToType ?: curShowType, mAnimPercent
        )
    }

    /**
     * Interpolates each margin linearly by per; e.g. AppHome to Home moves the left margin from
     * 60dp to 16dp, so at per 0.5 it is 38dp. Right and bottom margins are subtracted from width
     * and height to form the rectangle.
     */
    internal fun updateUrlBgDrawableBound(fromType: Type, toType: Type, per: Float) {
        // Before the first layout there is no size to measure margins against, so bounds are left
        // until onSizeChanged.
        if (width == 0) {
            return
        }
        val fromLeftMargin = getUrlBgMarginRect(fromType)
        val toLeftMargin = getUrlBgMarginRect(toType)
        val left = Math.round(
            fromLeftMargin.left +
                    (toLeftMargin.left - fromLeftMargin.left) * per
        )
        val top = Math.round(fromLeftMargin.top + (toLeftMargin.top - fromLeftMargin.top) * per)
        val right = Math.round(fromLeftMargin.right + (toLeftMargin.right - fromLeftMargin.right) * per)
        val bottom = Math.round(fromLeftMargin.bottom + (toLeftMargin.bottom - fromLeftMargin.bottom) * per)
        mUrlBgDrawable.setBounds(left, top, width - right, height - bottom)

        // The middle shadow piece is inset by half the 40dp height (20dp) on each side, leaving
        // room for the end caps, and stretched 3dp up and 5dp down.
        mUrlBgShadowDrawable.setBounds(
            mUrlBgDrawable.bounds.left +
                    Math.round(mUrlBgHeight / 2F), mUrlBgDrawable.bounds.top + mUrlBgShadowEdgeDis.top,
            mUrlBgDrawable.bounds.right - Math.round(mUrlBgHeight / 2F), mUrlBgDrawable.bounds.bottom + mUrlBgShadowEdgeDis.bottom
        )

        // Scales the cap by its height ratio with the deviation from 1 amplified by 1.4; e.g. a
        // 48px shadow over a 40px cap gives ratio 1.2, so scale 1.28 and a 51px cap.
        val leftHScale =
            (mUrlBgShadowDrawable.bounds.height().toFloat() / mUrlBgShadowDrawableLeft.intrinsicHeight - 1) * 1.4F + 1
        val leftHeight = Math.round(mUrlBgShadowDrawableLeft.intrinsicHeight * leftHScale)
        val leftWidth = Math.round(mUrlBgShadowDrawableLeft.intrinsicWidth * leftHScale)
        // Half the extra cap height, so the cap is centred on the middle piece; e.g. (51 − 48) / 2
        // = 1.5, which Math.round makes 2px above and below.
        val leftTopMargin =
            (leftHeight - mUrlBgShadowDrawable.bounds.height()) / 2F
        // The left cap ends exactly at the middle piece's left edge and extends outward by its
        // scaled width.
        mUrlBgShadowDrawableLeft.setBounds(
            mUrlBgShadowDrawable.bounds.left - leftWidth, mUrlBgShadowDrawable.bounds.top - Math.round(
                leftTopMargin
            ),
            mUrlBgShadowDrawable.bounds.left, mUrlBgShadowDrawable.bounds.bottom + Math.round(leftTopMargin)
        )

        // Same scaling as the left cap, measured against the right cap's intrinsic size.
        val rightHScale =
            (mUrlBgShadowDrawable.bounds.height().toFloat() / mUrlBgShadowDrawableRight.intrinsicHeight - 1) * 1.4F + 1
        val rightHeight = Math.round(mUrlBgShadowDrawableRight.intrinsicHeight * rightHScale)
        val rightWidth = Math.round(mUrlBgShadowDrawableRight.intrinsicWidth * rightHScale)
        val rightTopMargin =
            (rightHeight - mUrlBgShadowDrawable.bounds.height()) / 2F
        // The right cap starts at the middle piece's right edge and extends outward.
        mUrlBgShadowDrawableRight.setBounds(
            mUrlBgShadowDrawable.bounds.right, mUrlBgShadowDrawable.bounds.top - Math.round(
                rightTopMargin
            ),
            mUrlBgShadowDrawable.bounds.right + rightWidth, mUrlBgShadowDrawable.bounds.bottom + Math.round(rightTopMargin)
        )
        // Shadow alpha follows the same fraction as the bounds, converted to 0–255 by
        // setUrlBgShadowAlpha.
        setUrlBgShadowAlpha(
            getUrlBgShadowAlpha(fromType) + (getUrlBgShadowAlpha(toType) -
                    getUrlBgShadowAlpha(fromType)) * per
        )
    }

    /**
     * Home gets a transparent view background; every other mode gets the g6_d colour.
     */
    private fun getBg(type: Type): Drawable {
        val id: Int =
            if (type == Type.Home) {
                R.color.transparent
            } else {
                R.color.g6_d
            }
        return context.getDrawable(id)!!
    }
    private fun getUrlBg(type: Type): Drawable {
        val id: Int =
            if (type == Type.Home) {
                R.drawable.url_bar_bg_shape
            } else if (type == Type.HomeSub) {
                R.drawable.url_bar_bg_shape
            } else {
                R.drawable.url_bar_bg_shape
            }
        return context.getDrawable(id)!!
    }

    /**
     * Returns margins, not coordinates: left and right are insets from the view edges, top and
     * bottom the equal gaps that centre the 40dp background; it reads the current height, so it is
     * meaningful only after layout.
     */
    private fun getUrlBgMarginRect(type: Type): Rect {
        val topMargin = Math.round((height - mUrlBgHeight) / 2F)
        return when (type) {
            // AppHome leaves 60dp on the left and 16dp on the right.
            Type.AppHome -> Rect(
                DensityUtil.dip2px(context, 72F - 12F), topMargin,
                DensityUtil.dip2px(context, 16F), topMargin
            )
            Type.Home -> Rect(
                DensityUtil.dip2px(context, 16F), topMargin,
                DensityUtil.dip2px(context, 16F), topMargin
            )
            Type.HomeSub-> Rect(
                DensityUtil.dip2px(context, 8F), topMargin,
                DensityUtil.dip2px(context, 8F), topMargin
            )
            Type.Search -> Rect(
                DensityUtil.dip2px(context, 8F), topMargin,
                DensityUtil.dip2px(context, 8F), topMargin
            )
            Type.Web -> Rect(
                DensityUtil.dip2px(context, 8F), topMargin,
                DensityUtil.dip2px(context, 8F), topMargin
            )
        }
    }
    /**
     * Shift that lines the content row up with the background's left margin; e.g. with a 16dp
     * marginStart, Search's 8dp margin gives −8dp. The cast assumes the inflated row carries
     * margin layout params.
     */
    private fun getContentLayoutTransX(type: Type): Float {
        val layoutMarginStart =
            (inLayout.layoutParams as MarginLayoutParams).marginStart
        return (getUrlBgMarginRect(type).left - layoutMarginStart).toFloat()
    }
    private fun getUrlBgShadowAlpha(type: Type): Float {
        return if (type == Type.Home) {
            0F
        } else {
            0F
        }
    }
    /**
     * Maps a 0..1 fraction to 0..255 by truncation; e.g. 0.5 becomes 127.
     */
    private fun setUrlBgShadowAlpha(alpha: Float) {
        mUrlBgShadowDrawableAlpha = (255 * alpha).toInt()
    }

    /**
     * The hex literals exceed Int range and so are Longs; toInt() keeps their low 32 bits, which
     * is the ARGB colour. Home-like modes give grey text, Search and Web black.
     */
    internal fun getUrlEtColor(type: Type): Int {
        return (if (type == Type.AppHome || type == Type.Home || type == Type.HomeSub) {
            0xFF999999
        } else if (type == Type.Search || type == Type.Web) {
            0xFF000000
        } else {
            throw NoWhenBranchMatchedException()
        }).toInt()
    }

    /**
     * Hint colours: grey for Home-like modes, darker grey for Search, black for Web.
     */
    internal fun getUrlEtHintColor(type: Type): Int {
        return (if (type == Type.AppHome || type == Type.Home || type == Type.HomeSub) {
            0xFF999999
        } else if (type == Type.Search) {
            0xFF666666
        } else if (type == Type.Web) {
            0xFF000000
        } else {
            throw NoWhenBranchMatchedException()
        }).toInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun setType(type: Type) {
        background = getBg((type))
        setMUrlBgDrawable(getUrlBg(type))
        inUrlEt.setHintTextColor(getUrlEtHintColor(type))
        inUrlEt.setTextColor(getUrlEtColor(type))
        // AppHome uses a fixed −12dp shift instead of the margin-derived one used by the other
        // modes.
        if (type is Type.AppHome) {
            inLayout.translationX = DensityUtil.dip2px(context, -12F) * 1F
        } else{
            inLayout.translationX = getContentLayoutTransX(type)
        }

        when (type) {
            Type.AppHome -> {
                inLeftIconLayout.visibility = View.VISIBLE
                inUrlEt.isEnabled = false
                inUrlEt.isClickable = false
                inUrlEt.isLongClickable = false
                // Every mode clears the field text, so re-applying a mode discards whatever was
                // typed.
                inUrlEt.setText("")
                inUrlEt.setHint(R.string.url_bar_default_hint_text)
                inUrlEt.setOnTouchListener(null)
                inRightIcon.visibility = View.GONE

                outRightIconLayout.visibility = View.GONE
            }
            Type.Home -> {
                inLeftIconLayout.visibility = View.VISIBLE
                inUrlEt.isEnabled = false
                inUrlEt.isClickable = false
                inUrlEt.isLongClickable = false
                inUrlEt.setText("")
                inUrlEt.setHint(R.string.url_bar_default_hint_text)
                inUrlEt.setOnTouchListener(null)
                inRightIcon.visibility = View.GONE
                outRightIconLayout.visibility = View.GONE
            }
            Type.HomeSub -> {
                inLeftIconLayout.visibility = View.VISIBLE
                inUrlEt.isEnabled = false
                inUrlEt.isClickable = false
                inUrlEt.isLongClickable = false
                inUrlEt.setText("")
                inUrlEt.setHint(R.string.url_bar_default_hint_text)
                inUrlEt.setOnTouchListener(null)
                inRightIcon.visibility = View.GONE
                outRightIconLayout.visibility = View.GONE
            }
            // Only Search makes the field editable and focused and attaches the touch listener;
            // all other modes disable it and remove any listener.
            Type.Search -> {
                inLeftIconLayout.visibility = View.GONE
                inUrlEt.isEnabled = true
                inUrlEt.isClickable = true
                inUrlEt.isLongClickable = true
                inUrlEt.requestFocus()
                inUrlEt.requestFocusFromTouch()
                inUrlEt.setText("")
                inUrlEt.setHint(R.string.url_bar_default_hint_text)
                inUrlEt.setOnTouchListener(onEtTouchListener)
                inRightIcon.visibility = View.VISIBLE
                outRightIconLayout.visibility = View.GONE

            }
            Type.Web -> {
                inLeftIconLayout.visibility = View.GONE
                inUrlEt.isEnabled = false
                inUrlEt.isClickable = false
                inUrlEt.isLongClickable = false
                inUrlEt.setText("")
                inUrlEt.setHint(R.string.url_bar_default_hint_text)
                inUrlEt.setOnTouchListener(null)
                inRightIcon.visibility = View.VISIBLE
                outRightIconLayout.visibility = View.GONE
            }
        }
    }
    /**
     * On the first tap of an unfocused field it takes focus and opens the keyboard; returning
     * false leaves the event unconsumed so the EditText still handles it itself.
     */
    private val onEtTouchListener = View.OnTouchListener { v, event ->
        if (event.actionMasked == MotionEvent.ACTION_UP && !v.hasFocus()) {
            v.requestFocus()
            v.requestFocusFromTouch()
            InputMethodManagerUtil.showSoftInput(context, v)
        }
        false
    }
    /**
     * Animates this bar from the look of start's mode into its own mode; returns false only when
     * an animation is already running. Only Home→Search and HomeSub→Search animate; equal modes
     * and any other pair just report completion with call(1F, true).
     */
    fun startAnimFrom(
        start: UrlBarLayout,
        call: ((percent: Float, end: Boolean) -> Unit)?
    ): Boolean {
        if (inAnim) {
            return false
        }
        if (curShowType == start.curShowType) {
            call?.invoke(1F, true)
        } else if (start.curShowType == Type.Home &&
            curShowType == Type.Search
        ) {
            // Recorded so size changes during the animation interpolate from start's mode.
            val fromType = start.curShowType
            this.mFromType = fromType
            // First drawable is start's background, second is this mode's; raising coverAlpha from
            // 0 to 255 tracks per going from 0 to 1.
            val bgDrawable = MultiDrawable(
                getBg(fromType),
                getBg(curShowType)
            )
            bgDrawable.bgAlpha = 255
            bgDrawable.coverAlpha = 0

            val urlBgDrawable = MultiDrawable(
                getUrlBg(start.curShowType),
                getUrlBg(curShowType)
            )
            urlBgDrawable.bgAlpha = 255
            urlBgDrawable.coverAlpha = 0

            val evaluator = ArgbEvaluator()

            // Right-margin difference the outer right icon moves by; e.g. Home's 16dp minus
            // Search's 8dp gives 8dp.
            val outRightIconEnd = getUrlBgMarginRect(start.curShowType).right -
                    getUrlBgMarginRect(curShowType).right

            // Makes this bar look like start's mode; curShowType keeps the target type, which the
            // listener reads every frame as the destination.
            setType(start.curShowType)
            background = bgDrawable
            setMUrlBgDrawable(urlBgDrawable)
            // Copies start's progress state so the progress bar looks unchanged when this bar
            // takes over.
            outRightIconPb.background = start.outRightIconPb.background
            outRightIconPb.isIndeterminate = start.outRightIconPb.isIndeterminate
            outRightIconPb.progress = start.outRightIconPb.progress
            // Fraction 0 gives exactly start's text colour as the first frame.
            inUrlEt.setTextColor(
                evaluator.evaluate(
                    0F,
                    getUrlEtColor(start.curShowType),
                    getUrlEtColor(curShowType)
                ) as Int
            )
            inUrlEt.setHintTextColor(
                evaluator.evaluate(
                    0F,
                    getUrlEtHintColor(start.curShowType),
                    getUrlEtHintColor(curShowType)
                ) as Int
            )

            // These calls change the start bar itself, hiding its outer icon and shadow during the
            // transition.
            start.outRightIconLayout.visibility = View.INVISIBLE
            start.setUrlBgShadowAlpha(0F)

            // The field slides left by the width the icon occupies in start, the space it no
            // longer takes once setType(Search) makes it GONE.
            val fromInLeftIconLayoutWidth = start.inLeftIconLayout.width

            // Content row starts at start's shift and moves by the difference to this mode's
            // shift.
            val fromInLayoutTransX = getContentLayoutTransX(start.curShowType)
            val inLayoutTransX = getContentLayoutTransX(curShowType) -
                    getContentLayoutTransX(start.curShowType)

            // The animator is stored before it starts, so inAnim is already true for the whole
            // run.
            val anim = ValueAnimator.ofFloat(0F, 1F)
            this.mAnim = anim
            anim.addUpdateListener {
                val per = it.animatedValue as Float
                this.mAnimPercent = per
                val alpha = (per * 255).toInt()
                bgDrawable.coverAlpha = alpha
                urlBgDrawable.coverAlpha = alpha
                updateUrlBgDrawableBound(start.curShowType, curShowType, per)
                invalidate()

                inLeftIconLayout.alpha = (1 - per)
                outRightIconLayout.alpha = (1 - per)

                // As the icon fades the text moves into its space, e.g. a 40px icon at per 0.5
                // gives −20px.
                inUrlEt.translationX = -(fromInLeftIconLayoutWidth * per)

                inLayout.translationX = fromInLayoutTransX + inLayoutTransX * per

                inUrlEt.setTextColor(
                    evaluator.evaluate(
                        per,
                        getUrlEtColor(start.curShowType),
                        getUrlEtColor(this.curShowType)
                    ) as Int
                )
                inUrlEt.setHintTextColor(
                    evaluator.evaluate(
                        per,
                        getUrlEtHintColor(start.curShowType),
                        getUrlEtHintColor(this.curShowType)
                    ) as Int
                )

                outRightIconLayout.translationX = outRightIconEnd * per
                call?.invoke(per, false)
            }
            anim.interpolator =
                DecelerateInterpolator()
            anim.duration = animDuration
            // Receives the drawables, offsets and callback used above, to be handled when the
            // animation ends.
            anim.addListener(
                UrlBarLayoutFromHomeEndListener(
                    this,
                    bgDrawable,
                    urlBgDrawable,
                    start,
                    fromInLeftIconLayoutWidth,
                    fromInLayoutTransX,
                    inLayoutTransX,
                    evaluator,
                    outRightIconEnd,
                    call
                )
            )
            anim.start()

        } else if (start.curShowType == Type.HomeSub &&
            curShowType == Type.Search
        ) {
            // Same sequence as the Home case, without copying progress bar state or moving and
            // fading the outer right icon.
            val fromType = start.curShowType
            this.mFromType = fromType
            val bgDrawable = MultiDrawable(
                getBg(fromType),
                getBg(curShowType)
            )
            bgDrawable.bgAlpha = 255
            bgDrawable.coverAlpha = 0

            val urlBgDrawable = MultiDrawable(
                getUrlBg(start.curShowType),
                getUrlBg(curShowType)
            )
            urlBgDrawable.bgAlpha = 255
            urlBgDrawable.coverAlpha = 0

            val evaluator = ArgbEvaluator()

            setType(start.curShowType)
            background = bgDrawable
            setMUrlBgDrawable(urlBgDrawable)

            inUrlEt.setTextColor(
                evaluator.evaluate(
                    0F,
                    getUrlEtColor(start.curShowType),
                    getUrlEtColor(curShowType)
                ) as Int
            )
            inUrlEt.setHintTextColor(
                evaluator.evaluate(
                    0F,
                    getUrlEtHintColor(start.curShowType),
                    getUrlEtHintColor(curShowType)
                ) as Int
            )

            // Width of the start bar's left icon, used as the field's slide distance.
            val fromInLeftIconLayoutWidth = start.inLeftIconLayout.width

            val fromInLayoutTransX = getContentLayoutTransX(start.curShowType)
            val inLayoutTransX = getContentLayoutTransX(curShowType) -
                    getContentLayoutTransX(start.curShowType)

            val anim = ValueAnimator.ofFloat(0F, 1F)
            this.mAnim = anim
            anim.addUpdateListener {
                val per = it.animatedValue as Float
                this.mAnimPercent = per
                val alpha = (per * 255).toInt()
                bgDrawable.coverAlpha = alpha
                urlBgDrawable.coverAlpha = alpha
                updateUrlBgDrawableBound(start.curShowType, curShowType, per)
                invalidate()

                inLeftIconLayout.alpha = (1 - per)

                inUrlEt.translationX = -(fromInLeftIconLayoutWidth * per)

                inLayout.translationX = fromInLayoutTransX + inLayoutTransX * per

                inUrlEt.setTextColor(
                    evaluator.evaluate(
                        per,
                        getUrlEtColor(start.curShowType),
                        getUrlEtColor(this.curShowType)
                    ) as Int
                )
                inUrlEt.setHintTextColor(
                    evaluator.evaluate(
                        per,
                        getUrlEtHintColor(start.curShowType),
                        getUrlEtHintColor(this.curShowType)
                    ) as Int
                )
                call?.invoke(per, false)
            }
            anim.interpolator =
                DecelerateInterpolator()
            anim.duration = animDuration
            anim.addListener(
                UrlBarLayoutFromHomeSubEndListener(
                    this,
                    bgDrawable,
                    urlBgDrawable,
                    start,
                    fromInLeftIconLayoutWidth,
                    fromInLayoutTransX,
                    inLayoutTransX,
                    evaluator,
                    call
                )
            )
            anim.start()

        } else {
            call?.invoke(1F, true)
        }
        return true
    }
    /**
     * Reverse of startAnimFrom: this bar, in Search mode, animates toward end's mode. Returns
     * false only when an animation is already running; equal modes and pairs other than
     * Search→Home or Search→HomeSub complete at once with call(1F, true).
     */
    fun startAnimTo(
        end: UrlBarLayout,
        call: ((percent: Float, end: Boolean) -> Unit)?
    ): Boolean {
        if (inAnim) {
            return false
        }
        if (curShowType == end.curShowType) {
            call?.invoke(1F, true)
        } else if (end.curShowType == Type.Home &&
            curShowType == Type.Search
        ) {
            val toType = end.curShowType
            // Recorded so size changes during the animation interpolate toward end's mode.
            this.mToType = toType
            // Here end's drawable comes first and the current one second, with coverAlpha starting
            // at 255 and falling to 0, so the current look fades into end's.
            val bgDrawable = MultiDrawable(
                getBg(toType),
                getBg(curShowType)
            )
            bgDrawable.bgAlpha = 255
            bgDrawable.coverAlpha = 255

            val urlBgDrawable = MultiDrawable(
                getUrlBg(end.curShowType),
                getUrlBg(curShowType)
            )
            urlBgDrawable.bgAlpha = 255
            urlBgDrawable.coverAlpha = 255

            val evaluator = ArgbEvaluator()

            val inLeftLayoutToStart = getUrlBgMarginRect(end.curShowType).right
            val inLeftLayoutToEnd = getUrlBgMarginRect(curShowType).right

            setBackground(bgDrawable)
            setMUrlBgDrawable(urlBgDrawable)
            // The left icon is made visible at alpha 0 so it can fade in, since Search mode has it
            // GONE.
            inLeftIconLayout.visibility = View.VISIBLE
            inLeftIconLayout.alpha = 0F
            // Copies end's progress state so the progress bar matches the bar being animated
            // toward.
            outRightIconPb.background = end.outRightIconPb.background
            outRightIconPb.isIndeterminate = end.outRightIconPb.isIndeterminate
            outRightIconPb.progress = end.outRightIconPb.progress
            // Fraction 1 with end's colour as the start value gives exactly the current Search
            // colour for the first frame.
            inUrlEt.setTextColor(
                evaluator.evaluate(
                    1F,
                    getUrlEtColor(end.curShowType),
                    getUrlEtColor(curShowType)
                ) as Int
            )
            inUrlEt.setHintTextColor(
                evaluator.evaluate(
                    1F,
                    getUrlEtHintColor(end.curShowType),
                    getUrlEtHintColor(curShowType)
                ) as Int
            )

            val toInLeftIconLayoutWidth = end.inLeftIconLayout.width
            // The field starts shifted left by end's icon width and slides back to 0 as the icon
            // fades in.
            inUrlEt.translationX = (-toInLeftIconLayoutWidth * 1F)

            // Hides the end bar's shadow during the transition.
            end.setUrlBgShadowAlpha(0F)

            // Content row starts at this mode's shift and moves by the difference to end's shift.
            val inLayoutTransXToStart = getContentLayoutTransX(curShowType)
            val inLayoutTransXToEnd = getContentLayoutTransX(end.curShowType) -
                    getContentLayoutTransX(curShowType)

            val anim = ValueAnimator.ofFloat(0F, 1F)
            this@UrlBarLayout.mAnim = anim
            anim.addUpdateListener {
                val per = it.animatedValue as Float
                this.mAnimPercent = per
                // Cover alpha falls from 255 to 0; e.g. at per 0.25 it is 191.
                val alpha = ((1 - per) * 255).toInt()
                bgDrawable.coverAlpha = alpha
                urlBgDrawable.coverAlpha = alpha
                // Unlike startAnimFrom, bounds run from the current mode toward end's mode.
                updateUrlBgDrawableBound(curShowType, end.curShowType, per)
                invalidate()

                inLeftIconLayout.alpha = (per)
                outRightIconLayout.alpha = (per)

                // Returns the field to its untranslated position as per reaches 1.
                val transX = (-toInLeftIconLayoutWidth * (1 - per))
                inUrlEt.translationX = transX

                inLayout.translationX = inLayoutTransXToStart +
                        inLayoutTransXToEnd * per

                // The fraction 1 − per runs from the current colour at per 0 to end's colour at
                // per 1.
                inUrlEt.setTextColor(
                    evaluator.evaluate(
                        1 - per,
                        getUrlEtColor(end.curShowType),
                        getUrlEtColor(this.curShowType)
                    ) as Int
                )
                inUrlEt.setHintTextColor(
                    evaluator.evaluate(
                        1 - per,
                        getUrlEtHintColor(end.curShowType),
                        getUrlEtHintColor(this.curShowType)
                    ) as Int
                )
                call?.invoke(per, false)
            }
            anim.interpolator =
                DecelerateInterpolator()
            anim.duration = animDuration
            // Receives the drawables, offsets and callback used above, to be handled when the
            // animation ends.
            anim.addListener(
                UrlBarLayoutToHomeEndListener(
                    this,
                    bgDrawable,
                    urlBgDrawable,
                    end,
                    toInLeftIconLayoutWidth,
                    inLayoutTransXToStart,
                    inLayoutTransXToEnd,
                    evaluator,
                    call
                )
            )
            anim.start()

        } else if (end.curShowType == Type.HomeSub &&
            curShowType == Type.Search
        ) {
            // Same as the Home case, without copying progress bar state or fading in the outer
            // right icon.
            val toType = end.curShowType
            this.mToType = toType
            val bgDrawable = MultiDrawable(
                getBg(toType),
                getBg(curShowType)
            )
            bgDrawable.bgAlpha = 255
            bgDrawable.coverAlpha = 255

            val urlBgDrawable = MultiDrawable(
                getUrlBg(end.curShowType),
                getUrlBg(curShowType)
            )
            urlBgDrawable.bgAlpha = 255
            urlBgDrawable.coverAlpha = 255

            val evaluator = ArgbEvaluator()

            setBackground(bgDrawable)
            setMUrlBgDrawable(urlBgDrawable)
            inLeftIconLayout.visibility = View.VISIBLE
            inLeftIconLayout.alpha = 0F

            inUrlEt.setTextColor(
                evaluator.evaluate(
                    1F,
                    getUrlEtColor(end.curShowType),
                    getUrlEtColor(curShowType)
                ) as Int
            )
            inUrlEt.setHintTextColor(
                evaluator.evaluate(
                    1F,
                    getUrlEtHintColor(end.curShowType),
                    getUrlEtHintColor(curShowType)
                ) as Int
            )

            // Width of the end bar's left icon, used as the field's starting offset.
            val toInLeftIconLayoutWidth = end.inLeftIconLayout.width
            inUrlEt.translationX = (-toInLeftIconLayoutWidth * 1F)

            val inLayoutTransXToStart = getContentLayoutTransX(curShowType)
            val inLayoutTransXToEnd = getContentLayoutTransX(end.curShowType) -
                    getContentLayoutTransX(curShowType)

            val anim = ValueAnimator.ofFloat(0F, 1F)
            this@UrlBarLayout.mAnim = anim
            anim.addUpdateListener {
                val per = it.animatedValue as Float
                this.mAnimPercent = per
                val alpha = ((1 - per) * 255).toInt()
                bgDrawable.coverAlpha = alpha
                urlBgDrawable.coverAlpha = alpha
                updateUrlBgDrawableBound(curShowType, end.curShowType, per)
                invalidate()

                inLeftIconLayout.alpha = (per)

                val transX = (-toInLeftIconLayoutWidth * (1 - per))
                inUrlEt.translationX = transX

                inLayout.translationX = inLayoutTransXToStart +
                        inLayoutTransXToEnd * per

                inUrlEt.setTextColor(
                    evaluator.evaluate(
                        1 - per,
                        getUrlEtColor(end.curShowType),
                        getUrlEtColor(this.curShowType)
                    ) as Int
                )
                inUrlEt.setHintTextColor(
                    evaluator.evaluate(
                        1 - per,
                        getUrlEtHintColor(end.curShowType),
                        getUrlEtHintColor(this.curShowType)
                    ) as Int
                )
                call?.invoke(per, false)
            }
            anim.interpolator =
                DecelerateInterpolator()
            anim.duration = animDuration
            anim.addListener(
                UrlBarLayoutToHomeSubEndListener(
                    this,
                    bgDrawable,
                    urlBgDrawable,
                    end,
                    toInLeftIconLayoutWidth,
                    inLayoutTransXToStart,
                    inLayoutTransXToEnd,
                    evaluator,
                    call
                )
            )
            // Starts the HomeSub transition; like every branch, the method then returns true,
            // whether it animated or reported completion at once.
            anim.start()

        } else {
            call?.invoke(1F, true)
        }
        return true
    }
}
