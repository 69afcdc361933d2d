/*
 * An input field that colours the selected range with a foreground span, shows a clear icon on the
 * right while it is focused and non-empty, and empties its text when that icon is tapped. The span
 * is moved on every selection change and stripped before cut, copy, focus loss and setText. Focus
 * also switches the text size between 20sp and 16sp, and text edits toggle the clear icon while
 * the field has focus.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.syrenor.spn.R

/**
 * Description: 选中的文字以颜色标记，获得焦点且有内容时显示清除按钮的输入框。
 */
class SpannableEditText : AppCompatEditText, TextWatcher {
    private var mLastSelStart = 0
    private var mLastSelEnd = 0
    /**
     * A single span instance is moved around rather than recreated, so at most one range is
     * coloured at a time.
     */
    private var mSpan: ForegroundColorSpan? = null
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        mContext = context
        init()
    }

    private fun init() {
        // Adds the no-suggestions flag while keeping whatever input type is already set.
        inputType = inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        initTheme()
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // The span is detached and reattached on each change. A collapsed selection leaves nothing
        // coloured, and a reversed selection is coloured between its ends, so selStart 8 with
        // selEnd 3 colours 3..8.
        if (mSpan != null && selEnd >= 0 && selStart >= 0) {
            val text = text
            if (text != null) {
                text.removeSpan(mSpan)
                if (selStart != selEnd) {
                    if (selStart > selEnd) {
                        text.setSpan(
                            mSpan,
                            selEnd,
                            selStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        text.setSpan(
                            mSpan,
                            selStart,
                            selEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }
        if (mLastSelStart != mLastSelEnd && selStart == selEnd && selStart == mLastSelEnd) {
            setSelection(mLastSelStart, mLastSelEnd)
            mLastSelEnd = 0
            mLastSelStart = mLastSelEnd
        }
    }

    override fun setText(charSequence: CharSequence?, type: TextView.BufferType) {
        var type = type
        if (type == TextView.BufferType.NORMAL) {
            type = TextView.BufferType.SPANNABLE
        }
        // Detaches the colouring span from the old content before it is replaced.
        if (mSpan != null) {
            val text = text
            if (text != null) {
                text.removeSpan(mSpan)
            }
        }
        super.setText(charSequence, type)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // 剪切、复制前先移除选中标记
        if (id == android.R.id.cut || id == android.R.id.copy) {
            if (mSpan != null) {
                val text = text
                if (text != null) {
                    text.removeSpan(mSpan)
                }
            }
        }
        return super.onTextContextMenuItem(id)
    }

    override fun onFocusChanged(
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Losing focus hides the icon, drops the colouring and shrinks the text to 16sp. Gaining
        // focus shows the icon only for non-empty text and enlarges it to 20sp.
        if (!focused) {
            setClearIconVisible(false)
            if (mSpan != null) {
                val text = text
                if (text != null) {
                    text.removeSpan(mSpan)
                }
            }
            setTextSize(COMPLEX_UNIT_SP, 16f)
        } else {
            val text = text
            setClearIconVisible(text != null && text.length > 0)
            setTextSize(COMPLEX_UNIT_SP, 20f)
        }
    }

    private fun initTheme() {
        val drawable = resources
            .getDrawable(R.drawable.abc_text_del_d)
        // setCompoundDrawables draws a drawable with its current bounds, so the bounds are set to
        // the drawable's intrinsic size here.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        mClearDrawable = drawable
        setClearIconVisible(false)
        setHighlightColor(resources.getColor(R.color.color_FF9800))
        setTextColor(mContext.resources.getColor(R.color.setting_text_color_ff))
        setHintTextColor(mContext.resources.getColor(R.color.main_page_search_bar_hint))
        mSpan =
            ForegroundColorSpan(mContext.resources.getColor(R.color.c12))
    }

    private var mClearDrawable: Drawable? = null
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && mClearDrawable != null) {
            val action = event.action
            if (action == MotionEvent.ACTION_UP) {
                val x = event.x
                // x must fall in the right compound-drawable column, which lies between the start
                // of the total right padding and the inner padding edge.
                val isInnerWidth =
                    x > width - totalPaddingRight && x < width - paddingRight
                val rect = if (mClearDrawable != null) mClearDrawable!!.bounds else null
                val height = rect?.height() ?: 0
                val y = event.y
                // The hit band is as tall as the icon and centred vertically. For example, a view
                // 100 px tall with a 40 px icon accepts y between 30 and 70.
                val distance = (this.height - height) / 2
                val isInnerHeight = y > distance && y < distance + height
                if (isInnerHeight && isInnerWidth) {
                    // The event still goes on to super.onTouchEvent afterwards.
                    setText("")
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun setClearIconVisible(isVisible: Boolean) {
        val right = if (isVisible) mClearDrawable else null
        // Index 2 is the right drawable; the left, top and bottom drawables are passed back
        // unchanged.
        setCompoundDrawables(
            compoundDrawables[0],
            compoundDrawables[1], right,
            compoundDrawables[3]
        )
    }

    /**
     * The signature also matches TextView's own onTextChanged hook, so this runs on text edits. It
     * only updates the icon while the field has focus.
     */
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (hasFocus()) {
            val length = sequence.toString().length
            setClearIconVisible(length > 0)
        }
    }

    override fun beforeTextChanged(
        sequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable?) {
    }
}
