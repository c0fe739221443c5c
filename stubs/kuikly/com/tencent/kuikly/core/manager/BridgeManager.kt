// Stand-in for Tencent Kuikly (core bridge manager): the page routes, the live pages, the native
// bridges per page, and callKotlinMethod, through which the render side creates, drives and
// destroys pages. Written from this project's callers.
package com.tencent.kuikly.core.manager

import android.util.Log
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.timer.KuiklyTimers
import java.util.concurrent.ConcurrentHashMap

object BridgeManager {
    /** arg0 = pagerId, arg1 = page name, arg2 = page data (Map), arg3/arg4 = page width/height (dp). */
    const val METHOD_CREATE_INSTANCE = 1

    /** arg0 = pagerId. */
    const val METHOD_DESTROY_INSTANCE = 2

    /** arg0 = pagerId, arg1 = event name, arg2 = event data (Map). */
    const val METHOD_FIRE_PAGER_EVENT = 3

    /** arg0 = pagerId, arg1/arg2 = page width/height (dp). */
    const val METHOD_UPDATE_SIZE = 4

    /** Whether the render side should catch exceptions thrown by page code and report them. */
    var catchException: Boolean = true

    private val routers = ConcurrentHashMap<String, () -> Pager>()
    private val bridges = ConcurrentHashMap<String, NativeBridge>()
    private val pagers = ConcurrentHashMap<String, Pager>()

    /** Process-wide: a page registered once can be opened by any later render view. */
    fun registerPageRouter(pageName: String, creator: () -> Pager) {
        routers[pageName] = creator
    }

    fun registerNativeBridge(instanceId: String, nativeBridge: NativeBridge) {
        bridges[instanceId] = nativeBridge
    }

    fun getPager(pagerId: String): Pager? = pagers[pagerId]

    fun callNative(
        pagerId: String,
        methodId: Int,
        arg1: Any? = null,
        arg2: Any? = null,
        arg3: Any? = null,
    ): Any? = bridges[pagerId]?.callNative(methodId, pagerId, arg1, arg2, arg3)

    /** Hands an exception from page code (timer, handler, reactive block) to the render side. */
    fun reportException(pagerId: String, t: Throwable) {
        if (bridges[pagerId] == null) {
            Log.e("Kuikly", "unhandled exception in page $pagerId", t)
            return
        }
        callNative(pagerId, NativeBridge.METHOD_REPORT_EXCEPTION, t)
    }

    fun callKotlinMethod(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?) {
        val pagerId = arg0 as String
        when (methodId) {
            METHOD_CREATE_INSTANCE -> createPager(pagerId, arg1 as String, krMap(arg2), arg3 as Float, arg4 as Float)
            METHOD_DESTROY_INSTANCE -> destroyPager(pagerId)
            METHOD_FIRE_PAGER_EVENT -> pagers[pagerId]?.let { p ->
                ReactiveObserver.batch { p.onReceivePagerEvent(arg1 as String, JSONObject(krMap(arg2))) }
            }
            METHOD_UPDATE_SIZE -> pagers[pagerId]?.pagerData?.krSetSize(arg1 as Float, arg2 as Float)
        }
    }

    private fun createPager(pagerId: String, pageName: String, pageData: Map<String, Any?>, width: Float, height: Float) {
        val creator = routers[pageName] ?: throw IllegalStateException("page not registered: $pageName")
        val pager = creator()
        pager.pagerId = pagerId
        pager.pagerData.krSetSize(width, height)
        pagers[pagerId] = pager
        ReactiveObserver.batch {
            pager.onCreatePager(pagerId, JSONObject(pageData))
            pager.krBuildBody()
        }
    }

    private fun destroyPager(pagerId: String) {
        val pager = pagers[pagerId] ?: return
        ReactiveObserver.batch {
            try {
                pager.pageWillDestroy()
            } finally {
                KuiklyTimers.cancelAll(pagerId)
                pager.lifecycleScope.krCancel()
                pager.krDispose()
                pagers.remove(pagerId)
                bridges.remove(pagerId)
            }
        }
    }

    private fun krMap(v: Any?): Map<String, Any?> =
        (v as? Map<*, *>)?.entries?.associate { (k, x) -> k.toString() to x } ?: emptyMap()
}
