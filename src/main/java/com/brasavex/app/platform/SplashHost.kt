package com.brasavex.app.platform

/**
 * 公共 API —— 撤掉系统启动屏，委托给 SplashHostImpl。
 */
object SplashHost {
    /**
     * 撤掉系统启动屏；未注册 hider 时不做任何事。
     */
    fun hide() = SplashHostImpl.hide()
}
