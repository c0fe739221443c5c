package com.brasavex.app.platform

import android.app.Activity
import android.view.Window
import java.lang.ref.WeakReference

/**
 * Holds the current [Activity] so [applySystemBars] can reach its [Window]
 * (system-bar colours + icon polarity are window state). Weakly referenced so
 * it can never leak the Activity.
 */
object SystemBarsHost {
    private var activityRef: WeakReference<Activity>? = null

    fun attach(activity: Activity?) {
        // Passing null clears the reference, so later apply calls do nothing.
        activityRef = activity?.let { WeakReference(it) }
    }

    /** Apply the bars to [window] directly — no Activity lookup. */
    fun paintNow(window: Window, dark: Boolean) = paintSystemBars(window, dark)

    /** Recolour bars + icon polarity for [dark]. Runs on the UI thread. */
    fun apply(dark: Boolean) {
        // No activity is attached or it has been collected, so there is nothing to paint.
        val activity = activityRef?.get() ?: return
        // runOnUiThread runs at once if already on the UI thread, otherwise it posts.
        activity.runOnUiThread { paintSystemBars(activity.window, dark) }
    }
}
