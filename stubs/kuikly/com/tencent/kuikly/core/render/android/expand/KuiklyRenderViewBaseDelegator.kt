// Stand-in for Tencent Kuikly (Android render side): KuiklyRenderViewBaseDelegator, which hosts a
// page in a container (create, events, destroy), its delegate interface, and the host inspection
// of the live view tree (text dump, find, click, long-press, type, return, scroll).
// Written from this project's callers; there are no Android views, the tree is the view model.
package com.tencent.kuikly.core.render.android.expand

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.DirectiveView
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.tencent.kuikly.core.render.android.performace.KRMonitorType
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.InputEvent
import com.tencent.kuikly.core.views.InputParams
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.RichTextView
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.TextView
import java.util.concurrent.atomic.AtomicInteger

/** The host's hooks; every member has a default. */
interface KuiklyRenderViewBaseDelegatorDelegate {
    fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase = KuiklyRenderCoreExecuteModeBase.JVM

    fun performanceMonitorTypes(): List<KRMonitorType> = emptyList()

    /** Page code threw; the page carries on. */
    fun onUnhandledException(throwable: Throwable, errorReason: ErrorReason, executeMode: KuiklyRenderCoreExecuteModeBase) {
        Log.e("Kuikly", "unhandled exception ($errorReason)", throwable)
    }
}

/**
 * Hosts one page. Call from the main thread (calls from other threads are posted to it).
 * The page's timers, coroutines and reactive updates run on the main looper.
 */
open class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {
    private var entry: IKuiklyCoreEntry? = null
    private var container: ViewGroup? = null
    private var layoutListener: View.OnLayoutChangeListener? = null

    /** The id of the hosted page ("" before [onAttach]). */
    var pagerId: String = ""
        private set

    /** The hosted page, i.e. the root of the view tree; null before [onAttach] and after [onDetach]. */
    val pager: Pager? get() = if (pagerId.isEmpty()) null else BridgeManager.getPager(pagerId)

    /**
     * Loads the core entry, creates the page registered as [pageName] with [pageData] as its
     * params and the container's size (or the display's, when not laid out yet) in dp, and builds it.
     */
    open fun onAttach(container: ViewGroup, contextCode: String, pageName: String, pageData: Map<String, Any>) {
        this.container = container
        pagerId = "kr_page_" + NEXT_ID.incrementAndGet()
        val export = object : IKuiklyRenderExport {}
        delegate.registerExternalModule(export)
        delegate.registerExternalRenderView(export)
        val e = try {
            Class.forName(CORE_ENTRY).getDeclaredConstructor().newInstance() as IKuiklyCoreEntry
        } catch (t: Throwable) {
            delegate.onUnhandledException(t, ErrorReason.INITIALIZE, delegate.coreExecuteModeX())
            return
        }
        e.delegate = object : IKuiklyCoreEntry.Delegate {
            override fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any? =
                onCallNative(methodId, arg1, arg2)
        }
        entry = e
        val (w, h) = pageSizeDp(container)
        callKotlin(BridgeManager.METHOD_CREATE_INSTANCE, pageName, pageData, w, h, ErrorReason.INITIALIZE)
        val l = View.OnLayoutChangeListener { v, left, top, right, bottom, ol, ot, or, ob ->
            if (right - left != or - ol || bottom - top != ob - ot) {
                val (nw, nh) = pageSizeDp(v as ViewGroup)
                callKotlin(BridgeManager.METHOD_UPDATE_SIZE, nw, nh)
            }
        }
        layoutListener = l
        container.addOnLayoutChangeListener(l)
    }

    /** Destroys the page (pageWillDestroy, timers and coroutines dropped, tree torn down). */
    open fun onDetach() {
        callKotlin(BridgeManager.METHOD_DESTROY_INSTANCE)
        layoutListener?.let { container?.removeOnLayoutChangeListener(it) }
        layoutListener = null
        entry = null
        container = null
    }

    /** Sends the page event "viewDidAppear". */
    open fun onResume() = sendEvent(PAGER_EVENT_DID_APPEAR, emptyMap())

    /** Sends the page event "viewDidDisappear". */
    open fun onPause() = sendEvent(PAGER_EVENT_DID_DISAPPEAR, emptyMap())

    /** Delivers [event] with [data] (read by the page as a JSONObject) to the page's onReceivePagerEvent. */
    fun sendEvent(event: String, data: Map<String, Any>) {
        callKotlin(BridgeManager.METHOD_FIRE_PAGER_EVENT, event, data)
    }

