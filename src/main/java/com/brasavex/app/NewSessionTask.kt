/*
 * Creates a session over RPC and opens it with an empty chat and a model only if the connection
 * epoch and navigation counter still match the values the caller captured. The caller passes
 * startedIn and navAtStart, and sessionCreating is reset on every exit path, including the early
 * not-ready return.
 */
package com.brasavex.app

import com.brasavex.app.protocol.str
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 新建会话；无论结果如何，结束时清除 sessionCreating。 */
internal suspend fun BrasaVex.newSessionTask(workspaceId: String?, startedIn: Long, navAtStart: Long) {
    try { if (!isReady()) { println("[SK] newSession skipped: not ready"); return }
        println("[SK] newSession request ws=${workspaceId ?: "-"}")
        runCatching {
            // When workspaceId is null, the key is left out of the request entirely.
            val p = buildJsonObject { if (workspaceId != null) put("workspaceId", workspaceId) }
            // Failures from this call are caught by runCatching and only logged (a cancellation is
            // rethrown); finally still clears sessionCreating.
            val r = rpc.call("session/create", p)
            // 过期回执：await 期间发生新连接/重连，旧回执不得混入新连接
            if (sessionEpoch.get() != startedIn || !isReady()) return@runCatching
            // 请求进行中用户已导航走 → 回执作废
            if (navSeq.get() != navAtStart) {
                println("[SK] newSession receipt voided: 用户已在请求期间导航 (created=${str(r, "sessionId")?.take(12) ?: "-"})")
                return@runCatching
            }
            // A reply with no string sessionId is logged with its keys and dropped, and the store
            // is left untouched.
            val sid = str(r, "sessionId") ?: run { println("[SK] newSession no sessionId in ${r.keys}"); return@runCatching }
            store.openSession(sid)
            store.clearChat(sid) // 新建：空白起点
            ensureModelFor(sid)
            println("[SK] newSession ok sid=${sid.take(12)}")
        }.onFailure { e -> if (e is CancellationException) throw e; println("[SK] newSession failed: ${e::class.simpleName} ${e.message}") }
    } finally { sessionCreating = false }
}
