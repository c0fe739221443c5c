// Stand-in for Tencent Kuikly (core reactive runtime): dependency tracking behind observable /
// observableList, attr{} blocks and the v-directives. Written from this project's callers.
package com.tencent.kuikly.core.reactive

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * A value that can be read under tracking (an observable property, an ObservableList, the page
 * size). Reads inside a running [ReactiveEffect] subscribe that effect; [notifyChanged] re-runs
 * every subscribed effect.
 */
class ObservableSource {
    internal val dependents = LinkedHashSet<ReactiveEffect>()

    fun track() = ReactiveObserver.track(this)

    fun notifyChanged() = ReactiveObserver.notifyChanged(this)
}

/**
 * A tracked block: an attr{} block, a vif group's conditions, a vbind value or a vforIndex list.
 * Each run drops the old subscriptions and records the sources read during the run.
 */
class ReactiveEffect(private val onError: (Throwable) -> Unit, private val block: () -> Unit) {
    internal val sources = HashSet<ObservableSource>()
    var disposed = false
        private set
    /** Runs at the write even inside a batch (a vif group: a branch closed and reopened by one handler is rebuilt). */
    internal var eager = false
    internal var running = false

    fun run() {
        if (disposed) return
        clearSources()
        running = true
        ReactiveObserver.batch {
            try {
                ReactiveObserver.tracking(this, block)
            } catch (t: Throwable) {
                onError(t)
            } finally {
                running = false
            }
        }
    }

    fun dispose() {
        disposed = true
        clearSources()
    }

    private fun clearSources() {
        for (s in sources) s.dependents.remove(this)
        sources.clear()
    }
}

/**
 * Runs dependents synchronously on the main thread: a write outside any batch re-runs its
 * dependents before it returns; writes made while a batch (an effect run, a host event, a timer
 * callback) is open are queued and run once when the outermost batch closes. A write from another
 * thread is posted to the main looper. An effect triggered again while queued runs once; a flush
 * stops after [MAX_RUNS_PER_FLUSH] runs so that a self-feeding effect cannot hang the page.
 */
object ReactiveObserver {
    private const val MAX_RUNS_PER_FLUSH = 20_000
    private val current = ThreadLocal<ReactiveEffect?>()
    private val pending = LinkedHashSet<ReactiveEffect>()
    private var batchDepth = 0
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun postToMain(r: Runnable) {
        mainHandler.post(r)
    }

    internal fun track(source: ObservableSource) {
        val e = current.get() ?: return
        if (e.disposed) return
        source.dependents.add(e)
        e.sources.add(source)
    }

    internal fun notifyChanged(source: ObservableSource) {
        if (!isMainThread()) {
            mainHandler.post { notifyChanged(source) }
            return
        }
        if (source.dependents.isEmpty()) return
        val now = if (batchDepth > 0) source.dependents.filter { it.eager && !it.running } else emptyList()
        pending.addAll(source.dependents - now.toSet())
        now.forEach { it.run() }
        if (batchDepth == 0) flush()
    }

    /** Runs [block] with writes queued; dependents run when the outermost batch ends. */
    fun <T> batch(block: () -> T): T {
        batchDepth++
        try {
            return block()
        } finally {
            batchDepth--
            if (batchDepth == 0 && pending.isNotEmpty()) flush()
        }
    }

    /** Runs [block] without recording reads (builder code, event handlers). */
    fun <T> untracked(block: () -> T): T = tracking(null, block)

    internal fun <T> tracking(effect: ReactiveEffect?, block: () -> T): T {
        val prev = current.get()
        current.set(effect)
        try {
            return block()
        } finally {
            current.set(prev)
        }
    }

    private fun flush() {
        batchDepth++
        try {
            var runs = 0
            while (pending.isNotEmpty()) {
                val e = pending.first()
                pending.remove(e)
                if (++runs > MAX_RUNS_PER_FLUSH) {
                    Log.w("KuiklyReactive", "dependents keep re-triggering; ${pending.size} dropped")
                    pending.clear()
                    break
                }
                e.run()
            }
        } finally {
            batchDepth--
        }
    }
}
