package com.syrenor.spn.locationbar

/**
 * End of a URL bar change animation (startAnimFrom / startAnimTo): the animating bar takes its own
 * type's look again (drawables, colours, icons; its blended drawables are dropped), the other bar
 * its own, the moved and faded views come back, and call hears (1, true).
 */
internal fun finishUrlBarAnim(bar: UrlBarLayout, other: UrlBarLayout, call: ((Float, Boolean) -> Unit)?) {
    bar.mAnim = null
    bar.mFromType = null
    bar.mToType = null
    bar.mAnimPercent = 0F
    bar.setType(bar.curShowType)
    bar.inLeftIconLayout.alpha = 1F
    bar.outRightIconLayout.alpha = 1F
    bar.outRightIconLayout.translationX = 0F
    bar.inUrlEt.translationX = 0F
    other.setType(other.curShowType)
    call?.invoke(1F, true)
}
