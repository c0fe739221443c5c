/*
 * Sends one prompt over rpc with a request id chosen by the caller, and settles the account
 * operation whether the send succeeds or fails. ensureModelFor runs first. Then sessionEpoch and
 * readiness are checked again, so a send that started in an older session or during a reconnect is
 * aborted instead of sent. On acceptance, verified clears only the attachments whose receiptId is
 * in myReceipts. Any throwable drops the session's cached route and aborts with the exception
 * message.
 */
package com.brasavex.app

import com.brasavex.app.BrasaVex.PendingAttachment
import com.brasavex.app.BrasaVex._attachments
import com.brasavex.app.BrasaVex.abort
import com.brasavex.app.BrasaVex.ensureModelFor
import com.brasavex.app.BrasaVex.isReady
import com.brasavex.app.BrasaVex.modelRouteOk
import com.brasavex.app.BrasaVex.rpc
import com.brasavex.app.BrasaVex.sessionEpoch
import com.brasavex.app.BrasaVex.verified
import com.brasavex.app.protocol.textPart
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 发 prompt，之后二选一：**确认**（清掉已发的附件），**中断**（带原因中止这次发送）。 */
internal suspend fun sendPrompt(
    sid: String, text: String, files: List<PendingAttachment>, startedIn: Long,
    rpcId: Long, op: AccountOperation, myReceipts: Set<String>,
) {
        println("[SK] prompt send sid=${sid.take(8)} len=${text.length} files=${files.size}")   // 只记长度，绝不记正文
        try {
            // 每次发送前先确认该会话的模型绑定；会话 epoch 已变或连接未就绪则中断发送。
            ensureModelFor(sid)
            // startedIn is the epoch the caller captured; a mismatch means the session changed
            // after the send began.
            if (sessionEpoch.get() != startedIn || !isReady()) {
                abort(op, sid, rpcId, text, "连接中断，这条没有发出（草稿已保留）"); return
            }
            rpc.call("session/prompt", buildJsonObject {
                put("sessionId", sid)
                // mode 显式写明 queue。
                put("mode", "queue")
                put("content", buildJsonArray {
                    if (text.isNotBlank()) add(textPart(text))
                    // Attachments are sent by receiptId only. With blank text, the content array
                    // holds only these file parts, and with no files as well, it is empty.
                    for (a in files) add(buildJsonObject {
                        put("type", if (a.isImage) "image" else "file"); put("receiptId", a.receiptId)
                    })
                })
            }, idOverride = rpcId)
            println("[SK] prompt accepted")
            verified(op) {
                // 发成功：本地清掉已发的附件。
                if (myReceipts.isNotEmpty()) _attachments.update { list -> list.filterNot { it.receiptId in myReceipts } }
                return@verified true
            }
        } catch (e: Throwable) {
            println("[SK] prompt failed: ${e::class.simpleName}")
            modelRouteOk.invalidate(sid)   // 异常后让下一次 send 重查路由
            abort(op, sid, rpcId, text, e.message ?: "发送失败")
        }
}
