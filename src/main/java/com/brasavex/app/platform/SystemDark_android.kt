package com.brasavex.app.platform

import android.content.res.Configuration
import com.brasavex.app.net.SkAndroid

/**
 * The running process's dark flag, read from the `Configuration.uiMode`
 * night-mode bits.
 */
fun isSystemDark(): Boolean {
    // The mask keeps only the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
    // return false.
    val mode = SkAndroid.context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK
    return mode == Configuration.UI_MODE_NIGHT_YES
}
