package com.brasavex.app.session

import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolState
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class SessionStore {

    private val _chat = MutableStateFlow<Map<String, ChatLog>>(emptyMap())

    /**
     * 每会话流准入水位：记录最后入账的 revision 与 attemptId；
     * 旧/重放 revision 在此拒入，同 attemptId 跳号记一笔断号，换代则重新定基线。
     */
    private val streamMark = HashMap<String, StreamMark>()

    private class StreamMark(var revision: Long, var attemptId: String?)

    /**
     * Admission rule: a frame without a revision always passes, and the first revision seen for a
     * session becomes the baseline. A higher revision always passes and moves the mark. A lower or
     * equal revision is dropped only when this attempt's bubble is already in items or olderItems.
     * Otherwise it resets the mark to this revision and attempt.
     */
    private fun admitStreamFrame(sid: String, type: String, attemptId: String?, rev: Long?): Boolean {
        if (rev == null) return true
        val mark = streamMark[sid]
        if (mark == null) {
            streamMark[sid] = StreamMark(rev, attemptId)
            return true
        }
        if (rev > mark.revision) {
            // Gaps are logged only within one attempt, e.g. mark 5 and rev 8 on the same attemptId
            // means frames 6 and 7 are missing. A gap after a change of attempt is silent.
            if (rev > mark.revision + 1L && attemptId != null && attemptId == mark.attemptId) {
                forensicLine(
                    "stream gap sid=${sid.take(12)} attempt=${attemptId.take(12)} rev ${mark.revision} → $rev" +
                        "（同 attempt 断号 ${rev - mark.revision - 1L} 帧，正文可能缺块）",
                )
            }
            mark.revision = rev
            mark.attemptId = attemptId
            return true
        }
        // 旧 revision：若该 attempt 的气泡已在日志中则是重放帧，拒收
        val known = attemptId != null &&
            _chat.value[sid]?.let { log ->
                (log.items + log.olderItems).any { it is MessageItem.Assistant && it.id == attemptId }
            } == true
        if (known) return false
        forensicLine(
            "stream rebaseline sid=${sid.take(12)} $type rev=$rev <= ${mark.revision} attempt=${attemptId?.take(12)}" +
                "（换代/丢帧自愈）",
        )
        // This can lower the mark, so later frames are judged against the new attempt's numbering
        // rather than the old higher one.
        mark.revision = rev
        mark.attemptId = attemptId
        return true
    }

    fun applyAssistantStream(sid: String, params: JsonObject) {
        val content = obj(params, "frame") ?: return
        val type = str(content, "type") ?: return
        val revision = lng(content, "revision")
        val attemptId = str(content, "attemptId")
        // The check runs before dispatch, so a dropped frame is ignored whatever its type,
        // including start and end.
        if (!admitStreamFrame(sid, type, attemptId, revision)) return
        when (type) {
            "end" -> {
                val outcome = obj(content, "outcome")
                val kind = outcome?.let { str(it, "kind") }
                val event = outcome?.let { str(it, "eventType") } ?: "-"
                val seq = outcome?.let { lng(it, "seq") } ?: -1L
                println(
                    "[SK] stream end sid=${sid.take(8)} attempt=${attemptId?.take(12)} outcome=${kind ?: "-"} " +
                        "event=$event seq=$seq",
                )
                if (kind != null && kind != "committed") {
                    forensicLine("流未结算就被替换 outcome=$kind attempt=${attemptId?.take(12)}")
                }
                mutateLog(sid) { log ->
                    if (attemptId != null) {
                        log.copy(
                            items = log.items.map {
                                // Only the bubble whose id equals attemptId stops running. With no
                                // attemptId the end frame changes nothing in the log.
                                if (it is MessageItem.Assistant && it.id == attemptId) it.copy(running = false) else it
                            },
                        )
                    } else log
                }
            }
            "start" -> {
                // The attemptId is reused as the bubble id, so a start without one adds nothing.
                val key = str(content, "attemptId") ?: return
                val step = lng(content, "step")?.toInt() ?: -1
                val turn = lng(content, "turn")?.toInt() ?: -1
                mutateLog(sid) { log ->
                    if (log.items.none { it is MessageItem.Assistant && it.id == key }) {
                        // 同 turn+step 仍在运行的旧气泡由新 attempt 就地接管，旧正文作废
                        val tailIdx = if (turn < 0 || step < 0) -1 else
                            log.items.indexOfLast {
                                it is MessageItem.Assistant && it.running &&
                                    it.turn == turn && it.step == step
                            }
                        // The new bubble starts with empty text and reasoning and running set.
                        // Without a turn or step (negative) it is always appended and never
                        // replaces an older bubble.
                        val placeholder = MessageItem.Assistant(key, "", "", true, null, step, turn)
                        if (tailIdx < 0) {
                            log.copy(items = log.items + placeholder, running = true)
                        } else {
                            val old = log.items[tailIdx] as MessageItem.Assistant
                            forensicLine(
                                "流换代接管 turn=$turn step=$step 旧气泡=${old.id.take(12)} → ${key.take(12)}" +
                                    "（旧正文 ${old.text.length} 字已作废）",
                            )
                            val items = log.items.toMutableList()
                            items[tailIdx] = placeholder
                            log.copy(items = items, running = true)
                        }
                    } else log
                }
            }
            "chunk" -> {
                val chunk = obj(content, "chunk") ?: return
                val chunkAttemptId = str(content, "attemptId")
                when (str(chunk, "type")) {
                    "text-delta" -> {
                        val delta = str(chunk, "text") ?: return
                        mutateLog(sid) { log ->
                            appendToRunning(log, chunkAttemptId) { it.copy(text = it.text + delta) }
                        }
                    }
                    "reasoning-delta" -> {
                        val delta = str(chunk, "text") ?: return
                        mutateLog(sid) { log ->
                            appendToRunning(log, chunkAttemptId) { it.copy(reasoning = it.reasoning + delta) }
                        }
                    }
                    // 工具参数增量：按 callId 累加 argsRaw
                    "tool-call-delta" -> {
                        val id = str(chunk, "id") ?: return
                        val name = str(chunk, "name") ?: ""
                        val delta = str(chunk, "argumentsDelta") ?: ""
                        // The name is taken from the first delta that has one, argument text is
                        // concatenated in arrival order, and the state stays Running until
                        // block-end.
                        upsertTool(sid, id) { cur ->
                            ToolCall(id, cur.name.ifEmpty { name }, cur.argsRaw + delta, ToolState.Running)
                        }
                    }
                    // 工具块收口：以终态 name/arguments 转入终态
                    "block-end" -> {
                        val block = obj(chunk, "block") ?: return
                        if (str(block, "type") == "tool-call") {
                            val callId = str(block, "id") ?: return
                            // When block-end leaves out name or arguments, the values built up
                            // from the deltas become final.
                            upsertTool(sid, callId) { cur ->
                                copyTerminal(cur, str(block, "name") ?: cur.name, str(block, "arguments") ?: cur.argsRaw)
                            }
                        }
                    }
                    "finish" -> {
                        // 失败文本在 reason.failure.message
                        val reason = obj(chunk, "reason")
                        val kind = reason?.let { str(it, "kind") }
                        val err = reason?.let { obj(it, "failure") }?.let { str(it, "message") }
                        forensicLine("流结束 attempt=${chunkAttemptId?.take(12)} kind=${kind ?: "-"} err=${err ?: "-"}")
                        if (kind == "max-tokens") {
                            mutateLog(sid) { log -> withSystemLineOnce(log, "回复被截断：模型达到单次输出上限，可让它「继续」", SystemLevel.Info) }
                        }
                        // Only a failure message stops the bubble here. Max-tokens alone just adds
                        // the notice and leaves it running until the end frame.
                        if (err != null) {
                            mutateLog(sid) { log ->
                                appendToRunning(log, chunkAttemptId) { it.copy(running = false, error = err) }
                            }
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

}
