/*
 * Reloads the main session list. Readiness is checked before the RPC call, and the epoch and
 * readiness are checked again after it.
 */
package com.brasavex.app

import com.brasavex.app.protocol.arr
import kotlinx.serialization.json.buildJsonObject

/**
 * 重拉主会话列表（session/list）。失败静默吞掉，保留上次的 sessions。
 * 请求期间代际变化或失去就绪时不再覆盖 sessions。
 */
internal suspend fun refreshSessions(startedIn: Long) {
    if (!BrasaVex.isReady()) return
    runCatching {
        val r = BrasaVex.rpc.call("session/list", buildJsonObject { })
        if (BrasaVex.sessionEpoch.get() != startedIn || !BrasaVex.isReady()) return // 请求中撞代际 → 失效不产
        // When arr yields null, replaceSessions receives an empty list.
        val items = arr(r, "items")
        BrasaVex.store.replaceSessions(items ?: emptyList())
    }
}