    private fun callKotlin(
        methodId: Int,
        arg1: Any? = null,
        arg2: Any? = null,
        arg3: Any? = null,
        arg4: Any? = null,
        reason: ErrorReason = ErrorReason.CALL_KOTLIN,
    ) {
        val e = entry ?: return
        if (!ReactiveObserver.isMainThread()) {
            ReactiveObserver.postToMain { callKotlin(methodId, arg1, arg2, arg3, arg4, reason) }
            return
        }
        try {
            e.callKotlinMethod(methodId, pagerId, arg1, arg2, arg3, arg4, null)
        } catch (t: Throwable) {
            if (!e.catchException()) throw t
            delegate.onUnhandledException(t, reason, delegate.coreExecuteModeX())
        }
    }

    private fun onCallNative(methodId: Int, arg1: Any?, arg2: Any?): Any? {
        when (methodId) {
            NativeBridge.METHOD_OPEN_PAGE -> {
                val ctx = container?.context ?: return null
                val data = (arg2 as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v } ?: emptyMap()
                KuiklyRenderAdapterManager.krRouterAdapter?.openPage(ctx, arg1 as String, org.json.JSONObject(data))
            }
            NativeBridge.METHOD_CLOSE_PAGE -> {
                val ctx = container?.context ?: return null
                KuiklyRenderAdapterManager.krRouterAdapter?.closePage(ctx)
            }
            NativeBridge.METHOD_REPORT_EXCEPTION ->
                delegate.onUnhandledException(arg1 as Throwable, ErrorReason.UPDATE_VIEW_TREE, delegate.coreExecuteModeX())
        }
        return null
    }

    private fun pageSizeDp(container: ViewGroup): Pair<Float, Float> {
        val dm = container.resources.displayMetrics
        val density = if (dm.density > 0f) dm.density else 1f
        val w = if (container.width > 0) container.width else dm.widthPixels
        val h = if (container.height > 0) container.height else dm.heightPixels
        return w / density to h / density
    }

    // ---- host inspection of the live view tree ----

    /**
     * The screen as text: one line per node, indented two spaces per level, e.g.
     * `View`, `Text "Send"`, `Input value="abc" placeholder="Search"`, `Image src=...`,
     * `Scroller`, `List`; directive nodes are not shown (their children take their place) and
     * branches switched off by vif do not exist. With [textOnly] only Text, RichText and Input
     * lines are written. "" when no page is attached.
     */
    fun viewTreeText(textOnly: Boolean = false): String {
        val root = pager ?: return ""
        val sb = StringBuilder()
        fun walk(v: DeclarativeBaseView<*, *>, depth: Int) {
            if (v is DirectiveView) {
                v.krChildren.toList().forEach { walk(it, depth) }
                return
            }
            val line = label(v)
            if (!textOnly || line.contains('"')) sb.append("  ".repeat(depth)).append(line).append('\n')
            if (v is ViewContainer<*, *>) v.krChildren.toList().forEach { walk(it, depth + 1) }
        }
        walk(root, 0)
        return sb.toString()
    }

    /**
     * The first node (pre-order) whose text, input value, placeholder or image src equals [text];
     * unless [exact], failing that the first whose text, value, placeholder or src contains it
     * (an icon is found by its name, e.g. "ic_menu").
     */
    fun findView(text: String, exact: Boolean = false): DeclarativeBaseView<*, *>? {
        val nodes = allNodes()
        return nodes.firstOrNull { n -> texts(n).any { it == text } }
            ?: if (exact) null else nodes.firstOrNull { n -> texts(n).any { it.contains(text) } }
    }

    /** Clicks the node found by [findView] (or its nearest ancestor with a click handler). */
    fun click(text: String, exact: Boolean = false): Boolean {
        val v = findView(text, exact) ?: return false
        if (v is RichTextView) {
            val span = v.krSpans.firstOrNull { s -> (s.krProps["text"] as? String)?.let { it == text || (!exact && it.contains(text)) } == true }
            val c = span?.krClick
            if (c != null) {
                ReactiveObserver.batch {
                    try { c(com.tencent.kuikly.core.base.ClickParams()) } catch (t: Throwable) { v.krReport(t) }
                }
                return true
            }
        }
        return fireUp(v, Event.CLICK, com.tencent.kuikly.core.base.ClickParams())
    }

