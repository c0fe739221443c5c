/*
 * Submits the answers to a question batch through session/answerQuestion, keyed by the batch's
 * rpcId. Each answer carries its id, its selected values and optional custom text. Success is only
 * logged. Failure handling runs only while the epoch still equals startedIn and the client is
 * ready.
 */
package com.brasavex.app

import com.brasavex.app.model.QuestionAnswer
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.protocol.RpcException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 提交问题作答。失败时仅在 startedIn 代次仍有效且已就绪时处理：
 * 命中 question-not-pending 说明该轮提问服务端已不再等待，丢弃本地提问记录让输入框恢复；
 * 其他失败追加一条错误提示。
 */
internal suspend fun BrasaVex.sendQuestionAnswers(sid: String, batch: QuestionBatch, answers: List<QuestionAnswer>, startedIn: Long) {
    println("[SK] answer send sid=${sid.take(12)} rpc=${batch.rpcId} n=${answers.size}")
    runCatching {
        rpc.call("session/answerQuestion", buildJsonObject {
            put("sessionId", sid); put("questionRpcId", batch.rpcId)
            putJsonObject("answer") { putJsonArray("answers") { for (a in answers) add(buildJsonObject {
                put("id", a.id); putJsonArray("selected") { a.selected.forEach { add(JsonPrimitive(it)) } }
                // Custom text is left out of the answer entirely when absent, rather than sent as
                // null.
                if (a.custom != null) put("custom", a.custom)
            }) } }
        })
    }.onSuccess { println("[SK] answer accepted") }.onFailure {
        println("[SK] answer failed: ${it::class.simpleName}")
        // Because onFailure is inline, this return leaves the whole function, so failures that are
        // stale or not ready are only logged.
        if (sessionEpoch.get() != startedIn || !isReady()) return
        // The message and any RpcException code are joined, so question-not-pending is matched
        // whether it sits in the text or the code. For example, a null message with that code
        // yields exactly that string.
        val msg = listOfNotNull(it.message, (it as? RpcException)?.code).joinToString(" ")
        if (msg.contains("question-not-pending", ignoreCase = true)) {
            store.dropQuestion(sid)
            appendSystemError(sid, "这轮提问已结束（服务端不再等待），输入框已恢复")
        } else {
            appendSystemError(sid, "回答提交失败：${it.message ?: it::class.simpleName}")
        }
    }
}
