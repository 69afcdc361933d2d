package com.syrenor.spn.video

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.widget.FrameLayout

/**
 * Full-screen frame around the player view: it switches the hosting activity between portrait
 * and landscape and sets the window brightness.
 */
class FullScreenPlayerView(context: Context) : FrameLayout(context) {
    private var portrait = false

    fun setApplyOrientationPortrait(portrait: Boolean) {
        this.portrait = portrait
    }

    fun switchOrientation() {
        portrait = !portrait
        (context as? Activity)?.requestedOrientation =
            if (portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }

    /** Brightness 0..1 for this window; a negative value keeps the system brightness. */
    fun setBrightness(brightness: Float) {
        val window = (context as? Activity)?.window ?: return
        val params = window.attributes
        params.screenBrightness = brightness
        window.attributes = params
    }
}
