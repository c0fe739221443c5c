/*
 * Holds one hide callback, which each attach replaces. hide runs it on the main thread.
 */
package com.brasavex.app.platform

import android.os.Handler
import android.os.Looper

/**
 * 系统启动屏撤除回调的持有者；`hide()` 保证回调在主线程执行。
 */
object SplashHostImpl {
    @Volatile private var hider: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /** 注册启动屏撤除回调（覆盖旧值）。 */
    fun attach(hider: (() -> Unit)?) { this.hider = hider }

    /** 撤掉启动屏；非主线程调用时转到主线程。无回调时不做任何事。 */
    fun hide() {
        // The volatile field is read once, so an attach(null) on another thread cannot clear it
        // between this check and the call.
        val f = hider ?: return
        val run: () -> Unit = { f() }
        if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post(run)
    }
}
