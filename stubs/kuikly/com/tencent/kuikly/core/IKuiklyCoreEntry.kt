// Stand-in for Tencent Kuikly (core entry contract): IKuiklyCoreEntry, implemented by the
// project's com.tencent.kuikly.core.android.KuiklyCoreEntry, which the render side loads by name.
package com.tencent.kuikly.core

interface IKuiklyCoreEntry {
    var delegate: Delegate?

    fun catchException(): Boolean

    fun callKotlinMethod(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?)

    fun triggerRegisterPages()

    /** The render side, as seen from the core. */
    interface Delegate {
        fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }
}
