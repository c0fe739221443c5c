// Stand-in for Tencent Kuikly (core timer): setTimeout, run on the Android main thread.
package com.tencent.kuikly.core.timer

import android.os.Handler
import android.os.Looper
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.reactive.ReactiveObserver
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs [callback] on the main thread after [timeout] ms (0 = next turn of the main looper). May be
 * called from any thread. The callback's writes are batched; an exception goes to the page's
 * exception handler. Pending timers of a page are dropped when the page is destroyed.
 */
fun setTimeout(pagerId: String, timeout: Int, callback: () -> Unit): String =
    KuiklyTimers.post(pagerId, timeout, callback)

object KuiklyTimers {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val seq = AtomicLong()
    private val pending = HashMap<String, MutableSet<Runnable>>()
    private val destroyed = HashSet<String>()

    fun post(pagerId: String, timeout: Int, callback: () -> Unit): String {
        val id = seq.incrementAndGet().toString()
        lateinit var r: Runnable
        r = Runnable {
            synchronized(this) { pending[pagerId]?.remove(r) }
            ReactiveObserver.batch {
                try {
                    callback()
                } catch (t: Throwable) {
                    BridgeManager.reportException(pagerId, t)
                }
            }
        }
        synchronized(this) {
            if (pagerId in destroyed) return id
            pending.getOrPut(pagerId) { HashSet() }.add(r)
        }
        handler.postDelayed(r, maxOf(0, timeout).toLong())
        return id
    }

    /** Drops the page's pending timers; later ones for it are ignored. */
    fun cancelAll(pagerId: String) {
        val rs = synchronized(this) {
            destroyed.add(pagerId)
            pending.remove(pagerId)
        } ?: return
        for (r in rs) handler.removeCallbacks(r)
    }
}
