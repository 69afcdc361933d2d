/*
 * A LinearLayout that passes the incoming measure specs to an optional hook on every measure pass,
 * before the normal LinearLayout measurement runs.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class CallLinearLayout : LinearLayout {

    fun setMeasureBeforeCall(value: ((widthMeasureSpec: Int, heightMeasureSpec: Int) -> Unit)?) {
        measureBeforeCall = value
    }

    /**
     * The JVM setter name is changed because the default property setter would clash with the
     * explicit setMeasureBeforeCall function, which has the same JVM signature.
     */
    @set:JvmName("setMeasureBeforeCallValue")
    var measureBeforeCall: ((widthMeasureSpec: Int, heightMeasureSpec: Int) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureBeforeCall?.invoke(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
