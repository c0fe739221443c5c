// Stand-in for Tencent Kuikly (core native bridge): NativeBridge, the core side's line to the
// render side (page navigation, exception reports).
package com.tencent.kuikly.core.nvi

open class NativeBridge {
    var delegate: NativeBridgeDelegate? = null

    fun callNative(
        methodId: Int,
        arg0: Any? = null,
        arg1: Any? = null,
        arg2: Any? = null,
        arg3: Any? = null,
        arg4: Any? = null,
        arg5: Any? = null,
    ): Any? = delegate?.callNative(methodId, arg0, arg1, arg2, arg3, arg4, arg5)

    interface NativeBridgeDelegate {
        fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }

    companion object {
        /** arg0 = pagerId, arg1 = page name, arg2 = page data (Map or null). */
        const val METHOD_OPEN_PAGE = 1

        /** arg0 = pagerId. */
        const val METHOD_CLOSE_PAGE = 2

        /** arg0 = pagerId, arg1 = the Throwable. */
        const val METHOD_REPORT_EXCEPTION = 3

        private val contextThread = ThreadLocal<Boolean>()

        /** Whether the current thread was marked as the thread page code runs on. */
        val isContextThread: Boolean get() = contextThread.get() == true

        fun setContextThread(value: Boolean) {
            contextThread.set(value)
        }
    }
}
