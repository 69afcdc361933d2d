package com.syrenor.spn.locationbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import com.syrenor.spn.ui.MultiDrawable

/**
 * Ends the animation in which the bar has gone back to the home page's bar (end): see finishUrlBarAnim.
 */
class UrlBarLayoutToHomeEndListener(
    private val bar: UrlBarLayout,
    private val bgDrawable: MultiDrawable,
    private val urlBgDrawable: MultiDrawable,
    private val other: UrlBarLayout,
    private val inLeftIconLayoutWidth: Int,
    private val inLayoutTransX: Float,
    private val inLayoutTransXDelta: Float,
    private val evaluator: ArgbEvaluator,
    private val call: ((Float, Boolean) -> Unit)?
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        finishUrlBarAnim(bar, other, call)
    }
}
