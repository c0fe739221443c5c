/*
 * Holds the overlay depth in an atomic integer. Any thread can read it, and each set replaces the
 * value whole.
 */
package com.brasavex.app.platform

import java.util.concurrent.atomic.AtomicInteger

/**
 * 浮层打开深度的存储。
 */
object OverlayBackHost {
    private val _depth = AtomicInteger(0)
    /** 当前浮层总深度。 */
    val depth: Int get() = _depth.get()

    /** 设置栈深。 */
    internal fun setDepth(depth: Int) { _depth.set(depth) }
}
