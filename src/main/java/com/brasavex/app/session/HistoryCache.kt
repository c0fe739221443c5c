/*
 * Caches one session's most recent history events in StateCache as a JSON payload, alongside a
 * separate pointer file that encodes the session id and generation. save trims the events to the
 * last MAX_EVENTS and refuses payloads that are too large or generations that
 * HistoryPair.isStaleSave rejects. It then writes the payload before the pointer. loadLast and
 * load read both files and return a Snapshot only when HistoryPair.verifyPair accepts the pointer
 * against the payload's account, sid and gen. Every failure is swallowed and ends as a skipped
 * write or a null result.
 */
package com.brasavex.app.session

import com.brasavex.app.platform.StateCache
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 把 history-tail（最近历史）与指针（last-sid）存进 StateCache。
 * 只有两者的代数（gen）配对一致时才恢复。
 */
object HistoryCache {
    private const val FILE = "history-tail"
    private const val POINTER_FILE = "last-sid"
    /**
     * Upper bound on the serialized payload length in characters; a larger payload is not written.
     */
    private const val MAX_CHARS = 4 * 1024 * 1024
    private const val MAX_EVENTS = 120
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class Snapshot(
        val sid: String,
        val hasMore: Boolean,
        val oldestSeq: Long,
        val events: List<JsonObject>,
    )

    /** Persist only when gen is current and the same generation pair is then published. */
    fun save(
        sid: String,
        events: List<JsonObject>,
        hasMore: Boolean,
        oldestSeq: Long,
        scope: String,
        gen: Long,
    ) {
        /**
         * An empty event list writes nothing, so any earlier cache stays in place.
         */
        if (events.isEmpty()) return
        // 只保存最近 MAX_EVENTS 条。
        var keep = events
        var effHasMore = hasMore
        /**
         * Example: with 150 events, indices 30 through 149 are kept and hasMore becomes true.
         * oldestSeq becomes the seq of event 30, or the passed oldestSeq if that event has no seq.
         */
        if (keep.size > MAX_EVENTS) {
            keep = keep.subList(keep.size - MAX_EVENTS, keep.size)
            effHasMore = true // 有被截掉的较早部分
        }
        // 截断时用保留下来的第一条事件的 seq 作为 oldestSeq。
        val effOldest = if (keep.size < events.size) keep.firstOrNull()?.lng("seq") ?: oldestSeq else oldestSeq
        runCatching {
            val obj = buildJsonObject {
                put("acct", scope)
                put("sid", sid)
                put("gen", gen)
                put("hasMore", effHasMore)
                put("oldestSeq", effOldest)
                put("events", buildJsonArray { keep.forEach { add(it) } })
            }
            val payload = obj.toString()
            // This return exits save itself, so neither file is written.
            if (payload.length > MAX_CHARS) { println("[SK] history cache skip (${payload.length} chars > $MAX_CHARS)"); return }
            val current = HistoryPair.decodePointer(StateCache.read(POINTER_FILE))
            if (HistoryPair.isStaleSave(current, gen)) {
                println("[SK] history cache stale gen=$gen < ${current?.gen}, skip")
                return
            }
            // The payload is written before the pointer, so if this write throws, runCatching
            // stops before the pointer is updated.
            StateCache.write(FILE, payload)
            StateCache.write(POINTER_FILE, HistoryPair.encodePointer(sid, gen))
        }
    }

    /**
     * Each write is wrapped on its own, so a failure on the history file still lets the pointer be
     * cleared.
     */
    fun clear() {
        runCatching { StateCache.write(FILE, "") }
        runCatching { StateCache.write(POINTER_FILE, "") }
    }

    /** Restore startup cache. Malformed/mismatched history is ignored. */
    fun loadLast(scope: String): Snapshot? = runCatching {
        // Any read, parse or cast failure, including a payload that is not a JSON object, makes
        // runCatching yield null.
        val pointer = HistoryPair.decodePointer(StateCache.read(POINTER_FILE)) ?: return@runCatching null
        val raw = StateCache.read(FILE) ?: return@runCatching null
        val obj = json.parseToJsonElement(raw).jsonObject
        val sid = obj.str("sid") ?: return@runCatching null
        if (!HistoryPair.verifyPair(pointer, obj.str("acct"), sid, obj.lng("gen"), scope)) return@runCatching null
        val events = obj.arr("events") ?: return@runCatching null
        // An empty events array counts as no cache. A missing hasMore defaults to false and a
        // missing oldestSeq to Long.MAX_VALUE.
        if (events.isEmpty()) return@runCatching null
        Snapshot(sid, obj.bln("hasMore") ?: false, obj.lng("oldestSeq") ?: Long.MAX_VALUE, events)
    }.getOrNull()

    /** Return only a pair-verified snapshot for exactly [sid]. */
    fun load(sid: String, scope: String): Snapshot? = runCatching {
        val pointer = HistoryPair.decodePointer(StateCache.read(POINTER_FILE)) ?: return@runCatching null
        val raw = StateCache.read(FILE) ?: return@runCatching null
        val obj = json.parseToJsonElement(raw).jsonObject
        val cachedSid = obj.str("sid") ?: return@runCatching null
        // Unlike loadLast, the requested sid goes to verifyPair as an extra argument, while the
        // Snapshot keeps the sid read from the payload.
        if (!HistoryPair.verifyPair(
                pointer,
                obj.str("acct"),
                cachedSid,
                obj.lng("gen"),
                scope,
                sid,
            )
        ) return@runCatching null
        val events = obj.arr("events") ?: return@runCatching null
        if (events.isEmpty()) return@runCatching null
        Snapshot(cachedSid, obj.bln("hasMore") ?: false, obj.lng("oldestSeq") ?: Long.MAX_VALUE, events)
    }.getOrNull()
}
