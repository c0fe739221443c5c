package com.brasavex.app.platform

import android.os.Build
import android.view.View
import android.view.Window

/**
 * Paint the system status/navigation bars a solid light or dark colour and set
 * the icon polarity to match: on the light surface the LIGHT_STATUS_BAR /
 * LIGHT_NAVIGATION_BAR flags are set (dark glyphs); on the dark surface they are
 * cleared.
 */
fun applySystemBars(dark: Boolean) {
    SystemBarsHost.apply(dark)
}

/**
 * systemUiVisibility and the light-bar flags are deprecated APIs.
 */
@Suppress("DEPRECATION")
fun paintSystemBars(window: Window, dark: Boolean) {
    // Both colours carry 0xFF alpha, so the bars are opaque.
    val bg = if (dark) 0xFF15171B.toInt() else 0xFFFFFFFF.toInt()
    window.statusBarColor = bg
    window.navigationBarColor = bg

    val decor = window.decorView
    // This starts from the current flags so only the light-bar bits change and other visibility
    // bits survive.
    var flags = decor.systemUiVisibility
    flags = if (dark) {
        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    } else {
        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    // LIGHT_NAVIGATION_BAR needs API 26. Below that, navigation icon polarity is left as it is.
    if (Build.VERSION.SDK_INT >= 26) {
        flags = if (dark) {
            flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        } else {
            flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
    // API 29+: the system must not auto-contrast the bars against our solid
    // colour (it can otherwise override the flag we just set).
    if (Build.VERSION.SDK_INT >= 29) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
    // The edited flags are written back in one assignment.
    decor.systemUiVisibility = flags
}
