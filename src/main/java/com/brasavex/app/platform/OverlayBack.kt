package com.brasavex.app.platform

/**
 * 浮层返回的公共入口，委托给 OverlayBackHost。
 */
object OverlayBack {
    /** 设置浮层栈深。 */
    fun setDepth(depth: Int) = OverlayBackHost.setDepth(depth)
}