    /** Long-presses the node found by [findView] (or its nearest ancestor with a longPress handler). */
    fun longPress(text: String, exact: Boolean = false): Boolean {
        val v = findView(text, exact) ?: return false
        return fireUp(v, Event.LONG_PRESS, com.tencent.kuikly.core.base.LongPressParams())
    }

    /**
     * Types [text] into the input found by its value or placeholder [target]: the field's content
     * becomes [text] and textDidChange fires (when it changed).
     */
    fun typeText(target: String, text: String, exact: Boolean = false): Boolean {
        val v = findInput(target, exact) ?: return false
        v.focus()
        v.setText(text)
        return true
    }

    /** Presses the return key in the input found by its value or placeholder [target] (inputReturn). */
    fun pressReturn(target: String, exact: Boolean = false): Boolean {
        val v = findInput(target, exact) ?: return false
        return v.krEvent.krFire(InputEvent.INPUT_RETURN, InputParams(v.krValue))
    }

    /**
     * Scrolls, as a user drag would, to [offsetY]: the scroller (Scroller or List) around the node
     * found by [target], or the first scroller of the page when [target] is null. Fires scroll.
     */
    fun scrollTo(offsetY: Float, target: String? = null): Boolean {
        val s: ScrollerView<*, *> = if (target != null) {
            var v: DeclarativeBaseView<*, *>? = findView(target) ?: return false
            while (v != null && v !is ScrollerView<*, *>) v = v.krParent
            v as? ScrollerView<*, *> ?: return false
        } else {
            allNodes().firstOrNull { it is ScrollerView<*, *> } as? ScrollerView<*, *> ?: return false
        }
        s.krScrollTo(s.curOffsetX, offsetY, dragging = true)
        return true
    }

    private fun findInput(target: String, exact: Boolean): InputView? {
        val inputs = allNodes().filterIsInstance<InputView>()
        return inputs.firstOrNull { i -> texts(i).any { it == target } }
            ?: if (exact) null else inputs.firstOrNull { i -> texts(i).any { it.contains(target) } }
    }

    /** Fires [name] on [start] or its nearest ancestor with that handler; false when none has one. */
    fun fireUp(start: DeclarativeBaseView<*, *>, name: String, param: Any?): Boolean {
        var v: DeclarativeBaseView<*, *>? = start
        while (v != null) {
            if (v !is DirectiveView && v.krEvent.krHas(name)) return v.krEvent.krFire(name, param)
            v = v.krParent
        }
        return false
    }

    /** Every node of the page, in pre-order (drawing order). */
    fun allNodes(): List<DeclarativeBaseView<*, *>> {
        val out = ArrayList<DeclarativeBaseView<*, *>>()
        fun walk(v: DeclarativeBaseView<*, *>) {
            out.add(v)
            if (v is ViewContainer<*, *>) v.krChildren.toList().forEach { walk(it) }
        }
        pager?.let { walk(it) }
        return out
    }

    private fun texts(v: DeclarativeBaseView<*, *>): List<String> = when (v) {
        is TextView -> listOf(v.krText)
        is RichTextView -> listOf(v.krText)
        is InputView -> listOf(v.krValue, v.krPlaceholder).filter { it.isNotEmpty() }
        is ImageView -> listOfNotNull(v.krAttr.krProps["src"] as? String)
        else -> emptyList()
    }

    private fun label(v: DeclarativeBaseView<*, *>): String = when (v) {
        is TextView -> "Text \"${v.krText}\""
        is RichTextView -> "RichText \"${v.krText}\""
        is InputView -> "Input value=\"${v.krValue}\" placeholder=\"${v.krPlaceholder}\""
        is ImageView -> "Image src=${v.krAttr.krProps["src"] ?: ""}"
        is ListView<*, *> -> "List"
        is ScrollerView<*, *> -> "Scroller"
        is Pager -> v.javaClass.simpleName
        else -> "View"
    }

    companion object {
        /** The project's core entry, loaded by name. */
        const val CORE_ENTRY = "com.tencent.kuikly.core.android.KuiklyCoreEntry"
        const val PAGER_EVENT_DID_APPEAR = "viewDidAppear"
        const val PAGER_EVENT_DID_DISAPPEAR = "viewDidDisappear"
        private val NEXT_ID = AtomicInteger()
    }
}
