/*
 * Serves as the Android Kuikly core entry. On the first callKotlinMethod it registers the page
 * routes and installs a NativeBridge whose callNative forwards to this entry's delegate, and after
 * that every call is passed on to BridgeManager.
 */
package com.tencent.kuikly.core.android

import com.brasavex.app.ui.MainPage
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge

class KuiklyCoreEntry : IKuiklyCoreEntry {
    private var hadRegisterNativeBridge = false
    override var delegate: IKuiklyCoreEntry.Delegate? = null

    override fun catchException(): Boolean {
        return BridgeManager.catchException
    }

    override fun callKotlinMethod(
        methodId: Int,
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?,
        arg5: Any?,
    ) {
        // Setup runs only once per instance, and the flag is set before the bridge is built.
        if (!hadRegisterNativeBridge) {
            triggerRegisterPages()
            hadRegisterNativeBridge = true
            NativeBridge.setContextThread(true)
            val nativeBridge = NativeBridge()
            nativeBridge.delegate = object : NativeBridge.NativeBridgeDelegate {
                override fun callNative(
                    methodId: Int,
                    arg0: Any?,
                    arg1: Any?,
                    arg2: Any?,
                    arg3: Any?,
                    arg4: Any?,
                    arg5: Any?,
                ): Any? {
                    // If no delegate is set, the native call yields null.
                    return this@KuiklyCoreEntry.delegate?.callNative(methodId, arg0, arg1, arg2, arg3, arg4, arg5)
                }
            }
            // The first call's arg0 must be a String; any other type throws ClassCastException
            // here.
            BridgeManager.registerNativeBridge(arg0 as String, nativeBridge)
        }
        BridgeManager.callKotlinMethod(methodId, arg0, arg1, arg2, arg3, arg4, arg5)
    }

    override fun triggerRegisterPages() {
        // Each time the router invokes this factory, it builds a new MainPage for the route
        // "Main".
        BridgeManager.registerPageRouter("Main") { MainPage() }
    }
}
