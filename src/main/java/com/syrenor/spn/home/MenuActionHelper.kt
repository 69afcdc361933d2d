package com.syrenor.spn.home

/**
 * Takes the bottom menu bar's actions (the button's action code and the pressed view).
 */
interface MenuActionHelper {
    fun actionPerformed(what: Int, vararg obj: Any)

    /**
     * ForceShow: the bar stays on screen; HideEnable: it may slide away with the page; InAnim: it
     * is moving and ignores presses.
     */
    enum class BottomBarState {
        ForceShow, HideEnable, InAnim
    }
}
