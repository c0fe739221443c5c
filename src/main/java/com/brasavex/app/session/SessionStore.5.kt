package com.brasavex.app.session

import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.TodoItem
import com.brasavex.app.model.ToolState
import com.brasavex.app.model.turnRunMs
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class SessionStore {

    /** 折叠内核：把一条事件折进 [log]，返回新的 immutable ChatLog（同 log + 同 event = 同结果）。
     *  seq 不超过 watermark 的事件直接忽略。[logEvents] 控制调试打印；[sideEffects] 控制是否出
     *  [forensicLine]/[setContextUsed]/[setContextWindow] 副作用；[skipRunningAssistantSweep] 为真时
     *  turn/end 不清 running assistant。 */
    private fun foldPure(
        sid: String,
        log: ChatLog,
        event: JsonObject,
        view: JsonObject?,
        logEvents: Boolean,
        skipRunningAssistantSweep: Boolean,
        sideEffects: Boolean,
    ): ChatLog {
        // An event with no seq, type or data object returns the incoming log untouched, so the
        // watermark is not advanced for it.
        val seq = event.lng("seq") ?: return log
        val type = event.str("type") ?: return log
        val data = event.obj("data") ?: return log
        val at = event.lng("time") ?: 0L
        // Replays are no-ops. With watermark 10, a second event with seq 10 is dropped, and seq 11
        // is folded and moves the watermark to 11.
        if (seq <= log.watermark) return log
        // Every path below returns something built from next, so any event past this point
        // advances the watermark, even if its type is ignored or its payload is rejected.
        var next = log.copy(watermark = seq)

        when (type) {
            "turn/start" -> return next.copy(running = true, turnStartedAt = at)
            "turn/end" -> {
                // A missing turn becomes -1, which matches every assistant item in the checks
                // below, not none.
                val endTurn = data.lng("turn")?.toInt() ?: -1
                val runMs = turnRunMs(next.turnStartedAt, at)
                val items = next.items
                // 归属收敛到当前这场 turn（endTurn<0 或 item.turn<0 兜底放行）：
                // ① running=false（skipRunningAssistantSweep 时跳过）
                // ② closingItem（同 turn 的末条 assistant）写落定 runMs
                var closingIdx = -1
                // Only the last matching assistant gets runMs. Earlier steps of the same turn keep
                // whatever runMs they had.
                for (i in items.indices.reversed()) {
                    val cand = items[i]
                    if (cand is MessageItem.Assistant && (endTurn < 0 || cand.turn < 0 || cand.turn == endTurn)) {
                        closingIdx = i; break
                    }
                }
                val finished = items.mapIndexed { idx, it ->
                    if (it is MessageItem.Assistant &&
                        (endTurn < 0 || it.turn < 0 || it.turn == endTurn)
                    ) {
                        // With the sweep skipped, running assistants stay running. runMs can still
                        // be written on the closing item.
                        val st = if (!skipRunningAssistantSweep && it.running) it.copy(running = false) else it
                        // A runMs of zero or less is not written, so the closing item keeps its
                        // previous value.
                        if (idx == closingIdx && runMs > 0) st.copy(runMs = runMs) else st
                    } else it
                }
                next = next.copy(items = finished)
                val reasonKindEarly = data.obj("reason")?.str("kind")
                val reasonKindLabel = reasonKindEarly ?: "missing"
                val errMsg = data.obj("reason")?.obj("error")?.str("message")
                if (sideEffects) {
                    forensicLine(
                        "回合结束 turn=$endTurn reason=$reasonKindLabel" +
                            (errMsg?.let { " err=$it" } ?: "") + "（sid=${sid.take(8)}）"
                    )
                }
                // 非 completed/max-tokens 的结束：在途工具一律收敛为停止态。
                if (reasonKindEarly != null &&
                    reasonKindEarly != "completed" &&
                    reasonKindEarly != "max-tokens"
                ) {
                    // A turn/end with no reason kind leaves running tools as they are. Only an
                    // explicit kind other than completed or max-tokens stops them.
                    next = next.stopRunningToolsPure()
                }
                // turn/end(error)：把失败原因落一条 system 项（withSystemLineOnce 内去重）。
                if (reasonKindEarly == "error") {
                    data.obj("reason")?.obj("error")?.let { err ->
                        next = withSystemLineOnce(next, turnFailureText(err.str("message"), err.str("code")))
                    }
                }
                // max-tokens：回复被输出上限截断，落一条 Info 提示。
                if (reasonKindEarly == "max-tokens") {
                    next = withSystemLineOnce(
                        next,
                        "回复被截断：模型达到单次输出上限，可让它「继续」",
                        SystemLevel.Info,
                    )
                }
                // running is cleared on every turn/end, whatever the reason and even when the
                // assistant sweep was skipped.
                return next.copy(running = false)
            }
            "llm/retry", "llm/retry-started" ->
                if (sideEffects) forensicLine(
                    "模型重试 type=$type attempt=${data.str("attempt") ?: "-"}" +
                        " reason=${data.obj("reason")?.str("kind") ?: "-"}（sid=${sid.take(8)}）"
                )
            "request/header", "session/title-llm-request" -> return next   // 元数据不进 UI
            "request/context" -> if (sideEffects) data.lng("contextWindow")?.let { setContextWindow(it.toInt()) }
            "session/title" -> data.str("title")?.takeIf { it.isNotBlank() }?.let { return next.copy(title = it) }
            "todo/write" -> {
                // todos 是全量快照；缺省按空列表。content 缺失的节点跳过，status 缺省 pending。
                val todos = data.arr("todos").orEmpty().mapNotNull { t ->
                    val content = t.str("content") ?: return@mapNotNull null
                    TodoItem(content = content, status = t.str("status") ?: "pending")
                }
                return next.copy(todos = todos)
            }
            "system/message" -> if (logEvents) {
                // 系统消息不进 UI，仅调试打印。
                val msg = data.obj("message")
                // The text is only measured for the log line. Nothing from a system message
                // reaches the items.
                val text = if (msg != null) contentText(msg, "text") else messageText(data)
                val op = event.str("surfaceOp") ?: data.str("surfaceOp") ?: data.obj("surfaceOp")?.str("op")
                println("[SK] system/message seq=$seq op=${op ?: "-"} len=${text.length} -> hidden")
            }
            "tool/call" -> {
                val callId = data.str("callId") ?: return next
                val callCard = viewFor(view, "call")
                return upsertToolPure(next, callId) { cur ->
                    val base = cur.copyTerminal(
                        name = data.str("name") ?: cur.name,
                        argsRaw = data.str("arguments") ?: cur.argsRaw,
                    )
                    if (callCard != null) base.copy(callCard = callCard) else base
                }
            }
            "tool/result" -> {
                val message = data.obj("message") ?: return next
                // Only the first tool-result block is used, and any further blocks in the same
                // message are ignored.
                val toolResult = message.arr("content").orEmpty().firstOrNull { it.str("type") == "tool-result" }
                    ?: return next
                val callId = toolResult.str("toolCallId") ?: return next
                val isError = toolResult.bln("isError") ?: false
                val errorCode = data.obj("error")?.str("code")
                val viewCard = viewFor(view, "result")
                val output = resultText(toolResult)
                return upsertToolPure(next, callId) { cur ->
                    cur.copy(
                        output = output.takeIf { it.isNotEmpty() },
                        errorName = data.obj("error")?.str("name"),
                        errorCode = errorCode,
                        state = when {
                            // 中断优先于 error
                            errorCode == "interrupted" -> ToolState.Stopped
                            isError -> ToolState.Error
                            else -> ToolState.Ok
                        },
                        exitCode = viewCard?.get("exitCode")?.jsonPrimitive?.intOrNull,
                        signal = viewCard?.str("signal"),
                        card = viewCard,
                    )
                }
            }
            "assistant/attempt" -> {
                // stream 中以 error 结束的 finish 帧 → 落一条失败 system 项（去重）。
                for (frame in data.arr("stream").orEmpty()) {
                    // Only finish frames are inspected. Each finish frame with kind error adds a
                    // failure line, and withSystemLineOnce removes repeats.
                    val chunk = frame.obj("chunk")?.takeIf { it.str("type") == "finish" } ?: continue
                    val reason = chunk.obj("reason")
                    if (reason != null && reason.str("kind") == "error") {
                        val failure = reason.obj("failure")
                        next = withSystemLineOnce(
                            next,
                            turnFailureText(failure?.str("message"), failure?.str("code")),
                        )
                    }
                }
                return next
            }
            "assistant/message" -> {
                if (sideEffects) {
                    // The context usage is reported before the message is checked, so it still
                    // happens when the message or its id is missing.
                    data.obj("usage")?.lng("inputTokens")?.let { setContextUsed(sid, it.toInt()) }
                }
                val msg = data.obj("message") ?: return next
                val id = msg.str("id") ?: return next
                val reasoning = contentText(msg, "reasoning")
                val text = contentText(msg, "text")
                val msgStep = data.lng("step")?.toInt() ?: -1
                val msgTurn = data.lng("turn")?.toInt() ?: -1
                // 同身份：同 step，且两边 turn 都已知时 turn 也相等。
                fun sameIdentity(it: MessageItem): Boolean {
                    if (it !is MessageItem.Assistant || it.step != msgStep) return false
                    if (msgTurn >= 0 && it.turn >= 0 && it.turn != msgTurn) return false
                    return true
                }
                // 倒扫匹配：① 同身份 running；② 同身份；③ 无 step 时取最新 running（弱匹配）；
                // ④ 最新的无 step running 占位。
                var idx = if (msgStep >= 0) {
                    // A running item with the same identity wins over a finished one. This way a
                    // placeholder is replaced before an earlier finished copy of the same step.
                    next.items.indexOfLast { sameIdentity(it) && (it as MessageItem.Assistant).running }
                } else -1
                if (idx < 0 && msgStep >= 0) idx = next.items.indexOfLast { sameIdentity(it) }
                var weakMatch = false
                if (idx < 0 && msgStep < 0) {
                    idx = next.items.indexOfLast { it is MessageItem.Assistant && it.running }
                    weakMatch = idx >= 0
                }
                if (idx < 0) {
                    // When step is known but has no identity match, this falls back to the newest
                    // running placeholder that has no step yet.
                    idx = next.items.indexOfLast { it is MessageItem.Assistant && it.running && it.step < 0 }
                }
                val replacing = next.items.getOrNull(idx) as? MessageItem.Assistant
                if (logEvents) println(
                    "[SK] assistant/message seq=$seq id=$id turn=$msgTurn step=$msgStep text=${text.length} reason=${reasoning.length} -> " +
                        (if (idx >= 0) "replace@$idx" + (if (weakMatch) "(weak)" else "") +
                            " (was text=${replacing?.text?.length ?: -1},reason=${replacing?.reasoning?.length ?: -1})"
                         else "append")
                )
                // 本条正文/推理为空时，非弱匹配命中可借用占位已累积的值；弱匹配不借。
                val canBorrow = idx >= 0 && !weakMatch
                val integratedText = if (text.isEmpty() && canBorrow) replacing?.text.orEmpty() else text
                val integratedReasoning = if (reasoning.isEmpty() && canBorrow) replacing?.reasoning.orEmpty() else reasoning
                // A weak match only replaces the item when the new message has neither text nor
                // reasoning. Otherwise the message is appended and the weakly matched item is left
                // running.
                next = if (idx >= 0 && (canBorrow || (integratedText.isEmpty() && integratedReasoning.isEmpty()))) {
                    val replaced = next.items.toMutableList()
                    // step/turn 缺省时沿用占位值；时间戳缺省时沿用占位的 time，再缺省为 0。
                    val s = if (msgStep >= 0) msgStep else replacing?.step ?: -1
                    val t = if (msgTurn >= 0) msgTurn else replacing?.turn ?: -1
                    // A time of zero or less counts as missing, so the placeholder's time is kept.
                    val realAt = at.takeIf { it > 0L }
                    val finalAt = realAt ?: replacing?.time ?: 0L
                    replaced[idx] = MessageItem.Assistant(
                        id = id, reasoning = integratedReasoning, text = integratedText,
                        running = false, step = s, turn = t, time = finalAt,
                    )
                    next.copy(items = replaced)
                } else if (integratedText.isEmpty() && integratedReasoning.isEmpty()) {
                    if (logEvents) println("[SK] assistant/message empty -> skip append")
                    next
                } else {
                    // An appended item keeps the raw step and turn, which may be -1, and the raw
                    // time.
                    next.copy(
                        items = next.items + MessageItem.Assistant(
                            id = id, reasoning = integratedReasoning, text = integratedText,
                            running = false, step = msgStep, turn = msgTurn, time = at,
                        )
                    )
                }
                // tool-call 块按 callId upsert 成顶层 Tool 项。
                for (tc in msg.arr("content").orEmpty()) {
                    if (tc.str("type") != "tool-call") continue
                    val callId = tc.str("id") ?: continue
                    next = upsertToolPure(next, callId) { cur ->
                        cur.copyTerminal(
                            name = tc.str("name") ?: cur.name,
                            argsRaw = tc.str("arguments") ?: cur.argsRaw,
                        )
                    }
                }
                return next
            }
            "user/message" -> {
                // source.kind=plugin → 落 system 行，不进用户气泡。
                val srcPre = data.obj("source")
                val rpcIdPre = srcPre?.str("rpcId")
                // The rpcId stands in for a missing id. A user message with neither is ignored.
                val id = data.str("id") ?: rpcIdPre ?: return next
                if (srcPre?.str("kind") == "plugin") {
                    if (logEvents) println("[SK] user/message(plugin) seq=$seq id=$id len=${messageText(data).length}")
                    // Plugin messages are added once as an Info system line and never create a
                    // user item.
                    return withSystemLineOnce(next, messageText(data), SystemLevel.Info)
                }
                if (logEvents) println("[SK] user/message seq=$seq id=$id rpc=$rpcIdPre len=${messageText(data).length} atts=${parseAttachments(data).size}")
                return upsertUserPure(next, id, rpcIdPre, messageText(data), parseAttachments(data), at, logEvents)
            }
            "agent/inbox/spliced" -> {
                // inbox 注入：user 行走同 user upsert（rpcId 命中 pending 时原地落 canonical id）；
                // 非 user 行作为注入项，按 "inj:<seq>:<id 或下标>" 去重。
                if (logEvents) {
                    val target = data.str("target")
                    val start = data.lng("start")
                    val inserted = data.arr("inserted")?.size ?: 0
                    val removed = data.lng("removedCount") ?: 0L
                    println("[SK] spliced seq=$seq target=$target start=$start inserted=$inserted removed=$removed")
                }
                // Any target other than "next-step", including a missing one, is tagged as next
                // turn and not boxed.
                val tagAnchor = data.str("target") ?: "next-turn"
                for ((spliceIndex, m) in data.arr("inserted").orEmpty().withIndex()) {
                    if (logEvents) println("[SK]   inserted role=${m.str("role")} id=${m.str("id")} rpc=${m.obj("source")?.str("rpcId")} len=${messageText(m).length}")
                    if (m.str("role") != "user") {
                        val text = messageText(m)
                        // Non-user lines with blank text are dropped without a placeholder.
                        if (text.isNotBlank()) {
                            next = next.upsertInjectedPure(
                                id = "inj:$seq:${m.str("id") ?: spliceIndex.toString()}",
                                from = if (tagAnchor == "next-step") "待生效" else "下一回合",
                                text = text,
                                injected = "inbox.$tagAnchor · seq $seq",
                                boxed = tagAnchor == "next-step",
                            )
                        }
                        continue
                    }
                    val src = m.obj("source")
                    if (src?.str("kind") == "plugin") {
                        next = withSystemLineOnce(next, messageText(m), SystemLevel.Info)
                        continue
                    }
                    val rpc = src?.str("rpcId")
                    // The message id takes priority over rpcId as the key. A user line with
                    // neither is skipped.
                    val key = m.str("id") ?: rpc ?: continue
                    next = upsertUserPure(next, key, rpc, messageText(m), parseAttachments(m), at, logEvents)
                }
                return next
            }
            else -> {}
        }
        return next
    }

}
