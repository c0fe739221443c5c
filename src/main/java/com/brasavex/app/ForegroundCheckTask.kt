/*
 * Probes the connection on return to the foreground with one host/describe call, then either
 * forces a reconnect or reloads the open session's history.
 */
package com.brasavex.app

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject

/**
 * 切回前台主动探测：host/describe 在 5s 内无应答视为半开连接 → logConn + 立即重连；
 * 探测正常则补拉一次当前会话历史。
 */
internal suspend fun BrasaVex.foregroundCheckTask() {
    if (!isReady()) return
    // 探测对着「捕获时」的连接；任何 await（含整个 withTimeoutOrNull 探测）之后
    // 代次已变 → 绝不 forceReconnect（否则断掉的是重连后的新连接）。
    val startedIn = sessionEpoch.get()
    // A call that throws and a call still pending after 5000 ms both end as false, so only a
    // completed call counts as alive.
    val alive = withTimeoutOrNull(5_000) {
        runCatching { rpc.call("host/describe", buildJsonObject { }) }
            .isSuccess
    } ?: false
    if (sessionEpoch.get() != startedIn || !isReady()) return
    if (!alive) {
        println("[SK] onForeground: 探测失败（半开连接）→ 立即重连")
        logConn("连接已失效，立即重连")
        forceReconnect()
    } else {
        println("[SK] onForeground: 探测正常")
        // 探测活着 → 刷一次当前会话历史兜底
        val cur = store.currentSession.value
        if (cur != null) loadHistory(cur, "foreground")
    }
}
