package com.brasavex.app.platform

/** Shared摘要分流入口：Android 端不处理，调用即 no-op。 */
object HostIntakeBridge {
    /**
     * The argument is ignored, so callers can call this on Android without checking the platform.
     */
    fun enqueue(entriesJson: String) {}
}
