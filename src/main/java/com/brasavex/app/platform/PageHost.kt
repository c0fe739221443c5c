package com.brasavex.app.platform

/**
 * 公共 API —— 重建承载应用的页面，委托给 PageHostImpl。
 */
object PageHost {
    /** 重建所有已登记的页面。 */
    fun reload() = PageHostImpl.reload()
}
