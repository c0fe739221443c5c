package com.brasavex.app.model

import com.brasavex.app.sync.SkConcurrentMap

/**
 * Per-session model-route state: remembers, for each session, the epoch on which the route was
 * last confirmed, so a different epoch reads as stale.
 */
class ModelRouteCache {
    // sessionId -> the epoch the route was last confirmed for.
    private val ok = SkConcurrentMap<String, Long>()

    /** True iff `sid`'s last confirmed route was on this exact `epoch`. */
    fun isValid(sid: String, epoch: Long): Boolean = ok.get(sid) == epoch

    /** Record that the route was confirmed for `sid` on `epoch`. */
    fun mark(sid: String, epoch: Long) { ok[sid] = epoch }

    /** Drop `sid`'s route. */
    fun invalidate(sid: String) { ok.remove(sid) }

    /** Drop every route. */
    fun invalidateAll() { ok.clear() }

    /** How many sessions hold a confirmed route. */
    val size: Int get() = ok.size
}
