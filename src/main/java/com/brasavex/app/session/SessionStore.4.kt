package com.brasavex.app.session

import com.brasavex.app.model.Attachment
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SessionModel
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.tencent.kuikly.core.datetime.DateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class SessionStore(
) {
    private val _sessions = MutableStateFlow<List<SessionModel>>(emptyList())
    private val _chat: MutableStateFlow<Map<String, ChatLog>>
    /**
     * A sid key being present means a history reload is open. Its list holds live events with
     * their views, in arrival order.
     */
    private val _replayBuffers: MutableStateFlow<Map<String, List<Pair<JsonObject, JsonObject?>>>>
    private val bufferCap: Int

    fun appendUserMessage(sid: String, id: String, text: String, attachments: List<Attachment>) {
        mutateLog(sid) { log ->
            log.copy(items = log.items + MessageItem.User(id, text, attachments, DateTime.currentTimestamp()))
        }
    }

    /** Removes the last user message with the given id; returns whether one was removed. */
    fun removeUserMessage(sid: String, id: String): Boolean {
        var removed = false
        mutateLog(sid) { log ->
            val target = log.items.indexOfLast { it is MessageItem.User && it.id == id }
            // Only the last matching user message is removed. Earlier duplicates stay.
            if (target < 0) return@mutateLog log
            removed = true
            log.copy(items = log.items.filterIndexed { i, _ -> i != target })
        }
        return removed
    }

    fun beginHistoryReload(sid: String): Boolean {
        while (true) {
            val cur = _replayBuffers.value
            // A reload for this sid is already open, so its existing buffer is left untouched.
            if (sid in cur) return false
            if (_replayBuffers.compareAndSet(cur, cur + (sid to emptyList()))) return true
        }
    }

    fun endHistoryReload(sid: String) {
        while (true) {
            val cur = _replayBuffers.value
            val pending = cur[sid] ?: return
            if (pending.isEmpty()) {
                if (_replayBuffers.compareAndSet(cur, cur - sid)) return
            } else {
                // Swap in an empty list before folding, so the sid stays in replay mode and events
                // that arrive during the drain queue up behind these. The loop repeats until a
                // pass finds nothing pending.
                if (!_replayBuffers.compareAndSet(cur, cur + (sid to emptyList()))) continue
                for ((ev, view) in pending) fold(sid, ev, view)
            }
        }
    }

    /**
     * The default oldestSeq of Long.MAX_VALUE is the largest possible value.
     */
    fun commitHistoryReplay(sid: String, events: List<JsonObject>, hasMore: Boolean = false, oldestSeq: Long = Long.MAX_VALUE) {
        if (events.isEmpty()) return
        val prepared = prepareHistoryPage(events) { log, ev ->
            foldPure(
                sid, log, ev, null,
                logEvents = false,
                skipRunningAssistantSweep = log.items.all { !(it is MessageItem.Assistant && it.running) },
                sideEffects = false,
            )
        }
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            if (_chat.compareAndSet(cur, cur + (sid to prepared.merge(base, hasMore, oldestSeq)))) break
        }
        // 历史消息恢复后,用最近一条 assistant 的 usage.inputTokens 回填上下文占用(刷新/重进不丢计数)。
        events.filter { it.str("type") == "assistant/message" }
            .maxByOrNull { it.lng("seq") ?: Long.MIN_VALUE }
            ?.let { it.obj("data")?.obj("usage")?.lng("inputTokens")?.toInt() }
            ?.let { setContextUsed(sid, it) }
        // 把日志里的 title 补刷进侧栏。
        val title = _chat.value[sid]?.title
        if (!title.isNullOrBlank()) {
            while (true) {
                val cur = _sessions.value
                val nu = cur.map { if (it.sessionId == sid) it.copy(title = title) else it }
                if (_sessions.compareAndSet(cur, nu)) break
            }
        }
    }

    fun prependOlder(sid: String, events: List<JsonObject>, hasMore: Boolean, oldestSeq: Long) {
        // An empty page only updates hasMoreOlder, and only for a log that already exists. It
        // never creates one.
        if (events.isEmpty()) {
            while (true) {
                val cur = _chat.value
                val base = cur[sid] ?: break
                val next = cur + (sid to base.copy(hasMoreOlder = hasMore))
                if (_chat.compareAndSet(cur, next)) break
            }
            return
        }
        // 整页按事件顺序纯 fold 成 ChatLog,再合并一次。
        var folded = ChatLog()
        for (ev in events) folded = foldPure(sid, folded, ev, null, logEvents = false, skipRunningAssistantSweep = true)
        var added = 0
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            // Dedup runs against the base read in this attempt, so a CAS retry recomputes fresh
            // and added.
            val fresh = folded.items.filterNot { isAlreadyKnown(it, base) }
            added = fresh.size
            // fresh 是从旧到新的历史段,整体 prepend 到 olderItems 头。
            val next = cur + (sid to base.copy(
                olderItems = fresh + base.olderItems,
                hasMoreOlder = hasMore, oldestSeq = minOf(base.oldestSeq, oldestSeq),
            ))
            if (_chat.compareAndSet(cur, next)) break
        }
        println("[SK] prependOlder sid=${sid.take(12)} +${folded.items.size} (新增 $added) hasMore=$hasMore oldest=$oldestSeq")
    }

    private fun itemId(item: MessageItem): String? = when (item) {
        is MessageItem.User -> item.id
        is MessageItem.Assistant -> item.id
        is MessageItem.Tool -> item.call.callId
        is MessageItem.Injected -> item.id
        is MessageItem.System -> null
    }

    /** Whether the item is already in the log: matched by id, or by text for system items. */
    private fun isAlreadyKnown(item: MessageItem, log: ChatLog): Boolean {
        val id = itemId(item)
        if (id != null) return (log.olderItems + log.items).any { itemId(it) == id }
        // System items with null text never match, so they are always treated as new.
        if (item is MessageItem.System && item.text != null) {
            return (log.olderItems + log.items).any { (it as? MessageItem.System)?.text == item.text }
        }
        return false
    }

    fun applyEvent(sid: String, event: JsonObject, view: JsonObject? = null) {
        // 回放期入队(原子 CAS),超出 bufferCap 时丢弃最旧的一条。
        while (true) {
            val cur = _replayBuffers.value
            val pending = cur[sid] ?: break
            // With bufferCap 3 and pending [a, b, c], event d yields [b, c, d]. Overflow loses the
            // oldest events, not the newest.
            val next = if (pending.size >= bufferCap) pending.drop(1) + (event to view) else pending + (event to view)
            if (_replayBuffers.compareAndSet(cur, cur + (sid to next))) return
        }
        fold(sid, event, view)
    }

    private fun fold(sid: String, event: JsonObject, view: JsonObject?) {
        // Events without a type are dropped entirely and never reach the log.
        val type = event.str("type") ?: return
        while (true) {
            val cur = _chat.value
            val base = cur[sid] ?: ChatLog()
            // foldPure is rerun against the latest base on every failed CAS.
            if (_chat.compareAndSet(cur, cur + (sid to foldPure(sid, base, event, view)))) break
        }
        // session/title 之后把 ChatLog.title 同步到会话列表。
        if (type == "session/title") {
            _chat.value[sid]?.title?.takeIf { it.isNotBlank() }?.let { title ->
                while (true) {
                    val cur = _sessions.value
                    val nu = cur.map { if (it.sessionId == sid && it.title != title) it.copy(title = title) else it }
                    if (_sessions.compareAndSet(cur, nu)) break
                }
            }
        }
    }

}
