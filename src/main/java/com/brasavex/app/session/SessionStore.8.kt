package com.brasavex.app.session

import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.MessageItem
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class SessionStore {

    companion object

    private val _chat = MutableStateFlow<Map<String, ChatLog>>(emptyMap())

    private fun mutateLog(sid: String, fn: (ChatLog) -> ChatLog) {
        // A missing session starts from an empty ChatLog; update may rerun fn if another writer
        // races, so fn should have no side effects.
        _chat.update { m -> m + (sid to fn(m[sid] ?: ChatLog())) }
    }

    // 按 attemptId 定位助手气泡（无 attemptId 时取最后一条 running 的），用 fn 改写。
    private fun appendToRunning(
        log: ChatLog,
        attemptId: String? = null,
        fn: (MessageItem.Assistant) -> MessageItem.Assistant,
    ): ChatLog {
        val byAttempt = attemptId?.let { id ->
            log.items.indexOfLast { it is MessageItem.Assistant && it.id == id }
        } ?: -1
        // A given attemptId that matches no assistant bubble never falls back to the last running
        // one; only a null attemptId does.
        val i = if (byAttempt >= 0) byAttempt else if (attemptId == null) {
            log.items.indexOfLast { it is MessageItem.Assistant && it.running }
        } else -1
        if (i < 0) {
            // 孤帧自愈：按 attemptId 补建本地气泡不丢字。无 attemptId 时原样返回。
            if (attemptId == null) return log
            println("[SK] stream orphan frame: 补建气泡 attempt=${attemptId.take(12)}（start 帧缺失）")
            forensicLine("补建气泡 attempt=${attemptId.take(12)}（start 帧缺失，正文已救回）")
            // The rebuilt bubble uses attemptId as its id, so later frames for that attempt find
            // it.
            val new = fn(MessageItem.Assistant(id = attemptId, content = "", agentId = "", running = true))
            return log.copy(items = log.items + new, running = true)
        }
        val items = log.items.toMutableList()
        // The cast holds because both searches match only Assistant items.
        items[i] = fn(items[i] as MessageItem.Assistant)
        return log.copy(items = items)
    }

    /** content 数组里指定 type 块的文本拼接（没有该类块返 ""）。 */
    private fun contentText(msg: JsonObject, type: String): String =
        msg.arr("content")?.mapNotNull { b -> if (b.str("type") == type) b.str("text") else null }?.joinToString("") ?: ""

    /** content 数组里 type=text 块的文本拼接（无 content 返 ""）。 */
    private fun messageText(data: JsonObject): String =
        data.arr("content")?.mapNotNull { c -> if (c.str("type") == "text") c.str("text") else null }?.joinToString("") ?: ""

    data class ContextUse(
        val percent: Int = 0,
        val estimated: Boolean = false,
        val usedTokens: Int = 0,
        val windowTokens: Int = 0,
        val systemTokens: Int = 0,
        val toolsTokens: Int = 0,
        val messageTokens: Int = 0,
    )

    private class StreamMark(var revision: Long, var attemptId: String?)
}
