/*
 * Loads a session's chat history from the server into the store, optionally showing a cached
 * snapshot first, and fetches older pages on demand. Each call records the generation when it
 * starts and checks readiness and generation again after each suspension, dropping results if the
 * session changed meanwhile. A per-session reload slot from beginHistoryReload stops two loads of
 * the same session from overlapping. The slot is released before the model and agent follow-ups
 * run, and fresh results are written back to HistoryCache.
 */
package com.brasavex.app.session

import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Main-session history loading.
 */
internal class SessionHistoryActions(
    private val store: SessionStore,
    private val call: suspend (String, JsonObject?) -> JsonObject,
    private val isReady: () -> Boolean,
    private val ensureModel: suspend (sessionId: String) -> Unit,
    private val refreshAgents: (sessionId: String) -> Unit,
    private val generation: () -> Long = { 0L },
    private val scope: () -> String = { "" },
) {
    // True only while the source is ready and the generation still equals the value captured when
    // the calling operation began.
    private fun currentSession(startedIn: Long): Boolean = isReady() && generation() == startedIn

    suspend fun load(sid: String, reason: String) {
        val startedIn = generation()
        if (!currentSession(startedIn)) return
        // A false result means another load already holds this session's slot, so this call leaves
        // without touching the store.
        if (!store.beginHistoryReload(sid)) {
            println("[SK] history reload in flight, skip sid=${sid.take(12)} reason=$reason")
            return
        }
        // Cleared when the slot is released early, so the finally leaves a later reload's slot alone.
        var held = true
        try {
            // The cache is read only when the session has no items in memory, so a cached snapshot
            // never replaces chat that is already shown.
            val hasLocalHead = store.chat.value[sid]?.items?.isNotEmpty() == true
            if (!hasLocalHead) {
                HistoryCache.load(sid, scope())?.let { snapshot ->
                    store.commitHistoryReplay(sid, snapshot.events, snapshot.hasMore, snapshot.oldestSeq)
                    println("[SK] history cache hit sid=${sid.take(12)} events=${snapshot.events.size}")
                }
            }
            val responseStartedAt = TimeSource.Monotonic.markNow()
            val response = call("session/history", buildJsonObject {
                put("sessionId", sid)
                put("maxMessages", 50)
            })
            val responseMs = responseStartedAt.elapsedNow().inWholeMilliseconds
            if (!currentSession(startedIn)) return

            val mainStartedAt = TimeSource.Monotonic.markNow()
            val events = flatten(response)
            val flattenMs = mainStartedAt.elapsedNow().inWholeMilliseconds
            val hasMore = bln(response, "hasMore") ?: false
            // Events are already sorted by seq, so the first one is the oldest. For example, seqs
            // 12, 7, 9 sort to 7, 9, 12, giving 7. With no events the value is Long.MAX_VALUE.
            val oldestSeq = events.firstOrNull()?.let { lng(it, "seq") } ?: Long.MAX_VALUE
            if (!currentSession(startedIn)) return
            val replayStartedAt = TimeSource.Monotonic.markNow()
            store.commitHistoryReplay(sid, events, hasMore, oldestSeq)
            val replayMs = replayStartedAt.elapsedNow().inWholeMilliseconds
            val cacheStartedAt = TimeSource.Monotonic.markNow()
            HistoryCache.save(sid, events, hasMore, oldestSeq, scope(), generation())
            val cacheMs = cacheStartedAt.elapsedNow().inWholeMilliseconds
            // Release the reload slot before the model/agents hops.
            if (generation() == startedIn) { store.endHistoryReload(sid); held = false }

            // A failure in ensureModel does not abort the load. The history stays committed, and
            // the error is shown as a system line only if the session is still current.
            try {
                ensureModel(sid)
            } catch (modelError: CancellationException) {
                throw modelError
            } catch (modelError: Exception) {
                if (currentSession(startedIn)) {
                    store.addSystemLine(sid, modelError.message ?: "模型不可用")
                }
            }
            val totalMs = mainStartedAt.elapsedNow().inWholeMilliseconds
            println("[SK] history sid=${sid.take(12)} reason=$reason events=${events.size} items=${store.chat.value[sid]?.items?.size} watermark=${store.chat.value[sid]?.watermark} responseMs=$responseMs totalMs=$totalMs flattenMs=$flattenMs replayMs=$replayMs cacheMs=$cacheMs modelMs=${totalMs - cacheMs}")
            if (currentSession(startedIn)) refreshAgents(sid)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            println("[SK] history failed sid=${sid.take(12)} reason=$reason err=${error::class.simpleName}")
        } finally {
            // Only clear this reload's slot while it is still held and the generation is unchanged.
            if (held && generation() == startedIn) store.endHistoryReload(sid)
        }
    }

    /** Commits a cached snapshot as the session's history. */
    fun commitSeedSnapshot(snap: HistoryCache.Snapshot): Boolean {
        store.commitHistoryReplay(
            snap.sid,
            snap.events,
            snap.hasMore,
            snap.oldestSeq,
        )
        println("[SK] boot cache-first sid=${snap.sid.take(12)} events=${snap.events.size}")
        return true
    }

    suspend fun loadOlder(sid: String, beforeSeq: Long) {
        val startedIn = generation()
        // No reload slot is taken here, so several older-page requests can run at once. Only the
        // generation captured above guards the result.
        if (!isReady()) return
        try {
            val response = call("session/history", buildJsonObject {
                put("sessionId", sid)
                put("maxMessages", 50)
                put("beforeSeq", beforeSeq)
            })
            if (!isReady() || generation() != startedIn) return
            val events = flatten(response)
            val hasMore = bln(response, "hasMore") ?: false
            // An empty page keeps oldestSeq at beforeSeq, so the cursor does not move.
            val oldestSeq = events.firstOrNull()?.let { lng(it, "seq") } ?: beforeSeq
            if (isReady() && generation() == startedIn) store.prependOlder(sid, events, hasMore, oldestSeq)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            println("[SK] loadOlder failed: ${error::class.simpleName}")
        }
    }

    // A frame that wraps its payload under "event" is unwrapped, and any other frame is used as
    // is. Events without a seq sort to the end.
    private fun flatten(response: JsonObject): List<JsonObject> =
        (arr(response, "events") ?: emptyList())
            .map { frame -> obj(frame, "event") ?: frame }
            .sortedBy { lng(it, "seq") ?: Long.MAX_VALUE }
}
