package com.brasavex.app.host

import com.tencent.kuikly.core.module.Module

/**
 * Kuikly 外置 NativeModule "SkHost"。
 */
class SkHostExternalModule : Module() {
    override fun moduleName(): String = "SkHost"
}
