// Stand-in for Tencent Kuikly (core pager): Pager, the root of a page's view tree and its life
// cycle, and PageData (page size). Written from this project's callers.
package com.tencent.kuikly.core.pager

import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.coroutines.LifecycleScope
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.ObservableProperty

/** The page's size in dp; reads are tracked, so attr blocks that read it follow size changes. */
class PageData {
    private var width by ObservableProperty(0f)
    private var height by ObservableProperty(0f)

    val pageViewWidth: Float get() = width
    val pageViewHeight: Float get() = height

    fun krSetSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}

/**
 * A page. The render side creates it through the route registered in BridgeManager, then calls
 * [onCreatePager], builds [body], and on detach calls [pageWillDestroy] and tears it down.
 */
abstract class Pager : ViewContainer<ContainerAttr, ComposeEvent>(), PagerScope {
    override var pagerId: String = ""
        internal set

    val pagerData: PageData = PageData()

    /** Coroutines bound to the page, run on the main thread, cancelled when the page is destroyed. */
    val lifecycleScope: LifecycleScope by lazy { LifecycleScope(this) }

    /** This page (to reach its modules). */
    @get:JvmName("getPagerSelf")
    val pager: Pager get() = this

    private val modules = HashMap<String, Module>()

    override fun getPager(): Pager = this

    abstract fun body(): ViewBuilder

    override fun createAttr() = ContainerAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

    /** Modules the page adds, by name. */
    open fun createExternalModules(): Map<String, Module>? = null

    open fun onCreatePager(pagerId: String, pageData: JSONObject) {
        this.pagerId = pagerId
        createExternalModules()?.forEach { (name, m) -> krAddModule(name, m) }
    }

    /** An event sent by the host (back, hostForeground, deepLink, ...). */
    open fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {}

    open fun pageWillDestroy() {}

    @JvmName("acquireModuleTyped")
    fun <T : Module> acquireModule(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return acquireModule(name) as T
    }

    /** The module registered under [name]; "KRRouterModule" is built in. */
    fun acquireModule(name: String): Module =
        modules[name] ?: when (name) {
            RouterModule.MODULE_NAME -> krAddModule(name, RouterModule())
            else -> throw IllegalStateException("module not found: $name")
        }

    private fun krAddModule(name: String, m: Module): Module {
        m.krPager = this
        modules[name] = m
        return m
    }

    /** Builds the view tree from [body]. */
    fun krBuildBody() {
        krPager = this
        val b = body()
        com.tencent.kuikly.core.reactive.ReactiveObserver.untracked { b() }
    }
}
