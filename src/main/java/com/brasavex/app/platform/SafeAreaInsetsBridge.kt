package com.brasavex.app.platform

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * 宿主窗口的底部安全区（导航栏）高度，单位 px；由宿主 Activity 挂到根视图上随 insets 更新。
 */
object SafeAreaInsetsBridge {
    @Volatile
    var bottomInsetPx: Int = 0
        private set

    fun attach(view: View) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            bottomInsetPx = if (Build.VERSION.SDK_INT >= 30) {
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                @Suppress("DEPRECATION") insets.stableInsetBottom
            }
            v.onApplyWindowInsets(insets)
        }
    }
}
