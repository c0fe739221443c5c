/*
 * Builds the delegate PageActivity passes to KuiklyRenderViewBaseDelegator; the renderer queries
 * it for execution mode, performance monitors and error handling, and each call returns a fresh
 * anonymous object.
 */
package com.brasavex.app

import android.util.Log
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import com.tencent.kuikly.core.render.android.performace.KRMonitorType

/**
 * Kuikly 渲染委托（给 PageActivity 用）：JVM 执行模式、不开性能监控、未处理异常打日志。
 */
fun skKuiklyDelegate(): KuiklyRenderViewBaseDelegatorDelegate =
    object : KuiklyRenderViewBaseDelegatorDelegate {

        // Forwards to the interface default, registering nothing extra; the render-view override
        // below does the same.
        override fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {
            super.registerExternalModule(kuiklyRenderExport)
        }

        override fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {
            super.registerExternalRenderView(kuiklyRenderExport)
        }

        override fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase {
            return KuiklyRenderCoreExecuteModeBase.JVM
        }

        override fun performanceMonitorTypes(): List<KRMonitorType> = emptyList()

        // Logs the reason and stack trace, then returns, so the error goes no further from here.
        override fun onUnhandledException(t: Throwable, reason: ErrorReason, mode: KuiklyRenderCoreExecuteModeBase) {
            // 只记录日志。
            Log.e("SK-KuiklyException", "unhandled reason=$reason", t)
        }
    }
