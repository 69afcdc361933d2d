package com.syrenor.base.util

import android.content.Context
import android.net.ConnectivityManager
import com.syrenor.spn.settings.MainPreference

/** Network state for the browser settings. */
object NetUtil {

    /** None when offline, Wifi on wifi, Mobile on any other network. */
    @JvmStatic
    fun getSimpleNetType(context: Context): MainPreference.NetType {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = cm?.activeNetworkInfo
        if (info == null || !info.isConnected) {
            return MainPreference.NetType.None
        }
        return if (info.type == ConnectivityManager.TYPE_WIFI) MainPreference.NetType.Wifi else MainPreference.NetType.Mobile
    }
}
