/*
 * Flags the device by a substring of Build.HOST and a case-insensitive Build.BRAND match.
 */
package com.syrenor.base.util

import android.os.Build

object CompatibilityUtil {
    val isMIUI: Boolean
        get() = Build.HOST.contains("miui")

    val isMeizu: Boolean
        get() = Build.BRAND.equals("MEIZU", true)
}
