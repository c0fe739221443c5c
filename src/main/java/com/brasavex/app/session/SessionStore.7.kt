package com.brasavex.app.session

import com.brasavex.app.model.Attachment
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.FileTypes
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.QuestionCard
import com.brasavex.app.model.QuestionOption
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolState
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class SessionStore {

    private val _questions = MutableStateFlow<Map<String, QuestionBatch>>(emptyMap())

    fun onQuestionRequested(params: JsonObject) {
        val sid = str(params, "sessionId") ?: return
        val rpcId = str(params, "questionRpcId") ?: return
        val qs = arr(params, "questions") ?: return
        val list = qs.mapNotNull { q ->
            val id = str(q, "id") ?: return@mapNotNull null
            QuestionCard(
                id = id,
                question = str(q, "question") ?: "请回答",
                header = str(q, "header"),
                detail = str(q, "detail"),
                options = (arr(q, "options") ?: emptyList()).map { o ->
                    QuestionOption(label = str(o, "label") ?: "", description = str(o, "description"))
                },
                multiSelect = bln(q, "multiSelect") ?: false,
            )
        }
        // If no question has an id, nothing is stored and any existing batch stays.
        if (list.isEmpty()) return
        // Each session holds one batch, so a new request replaces any unanswered one for the same
        // sid.
        _questions.update { it + (sid to QuestionBatch(rpcId, list)) }
    }

    /** 清掉该会话未答提问。 */
    fun dropQuestion(sid: String) = _questions.update { it - sid }

    fun onQuestionResolved(params: JsonObject) {
        val sid = str(params, "sessionId") ?: return
        val rpcId = str(params, "questionRpcId")
        // 仅当当前待答批次的 rpc 匹配（或未给 rpc）才清。
        _questions.update { m ->
            val cur = m[sid]
            // A resolution for an older rpc leaves a newer pending batch in place, and one without
            // questionRpcId clears whatever is pending.
            if (cur == null || (rpcId != null && cur.rpcId != rpcId)) m else m - sid
        }
    }

    private fun upsertUserPure(log: ChatLog, id: String, rpcId: String?, text: String, incoming: List<Attachment> = emptyList(), at: Long = 0L, logEvents: Boolean = true): ChatLog {
        // 按 id（或 rpcId）命中最后一条用户消息则替换，否则追加。
        val idx = log.items.indexOfLast { it is MessageItem.User && (it.id == id || (rpcId != null && it.id == rpcId)) }
        val prevItem = log.items.getOrNull(idx) as? MessageItem.User
        val prevAtts = prevItem?.attachments ?: emptyList()
        // 附件合并：incoming 非空以它为准（按 name 沿用旧附件里已解析的 localPath）；
        // incoming 空时保留该消息原附件。
        val atts: List<Attachment> = when {
            incoming.isEmpty() -> prevAtts
            prevAtts.isEmpty() -> incoming
            else -> incoming.map { a ->
                val p = prevAtts.firstOrNull { it.name == a.name }
                // Only the first old attachment with the same name is used, so duplicate names all
                // take that one's localPath.
                if (p?.localPath != null) a.copy(localPath = p.localPath) else a
            }
        }
        // at > 0 时采用；否则沿用旧值。
        val ts = if (at > 0) at else (prevItem?.time ?: 0L)
        if (logEvents) println("[SK] upsertUser id=$id rpc=$rpcId len=${text.length} atts=${atts.size} -> ${if (idx >= 0) "replace@$idx" else "append (items=${log.items.size})"}")
        return if (idx >= 0) {
            val items = log.items.toMutableList()
            // Replacing in place keeps the message at its original position in the log.
            items[idx] = MessageItem.User(id, text, atts, ts)
            log.copy(items = items)
        } else log.copy(items = log.items + MessageItem.User(id, text, atts, ts))
    }

    private fun upsertInjectedPure(log: ChatLog, id: String, badge: String, text: String, sourceLabel: String, pending: Boolean): ChatLog {
        val label = firstLineLabel(text)
        val item = MessageItem.Injected(id, badge, label, text, sourceLabel, pending)
        val idx = log.items.indexOfLast { it is MessageItem.Injected && it.id == id }
        return if (idx >= 0) log.copy(items = log.items.toMutableList().also { it[idx] = item })
        else log.copy(items = log.items + item)
    }

    private fun firstLineLabel(text: String): String {
        val line = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        // The first non-blank line is trimmed, and one over 80 chars is cut to 80 plus "…". For
        // example, 100 chars become 81. Blank text gives "".
        return if (line.length > 80) line.take(80) + "…" else line
    }

    // ── 附件解析 ───────────────────────────────────────────────────
    // 从 content 中的 image/file 块提取附件元数据。

    private fun parseAttachments(item: JsonObject): List<Attachment> {
        val blocks = arr(item, "content") ?: emptyList()
        return blocks.mapNotNull { b ->
            val t = str(b, "type")
            // Other block types, and blocks lacking attachment or attachmentId, yield no
            // attachment.
            if (t != "image" && t != "file") return@mapNotNull null
            val att = obj(b, "attachment") ?: return@mapNotNull null
            val aid = str(att, "attachmentId") ?: return@mapNotNull null
            // Without a name, the last 12 chars of attachmentId are used, or the whole id if it is
            // shorter.
            val name = str(att, "name") ?: aid.takeLast(12)
            val mt = str(att, "mediaType")
            Attachment(
                id = aid,
                name = name,
                bytes = lng(att, "bytes") ?: 0L,
                type = FileTypes.of(name, mt),
                mediaType = mt,
                width = (lng(att, "width") ?: 0L).toInt(),
                height = (lng(att, "height") ?: 0L).toInt(),
            )
        }
    }

    private fun upsertToolPure(log: ChatLog, callId: String, fn: (ToolCall) -> ToolCall): ChatLog {
        val idx = log.items.indexOfLast { it is MessageItem.Tool && it.call.callId == callId }
        return if (idx >= 0) {
            val items = log.items.toMutableList()
            val cur = (items[idx] as MessageItem.Tool).call
            items[idx] = MessageItem.Tool(fn(cur))
            log.copy(items = items)
        } else {
            // An unknown callId still gets a card, built by applying fn to a blank call with an
            // empty name, so a late or out-of-order event is not lost.
            val call = fn(ToolCall(callId = callId, name = ""))
            log.copy(items = log.items + MessageItem.Tool(call))
        }
    }

    private fun upsertTool(sid: String, callId: String, fn: (ToolCall) -> ToolCall) {
        mutateLog(sid) { upsertToolPure(it, callId, fn) }
    }

    // 仍为 running 的 tool card → 标记为 stopped；无变化时返回原 log。
    private fun stopRunningToolsPure(log: ChatLog): ChatLog {
        var changed = false
        val items = log.items.map { item ->
            if (item is MessageItem.Tool && item.call.state == ToolState.Running) {
                changed = true
                MessageItem.Tool(item.call.copy(state = ToolState.Stopped))
            } else {
                item
            }
        }
        // Returning the original instance when nothing was running keeps an unchanged log
        // identical to the input.
        return if (changed) log.copy(items = items) else log
    }

    fun stopRunningTools(sid: String) = mutateLog(sid) { stopRunningToolsPure(it) }

    // 取工具结果块文本：text 块取文本，其他块转成 JSON 字符串，非空项按行拼接。
    private fun resultText(block: JsonObject): String {
        val blocks = arr(block, "content") ?: emptyList()
        return blocks.map { c ->
            if (str(c, "type") == "text") str(c, "text") ?: "" else c.toString()
        }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    /**
     * An empty name keeps the current one, so a terminal event without a name does not blank the
     * card title.
     */
    private fun ToolCall.copyTerminal(name: String, argsRaw: String): ToolCall =
            copy(name = name.ifEmpty { this.name }, argsRaw = argsRaw)

    // ── view 帧 ─────────────────────────────────────────────────────────────────

    private fun viewFor(envelope: JsonObject?, stage: String): JsonObject? {
        val frameFor = envelope?.let { str(it, "for") }
        // A frame whose "for" names another stage is ignored, while a frame without "for" applies
        // to every stage.
        if (frameFor != null && frameFor != stage) return null
        return envelope?.let { obj(it, "view") }
    }

}
