// Stand-in for Tencent Kuikly (core modules): Module and the built-in RouterModule, which hands
// openPage/closePage to the host through the page's native bridge.
package com.tencent.kuikly.core.module

import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager

abstract class Module {
    var krPager: Pager? = null
        internal set

    abstract fun moduleName(): String
}

/** Page navigation; the host's router adapter does the work. */
class RouterModule : Module() {
    override fun moduleName(): String = MODULE_NAME

    fun openPage(pageName: String, pageData: JSONObject? = null) {
        BridgeManager.callNative(krPager?.pagerId ?: "", NativeBridge.METHOD_OPEN_PAGE, pageName, pageData?.krMap)
    }

    fun closePage() {
        BridgeManager.callNative(krPager?.pagerId ?: "", NativeBridge.METHOD_CLOSE_PAGE)
    }

    companion object {
        const val MODULE_NAME = "KRRouterModule"
    }
}
