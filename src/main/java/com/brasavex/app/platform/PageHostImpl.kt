/*
 * Keeps an ordered list of attached activities, compared by identity so that each one appears
 * once. reload recreates all of them on the main thread.
 */
package com.brasavex.app.platform

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * 承载页面 Activity 的注册表与重建实现。
 *
 * `reload()` 在**主线程**对所有已登记的 Activity 调 recreate()；从工作线程调用时经 Handler 转到主线程。
 */
object PageHostImpl {
    private val main = Handler(Looper.getMainLooper())
    private val stack = ArrayDeque<Activity>()

    /** 登记一个目标；幂等。 */
    fun attach(a: Activity) { synchronized(stack) { if (stack.none { it === a }) stack.addLast(a) } }

    /** 注销一个目标。 */
    fun detach(a: Activity) {
        synchronized(stack) {
            val i = stack.indexOfFirst { it === a }
            if (i >= 0) stack.removeAt(i)
        }
    }

    /** 重建所有已登记页面（主线程）。无目标则不做任何事。 */
    fun reload() {
        // The copy is taken under the lock, so recreate runs without holding it, and attach or
        // detach calls made meanwhile do not change this pass.
        val targets = synchronized(stack) { stack.toList() }
        if (targets.isEmpty()) return
        val run: () -> Unit = { targets.forEach { it.recreate() } }
        // On the main thread it runs at once; otherwise it is posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post(run)
    }
}
