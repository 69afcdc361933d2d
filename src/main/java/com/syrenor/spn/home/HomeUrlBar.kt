/*
 * Wraps the home page URL bar. It sets the bar to the Home type, sends taps on its inner layout to
 * searchBarClickCall, and logs a show event each time it is constructed.
 */
package com.syrenor.spn.home

import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.locationbar.UrlBarLayout

class HomeUrlBar(val root: UrlBarLayout) {

    var searchBarClickCall: (()->Unit)? = null

    init {
        root.setCurShowType(UrlBarLayout.Type.Home)
        root.inLayout.setOnClickListener {
            // Taps do nothing until an owner assigns the callback.
            searchBarClickCall?.invoke()
        }

        DottingUtil.onEvent(Global.getTopActivity(), "sdj_homevip_icon", "show", "homepage")
    }
}
