// Stand-in for Tencent Kuikly (core base view model): the view tree (DeclarativeBaseView,
// ViewContainer, ViewBuilder, ViewRef), PagerScope, and the attr{} / event{} / ref{} mechanics.
// Written from this project's callers. Internal members carry a `kr` prefix so that they never
// shadow names the pages use inside builder lambdas.
package com.tencent.kuikly.core.base

import android.util.Log
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ReactiveEffect
import com.tencent.kuikly.core.reactive.ReactiveObserver

typealias ViewBuilder = ViewContainer<*, *>.() -> Unit

/** What a page hands to its helper objects: its id and the page itself. */
interface PagerScope {
    val pagerId: String

    fun getPager(): Pager
}

/** A node of the view tree with its attributes ([attr]) and handlers ([event]). */
abstract class DeclarativeBaseView<A : Attr, E : Event> {
    /** Geometry; holds what the attributes set (no layout engine). */
    val frame: Frame = Frame()

    var krParent: ViewContainer<*, *>? = null
        internal set
    var krPager: Pager? = null
        internal set

    /** False once the node has been torn down (vif branch off, vfor item removed, page destroyed). */
    var krAlive: Boolean = true
        private set
    internal val krEffects = ArrayList<ReactiveEffect>()

    val krAttr: A by lazy { createAttr().also { it.krView = this } }
    val krEvent: E by lazy { createEvent().also { it.krView = this } }

    abstract fun createAttr(): A

    abstract fun createEvent(): E

    /** Applies [init] now and again whenever an observable it read changes. */
    fun attr(init: A.() -> Unit) {
        val a = krAttr
        krEffect { a.init() }
    }

    /** Registers handlers; runs once. */
    fun event(init: E.() -> Unit) {
        val e = krEvent
        ReactiveObserver.untracked { e.init() }
    }

    /** Hands back a reference to this view. */
    fun <T : DeclarativeBaseView<*, *>> T.ref(ref: (ViewRef<T>) -> Unit) {
        ref(ViewRef(this))
    }

    internal fun krEffect(block: () -> Unit): ReactiveEffect {
        val e = ReactiveEffect({ krReport(it) }, block)
        krEffects.add(e)
        e.run()
        return e
    }

    fun krReport(t: Throwable) {
        val p = krPager
        if (p != null) BridgeManager.reportException(p.pagerId, t)
        else Log.e("Kuikly", "unhandled exception outside a page", t)
    }

    /** Tears the node down: its reactive blocks stop and [krAlive] turns false. */
    open fun krDispose() {
        krAlive = false
        for (e in krEffects) e.dispose()
        krEffects.clear()
    }
}

/** A node with children; every builder (View, Text, vif, ...) adds to one of these. */
abstract class ViewContainer<A : ContainerAttr, E : Event> : DeclarativeBaseView<A, E>() {
    val krChildren = ArrayList<DeclarativeBaseView<*, *>>()

    /** Appends [child] and runs its builder once (untracked). */
    fun <V : DeclarativeBaseView<*, *>> krAddChild(child: V, init: V.() -> Unit): V {
        child.krParent = this
        child.krPager = krPager
        krChildren.add(child)
        ReactiveObserver.untracked { child.init() }
        return child
    }

    /** Tears down and removes all children. */
    fun krClearChildren() {
        for (c in krChildren) c.krDispose()
        krChildren.clear()
    }

    override fun krDispose() {
        for (c in krChildren) c.krDispose()
        super.krDispose()
    }
}

/** A reference to a built view; [view] is null once the view is torn down. */
class ViewRef<T : DeclarativeBaseView<*, *>>(private val target: T) {
    val view: T?
        get() = if (target.krAlive) target else null
}

class ClickParams

class LongPressParams

/** A touch at [pageX] (dp from the page's left edge). */
class TouchParams(val pageX: Float = 0f)

/** Holds the handlers registered in event{}. */
open class Event {
    var krView: DeclarativeBaseView<*, *>? = null
        internal set
    val krHandlers = LinkedHashMap<String, (Any?) -> Unit>()

    fun getPager(): Pager = krView?.krPager ?: error("view is not attached to a page")

    fun click(handler: (ClickParams) -> Unit) = krOn(CLICK) { handler(it as? ClickParams ?: ClickParams()) }

    fun longPress(handler: (LongPressParams) -> Unit) =
        krOn(LONG_PRESS) { handler(it as? LongPressParams ?: LongPressParams()) }

    fun touchDown(handler: (TouchParams) -> Unit) = krOn(TOUCH_DOWN) { handler(it as? TouchParams ?: TouchParams()) }

    fun touchMove(handler: (TouchParams) -> Unit) = krOn(TOUCH_MOVE) { handler(it as? TouchParams ?: TouchParams()) }

    fun touchUp(handler: (TouchParams) -> Unit) = krOn(TOUCH_UP) { handler(it as? TouchParams ?: TouchParams()) }

    fun krOn(name: String, handler: (Any?) -> Unit) {
        krHandlers[name] = handler
    }

    fun krHas(name: String): Boolean = krHandlers.containsKey(name)

    /**
     * Runs the handler for [name] with [param] in one batch (dependents run once it returns);
     * an exception goes to the page's exception handler. Returns false when none is registered.
     */
    fun krFire(name: String, param: Any?): Boolean {
        val h = krHandlers[name] ?: return false
        ReactiveObserver.batch {
            try {
                ReactiveObserver.untracked { h(param) }
            } catch (t: Throwable) {
                val v = krView
                if (v != null) v.krReport(t) else throw t
            }
        }
        return true
    }

    companion object {
        const val CLICK = "click"
        const val LONG_PRESS = "longPress"
        const val TOUCH_DOWN = "touchDown"
        const val TOUCH_MOVE = "touchMove"
        const val TOUCH_UP = "touchUp"
    }
}

/** The event object of a page. */
open class ComposeEvent : Event()
